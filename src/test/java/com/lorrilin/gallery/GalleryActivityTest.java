/*
 * Robolectric tests of the gallery screen, which reads photos from the app folder. Each test
 * starts from Host.device, which empties that folder. photo writes a 40×30 JPEG under a given
 * name, and open builds and resumes the screen. The tests expect the csk_temp subfolder to be left
 * out of the grid and an empty folder to show the no-images view. They also expect that tapping a
 * photo hands its bitmap and the number at the front of its name to the share screen.
 */
package com.lorrilin.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.lorrilin.adapters.EffectsDataAdapter;
import com.lorrilin.aws.AWSProvider;
import com.lorrilin.cskar.R;
import com.lorrilin.host.Host;
import com.lorrilin.share.ShareActivity;
import com.lorrilin.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * The same path the app saves to, inside the external-storage directory that Host.device
     * points at target/external.
     */
    final File folder = new File(Utils.storageDirectoryPath);

    @Before
    public void device() throws Exception {
        Host.device();
    }

    void photo(String name) throws Exception {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // Any decodable image serves; the 40×30 size and quality 90 are arbitrary.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    GalleryActivity open() {
        return Robolectric.buildActivity(GalleryActivity.class).setup().get();
    }

    @Test
    public void showsTheSavedPhotosWithoutTheTempFolder() throws Exception {
        photo("3_CSK_1.jpg");
        photo("CSK_2.jpg");
        new File(folder, "csk_temp").mkdirs();
        GalleryActivity gallery = open();
        // galleryGrid is static on the activity, so it is read through the class.
        assertEquals(2, GalleryActivity.galleryGrid.getAdapter().getCount());
        assertEquals(View.GONE, gallery.noImagesView.getVisibility());
        gallery.closeGallery(null);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void saysSoWhenThereAreNoImages() {
        assertEquals(View.VISIBLE, open().noImagesView.getVisibility());
        new File(folder, "csk_temp").mkdirs();
        assertEquals(View.VISIBLE, open().noImagesView.getVisibility());
    }

    @Test
    public void opensATappedPhotoWithTheEffectOfItsName() throws Exception {
        photo("3_CSK_1.jpg");
        photo("CSK_2.jpg");
        GalleryActivity gallery = open();
        int third = gallery.fileNames.indexOf("3_CSK_1.jpg");
        // The order of fileNames is not fixed here, so the index is looked up rather than assumed.
        shadowOf(GalleryActivity.galleryGrid).performItemClick(third);
        assertEquals(3, EffectsDataAdapter.selectedPosition);
        assertSame(gallery.bitmaps.get(third), Utils.capturedBitmap);
        Intent intent = Host.nextStarted();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Opened from the gallery, the share screen is expected to hide Save.
        assertEquals(View.GONE, share.findViewById(R.id.saveButton).getVisibility());

        // 1 - third picks the other of the two cells; the file with no prefix is expected to
        // select index 1.
        shadowOf(GalleryActivity.galleryGrid).performItemClick(1 - third);
        assertEquals(1, EffectsDataAdapter.selectedPosition);
    }

    @Test
    public void recordsTheScreenInAnalytics() throws Exception {
        open();
        boolean recorded = false;
        // Scans every recorded Pinpoint event for one whose type is the activity's simple name.
        for (JSONObject event : AWSProvider.getInstance().getPinpointManager().getAnalyticsClient().getAllEvents()) {
            recorded |= event.toString().contains("\"event_type\":\"GalleryActivity\"");
        }
        assertTrue(recorded);
    }
}
