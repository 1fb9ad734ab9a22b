/*
 * Binds timeline layers to LayerDetailsView rows in a RecyclerView, configuring each view
 * differently for drawing and recording layers. Every holder forwards range events from its view
 * to one OnRangeChangeListener set on the adapter. updateLayerDuration rewrites a layer's stored
 * duration from a frame number. insertLayer and swapLayers only change the items list, so callers
 * send the RecyclerView notifications themselves.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlenex.animator.items.TimelineLayer;
import com.renlenex.animator.project.LayerType;
import com.renlenex.animator.ui.LayerDetailsView;
import com.renlenex.px.R;

import java.util.Collections;

public class LayerDetailsAdapter extends RecyclerViewAdapter<TimelineLayer, LayerDetailsAdapter.LayerDetailsViewHolder> {
    private LayerDetailsView.OnRangeChangeListener rangeListener;
    private Context context;

    public LayerDetailsAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public LayerDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVH(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LayerDetailsViewHolder holder, int position) {
        bindVH(holder, position);
    }

    public LayerDetailsViewHolder createVH(ViewGroup parent, int viewType) {
        return new LayerDetailsViewHolder(LayoutInflater.from(context).inflate(R.layout.item_layer_details_list, parent, false));
    }

    public void bindVH(LayerDetailsViewHolder holder, final int position) {
        super.onBindViewHolder(holder,position);
        holder.detailsView.setVisibility(View.VISIBLE);
        TimelineLayer layer = items.get(position);
        // Drawing layers get their frame paths and full range. Recording layers get a start, a
        // maximum taken from the repeat count and a duration taken from the end frame. Layers of
        // any other type are only made visible.
        if (layer.getLayerType().equals(LayerType.Drawing)) {
            holder.detailsView.setLayerType(LayerType.Drawing);
            holder.detailsView.setResourcePaths(layer.getFrames());
            holder.detailsView.setStart(layer.getStartFrame());
            holder.detailsView.configure(layer.getStartFrame(),layer.getDuration(),layer.getVisible(),layer.getEndFrame(),layer.getRepeatCount());
        } else if (layer.getLayerType().equals(LayerType.Recording)) {
            holder.detailsView.setLayerType(LayerType.Recording);
            holder.detailsView.setStart(layer.getStartFrame());
            holder.detailsView.setMaxDuration(layer.getRepeatCount());
            holder.detailsView.setDuration(layer.getEndFrame());
        }

    }

    public void insertLayer(int position, TimelineLayer layer) {
        items.add(position, layer);
    }

    /**
     * Stores frame minus start frame as the repeat count; e.g. start 4 and frame 10 give 6. The
     * row is redrawn only when the value changed and itemIsCreated is true; otherwise the value
     * changes with no notification.
     */
    public void updateLayerDuration(int position, int frame, boolean itemIsCreated) {
        TimelineLayer layer = (TimelineLayer) getItem(position);
        int newDuration = frame - layer.getStartFrame();
        if (layer.getRepeatCount() != newDuration) {
            layer.setRepeatCount(newDuration);
            if (itemIsCreated) {
                notifyItemChanged(position);
            }
        }
    }

    public void setListener(LayerDetailsView.OnRangeChangeListener listener) {
        this.rangeListener = listener;
    }

    /**
     * Swaps the two layers without notifying the RecyclerView.
     */
    public void swapLayers(int fromPosition,int toPosition){
        Collections.swap(items,fromPosition,toPosition);
    }

    public class LayerDetailsViewHolder extends RecyclerView.ViewHolder {
        public LayerDetailsView detailsView;

        public LayerDetailsViewHolder(View itemView) {
            super(itemView);
            detailsView = (LayerDetailsView) itemView.findViewById(R.id.layer_details_item);
            // The adapter's listener is read when each event fires, so setListener takes effect
            // even for holders built earlier; with no listener set, the events are dropped.
            detailsView.setListener(new LayerDetailsView.OnRangeChangeListener() {
                @Override
                public void onStartChanged(int start) {
                    if (rangeListener != null)
                        rangeListener.onStartChanged(start);
                }

                @Override
                public void onDurationChanged(int duration) {
                    if (rangeListener != null)
                        rangeListener.onDurationChanged(duration);
                }

                @Override
                public void onStartSettled(int position, int start) {
                    if (rangeListener != null)
                        rangeListener.onStartSettled(position, start);
                }

                @Override
                public void onDurationSettled(int position, int duration) {
                    if (rangeListener != null)
                        rangeListener.onDurationSettled(position, duration);
                }
            });
        }

    }
}
