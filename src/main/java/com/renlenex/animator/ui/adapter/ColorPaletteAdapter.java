/*
 * Shows a row of color swatches whose color values are kept in each SelectableFrame's frame index.
 * With hasEyeDropper set, adapter position 0 is an eye dropper cell and every color moves one
 * position right, so getItemCount adds one while getItem and getColorItem subtract one before
 * reading the list. Selected swatches get a check border, others a plain border.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlenex.animator.items.SelectableFrame;
import com.renlenex.px.R;

public class ColorPaletteAdapter extends RecyclerViewAdapter<SelectableFrame, ColorPaletteAdapter.ColorViewHolder> {

    private boolean hasEyeDropper;


    public ColorPaletteAdapter(Context context, boolean hasEyeDropper) {
        super(context);
        this.context = context;
        this.hasEyeDropper = hasEyeDropper;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_color_palette, parent, false));
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (hasEyeDropper) {
            if (position == 0) {
                // Both drawables are cleared because this holder may have shown a color before
                // being recycled into position 0.
                holder.colorView.setImageDrawable(null);
                holder.borderView.setImageDrawable(null);
                holder.eyeDropperView.setVisibility(View.VISIBLE);
            } else {
                holder.eyeDropperView.setVisibility(View.INVISIBLE);
                // position - 1 turns the adapter position into a list index; getColorItem makes
                // the same shift, so both lines read the same item.
                holder.colorView.setImageDrawable(new ColorDrawable(items.get(position - 1).getFrameIndex()));
                if (getColorItem(position).getSelected()) {
                    holder.borderView.setImageResource(R.drawable.ic_color_selected);
                } else {
                    holder.borderView.setImageResource(R.drawable.color_palette_border);
                }
            }
        } else {
            holder.colorView.setImageDrawable(new ColorDrawable(items.get(position).getFrameIndex()));
            if (getColorItem(position).getSelected()) {
                holder.borderView.setBackgroundResource(R.drawable.ic_color_selected);
            } else {
                holder.borderView.setBackgroundResource(R.drawable.color_palette_border);
            }
        }
    }


    /**
     * Returns a list index, not an adapter position: with the eye dropper the matching row is at
     * the result plus one. An unknown color also returns 0, the same as a match on the first item.
     */
    public int indexOfColor(int color) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getFrameIndex() == color) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        int itemCount = items.size();
        if (hasEyeDropper) {
            // For example, 12 colors with the eye dropper give 13 rows.
            itemCount++;
        }
        return itemCount;
    }

    @Override
    public SelectableFrame getItem(int position) {
        return getColorItem(position);
    }

    /**
     * With the eye dropper, position 0 maps to index -1, for which the base getItem returns null.
     */
    public SelectableFrame getColorItem(int position) {
        int itemPos = position;
        if (hasEyeDropper) {
            itemPos--;
        }
        return super.getItem(itemPos);
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {

        ImageView colorView;
        ImageView borderView;

        ImageView eyeDropperView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (ImageView) itemView.findViewById(R.id.round_color_view);
            borderView = (ImageView) itemView.findViewById(R.id.color_border);
            eyeDropperView = (ImageView) itemView.findViewById(R.id.eye_dropper);
        }
    }
}
