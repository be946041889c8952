/*
 * Backs a GridView of photos from two parallel lists that share the same index: bitmaps and
 * fileNames. The count comes from bitmaps alone, so fileNames must be at least as long as bitmaps.
 * An ImageView is built only when the grid offers no view to recycle; a recycled one keeps its
 * size and scale type and gets new content.
 */
package com.lorrilin.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The cells of the gallery grid, one saved photo each; a bitmap is null where its file did not
 * decode, and that cell stays empty.
 */
public class GalleryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Bitmap> bitmaps;
    private final ArrayList<String> fileNames;

    public GalleryAdapter(Context context, ArrayList<Bitmap> bitmaps, ArrayList<String> fileNames) {
        this.context = context;
        this.bitmaps = bitmaps;
        this.fileNames = fileNames;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return bitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so an id stays the same only while the lists do not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because every view this grid recycles came from this method, which always
        // returns an ImageView.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // A 100 dp square; CENTER_CROP fills the square and trims the longer side of the
            // photo.
            int size = (int) (100 * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new GridView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setImageBitmap(bitmaps.get(position));
        imageView.setContentDescription(fileNames.get(position));
        return imageView;
    }
}
