package com.hp.android.print.preview.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.photo.PhotoPreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;

import java.io.File;

/**
 * A photo another app shares is taken by the share proxy and passed on to its preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class ShareProxyActivityTest {

    @Before
    public void setUp() {
        PreviewTestSupport.acceptDataUsage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void aSharedPhotoGoesOnToThePhotoPreview() throws Exception {
        File photo = PreviewTestSupport.image("shared.jpg", 1200, 800);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        assertEquals(ShareProxyActivity.class.getName(), PreviewTestSupport.resolve(share));

        final ShareProxyActivity proxy = Robolectric.buildActivity(ShareProxyActivity.class, share).setup().get();
        final Intent[] forwarded = new Intent[1];
        PreviewTestSupport.idleUntil(new PreviewTestSupport.Condition() {
            @Override
            public boolean holds() {
                forwarded[0] = shadowOf(proxy).getNextStartedActivity();
                return forwarded[0] != null;
            }
        });
        assertNotNull(forwarded[0]);
        assertEquals(PhotoPreviewActivity.class.getName(), PreviewTestSupport.resolve(forwarded[0]));
    }
}
