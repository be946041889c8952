/*
 * Shows a captured image taken from the shared static Utils.capturedBitmap and lets the user save
 * it or share it with badge images drawn over it. onCreate loads that bitmap into shareImageView.
 * The Share button opens a dialog whose buttons route back through onClick to shareImage, which
 * renders the view through getFinalBitmap or getFinalBitmapInsta and then overlay. The result is
 * written to a temp file and sent with an ACTION_SEND intent. Save needs the four runtime
 * permissions, which are requested on the first resume or on a Save click, and needs
 * Utils.cskPackage to be installed; without that package it opens CSKInstallActivity.
 * EffectsDataAdapter.selectedPosition picks the caption text.
 */
package com.lorrilin.share;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.lorrilin.adapters.EffectsDataAdapter;
import com.lorrilin.aws.AWSProvider;
import com.lorrilin.cskar.R;
import com.lorrilin.update.CSKInstallActivity;
import com.lorrilin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ShareActivity";
    /**
     * Static, so the view can be reached without an instance; it is reassigned on each onCreate.
     */
    public static ImageView shareImageView;
    /**
     * Set to the application context in onCreate, so it outlives this activity.
     */
    public static Context _shareContext;
    /**
     * Created in onCreate and shared with the download task started from Save, so every later
     * method assumes it is non-null.
     */
    public ProgressDialog pDialog;
    ImageButton saveButton, cancelButton, shareButton;
    Dialog shareDialog;
    /**
     * Refreshed in onCreate and again in every onResume, so returning from the install screen
     * updates it.
     */
    boolean cskInstalled = false;
    boolean permissionsGranted = false;
    /**
     * Limits the automatic permission request in onResume to the first resume of this instance.
     */
    boolean permissionsRequested = false;
    /**
     * Asks the package manager for the package's info and treats NameNotFoundException as not
     * installed; no other outcome returns false.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Always produces a 1080 by 1080 canvas whatever the view's size, and the view draws at its
     * own size from the top-left. A larger view is cropped and a smaller one leaves the fill
     * showing. A view without a background gets black.
     */
    public static Bitmap getBitmapForInsta(View v) {

        Bitmap b = Bitmap.createBitmap(1080, 1080,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        Drawable bgDrawable = v.getBackground();

        if (bgDrawable != null) {
            bgDrawable.draw(c);
        } else {
            c.drawColor(Color.BLACK);
        }

        v.draw(c);
        return b;
    }

    /**
     * Renders the view at its current laid-out size, so a view with zero width or height cannot be
     * captured. With no background drawable the canvas is filled white before the view draws over
     * it.
     */
    public static Bitmap getBitmapFromView(View v) {

        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        Drawable bgDrawable = v.getBackground();

        if (bgDrawable != null) {
            bgDrawable.draw(c);
        } else {
            c.drawColor(Color.WHITE);
        }

        v.draw(c);
        return b;
    }

    /**
     * Each badge is decoded at full resource size and then fitted into a square box set by the
     * density band. With a 180 box, a 400 by 200 badge becomes 180 by 90. The hashtag badge goes
     * through scaleDown2 and comes out four times larger, 720 by 360. The base is the view at its
     * own size, and no separate snapshot is passed.
     */
    public static Bitmap getFinalBitmap(View v, Context c) {

        Bitmap googleplaybitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.googleplaybadge);
        Bitmap faniskobitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.faniskobadge);
        Bitmap hashtagbitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.hashtagbadge);
        Bitmap actbitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.actbadge);
        Bitmap cskbitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cskbadge);

        // Holds the density at first and is then replaced by a pixel box size, so from here on it
        // is a size in pixels.
        float scale = c.getResources().getDisplayMetrics().density;

        // Screen density is mapped to a badge box size in pixels. Density 2.75 falls in the >= 2
        // band and gives 180, and 3.0 gives 235. Below 1 the size is 60.
        if (scale >= 4) {
            scale = 270;
        } else if (scale >= 3) {
            scale = 235;
        } else if (scale >= 2) {
            scale = 180;
        } else if (scale >= 1.5) {
            scale = 100;
        } else if (scale >= 1) {
            scale = 80;
        } else {
            scale = 60;
        }

        faniskobitmap = scaleDown(faniskobitmap, scale, false);
        googleplaybitmap = scaleDown(googleplaybitmap, scale, false);

        // The act badge is scaled here and passed in, but overlay never draws it.
        return overlay(getBitmapFromView(v), null, faniskobitmap, googleplaybitmap, scaleDown2(hashtagbitmap, scale, false), scaleDown(cskbitmap, scale, false), scaleDown(actbitmap, scale, false));
    }

    /**
     * Same badge fitting as getFinalBitmap, but the output is a fixed 1080 by 1080 square. The
     * view is scaled into a snapshot that fits 1080: fitted to 270, then enlarged four times. A
     * 1080 by 1920 view gives ratio min(0.25, 0.140625), so 152 by 270, then 608 by 1080.
     */
    private static Bitmap getFinalBitmapInsta(View v, Context c) {

        Bitmap googleplaybitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.googleplaybadge);
        Bitmap faniskobitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.faniskobadge);
        Bitmap hashtagbitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.hashtagbadge);
        Bitmap actbitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.actbadge);
        Bitmap cskbitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cskbadge);

        float scale = c.getResources().getDisplayMetrics().density;

        if (scale >= 4) {
            scale = 270;
        } else if (scale >= 3) {
            scale = 235;
        } else if (scale >= 2) {
            scale = 180;
        } else if (scale >= 1.5) {
            scale = 100;
        } else if (scale >= 1) {
            scale = 80;
        } else {
            scale = 60;
        }

        faniskobitmap = scaleDown(faniskobitmap, scale, false);
        googleplaybitmap = scaleDown(googleplaybitmap, scale, false);

        // Because a snapshot is passed, overlay erases the 1080 square to yellow, so what
        // getBitmapForInsta drew is covered and only the centred snapshot and badges show.
        return overlay(getBitmapForInsta(v), scaleDown2(getBitmapFromView(v), 270, false), faniskobitmap, googleplaybitmap, scaleDown2(hashtagbitmap, scale, false), scaleDown(cskbitmap, scale, false), scaleDown(actbitmap, scale, false));
    }

    /**
     * base sets the output size and config, and snapshot is optional, centred at the top. The
     * badges go as follows: googlePlayBadge bottom-left, hashtagBadge centred at four fifths of
     * the height, cskBadge top-right and faniskoBadge bottom-right. faniskoBadge and cskBadge are
     * drawn last, so they sit above anything they overlap.
     */
    private static Bitmap overlay(Bitmap base, Bitmap snapshot, Bitmap faniskoBadge,
                                  Bitmap googlePlayBadge, Bitmap hashtagBadge, Bitmap cskBadge, Bitmap actBadge) {

        // Badges sit 30 pixels from the left or right edge and 15 pixels from the top or bottom
        // edge.
        int marginleft = 30, margintop = 15;

        // On a 1080 square with a 180 by 90 badge, x is 1080 - 180 - 30 = 870 and y is 1080 - 90 -
        // 15 = 975.
        int rightfanisk = base.getWidth() - faniskoBadge.getWidth() - marginleft;
        int topfanisk = base.getHeight() - faniskoBadge.getHeight() - margintop;

        int bottomleft = base.getHeight() - googlePlayBadge.getHeight() - margintop;

        // Top of the hashtag badge sits one fifth of the height up from the bottom; on a 1080
        // height that is 864.
        int bottom = base.getHeight() - base.getHeight() / 5;
        // Centres the hashtag badge horizontally; a 720-wide badge on a 1080 base starts at 540 -
        // 360 = 180.
        int center = base.getWidth() - base.getWidth() / 2 - hashtagBadge.getWidth() / 2;
        int top = margintop;
        int topright = base.getWidth() - (cskBadge.getWidth() + marginleft);

        // With a centered snapshot on top, the base is cleared to a plain fill
        if (snapshot != null)
            base.eraseColor(Color.YELLOW);


        // base is copied into a new bitmap, so the badges are never drawn onto it. The yellow
        // erase above does change the caller's bitmap in place.
        Bitmap bmOverlay = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(base, new Matrix(), null);

        // The snapshot is drawn at y = 0 and centred on x; with a 608-wide snapshot on 1080 the
        // left edge is (1080 - 608) / 2 = 236.
        if (snapshot != null)
            canvas.drawBitmap(snapshot, (base.getWidth() - snapshot.getWidth()) / 2, 0, null);
        else
            canvas.drawBitmap(base, 0, 0, null);

        // Every branch of this chain draws the same two badges in the same places, so the effect
        // index does not change the layout.
        if (EffectsDataAdapter.selectedPosition == 0 || EffectsDataAdapter.selectedPosition == 1 || EffectsDataAdapter.selectedPosition == 2 || EffectsDataAdapter.selectedPosition == 3
                || EffectsDataAdapter.selectedPosition == 4 || EffectsDataAdapter.selectedPosition == 5 || EffectsDataAdapter.selectedPosition == 6 || EffectsDataAdapter.selectedPosition == 7
                || EffectsDataAdapter.selectedPosition == 8 || EffectsDataAdapter.selectedPosition == 9 || EffectsDataAdapter.selectedPosition == 10 || EffectsDataAdapter.selectedPosition == 11
                || EffectsDataAdapter.selectedPosition == 12 || EffectsDataAdapter.selectedPosition == 13 || EffectsDataAdapter.selectedPosition == 14) {
            canvas.drawBitmap(googlePlayBadge, marginleft, bottomleft, null);
            canvas.drawBitmap(hashtagBadge, center, bottom, null);

        } else if (EffectsDataAdapter.selectedPosition == 15) {
            canvas.drawBitmap(googlePlayBadge, marginleft, bottomleft, null);
            canvas.drawBitmap(hashtagBadge, center, bottom, null);
        } else if (EffectsDataAdapter.selectedPosition == 16 || EffectsDataAdapter.selectedPosition == 17) {
            canvas.drawBitmap(googlePlayBadge, marginleft, bottomleft, null);
            canvas.drawBitmap(hashtagBadge, center, bottom, null);

        } else {
            canvas.drawBitmap(googlePlayBadge, marginleft, bottomleft, null);
            canvas.drawBitmap(hashtagBadge, center, bottom, null);
        }
        // Drawn after the hashtag and store badges, so these two cover them where they overlap.
        canvas.drawBitmap(cskBadge, topright, top, null);
        canvas.drawBitmap(faniskoBadge, rightfanisk, topfanisk, null);


        return bmOverlay;
    }

    /**
     * Scales x and y by separate factors, so the aspect ratio follows the requested size rather
     * than the source. The horizontal offset passed to drawBitmap is in source pixels and is then
     * scaled by the matrix.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {

        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float bitmapScale = (float) newWidth / bitmapToScale.getWidth();
        float bitmapScaleY = (float) newHeight / bitmapToScale.getHeight();

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(bitmapScale, bitmapScaleY, 0, 0);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmapToScale, (newWidth - bitmapToScale.getWidth()) / 2, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    /**
     * Fits the image inside a square box while keeping its aspect ratio. The smaller of the two
     * ratios limits the size. A 400 by 200 image with box 180 gets ratio min(0.45, 0.9) = 0.45,
     * giving 180 by 90. Images smaller than the box are enlarged, since the ratio can exceed 1.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());

        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    /**
     * Same fit as scaleDown, then multiplies both sides by 4, so the result fits a box four times
     * the given size. 400 by 200 with 180 gives 720 by 360.
     */
    public static Bitmap scaleDown2(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());

        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());


        return Bitmap.createScaledBitmap(realImage, width * 4, height * 4, filter);
    }

    /**
     * Same fit as scaleDown, then multiplies both sides by 5; 400 by 200 with 180 gives 900 by
     * 450.
     */
    public static Bitmap scaleDown3(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());

        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());


        return Bitmap.createScaledBitmap(realImage, width * 5, height * 5, filter);
    }


    /**
     * Builds the badge image for the chosen target, writes it to one temp file and sends it with
     * ACTION_SEND. The caption comes from a string array indexed by
     * EffectsDataAdapter.selectedPosition, so each array needs an entry for every effect index.
     * share true means the system chooser. share false means the target package is named directly
     * and must be installed.
     */
    private void shareImage(int viewID) {
        String packageName = "";
        Bitmap bitmap = null;
        String messageTitle = null;
        boolean share = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath();

        // All shares reuse this one directory and file name, so each share overwrites the previous
        // image.
        File dir = new File(file_path + File.separator + Utils.storageDirectory + File.separator, "csk_temp");

        File file;

        switch (viewID) {
            case R.id.whatsApp:
                packageName = "com.whatsapp";
                share = false;
                messageTitle = getResources().getStringArray(R.array.ht_whatsapp)[EffectsDataAdapter.selectedPosition];
                bitmap = getFinalBitmap(shareImageView, getApplicationContext());
                break;
            case R.id.faceBook:
                packageName = "com.facebook.katana";
                bitmap = getFinalBitmap(shareImageView, getApplicationContext());
                share = false;
                messageTitle = getResources().getStringArray(R.array.ht_whatsapp)[EffectsDataAdapter.selectedPosition];
                break;
            // No package is set for this case; share being true skips the install check and opens
            // the chooser.
            case R.id.more:
                messageTitle = getResources().getStringArray(R.array.ht_whatsapp)[EffectsDataAdapter.selectedPosition];
                bitmap = getFinalBitmap(shareImageView, getApplicationContext());
                share = true;
                break;
            case R.id.insta:
                packageName = "com.instagram.android";
                bitmap = getFinalBitmapInsta(shareImageView, getApplicationContext());
                share = false;
                messageTitle = getResources().getStringArray(R.array.ht_whatsapp)[EffectsDataAdapter.selectedPosition];
                break;
            case R.id.twitter:
                packageName = "com.twitter.android";
                bitmap = getFinalBitmap(shareImageView, getApplicationContext());
                share = false;
                messageTitle = getResources().getStringArray(R.array.ht_twitter)[EffectsDataAdapter.selectedPosition];
                break;
            default:
                share = true;
                break;
        }


        try {
            // Encoded fully into memory first. The file is then replaced and written in one call,
            // so the file never holds a partly written earlier image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, "temp.png");
            if (file.exists())
                file.delete();
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytes.toByteArray());
            }
            // The bitmap is recycled once its bytes are in the file; nothing after this line reads
            // it.
            bitmap.recycle();
            Log.d("done", "done");
            // The file is exposed through the FileProvider authority, not a file path. With
            // FLAG_GRANT_READ_URI_PERMISSION the receiving app can read it without storage
            // permission.
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.lorrilin.cskar.provider",
                    file);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, messageTitle);
            intent.putExtra(Intent.EXTRA_STREAM, photoURI);
            intent.setType("image/jpeg");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            // A named target that is missing gives a toast and no intent. Only the chooser path
            // ignores packageName.
            if (!share && appInstalledOrNot(packageName)) {
                intent.setPackage(packageName);
                startActivity(intent);
            } else {
                if (share) {
                    startActivity(Intent.createChooser(
                            intent, "Share image using"));
                } else
                    Toast.makeText(this, "Application not installed!", Toast.LENGTH_SHORT).show();
            }


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress dialog shows, so the activity stays until saving
        // dismisses it.
        if (!pDialog.isShowing()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Each share button dismisses the dialog before building the image, so the dialog is gone
        // while the bitmap is rendered and written.
        switch (v.getId()) {
            case R.id.cancelButton:
                finish();
                break;
            case R.id.faceBook:
                shareDialog.dismiss();
                shareImage(R.id.faceBook);
                break;
            case R.id.twitter:
                shareDialog.dismiss();
                shareImage(R.id.twitter);
                break;
            case R.id.whatsApp:
                shareDialog.dismiss();
                shareImage(R.id.whatsApp);
                break;
            case R.id.insta:
                shareDialog.dismiss();
                shareImage(R.id.insta);
                break;
            case R.id.more:
                shareDialog.dismiss();
                shareImage(R.id.more);
                break;
            // Save has three outcomes. Without the companion package it opens the install screen.
            // With it but without permissions it asks for them again. With both it shows progress,
            // hides Save and starts the download task that owns pDialog.
            case R.id.saveButton:
                if (cskInstalled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (permissionsGranted) {
                                pDialog.show();
                                saveButton.setVisibility(View.GONE);
                                new DownloadFileFromURL(getBaseContext(), pDialog).execute();
                            } else {
                                ActivityCompat.requestPermissions(ShareActivity.this,
                                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET
                                                , Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                            }
                        }
                    });
                } else {
                    startActivity(new Intent(this, CSKInstallActivity.class));
                }
                break;
            case R.id.shareButton:
                // The dialog's content is set and listeners reattached on every Share click. Each
                // button routes back to this method, where its id selects the target.
                shareDialog.setContentView(R.layout.share_dialog);
                shareDialog.setTitle("Share your mask?");
                Button whatsAppButton = shareDialog.findViewById(R.id.whatsApp);
                whatsAppButton.setOnClickListener(this);
                Button faceBookButton = shareDialog.findViewById(R.id.faceBook);
                faceBookButton.setOnClickListener(this);
                Button instaButton = shareDialog.findViewById(R.id.insta);
                instaButton.setOnClickListener(this);
                Button twitterButton = shareDialog.findViewById(R.id.twitter);
                twitterButton.setOnClickListener(this);
                Button moreButton = shareDialog.findViewById(R.id.more);
                moreButton.setOnClickListener(this);

                shareDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called.");
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share);

        shareDialog = new Dialog(this);

        // Configured once here. It is cancelable by back but not by outside touches; onBackPressed
        // still blocks back while it shows.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Downloading file. Please wait...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(true);
        pDialog.setCanceledOnTouchOutside(false);

        cskInstalled = appInstalledOrNot(Utils.cskPackage);
        _shareContext = getApplicationContext();
        shareImageView = findViewById(R.id.shareImageView);
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(this);

        // The activity closes when no captured bitmap is waiting in Utils. An intent extra "uri"
        // set to true hides Save for this image.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                if (intent != null && Utils.capturedBitmap != null) {
                    if (intent.getBooleanExtra("uri", false))
                        saveButton.setVisibility(View.GONE);
                    shareImageView.setImageBitmap(Utils.capturedBitmap);
                } else
                    finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is only set when every requested permission was granted. Any denial, or an
        // empty result from an interrupted request, leaves it unchanged.
        if (grantResults.length == 0) return;
        // Returns on the first denial, so permissionsGranted stays as it was; it is never reset to
        // false here.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                continue;
            } else {
                return;
            }
        }
        permissionsGranted = true;
    }


    /**
     * Runs on every resume, so the install check is redone after returning from the install
     * screen, and one analytics event is recorded and submitted per resume.
     */
    @Override
    protected void onResume() {
        cskInstalled = appInstalledOrNot(Utils.cskPackage);
        AnalyticsClient analyticsClient = AWSProvider.getInstance().getPinpointManager()
                .getAnalyticsClient();
        analyticsClient.recordEvent(analyticsClient.createEvent("ShareActivity").withAttribute("name", "ShareActivity"));
        analyticsClient.submitEvents();

        // While any of the four permissions is missing, the request is made on the first resume;
        // after that only Save asks again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Set only on success; nothing in this method clears it when a permission is later
            // revoked.
            permissionsGranted = true;
        } else if (!permissionsRequested) {
            permissionsRequested = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        super.onResume();
    }

    /**
     * Uses the shared Utils.storageTime as both the file name part and the DATE_TAKEN value that
     * the String overload writes. It must be set first and not changed between the two calls.
     */
    public void saveImage(Bitmap image, Context context) {

        Utils.storageTime = System.currentTimeMillis();
        final String imagefilename = Utils.storagePrefix + Utils.storageTime + Utils.storageFormat;


        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Always JPEG at quality 50 regardless of Utils.storageFormat; the bytes are held in
        // memory before the file is opened.
        image.compress(Bitmap.CompressFormat.JPEG, 50, bytes);

        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + Utils.storageDirectory + File.separator);
        if (!dir.exists()) {
            dir.mkdirs();
        }


        try {
            File file = new File(dir, imagefilename);
            // The second createNewFile only runs if the first left no file, and its result is only
            // logged; a later write failure ends in the catch.
            file.createNewFile();
            if (!file.exists()) {
                Log.d("CAPTURE_FILE_PATH", file.createNewFile() ? "Success" : "Failed");
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes.toByteArray());
            }

            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.lorrilin.cskar.provider", file);
            Log.v(TAG, "url path : " + uri.getPath() + ", : " + file.getPath());
            String path = file.getPath();
            // On success the String overload dismisses pDialog, so this return skips the dismiss
            // below. Only the IO error paths reach it.
            saveImage(path, context);
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pDialog.dismiss();
    }

    /**
     * Inserts a MediaStore row pointing at the saved file path, so the image shows up in the
     * gallery. Every path through here dismisses pDialog. Success also hides Save and shows a
     * toast; any exception is only logged.
     */
    public void saveImage(String path, Context context) {
        try {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Utils.storageTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, path);
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Toast.makeText(context, "Downloaded Successfully", Toast.LENGTH_SHORT).show();
            saveButton.setVisibility(View.GONE);
            pDialog.dismiss();
        } catch (Exception er) {
            Log.e(TAG, "Exception : " + er.getMessage());
            pDialog.dismiss();
        }
    }
}
