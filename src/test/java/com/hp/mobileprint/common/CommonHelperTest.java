package com.hp.mobileprint.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bundles turned into JSON text and back: a key whose value is null is written as JSON null and
 * is not read back as text.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonHelperTest {

    @Test
    public void aNullValueIsWrittenAsJsonNullAndNotReadBack() {
        Bundle data = new Bundle();
        data.putString("name", null);

        String json = CommonHelper.bundleToJsonString(data);

        assertEquals("{\"name\":null}", json);
        assertFalse(CommonHelper.jsonStringToBundle(json).containsKey("name"));
    }
}
