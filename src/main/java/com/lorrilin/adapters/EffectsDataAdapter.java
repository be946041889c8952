/*
 * Feeds a RecyclerView with one square thumbnail per EffectsModel, building each ImageView in code
 * rather than inflating a layout. Each bind sets the image and a click handler. The handler stores
 * the holder's current position in the static selectedPosition before it calls the listener, so a
 * listener that reads selectedPosition already sees the new value.
 */
package com.lorrilin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * The strip of effect thumbnails. A tap keeps the tapped index in selectedPosition, which the
 * share and gallery screens read as the effect's index.
 */
public class EffectsDataAdapter extends RecyclerView.Adapter<EffectsDataAdapter.ViewHolder> {
    /**
     * Static, so the value outlives this adapter and is shared by every screen; it starts at 0,
     * the first item.
     */
    public static int selectedPosition = 0;

    private final Context context;
    private final List<EffectsModel> data;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(EffectsModel model);
    }

    public EffectsDataAdapter(Context context, List<EffectsModel> data, OnItemClickListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView thumbnail = new ImageView(context);
        // Converts 64 dp to pixels and truncates any fraction; for example, a density of 1.5 gives
        // a square of 96 pixels.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        thumbnail.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new ViewHolder(thumbnail);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final EffectsModel model = data.get(position);
        holder.thumbnail.setImageResource(model.getDrawable());
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition gives the holder's position at click time rather than at bind
                // time, so it stays right if items moved after binding; RecyclerView gives -1 if
                // the holder is no longer bound.
                selectedPosition = holder.getAdapterPosition();
                listener.onItemClick(model);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        ViewHolder(ImageView thumbnail) {
            super(thumbnail);
            this.thumbnail = thumbnail;
        }
    }
}
