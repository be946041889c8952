/*
 * Saves the image shown on the share screen as a JPEG on external storage in a background task,
 * with a progress dialog while it runs and a toast on success. onPreExecute shows the dialog,
 * doInBackground converts the task parameters and calls saveBitmap, and onPostExecute hands the
 * returned path to onDownloadFinished. Utils.storageTime is shared static state: saveBitmap sets
 * it, and saveImage later reuses it as the media store capture date.
 */
package com.lorrilin.share;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.lorrilin.adapters.EffectsDataAdapter;
import com.lorrilin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DownloadFileFromURL extends AsyncTask {
    Context context;
    ProgressDialog progressDialog;

    public DownloadFileFromURL(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
    }

    protected void updateProgress(String... progress) {
        // nothing to do
    }

    // before the execution of background thread
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    // in background thread
    protected String saveBitmap(String... params) {

        Utils.storageTime = System.currentTimeMillis();
        // Example: with selectedPosition 3 and time 1700, the name is "3_" + storagePrefix +
        // "1700" + storageFormat, so each save gets a new millisecond-stamped name.
        String fileName = EffectsDataAdapter.selectedPosition + "_" + Utils.storagePrefix + Utils.storageTime + Utils.storageFormat;

        // This will return a Bitmap
        Bitmap finalBitmap = ShareActivity.getFinalBitmap(ShareActivity.shareImageView, ShareActivity._shareContext);

        Log.v("Save Bitmap", finalBitmap + "");

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole JPEG, at quality 50, is built in memory and then written in one call.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
            File myDir = new File(root + File.separator + Utils.storageDirectory + File.separator);
            if (!myDir.exists())
                myDir.mkdirs();
            File file = new File(myDir, fileName);
            // A file with the same name can exist only for the same position in the same
            // millisecond, and it is removed first.
            if (file.exists())
                file.delete();
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytes.toByteArray());
            }
            // The bitmap is recycled only after compress has read its pixels and the bytes are on
            // disk.
            finalBitmap.recycle();
            return file.getPath();

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }
        // On the error path the dialog is dismissed here and again in onDownloadFinished, which
        // then shows no toast.
        progressDialog.dismiss();
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // saveBitmap ignores its arguments, and the copy into String[] throws ArrayStoreException
        // if execute was given any non-String.
        return saveBitmap(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        updateProgress((String[]) progress);
    }

    // after executing the task
    @Override
    protected void onPostExecute(Object o) {
        // The result is the saved file's path, or null when writing failed.
        onDownloadFinished((String) o);
    }

    protected void onDownloadFinished(String path) {
        progressDialog.dismiss();
        if (path != null)
            Toast.makeText(context, "Downloaded Successfully", Toast.LENGTH_SHORT).show();
    }

    // Registers the image in the media store together with its capture date
    public void saveImage(String path, Context context) {
        try {
            ContentValues values = new ContentValues();
            // This is the value saveBitmap last set, so the date matches this file only when
            // saveImage follows that save.
            values.put(MediaStore.Images.Media.DATE_TAKEN, Utils.storageTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The image is registered by its file path through the DATA column, and nothing here
            // copies the file.
            values.put(MediaStore.MediaColumns.DATA, path);
            ContentResolver cr = context.getContentResolver();
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception ex) {
            // A failed insert is only logged, so callers get no signal that the image is missing
            // from the media store.
            Log.e("GalleryActivity", "Exception : " + ex.getMessage());
        }
    }


}
