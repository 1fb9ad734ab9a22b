/*
 * Shows stickers in a RecyclerView as square tiles of a fixed size, each loading an animated
 * preview and showing a download state. bindVH starts the preview load through
 * AppUtils.loadGifInto and swaps in a reload icon if that load fails. It then picks a download
 * arrow, a progress bar or neither, based on the sticker's location and the item's selected flag.
 * updateSticker takes fresh sticker metadata, replaces every entry whose name matches and clears
 * its selected flag before the row is redrawn.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.renlenex.animator.draw.stickers.StickerMeta;
import com.renlenex.animator.draw.stickers.StickerMetaManager;
import com.renlenex.animator.items.StickerItem;
import com.renlenex.animator.project.LocationEnum;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.GlideLoader;
import com.renlenex.px.R;
import com.bumptech.glide.request.target.Target;

import java.util.Random;

/**
 * Adapter of sticker list
 */
public class StickerAdapter extends RecyclerViewAdapter<StickerItem, StickerAdapter.StickerViewHolder> {
    /**
     * Side length in pixels of each sticker tile, applied to the container when a holder is built.
     */
    private int stickerSize;

    public StickerAdapter(Context context, int size) {
        super(context);
        stickerSize = size;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVH(parent, viewType);
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        bindVH(holder, position);
    }

    public StickerViewHolder createVH(ViewGroup parent, int viewType) {
        return new StickerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sticker, parent, false));
    }

    public void bindVH(final StickerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        StickerItem stickerItem = items.get(position);

        // A new random signature per bind gives Glide a fresh cache key, so the preview is
        // requested again each time the row is bound.
        AppUtils.loadGifInto(context, StickerMetaManager.getInstance().getPreviewUri(stickerItem.getSticker()), holder.stickerImage,
                RequestOptions.noAnimation().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .signature(new GlideLoader.GlideSignature(new Random().nextInt())),
                new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        // Glide starts no load from inside its own callbacks, so the reload icon is
                        // posted.
                        holder.stickerImage.post(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(context).load(R.drawable.ic_reload_image)
                                        .apply(RequestOptions.noAnimation().centerInside())
                                        .into(holder.stickerImage);
                            }
                        });
                        // Returning true marks the failure as handled, so Glide does not pass it
                        // on to the target; the posted reload icon is what the tile shows.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide deliver the loaded animation to the image
                        // view as usual.
                        return false;
                    }
                });

        StickerMeta sticker = stickerItem.getSticker();
        // A remote sticker with no local copy needs downloading. A selected one shows the spinner
        // over the image faded to 20% opacity; an unselected one shows the arrow at full opacity.
        if (sticker.getLocation().equals(LocationEnum.REMOTE) && sticker.getLocalPath().isEmpty()) {
            if (stickerItem.getSelected()) {
                holder.getDownloadArrow().setVisibility(View.INVISIBLE);
                holder.getDownloadProgress().setVisibility(View.VISIBLE);
                holder.stickerImage.setAlpha(0.2f);
            } else {
                holder.getDownloadProgress().setVisibility(View.INVISIBLE);
                holder.getDownloadArrow().setVisibility(View.VISIBLE);
                holder.stickerImage.setAlpha(1f);
            }
        } else {
            // Local or downloaded stickers hide both indicators and reset opacity, because a
            // recycled view may still carry the faded state.
            holder.getDownloadArrow().setVisibility(View.INVISIBLE);
            holder.getDownloadProgress().setVisibility(View.INVISIBLE);
            holder.stickerImage.setAlpha(1f);
        }
    }

    public void updateSticker(StickerMeta sticker) {
        for (int i = 0; i < items.size(); i++) {
            StickerItem item = items.get(i);
            // Matching is by name, so every entry with that name is updated and redrawn, not just
            // the first.
            if (item.getSticker().getName().equals(sticker.getName())) {
                item.setSticker(sticker);
                item.setSelected(false);
                notifyItemChanged(i);
            }
        }
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView stickerImage;
        ProgressBar downloadProgress;
        ImageView downloadArrow;

        public StickerViewHolder(View itemView) {
            super(itemView);
            stickerImage = (ImageView) itemView.findViewById(R.id.sticker_image);
            View container = itemView.findViewById(R.id.sticker_item_container);

            // The container is forced to a stickerSize square; e.g. a size of 120 makes every tile
            // 120 × 120 px.
            container.getLayoutParams().width = stickerSize;
            container.getLayoutParams().height = stickerSize;
            container.requestLayout();

            downloadProgress = (ProgressBar) itemView.findViewById(R.id.sticker_download_progress);
            downloadArrow = (ImageView) itemView.findViewById(R.id.sticker_download_arrow);
        }

        public ProgressBar getDownloadProgress() {
            return downloadProgress;
        }

        public ImageView getDownloadArrow() {
            return downloadArrow;
        }
    }
}
