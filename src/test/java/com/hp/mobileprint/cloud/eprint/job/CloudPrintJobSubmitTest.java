package com.hp.mobileprint.cloud.eprint.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.eprint.cloud.SolStackClient;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.mobileprint.cloud.eprint.oauth.OAuthSession;
import com.hp.mobileprint.cloud.http.HttpCloudRequester;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The print service's cloud job: looked up by the printer's address, created, uploaded, started
 * and polled, with the account's access token as its session, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPrintJobSubmitTest {

    private static final String EMAIL = "ari@example.com";

    private CloudServicesStandIn cloud;
    private OAuthSession session;

    @Before
    public void setUp() throws Exception {
        // Listening on the port that the client's SolStack URL names sends the client's requests
        // to it.
        cloud = new CloudServicesStandIn(URI.create(SolStackClient.getSolStackUrl()).getPort());
        cloud.addCloudPrinter(EMAIL, "den@print.example", "Den", "Envy 7640");
        EprintAccountDataStore account = EprintAccounts.createAccount(RuntimeEnvironment.getApplication(), EMAIL);
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        account.setVerifier(cloud.mailedCode(EMAIL));
        // The token read below is only taken after verifyPin, which uses the verifier set on the
        // line before.
        new RegistrationClient(account).verifyPin();
        Bundle login = new Bundle();
        // login takes the token and account name from these keys and returns true when it
        // succeeds.
        login.putString("token", account.getToken());
        login.putString("account", EMAIL);
        session = new OAuthSession();
        assertTrue(session.login(login));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void jobIsSubmittedAndPolledToCompletion() throws Exception {
        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "flyer.pdf");
        FileOutputStream out = new FileOutputStream(document);
        out.write(new byte[700]);
        out.close();
        CloudPrintJob job = new CloudPrintJob(session, new HttpCloudRequester());

        // A null return is what a successful submission gives here.
        assertNull(job.submitJob("den@print.example", new String[] {document.getPath()}, "application/pdf",
                new BundlePrintSettings(null)));

        // The cloud records each uploaded file by path with its size: one entry, 700 bytes, for
        // job 1.
        assertEquals(Collections.singletonMap(document.getPath(), 700), cloud.receivedCloudData("1"));
        // Successive fetchJobStatus calls give Pending, Processing, then Completed, so the order
        // of these three assertions matters.
        assertEquals("Pending", job.fetchJobStatus().getJobState());
        assertEquals("Processing", job.fetchJobStatus().getJobState());
        assertEquals("Completed", job.fetchJobStatus().getJobState());
    }
}
