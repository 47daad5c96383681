/*
 * Builds a real cloud job for a verified account and checks that PrintJobHistory, started as an
 * activity, shows it as one row. A CloudServicesStandIn is started on the port of SolStackClient's
 * URL for each test and stopped after it.
 */
package com.hp.android.eprint.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.eprint.cloud.SolStackClient;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.cloud.data.job.PrintJob;
import com.hp.eprint.cloud.data.job.PrintJobDocument;
import com.hp.eprint.standin.CloudServicesStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older job history screen lists the signed-in account's cloud print jobs with their state.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobHistoryTest {

    private static final String EMAIL = "jo@example.com";

    private CloudServicesStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServicesStandIn(URI.create(SolStackClient.getSolStackUrl()).getPort());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void historyListsTheAccountsJobs() throws Exception {
        String printer = cloud.addCloudPrinter(EMAIL, "hall@print.example", "Hall", "Deskjet 2600");
        EprintAccountDataStore account = EprintAccounts.createAccount(RuntimeEnvironment.getApplication(), EMAIL);
        // Verification takes three steps in order: request the email, store the code that
        // mailedCode returns for the address as the verifier, then call verifyPin.
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        account.setVerifier(cloud.mailedCode(EMAIL));
        new RegistrationClient(account).verifyPin();
        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.pdf");
        // Opening and closing the stream leaves an empty file, which is enough for a document
        // whose name the row shows later.
        new FileOutputStream(document).close();
        PrintJob job = new PrintJob(account, 1);
        job.setDeviceUri(Uri.parse("cloud://" + printer));
        job.addDocument(new PrintJobDocument(Uri.fromFile(document), new PrintJobSettings(), null));
        assertTrue(job.create());

        PrintJobHistory history = Robolectric.buildActivity(PrintJobHistory.class).setup().get();
        // Polls up to 100 times with 50 ms sleeps, about five seconds in all. Each sleep lets
        // background work run, and idle then runs what that work posted to the main looper. The
        // loop ends early once the empty view is shown or the adapter has a row.
        for (int i = 0; i < 100 && history.emptyView.getVisibility() == View.GONE && history.adapter.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, history.adapter.getCount());
        // The row is built from the adapter with a throwaway parent, so the check doesn't depend
        // on the list's layout.
        View row = history.adapter.getView(0, null, new FrameLayout(history));
        assertEquals("minutes.pdf", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Only the "Opened " start of the state line is checked.
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().startsWith("Opened "));
    }
}
