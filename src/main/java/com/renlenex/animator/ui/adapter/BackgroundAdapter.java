/*
 * Shows background images from the app's assets in a RecyclerView, using each item's title as its
 * path under the asset folder and loading it with Glide. Every item frame is forced to a square of
 * the size given to the constructor. Only the first position also shows a white background frame.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renlenex.animator.items.AssetEntry;
import com.renlenex.animator.ui.SquareRelativeLayout;
import com.renlenex.px.R;

public class BackgroundAdapter extends RecyclerViewAdapter<AssetEntry, BackgroundAdapter.BackgroundViewHolder> {

    private Context context;
    private int imageSize;


    public BackgroundAdapter(Context context, int imageSize) {
        super(context);
        this.context = context;
        this.imageSize = imageSize;
    }

    @Override
    public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BackgroundViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_background, parent, false));
    }

    @Override
    public void onBindViewHolder(BackgroundAdapter.BackgroundViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Glide.with(context).load(Uri.parse("file:///android_asset/" + items.get(position).title)).into(holder.bgImage);


        // Visibility is set in both branches because a recycled holder keeps whatever state it had
        // at an earlier position.
        if (position == 0) {
            holder.whiteBgFrame.setVisibility(View.VISIBLE);
        } else {
            holder.whiteBgFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    class BackgroundViewHolder extends RecyclerView.ViewHolder {

        View whiteBgFrame;
        ImageView bgImage;
        SquareRelativeLayout bgImageFrame;

        public BackgroundViewHolder(View itemView) {
            super(itemView);
            whiteBgFrame = itemView.findViewById(R.id.white_bg_image_frame);
            bgImage = (ImageView) itemView.findViewById(R.id.bg_image);
            bgImageFrame = (SquareRelativeLayout) itemView.findViewById(R.id.bg_image_frame);
            // The fixed square size is applied once, when the holder is created, from the
            // adapter's imageSize.
            bgImageFrame.getLayoutParams().width = imageSize;
            bgImageFrame.getLayoutParams().height = imageSize;
        }
    }
}
