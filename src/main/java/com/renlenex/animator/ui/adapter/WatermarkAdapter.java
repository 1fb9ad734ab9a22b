/*
 * Shows watermark images in a RecyclerView, each loaded by Glide from the app's assets and tinted
 * with one shared color. onCreateViewHolder inflates a holder whose frame gets frameSize as both
 * width and height. onBindViewHolder hands off to bindWatermark, which builds an asset path from
 * the item's name, clears any load still attached to the recycled holder, then loads the PNG into
 * a new target. setColor changes the shared tint and rebinds every row.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.renlenex.animator.items.NamedFloat;
import com.renlenex.animator.ui.SquareRelativeLayout;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;
import garteto.target.DrawableTarget;
import garteto.transition.Transition;

public class WatermarkAdapter extends RecyclerViewAdapter<NamedFloat, RecyclerView.ViewHolder> {

    private Context context;

    private int frameSize;

    /**
     * Read only when a load completes, so any image finishing after setColor gets the new value.
     */
    private int color;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWatermark((WatermarkViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createWatermarkHolder(parent, type);
    }

    public WatermarkAdapter(Context context, int frameSize) {
        super(context);
        this.context = context;
        this.frameSize = frameSize;
    }

    public void setColor(int color) {
        this.color = color;
        // Rebinding restarts every image load, because the tint is applied only in the target's
        // completion callback.
        notifyDataSetChanged();
    }

    public WatermarkViewHolder createWatermarkHolder(ViewGroup parent, int type) {
        return new WatermarkViewHolder(LayoutInflater.from(context)
                                                     .inflate(R.layout.item_watermark, parent, false));
    }

    public void bindWatermark(final WatermarkViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final String path = AppUtils.buildImagePath("watermark", items.get(position).name);

        // A recycled holder may still have a load running for its previous position; clearing it
        // stops that image from landing in this row.
        if (holder.target != null) {
            Glide.with(context).clear(holder.target);
        }

        final DrawableTarget target = new DrawableTarget() {
                 @Override
                 public void onResourceReady(Object resource, Transition transition) {
                     showDrawable((Drawable) resource, transition);
                 }

                 // Tints the watermark with the selected color before showing it
                 public void showDrawable(Drawable drawable, Transition<? super Drawable> transition) {
                     // Mutating gives this drawable its own state, so the color filter does not
                     // leak into other drawables sharing the same constant state.
                     drawable.mutate();
                     drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                     holder.image.setImageDrawable(drawable);
                 }
             };
        // Kept on the holder so the next bind of it can clear this load.
        holder.target = target;

        // The URL is the asset path plus ".png", and animations are off so the tinted image
        // appears at once.
        Glide.with(context)
             .asDrawable()
             .load("file:///android_asset/" + path + ".png")
             .apply(RequestOptions.noAnimation()
                     .dontAnimate()
                     .fitCenter()
                     .diskCacheStrategy(DiskCacheStrategy.ALL))
             .into(target);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    class WatermarkViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        SquareRelativeLayout frame;
        DrawableTarget target;

        public WatermarkViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.watermark_image);
            frame = (SquareRelativeLayout) itemView.findViewById(R.id.watermark_image_frame);
            // The inflated frame is resized here, once per holder, rather than on each bind.
            frame.getLayoutParams().width = frameSize;
            frame.getLayoutParams().height = frameSize;
        }
    }
}
