/*
 * Binds timeline tracks to layer rows in a RecyclerView, showing a preview, a frame highlight and
 * a status icon for each. Drawing tracks take the preview from an image file and the highlight
 * from the locked flag, and their icon shows the hidden state. Recording tracks use a fixed sound
 * image and a mute icon. Clicks on a preview go to one OnLayerClickListener; insertLayer and
 * swapLayers change the list only, leaving notifications to the caller.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renlenex.animator.items.TrackItem;
import com.renlenex.animator.project.LayerType;
import com.renlenex.px.R;

import java.util.Collections;

public class LayerListAdapter extends RecyclerViewAdapter<TrackItem, LayerListAdapter.LayerViewHolder> {
    private OnLayerClickListener clickListener;
    private Context context;

    public LayerListAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVH(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LayerViewHolder holder, int position) {
        bindVH(holder, position);
    }

    public void setListener(OnLayerClickListener listener) {
        this.clickListener = listener;
    }

    public LayerViewHolder createVH(ViewGroup parent, int viewType) {
        return new LayerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_layer_list, parent, false));
    }

    public void bindVH(final LayerViewHolder holder, final int position) {
        super.onBindViewHolder(holder,position);
        // The click reports the holder's current adapter position.
        holder.previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is dropped when the holder has no current adapter position, such as
                // after its item was removed.
                int currentPosition = holder.getAdapterPosition();
                if (clickListener != null && currentPosition != RecyclerView.NO_POSITION) {
                    clickListener.onLayerClick(v, currentPosition);
                }
            }
        });
        TrackItem track = items.get(position);
        // The selector background lets the selected state set below decide how the frame looks.
        holder.frame.setBackgroundResource(R.drawable.selector_layer_frame);
        if (track.getLayerType().equals(LayerType.Drawing)) {
            holder.frame.setSelected(track.getLocked());
            holder.frameTool.setSelected(track.getLocked());
            // The track name is decoded as an image file path, synchronously, on each bind.
            // BitmapFactory returns null for an unreadable file, which leaves the preview empty.
            holder.previewImage.setImageBitmap(BitmapFactory.decodeFile(track.getName()));
            holder.visibilityIcon.setSelected(track.getLocked());
            if (track.getHidden()) {
                holder.visibilityIcon.setImageResource(R.drawable.ic_layers_hide);
            } else {
                holder.visibilityIcon.setImageResource(R.drawable.ic_layers_hide_inactive);
            }
        } else if (track.getLayerType().equals(LayerType.Recording)) {
            // Recording tracks are never shown as locked, so both highlights are cleared.
            holder.frame.setSelected(false);
            holder.frameTool.setSelected(false);
            holder.previewImage.setImageResource(R.drawable.btn_flayer_soundre);
            //this track has mute or unmute functionality
            if (track.getMuted()) {
                holder.visibilityIcon.setImageResource(R.drawable.ic_layers_sound_of);
            } else {
                holder.visibilityIcon.setImageResource(R.drawable.ic_layers_sound_on);
            }
        }
    }

    public void insertLayer(int position, TrackItem layer) {
        items.add(position, layer);
    }

    public void swapLayers(int fromPos, int toPos) {
        Collections.swap(items, fromPos, toPos);
    }

    public class LayerViewHolder extends RecyclerView.ViewHolder {
        FrameLayout deleteContainer;
        View frameTool;
        View frame;
        ImageView previewImage;
        ImageView visibilityIcon;

        public LayerViewHolder(View itemView) {
            super(itemView);
            visibilityIcon = (ImageView) itemView.findViewById(R.id.layer_visibility);
            frame = itemView.findViewById(R.id.item_frame);
            frameTool = itemView.findViewById(R.id.item_frame_tool);
            previewImage = (ImageView) itemView.findViewById(R.id.layer_item_preview);
            deleteContainer = (FrameLayout) itemView.findViewById(R.id.layer_delete_container);
            // The delete container starts invisible, and bindVH never changes it.
            deleteContainer.setVisibility(View.INVISIBLE);
        }
    }

    public interface OnLayerClickListener {
        void onLayerClick(View view, int position);
    }
}
