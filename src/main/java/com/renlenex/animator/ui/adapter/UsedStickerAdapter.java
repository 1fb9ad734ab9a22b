/*
 * Shows images of stickers already used, in a RecyclerView, decoding each CachedImageFile into its
 * row's image view on bind. Every image forwards clicks to the one View.OnClickListener given to
 * the constructor, which receives only the clicked view, not a position. swapStickers reorders the
 * list without notifying the RecyclerView.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlenex.animator.project.CachedImageFile;
import com.renlenex.px.R;

import java.util.Collections;

public class UsedStickerAdapter extends RecyclerViewAdapter<CachedImageFile, UsedStickerAdapter.UsedStickerViewHolder> {
    private Context context;
    private View.OnClickListener clickListener;

    public UsedStickerAdapter(Context context, View.OnClickListener clickListener) {
        super(context);
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public UsedStickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVH(parent, viewType);
    }

    @Override
    public void onBindViewHolder(UsedStickerViewHolder holder, int position) {
        bindVH(holder, position);
    }

    public UsedStickerViewHolder createVH(ViewGroup parent, int viewType) {
        return new UsedStickerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_used_sticker, parent, false));
    }

    public void bindVH(UsedStickerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        CachedImageFile image = items.get(position);

        // The bitmap is loaded on the calling thread during each bind, with no caching in this
        // adapter.
        holder.stickerImage.setImageBitmap(image.loadBitmap());

        holder.stickerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, in which case clicks are ignored.
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });
    }

    public void swapStickers(int fromPos, int toPos) {
        Collections.swap(items, fromPos, toPos);
    }

    public class UsedStickerViewHolder extends RecyclerView.ViewHolder {
        ImageView stickerImage;

        public UsedStickerViewHolder(View itemView) {
            super(itemView);
            stickerImage = (ImageView) itemView.findViewById(R.id.sticker_image);
        }
    }
}
