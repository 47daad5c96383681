package com.hp.eprint.ppl.data.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.utils.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A print location job as the print location print service sends it for the signed-in cloud
 * account: requested at the location, its file uploaded, started and polled until ready.
 */
@RunWith(RobolectricTestRunner.class)
public class JobDataTest {

    private static final String EMAIL = "noa@example.com";

    private CloudServicesStandIn service;
    private EprintAccountDataStore account;
    private File document;

    @Before
    public void setUp() throws Exception {
        service = new CloudServicesStandIn(URI.create(Config.get(Config.PPL_STACK_URL)).getPort());
        service.addDirectory("7", "Copy shops");
        service.addService("7", "22", "Harbour Print", "45.4", "-73.5");
        account = EprintAccounts.createAccount(RuntimeEnvironment.getApplication(), EMAIL);
        // The verification mail must be sent before mailedCode can return a code, and the verifier
        // must be set before verifyPin uses it.
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        account.setVerifier(service.mailedCode(EMAIL));
        new RegistrationClient(account).verifyPin();
        document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "poster.pdf");
        FileOutputStream out = new FileOutputStream(document);
        out.write(new byte[900]);
        out.close();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void jobIsSentAndReadyAtTheLocation() {
        // The URI names directory 7 and service 22 joined by a dash, the ids added in setUp.
        JobData job = new JobData(Uri.parse("ppl://7-22"), account);
        job.addDocument(new PrintDocument(Uri.fromFile(document)));

        assertTrue(job.send(3));

        assertEquals(Integer.valueOf(900), service.receivedFiles(job.getRemoteJobId()).get("poster.pdf"));
        assertEquals(JobStatus2.READY, job.fetchStatus());
        assertEquals("SUCCESS", job.getStatusName());
        assertTrue(job.cancel());
    }

    @Test
    public void jobForAnUnknownLocationIsNotSent() {
        // Service 99 does not exist, so the send fails before any remote job is made.
        JobData job = new JobData(Uri.parse("ppl://7-99"), account);
        job.addDocument(new PrintDocument(Uri.fromFile(document)));

        assertFalse(job.send(4));
        assertNull(job.getRemoteJobId());
        // With no remote job id, there is no status to fetch and nothing to cancel.
        assertNull(job.fetchStatus());
        assertFalse(job.cancel());
    }
}
