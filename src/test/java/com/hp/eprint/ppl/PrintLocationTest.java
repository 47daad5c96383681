package com.hp.eprint.ppl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.auth.EPrintAccount;
import com.hp.android.print.auth.EPrintAccountManager;
import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.job.JobDocument;
import com.hp.eprint.ppl.data.job.PrintJob;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.ppl.operation.AuthenticationOperation;
import com.hp.eprint.ppl.operation.ServiceDiscoveryOperation;
import com.hp.eprint.ppl.response.UserTagActivationStatus;
import com.hp.eprint.ppl.response.UserTagStatus;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.utils.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Print locations: a user tag is activated with the mailed code, directories and services are
 * found, and a job is created, uploaded, started and followed until it is ready; against the
 * loopback stand-in of the print location service that the app's setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLocationTest {

    private static final String EMAIL = "sam@example.com";

    private CloudServicesStandIn service;
    private EPrintAccount account;

    @Before
    public void setUp() throws Exception {
        service = new CloudServicesStandIn(URI.create(Config.get(Config.PPL_STACK_URL)).getPort());
        service.addDirectory("7", "Copy shops");
        // The arguments are directory id, service id, name and two coordinates; the search below
        // matches on the name.
        service.addService("7", "21", "Main Street Copies", "45.5", "-73.6");
        service.addService("7", "22", "Harbour Print", "45.4", "-73.5");
        account = EPrintAccountManager.createAccount(RuntimeEnvironment.getApplication(), EMAIL);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void activate() {
        AuthenticationOperation auth = new AuthenticationOperation(account);
        assertTrue(auth.requestUserTag());
        assertEquals(UserTagActivationStatus.READY_FOR_ACTIVATION, auth.requestActivationCode(EMAIL));
        assertEquals(UserTagActivationStatus.SUCCESSFULLY_ACTIVATED, auth.activateUser(service.mailedCode(EMAIL)));
    }

    @Test
    public void activatedUserFindsLocationsAndPrintsThere() throws Exception {
        activate();
        // A fresh operation still reports the tag as activated, so the status is not held in the
        // operation object that activated it.
        assertEquals(UserTagStatus.VALID_ACTIVATED, new AuthenticationOperation(account).checkUserTagStatus());

        ServiceDiscoveryOperation discovery = new ServiceDiscoveryOperation(account);
        List<Directory> directories = discovery.getDirectories();
        assertEquals(1, directories.size());
        assertEquals("Copy shops", directories.get(0).getName());
        // The lower-case query finds Harbour Print and not Main Street Copies, so the search
        // ignores case and returns only matches.
        List<Service> found = discovery.getServices("harbour");
        assertEquals(1, found.size());
        assertEquals("22", found.get(0).getId());

        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "letter.pdf");
        FileOutputStream out = new FileOutputStream(document);
        out.write(new byte[1234]);
        out.close();
        PrintJob job = new PrintJob("7", "22", account);
        job.addDocument(new JobDocument(Uri.fromFile(document), "application/pdf"));

        assertTrue(job.submit(5));

        Map<String, Integer> received = service.receivedFiles(job.getId());
        assertEquals(Integer.valueOf(1234), received.get("letter.pdf"));
        ArrayList<Bundle> files = job.getFiles();
        assertEquals(1, files.size());
        assertEquals("ACCEPTED", files.get(0).getString("com.hpeprint.intent.extra.JOB_FILE_STATUS"));
        // Cancelling succeeds only for a job the service created; the unknown-location test shows
        // the other case.
        assertTrue(job.cancel());
    }

    @Test
    public void wrongActivationCodeLeavesTheTagInactive() {
        AuthenticationOperation auth = new AuthenticationOperation(account);
        assertTrue(auth.requestUserTag());
        auth.requestActivationCode(EMAIL);
        String code = service.mailedCode(EMAIL);
        // Changing only the first character makes the code certainly wrong: a code starting with 0
        // gets a 1 there, and any other code gets a 0, so 4821 becomes 0821.
        String wrong = code.startsWith("0") ? "1" + code.substring(1) : "0" + code.substring(1);

        assertEquals(UserTagActivationStatus.INVALID_USERTAG, auth.activateUser(wrong));
        // A rejected code leaves the tag issued but not activated, and such a tag lists no
        // directories.
        assertEquals(UserTagStatus.VALID_NOT_ACTIVATED, auth.checkUserTagStatus());
        assertTrue(new ServiceDiscoveryOperation(account).getDirectories().isEmpty());
    }

    @Test
    public void jobForUnknownLocationIsNotCreated() throws Exception {
        activate();
        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.pdf");
        new FileOutputStream(document).close();
        // Service 99 was never added to directory 7.
        PrintJob job = new PrintJob("7", "99", account);
        job.addDocument(new JobDocument(Uri.fromFile(document), "application/pdf"));

        assertFalse(job.submit(6));
        // A job the service refused has no id and nothing to cancel.
        assertNull(job.getId());
        assertFalse(job.cancel());
    }
}
