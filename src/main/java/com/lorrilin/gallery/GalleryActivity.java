/*
 * Shows the images saved in the app's storage directory as a grid, or a no-images label when there
 * are none. onCreate decodes every file except one named csk_temp into a bitmap, keeping a
 * parallel list of names. Tapping an item derives an effect position from the name's prefix, hands
 * the bitmap over through a static field and opens ShareActivity. A directory observer runs from
 * onCreate to onDestroy, and each resume records an analytics screen event.
 */
package com.lorrilin.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.lorrilin.adapters.EffectsDataAdapter;
import com.lorrilin.adapters.GalleryAdapter;
import com.lorrilin.aws.AWSProvider;
import com.lorrilin.cskar.R;
import com.lorrilin.share.DirectoryFileObserver;
import com.lorrilin.share.ShareActivity;
import com.lorrilin.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {

    public static final String TAG = "GalleryActivity";

    TextView noImagesView;
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    ArrayList<String> fileNames = new ArrayList<String>();
    GalleryAdapter adapter;
    File[] files;
    File storageDirectory;
    String selectedName = null;
    static GridView galleryGrid;
    Intent shareIntent;
    DirectoryFileObserver fileObserver;

    /**
     * Turns the file into a URL, opens a stream and decodes it; the stream is closed by
     * try-with-resources. Decoding errors are swallowed, so the result is null when decoding
     * fails.
     */
    public static Bitmap convertToBitmap(File path) {
        Bitmap bitmapImage = null;
        URL url = null;

        try {
            url = path.toURL();
        } catch (MalformedURLException e) {
        }
        try (InputStream stream = url.openStream()) {
            bitmapImage = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
        }
        return bitmapImage;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Observation starts before super.onCreate and runs until onDestroy.
        fileObserver= new DirectoryFileObserver(Utils.storageDirectoryPath);
        fileObserver.startWatching();
        storageDirectory = new File(Utils.storageDirectoryPath);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gallery);
        noImagesView = findViewById(R.id.noImages);
        galleryGrid = findViewById(R.id.gridView);
        // A missing directory, an empty one, or one holding only csk_temp all end with the
        // no-images label visible.
        if (storageDirectory.exists()) {
            files = storageDirectory.listFiles();
            if (files.length == 0) {
                noImagesView.setVisibility(View.VISIBLE);
            } else {
                bitmaps.clear();
                fileNames.clear();
                for (File file : files) {
                    String fileName = readFileName(file);
                    // matches needs the whole name to fit the pattern, so only a file named
                    // exactly csk_temp is skipped; csk_temp.jpg would be shown.
                    if(fileName.matches("csk_temp")){
                        continue;
                    }else {
                        // bitmaps and fileNames grow in step, so position i in either list refers
                        // to the same file; the adapter and the click handler rely on this.
                        bitmaps.add(convertToBitmap(file));
                        fileNames.add(readFileName(file));
                        Log.d(TAG, "bitmapArray Size : " + bitmaps.size());
                    }
                }

                if(fileNames.size()==0){
                    noImagesView.setVisibility(View.VISIBLE);

                }
                else {

                    adapter = new GalleryAdapter(GalleryActivity.this, bitmaps, fileNames);
                    galleryGrid.setAdapter(adapter);

                    galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                            Log.d(TAG, "uri : " + Utils.storageDirectoryPath + fileNames.get(i));
                            shareIntent = new Intent(getApplicationContext(), ShareActivity.class);

                            String sFileName = fileNames.get(i);
                            // The part before the first underscore picks the effect. A CSK_ prefix
                            // selects position 1, and a prefix such as 3 in 3_x selects 3. A
                            // non-numeric prefix makes parseInt throw.
                            String[] parts = sFileName.split("_");
                            String sFirstHalf = parts[0];
                            if (sFirstHalf.equals("CSK")){
                                EffectsDataAdapter.selectedPosition = 1;

                            }else {
                                EffectsDataAdapter.selectedPosition = Integer.parseInt(parts[0]);
                            }


                            // The bitmap goes to ShareActivity through the static
                            // Utils.capturedBitmap rather than the intent; the intent carries only
                            // a true uri flag.
                            Utils.capturedBitmap = bitmaps.get(i);
                            shareIntent.putExtra("uri", true);
                            startActivity(shareIntent);
                        }
                    });
                }
            }
        } else {
            noImagesView.setVisibility(View.VISIBLE);
        }
    }
    //Mobile Analytics related to Gallery Open.
    @Override
    protected void onResume() {
        // Each resume creates an event named by TAG and submits the queued events.
        AnalyticsClient analyticsObj = AWSProvider.getInstance().getPinpointManager().getAnalyticsClient();
        AnalyticsEvent screenEvent =  analyticsObj.createEvent(TAG).withAttribute("name",TAG);
        analyticsObj.recordEvent(screenEvent);
        analyticsObj.submitEvents();
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // Stops the observer that onCreate started.
        fileObserver.stopWatching();
        super.onDestroy();
    }

    public String readFileName(File file) {
        return file.getName();
    }

    public void closeGallery(View view){
        finish();
    }
}
