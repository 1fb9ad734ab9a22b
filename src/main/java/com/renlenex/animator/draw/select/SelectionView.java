/*
 * View that hosts a SelectionDrawController and passes drawing and touch events to it. It reserves
 * space for top items and a bottom panel: heights in portrait and widths in landscape. Touches are
 * ignored until the view is ready. setWithOrientationDefaultSize sets it ready once the controller
 * has a live bitmap and the remaining area is positive, and at that point resets the controller's
 * source rect and bitmap bounds.
 */
package com.renlenex.animator.draw.select;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.px.R;

public class SelectionView extends View {
    private SelectionDrawController drawController;
    protected boolean ready;
    private float topItemHeight = 0;
    private float topItemWidth = 0;
    private float bottomPanelHeight = 0;
    private float bottomPanelWidth = 0;

    public SelectionView(Context context) {
        super(context);
        loadDimensions(context);
    }

    public SelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDimensions(context);
    }

    public SelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDimensions(context);
    }

    private void loadDimensions(Context context) {
        // Only one axis's sizes are loaded, and the others stay 0, so the subtraction below only
        // takes space from that axis.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            topItemHeight = getResources().getDimension(R.dimen.selection_top_item_height);
            bottomPanelHeight = getResources().getDimension(R.dimen.selection_bottom_panel_size);
        } else {
            topItemWidth = getResources().getDimension(R.dimen.selection_top_item_width);
            bottomPanelWidth = getResources().getDimension(R.dimen.selection_bottom_panel_size);
        }
    }

    public void setDrawController(SelectionDrawController handler) {
        this.drawController = handler;
        // Before layout the view may have zero size; then no ready state is set here, and
        // onSizeChanged sets it up later.
        setWithOrientationDefaultSize(getWidth(), getHeight());
    }

    /**
     * A view that needs a reset, because another frame is being loaded, ignores touches until
     * setWithOrientationDefaultSize has set it up again.
     */
    public void setNeedsReset(boolean needsReset) {
        this.ready = !needsReset;
    }

    @Override
    protected void onDraw(Canvas c) {
        if (drawController != null) {
            drawController.draw(c);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event, false);
    }

    public boolean handleTouch(MotionEvent event, boolean b) {
        // Returning false when not ready leaves the event unconsumed.
        if (ready && drawController != null) {
            drawController.handleTouchEvent(event);
            return true;
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (drawController != null) {
            // The zoom is reset before the new size is applied, so the bounds below are computed
            // from the reset state.
            drawController.resetZoom(null, false);
        }
        super.onSizeChanged(w, h, oldw, oldh);
        setWithOrientationDefaultSize(w, h);
    }

    public void setWithOrientationDefaultSize(float width, float height) {
        if (drawController != null) {
            // Portrait example: 1080x1920 with a top height of 100 and a bottom height of 200
            // gives w 1080 and h 1620, since both widths are 0.
            float w = (width - (topItemWidth + bottomPanelWidth));
            float h = (height - (topItemHeight + bottomPanelHeight));
            Bitmap bitmap = drawController.getBitmap();
            if (bitmap != null && !bitmap.isRecycled() && w > 0 && h > 0) {
                final Rect sourceRect = drawController.getSourceRect();
                RectF viewBounds = drawController.getViewBounds();
                RectF bitmapSize = drawController.getBitmapBounds();
                drawController.setViewSizeReady(true);
                // The source rect covers the whole bitmap, and the bitmap bounds are copied from
                // the current view bounds.
                sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                bitmapSize.set(viewBounds);
                this.ready = true;
                drawController.setInitialized(true);
                invalidate();
            }
        }
    }

}
