/*
 * Draws a magnifier in the view that shows the image and lasso path around the touch point, inside
 * a square rectangle near the top edge. When the touch enters the square, it moves to the opposite
 * side and the rectangle it left is kept for repainting. setView must be called with a non-null
 * view before onTouch or draw, because it creates the rectangle and draw reads resources through
 * the view. Margin and top inset depend on orientation.
 */
package com.renlenex.animator.draw.select;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.renlenex.animator.util.DensityUtils;
import com.renlenex.px.R;

public class ToggleHandle {

    private View view;
    /**
     * handleRect is where the magnifier is drawn; savedRect holds its previous position after a
     * flip.
     */
    private Rect handleRect, savedRect;
    /**
     * onRight is true while the rect sits at the left edge, so the next hit sends it right.
     */
    private boolean visible, onRight;
    private float offsetX, offsetY;
    private int margin, handleSize, handleTop;

    private RectF bounds;
    private Paint paint;

    /**
     * The margin and top given here are replaced from the orientation once setView receives a
     * view.
     */
    public ToggleHandle(RectF bounds, int handleSize, int margin) {
        savedRect = new Rect();
        visible = false;
        onRight = true;
        offsetX = 0.f;
        offsetY = 0.f;
        this.handleSize = 0;
        handleTop = 0;

        this.bounds = bounds;
        this.margin = margin;
        handleTop = margin;
        this.handleSize = handleSize;

        paint = new Paint();
        paint.setFilterBitmap(true);
    }

    public void setView(View view) {
        this.view = view;
        if (view != null) {
            updateHandleSize(view.getContext());
            reset(view.getWidth(), view.getHeight());
        }
    }

    /**
     * Portrait puts the square 10 dp from the side and 58 dp from the top; landscape uses 66 dp
     * from the side and 10 dp from the top.
     */
    private void updateHandleSize(Context context) {
        int margin, top;

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            margin = 10;
            top    = 58;

        } else {
            margin = 66;
            top    = 10;
        }

        this.margin = (int) DensityUtils.dpToPx(margin, context);
        this.handleTop = (int) DensityUtils.dpToPx(top, context);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Clips to the handle rect and shifts the content so the touch point lands at its centre. It
     * then draws the frame, both layers and the path once with each given paint, in order.
     */
    public void draw(Canvas canvas,
                     Bitmap baseLayer, Rect brushRect, Bitmap undoLayer, Paint brushPaint,
                     Rect srcRect, Path path, Paint... selectionPaints) {
        if (!visible) return;

        canvas.save();
        canvas.clipRect(handleRect);

        // center the magnified area on the touch point
        canvas.translate(offsetX, offsetY);

        // The frame bitmap is decoded again on every draw call.
        final Bitmap frame = BitmapFactory.decodeResource(view.getContext().getResources(),R.drawable.ic_frame);
        if (frame != null) {
            canvas.drawBitmap(frame, srcRect, bounds, null);
        }

        canvas.drawBitmap(baseLayer, srcRect, bounds, paint);
        canvas.drawBitmap(undoLayer, brushRect, bounds, brushPaint);

        for (int i = 0; i < selectionPaints.length; ++i) {
            canvas.drawPath(path, selectionPaints[i]);
        }

        canvas.restore();
    }

    /**
     * Returns whether the touch hit the square and moved it. The offset is measured from the
     * rect's position after any flip. Example: rect centre (120, 150) and touch (400, 300) give an
     * offset of (−280, −150).
     */
    public boolean onTouch(float x, float y) {
        boolean toggled = hitAndFlip((int) x, (int) y);

        offsetX = handleRect.centerX() - x;
        offsetY = handleRect.centerY() - y;

        return toggled;
    }

    /**
     * Returns the live rect, which later flips and resets change in place.
     */
    public Rect getHandleRect() {
        return handleRect;
    }

    public Rect getSavedRect() {
        return savedRect;
    }

    // moves the handle to the opposite side when the touch point enters it
    private boolean hitAndFlip(int eventX, int eventY) {
        boolean hit = handleRect.contains(eventX, eventY);
        if (hit) {
            savedRect.set(handleRect);
            if (onRight) {
                if (view != null) {
                    // With no view the rect cannot be placed on the right and stays put, though
                    // onRight still flips.
                    handleRect.set(view.getWidth() - margin - handleSize,
                            handleTop,
                            view.getWidth() - margin,
                            handleTop + handleSize);
                }

            } else {
                handleRect.set(margin, handleTop,
                        margin + handleSize,
                        handleTop + handleSize);
            }

            onRight = !onRight;
        }
        return hit;
    }

    /**
     * Creates the rect on first use and places it at the left margin.
     */
    public void reset(int width, int height) {
        if (handleRect == null) handleRect = new Rect();
        handleRect.set(margin, handleTop, margin + handleSize, handleTop + handleSize);
        onRight = true;
    }
}
