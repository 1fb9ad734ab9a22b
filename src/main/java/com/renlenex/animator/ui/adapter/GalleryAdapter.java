/*
 * Shows a grid of gallery images in a RecyclerView, with a camera tile at position 0. Each later
 * position is loaded from its LabelItem's label through one Glide RequestManager tied to the
 * activity. selectPosition moves the single selected flag between items and records
 * selectedPosition, which bindGalleryView uses to dim the chosen thumbnail.
 */
package com.renlenex.animator.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.renlenex.animator.items.LabelItem;
import com.renlenex.px.R;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {
    private ArrayList<LabelItem> items;
    private RequestManager glideManager = null;
    private Activity activity;
    /**
     * Defaults to 0, the camera tile, which is never dimmed, so no photo looks selected until
     * selectPosition runs.
     */
    private int selectedPosition;

    public GalleryAdapter(ArrayList<LabelItem> items, Activity activity) {
        this.items = items;
        this.activity = activity;
        glideManager = Glide.with(activity);
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGalleryView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        bindGalleryView(holder, position);
    }

    public GalleryViewHolder createGalleryView(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.gallery_item, parent, false);
        return new GalleryViewHolder(itemView);
    }

    public void bindGalleryView(GalleryViewHolder holder, int position) {
        if (position == 0) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setImageResource(R.drawable.ic_gallery_camera);
        } else {
            // Position 0 skips this branch, so the first item's label is never loaded.
            glideManager.asBitmap().load(items.get(holder.getAdapterPosition()).getLabel())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).centerCrop()).into(holder.thumbnail);
            if (position == selectedPosition) {
                holder.thumbnail.setAlpha(0.5f);
            } else
                holder.thumbnail.setAlpha(1f);

        }
    }

    public void selectPosition(int position) {
        selectedPosition = position;
        // Clears only the first item found selected, then marks the new one. Reselecting the same
        // position clears and sets it again, notifying it twice.
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).getSelected()) {
                items.get(i).setSelected(false);
                notifyItemChanged(i);
                break;
            }
        }
        items.get(position).setSelected(true);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            // Each tile is a square a third of the screen width, e.g. 360 × 360 px on a 1080 px
            // wide display.
            int w = activity.getResources().getDisplayMetrics().widthPixels / 3;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, w);
            thumbnail = (ImageView) itemView.findViewById(R.id.gallery_item_image_view);
            thumbnail.setLayoutParams(layoutParams);
        }
    }
}
