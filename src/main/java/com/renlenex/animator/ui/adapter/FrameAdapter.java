/*
 * Lists animation frames in a RecyclerView, with position 0 reserved for an add-frame button and
 * later positions showing each frame's thumbnail. As its ItemTouchCallback, moveItem bubbles a
 * frame to a new slot and reports the move to the ItemActionListener, dismissItem deletes a row,
 * and bindItem passes a holder on to the same listener. removeFrame and insertFrame edit the
 * shared items list; only removeFrame notifies the RecyclerView.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.renlenex.animator.items.FrameItem;
import com.renlenex.px.R;
import garteto.recycler.ItemActionListener;

import java.io.File;
import java.util.Collections;

public class FrameAdapter extends RecyclerViewAdapter<FrameItem, FrameAdapter.FrameViewHolder> implements ItemTouchCallback {
    private Context context;
    private ItemActionListener frameListener;

    public FrameAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVH(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FrameViewHolder holder, int position) {
        bindVH(holder, position);
    }

    public FrameViewHolder createVH(ViewGroup parent, int viewType) {
        return new FrameViewHolder(LayoutInflater.from(context).inflate(R.layout.item_frame, parent, false));
    }

    public void bindVH(FrameViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Position 0 never reads items. The active plus icon shows when the count is 2 or less,
        // i.e. when at most one frame follows the button.
        if (position == 0) {
            if (getItemCount() > 2) {
                holder.foregroundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plus_frame));
            } else {
                holder.foregroundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plus_frame_active));
            }
            holder.foregroundImage.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            FrameItem frameItem = items.get(position);
            holder.foregroundImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_frame));
            if (frameItem.getFrameThumbPath() != null) {
                // The frame's signature joins the cache key, so changing it makes Glide reload the
                // file despite disk caching.
                Glide.with(context).asBitmap()
                        .load(new File(frameItem.getFrameThumbPath()))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).signature(frameItem.getSignature())
                                .dontTransform().dontAnimate()
                                .centerCrop()).into(holder.foregroundImage);
            }
        }
    }

    public void removeFrame(int position) {
        int itemCount = items.size();
        items.remove(position);
        // itemCount is read before removal. Removing the last row, e.g. position 3 of 4, reports
        // position 3 as changed and position 2 as removed; any other position is a plain removal.
        if (position == itemCount - 1) {
            notifyItemChanged(position);
            notifyItemRemoved(position - 1);
        } else {
            notifyItemRemoved(position);
        }
    }

    public void insertFrame(int position, FrameItem frame) {
        // Positions past the end are ignored instead of throwing, and no notification is sent.
        if (position <= items.size())
            items.add(position, frame);
    }

    public void setListener(ItemActionListener listener) {
        this.frameListener = listener;
    }

    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        // Position 0 holds the add-frame button and is never a move target
        if (toPosition != 0) {
            // Adjacent swaps shift the frames in between by one. Moving 1 to 3 swaps (1,2) then
            // (2,3), so the dragged frame ends at 3 and the others move up.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            if (frameListener != null)
                frameListener.onItemMoved(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // True unless the frame was dropped on the last position.
            return toPosition != getItemCount() - 1;
        }
        return false;
    }

    @Override
    public void dismissItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        if (frameListener != null) {
            frameListener.onItemSelected(holder, position);
        }
    }

    public class FrameViewHolder extends RecyclerView.ViewHolder {
        public ImageView foregroundImage;

        public FrameViewHolder(View itemView) {
            super(itemView);
            foregroundImage = (ImageView) itemView.findViewById(R.id.frame_fg_image);
        }
    }
}
