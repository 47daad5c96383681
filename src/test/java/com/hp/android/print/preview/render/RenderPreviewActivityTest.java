/*
 * Checks the render path for a word processing document: the print intent resolves to
 * RenderPreviewActivity, whose PreviewRenderFragment shows the file's name while it waits. A
 * broadcast with the render action and the rendered PDF's file URI then takes the place of the
 * render service's answer. The test idles until the activity has swapped in a PdfPreviewFragment
 * that reports the PDF's two pages.
 */
package com.hp.android.print.preview.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.job.CloudRenderService;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A document that must be rendered first opens in the render preview, and shows its rendered
 * pages once the render service hands them back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class RenderPreviewActivityTest {

    @Before
    public void setUp() {
        PreviewTestSupport.acceptDataUsage();
    }

    @Test
    public void aDocumentShowsItsRenderedPages() throws Exception {
        File document = new File(PreviewTestSupport.dir(), "letter.docx");
        FileOutputStream out = new FileOutputStream(document);
        // The bytes only need to exist in a file with the .docx name; the test never reads them
        // back.
        out.write("PK document".getBytes("US-ASCII"));
        out.close();
        Intent print = PreviewTestSupport.printIntent(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", document);
        assertEquals(RenderPreviewActivity.class.getName(), PreviewTestSupport.resolve(print));

        final RenderPreviewActivity activity = Robolectric.buildActivity(RenderPreviewActivity.class, print).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(fragment instanceof PreviewRenderFragment);
        // The name label must read exactly the file's name.
        assertEquals("letter.docx", ((TextView) fragment.getView().findViewById(R.id.preview_lbl_doc_name)).getText().toString());

        // A two-page PDF; that page count is what the final check waits for.
        File rendered = PreviewTestSupport.pdf("letter-rendered.pdf", 2, "0 0 612 792");
        Intent done = new Intent("com.hpeprint.intent.action.RENDER");
        done.putExtra(CloudRenderService.RENDER_OUTPUT_PATH_EXTRA, Uri.fromFile(rendered));
        // The test relies on the preview picking up this broadcast and reading the rendered file's
        // URI from RENDER_OUTPUT_PATH_EXTRA.
        activity.sendBroadcast(done);

        // Polls rather than asserting once, because the switch to the PDF preview happens only
        // after queued work has run.
        PreviewTestSupport.idleUntil(new PreviewTestSupport.Condition() {
            @Override
            public boolean holds() {
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
                // A fragment without a view yet counts as not ready, so the lookup below never
                // meets a null view.
                if (!(shown instanceof PdfPreviewFragment) || shown.getView() == null) {
                    return false;
                }
                TextView total = (TextView) shown.getView().findViewById(R.id.preview_doc_lbl_total_page);
                // contentEquals compares with the CharSequence the label holds, without calling
                // toString on it.
                return "2".contentEquals(total.getText());
            }
        });
    }
}
