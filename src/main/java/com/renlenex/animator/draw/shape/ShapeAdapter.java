/*
 * Feeds a RecyclerView one ImageView row per shape name, each showing an icon that
 * ShapePreview.drawShape paints with a white, round-capped stroke. setShapeNames swaps the array
 * and refreshes every row. onBindViewHolder looks the name up by position and asks getIcon, which
 * renders a bitmap on the first request for a name and returns the stored one after that. Icons
 * stay in the map for the adapter's lifetime, including names that a later setShapeNames drops.
 */
package com.renlenex.animator.draw.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlenex.animator.util.DensityUtils;
import com.renlenex.px.R;

import java.util.HashMap;

/**
 * The shape picker row: one brush-sized item per shape name, showing the shape outlined in white.
 * The icons are drawn once per name and kept.
 */
public class ShapeAdapter extends RecyclerView.Adapter<ShapeAdapter.ShapeViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private String[] shapeNames = new String[0];
    /**
     * Keyed by shape name and never cleared, so a name that comes back after setShapeNames reuses
     * its bitmap.
     */
    private HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
    private int iconSize;
    private Paint iconPaint;

    public ShapeAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The icon leaves a quarter of the item free around it, like the brush icons.
        iconSize = (int) (context.getResources().getDimension(R.dimen.select_brush_item_size) * 0.75f);
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);
        // getIcon also uses this width as the inset of the shape inside each bitmap.
        iconPaint.setStrokeWidth(DensityUtils.dpToPx(2, context));
    }

    public void setShapeNames(String[] shapeNames) {
        // Kept as given, not copied; getItemCount reads its length, so it must not be null.
        this.shapeNames = shapeNames;
        notifyDataSetChanged();
    }

    @Override
    public ShapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_brush, parent, false);
        return new ShapeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShapeViewHolder holder, int position) {
        holder.imageView.setImageBitmap(getIcon(shapeNames[position]));
    }

    @Override
    public int getItemCount() {
        return shapeNames.length;
    }

    private Bitmap getIcon(String name) {
        Bitmap icon = icons.get(name);
        if (icon == null) {
            icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            // Insetting by the whole stroke width keeps the outer half of the outline inside the
            // bitmap: with iconSize 72 and a 6 px stroke, the shape is fitted to 6..66 on both
            // axes.
            float inset = iconPaint.getStrokeWidth();
            ShapePreview.drawShape(new Canvas(icon), name,
                    new RectF(inset, inset, iconSize - inset, iconSize - inset), iconPaint);
            icons.put(name, icon);
        }
        return icon;
    }

    class ShapeViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        ShapeViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.brush_image_view);
        }
    }
}
