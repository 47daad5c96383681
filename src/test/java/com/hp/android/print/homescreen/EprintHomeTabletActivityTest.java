package com.hp.android.print.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.file.FileBrowserHostFragment;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.gallery.AlbumGalleryListTest;
import com.hp.android.print.gallery.GalleryFragment;
import com.hp.android.print.gallery.ImageBucket;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;
import com.hp.android.print.preview.photo.PhotoPreviewFragment;
import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;
import com.hp.android.print.welcome.StartProgram;
import com.hp.blediscover.BleDiscoveryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * On a tablet the home screen's Files and Photos open the main screen on the file browser and the
 * albums, whose chosen files open their previews, and its side menu switches between them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp-land", shadows = ShadowWifiP2pPeers.class)
public class EprintHomeTabletActivityTest {

    private static FragmentActivity open(Activity from, int entry) throws Exception {
        from.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentActivity) StartProgram.startActivity(shadowOf(from).getNextStartedActivity());
    }

    private static Fragment section(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filesAndPhotosOpenTheirPreviews() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // a device without Bluetooth LE, as in the preview tests
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), BleDiscoveryService.class));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pdf = new File(Environment.getExternalStorageDirectory(), "letter.pdf");
        assertTrue(PreviewTestSupport.pdf("letter.pdf", 2, "0 0 612 792").renameTo(pdf));
        File beach = PreviewTestSupport.image("beach.jpg", 1200, 800);
        File hills = PreviewTestSupport.image("hills.jpg", 800, 1200);
        AlbumGalleryListTest.MediaStoreProvider.install(beach, hills);

        Activity home = StartProgram.startHomeThroughAgreement();
        assertEquals(EprintHomeTabletActivity.class, home.getClass());

        // Files: the file browser, My Files lists the storage, the PDF opens its preview
        FragmentActivity main = open(home, R.id.home_screen_ctn_files);
        assertEquals(EprintTabletMainActivity.class, main.getClass());
        Fragment files = section(main);
        assertTrue(files instanceof FileBrowserHostFragment);
        click((ListView) files.getView().findViewById(R.id.fragment_file_browser_lv_my_files), 0);
        ListView listing = (ListView) files.getChildFragmentManager()
                .findFragmentById(R.id.home_screen_files_container).getView().findViewById(android.R.id.list);
        int position = 0;
        while (!"letter.pdf".equals(((FileItem) listing.getAdapter().getItem(position)).getName())) {
            position++;
        }
        click(listing, position);
        Fragment pdfPreview = files.getChildFragmentManager().findFragmentById(R.id.home_screen_files_container);
        assertTrue(pdfPreview instanceof PdfPreviewFragment);
        final TextView pages = (TextView) pdfPreview.getView().findViewById(R.id.preview_doc_lbl_total_page);
        PreviewTestSupport.idleUntil(() -> "2".contentEquals(pages.getText()));

        // the side menu's Photos: the albums, two chosen photos open the photo preview
        main.findViewById(R.id.home_screen_btn_top02).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment gallery = section(main);
        assertTrue(gallery instanceof GalleryFragment);
        ListView albums = (ListView) gallery.getView().findViewById(R.id.list);
        assertEquals("Camera", ((ImageBucket) albums.getAdapter().getItem(0)).getBucketName());
        click(albums, 0);
        GridView grid = (GridView) gallery.getView().findViewById(R.id.gallery_grid);
        grid.getChildAt(0).findViewById(R.id.img_thumb).performClick();
        grid.getChildAt(1).findViewById(R.id.img_thumb).performClick();
        gallery.getView().findViewById(R.id.txt_btn_print).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment photoPreview = gallery.getChildFragmentManager().findFragmentByTag("PreviewTag");
        assertTrue(photoPreview instanceof PhotoPreviewFragment);
        assertEquals(2, ((ViewPager) photoPreview.getView().findViewById(R.id.preview_pager)).getAdapter().getCount());

        // the side menu's Files goes back to the file browser; the home's Photos opens the albums
        main.findViewById(R.id.home_screen_btn_top01).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(section(main) instanceof FileBrowserHostFragment);
        assertTrue(section(open(home, R.id.home_screen_ctn_photos)) instanceof GalleryFragment);
    }
}
