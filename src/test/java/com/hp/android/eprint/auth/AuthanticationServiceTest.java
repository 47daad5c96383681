/*
 * Drives AuthanticationService's authenticator through its binder interface, as the account
 * manager would, and reads each answer from the response stub. A CloudServicesStandIn is started
 * on the port of SolStackClient's URL before each test and stopped after it. The single test runs
 * the sign-in steps and then the removal check in order, because each step relies on the account
 * state that the previous one left.
 */
package com.hp.android.eprint.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.hp.android.print.auth.EprintAccountAuthenticator;
import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.registration.EmailRegistrationActivity;
import com.hp.android.print.registration.PinRegistrationActivity;
import com.hp.eprint.cloud.SolStackClient;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.standin.CloudServicesStandIn;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in through the account authenticator as the account manager binds it: the first step asks
 * for the address, a requested code leads to the code step, and removing the account from the
 * system settings tells the open registration screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthanticationServiceTest {

    private static final String EMAIL = "mo@example.com";

    private CloudServicesStandIn cloud;
    private IAccountAuthenticator authenticator;
    /**
     * Holds the last bundle given to onResult. It is reset to null before each call, so a missing
     * answer can't be mistaken for an earlier one.
     */
    private Bundle result;

    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        // The continue and error callbacks do nothing, so a failed call shows only as result still
        // being null.
        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
        }
    };

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServicesStandIn(URI.create(SolStackClient.getSolStackUrl()).getPort());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // create() runs the service's onCreate, and onBind with the authenticator action returns
        // its binder. asInterface turns that binder, which lives in the same process, into the
        // IAccountAuthenticator the test calls directly.
        authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthanticationService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private Intent addAccount(Bundle options) throws Exception {
        result = null;
        // The auth token type and required features are null; only the options differ between
        // calls. Reading result right after the call relies on the authenticator answering before
        // addAccount returns; otherwise result is null and getParcelable throws
        // NullPointerException.
        authenticator.addAccount(response, EprintAccounts.ACCOUNT_TYPE, null, null, options);
        return result.getParcelable(AccountManager.KEY_INTENT);
    }

    @Test
    public void signInStepFollowsTheAccountState() throws Exception {
        // With no verifier in the options, the first step is the email screen, and its intent
        // carries the response so that it can report back to the account manager.
        Intent first = addAccount(new Bundle());
        assertEquals(EmailRegistrationActivity.class.getName(), first.getComponent().getClassName());
        assertNotNull(first.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        // An account is created and a verification email requested before any code is offered, so
        // the authenticator finds an account waiting for its code.
        EprintAccountDataStore account = EprintAccounts.createAccount(RuntimeEnvironment.getApplication(), EMAIL);
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        Bundle withCode = new Bundle();
        // With VERIFIER_EXTRA set, the answer is the PIN screen, and the code passes through
        // unchanged in that intent's extras.
        withCode.putString(EprintAccountAuthenticator.VERIFIER_EXTRA, "4711");
        Intent second = addAccount(withCode);
        assertEquals(PinRegistrationActivity.class.getName(), second.getComponent().getClassName());
        assertEquals("4711", second.getStringExtra(EprintAccountAuthenticator.VERIFIER_EXTRA));

        final List<String> heard = new ArrayList<String>();
        // Registered before the removal check, so that the broadcast the check sends is heard.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(EprintAccountAuthenticator.ACCOUNT_REMOVED_ACTION));
        result = null;
        authenticator.getAccountRemovalAllowed(response, new Account(EMAIL, EprintAccounts.ACCOUNT_TYPE));
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // LocalBroadcastManager delivers through a handler on the main looper, so the receiver has
        // run only after idling; exactly one broadcast must arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
    }
}
