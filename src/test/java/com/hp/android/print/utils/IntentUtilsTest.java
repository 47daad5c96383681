/*
 * Checks IntentUtils.createIntent for a category that has no service of its own and for a null
 * category.
 */
package com.hp.android.print.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

    @Test
    public void aCategoryWithoutItsOwnServiceGivesAnIntentNamingNoService() {
        Context context = RuntimeEnvironment.getApplication();

        Intent intent = IntentUtils.createIntent(context, "org.ralvino.intent.action.CANCEL_JOB",
                "com.hpeprint.intent.category.WIFIP2P");
        // No component is set, so the intent is resolved only by this app's package, its action
        // and its category.
        assertNull(intent.getComponent());
        assertEquals(context.getPackageName(), intent.getPackage());
        assertTrue(intent.hasCategory("com.hpeprint.intent.category.WIFIP2P"));

        // no category at all
        intent = IntentUtils.createIntent(context, "org.ralvino.intent.action.CANCEL_JOB", null);
        assertEquals("org.ralvino.intent.action.CANCEL_JOB", intent.getAction());
        // A null category adds none: getCategories returns null rather than an empty set.
        assertNull(intent.getCategories());
    }
}
