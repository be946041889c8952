/*
 * Robolectric tests of the share screen. Before each test the device is set up, a blank 120×160
 * bitmap goes into Utils.capturedBitmap and selectedPosition is set to 2. open starts the screen
 * with the "uri" extra false, and install registers a package with the shadow package manager.
 * shareTo taps Share and then a target in the share dialog and returns the intent that was
 * started. The save tests run the AsyncTask executor inline, so the save finishes within the
 * main-looper idle that follows.
 */
package com.lorrilin.share;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.lorrilin.adapters.EffectsDataAdapter;
import com.lorrilin.cskar.R;
import com.lorrilin.host.Host;
import com.lorrilin.update.CSKInstallActivity;
import com.lorrilin.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    Application app;

    @Before
    public void device() throws Exception {
        app = Host.device();
        Utils.capturedBitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // The 2 comes back in the saved file's name ("2_CSK_…") and picks item 2 of a caption
        // array.
        EffectsDataAdapter.selectedPosition = 2;
    }

    ShareActivity open() {
        Intent intent = new Intent(app, ShareActivity.class).putExtra("uri", false);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    Intent shareTo(ShareActivity share, int button) {
        share.shareButton.performClick();
        share.shareDialog.findViewById(button).performClick();
        return Host.nextStarted();
    }

    static File[] appFolder() {
        // Counts files only, so csk_temp is skipped; listFiles gives null when the folder does not
        // exist.
        return new File(Utils.storageDirectoryPath).listFiles(File::isFile);
    }

    @Test
    public void showsThePhotoAndCloses() {
        ShareActivity share = open();
        assertSame(Utils.capturedBitmap, ((BitmapDrawable) ShareActivity.shareImageView.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, share.saveButton.getVisibility());
        // While the progress dialog shows, Back is expected to leave the screen open.
        share.pDialog.show();
        share.onBackPressed();
        assertFalse(share.isFinishing());
        share.pDialog.dismiss();
        share.cancelButton.performClick();
        assertTrue(share.isFinishing());

        // With no captured bitmap, the screen is expected to finish at once.
        Utils.capturedBitmap = null;
        assertTrue(open().isFinishing());
    }

    @Test
    public void savesThePhotoWhenTheCompanionAppIsInstalled() throws Exception {
        install(Utils.cskPackage);
        // Runs AsyncTask work at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShareActivity share = open();
        share.saveButton.performClick();
        shadowOf(getMainLooper()).idle();
        File[] saved = appFolder();
        assertEquals(1, saved.length);
        // The expected name is the effect index, then CSK_, digits and .jpg.
        assertTrue(saved[0].getName().matches("2_CSK_\\d+\\.jpg"));
        BitmapFactory.Options jpeg = options();
        // Decodes bounds only, which fills in the type and size without loading pixels.
        BitmapFactory.decodeStream(new FileInputStream(saved[0]), null, jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertEquals("Downloaded Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, share.saveButton.getVisibility());
        assertFalse(share.pDialog.isShowing());
    }

    static BitmapFactory.Options options() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    @Test
    public void reportsNoSuccessWhenThePhotoCannotBeWritten() throws Exception {
        install(Utils.cskPackage);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A plain file sits where the app folder belongs, so the photo cannot be written: no
        // toast, and the dialog must still close.
        new File(Utils.storageDirectoryPath).createNewFile();
        ShareActivity share = open();
        share.saveButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(share.pDialog.isShowing());
    }

    @Test
    public void asksForMissingPermissionsOnceThenOnSave() {
        // With storage denied, the screen asks at creation; a partial result and a pause and
        // resume must not ask again, but Save must.
        shadowOf(app).denyPermissions(Host.PERMISSIONS[3]);
        install(Utils.cskPackage);
        ActivityController<ShareActivity> screen = Robolectric.buildActivity(ShareActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        int granted = PackageManager.PERMISSION_GRANTED;
        screen.get().onRequestPermissionsResult(0, Host.PERMISSIONS, new int[]{granted, granted, granted, -1});
        screen.pause().resume();
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
        screen.get().saveButton.performClick();
        assertNotSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void saveWithoutTheCompanionAppOpensTheInstallScreen() {
        open().saveButton.performClick();
        assertEquals(CSKInstallActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // Nothing is written when Save leads to the install screen.
        assertNull(appFolder());
    }

    @Test
    public void installScreenOpensTheStorePage() {
        Robolectric.buildActivity(CSKInstallActivity.class).setup().get().install(null);
        Intent store = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + Utils.cskPackage, store.getDataString());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void sharesThePhotoWithTheCaptionOfItsEffect() {
        install("com.whatsapp");
        ShareActivity share = open();
        Intent sent = shareTo(share, R.id.whatsApp);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The caption is item 2 of that target's string array, matching the selectedPosition set
        // in device().
        assertEquals(app.getResources().getStringArray(R.array.ht_whatsapp)[2], sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri photo = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared photo is the temporary copy in csk_temp, served through the app's content
        // provider authority.
        assertEquals("content://com.lorrilin.cskar.provider/app/csk_temp/temp.png", photo.toString());

        // The other target's package is not installed, so nothing starts and a toast says so.
        assertNull(shareTo(share, R.id.twitter));
        assertEquals("Application not installed!", ShadowToast.getTextOfLatestToast());

        // More is expected to open the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shareTo(share, R.id.more).getAction());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void sharesASquarePhotoToInstagram() throws Exception {
        install("com.instagram.android");
        shareTo(open(), R.id.insta);
        BitmapFactory.Options sent = options();
        // The temporary file is expected to be 1080×1080 even though the captured bitmap is
        // 120×160.
        BitmapFactory.decodeStream(new FileInputStream(Utils.storageDirectoryPath + "csk_temp/temp.png"), null, sent);
        assertEquals(1080, sent.outWidth);
        assertEquals(1080, sent.outHeight);
    }

    @Test
    public void registersASavedPhotoWithTheMediaStore() {
        ShareActivity share = open();
        // Calls saveImage directly, without the AsyncTask; the file name uses the storageTime set
        // during the save.
        share.saveImage(Utils.capturedBitmap, share);
        File[] saved = appFolder();
        assertEquals(1, saved.length);
        assertEquals(Utils.storagePrefix + Utils.storageTime + Utils.storageFormat, saved[0].getName());
        // The first insert into the content resolver must record the file's path, its JPEG type
        // and storageTime as its time taken.
        ContentValues row = shadowOf(share.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", row.get(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(Utils.storageTime, row.get(MediaStore.Images.Media.DATE_TAKEN));
        assertEquals(saved[0].getPath(), row.get(MediaStore.MediaColumns.DATA));
        assertEquals("Downloaded Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, share.saveButton.getVisibility());
    }
}
