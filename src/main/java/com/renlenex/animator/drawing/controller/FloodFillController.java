/*
 * Fills a region of the selected layer's bitmap when the user taps. The GestureDetector reports
 * only completed single taps. The tap is mapped to image pixels and checked against the bitmap
 * bounds, then FloodFill replaces the tapped pixel's colour region with the value set through
 * setColor, or with 0 when the pixel already has that value. The result bitmap then replaces the
 * selected layer's bitmap.
 */
package com.renlenex.animator.drawing.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.view.DrawingView;

import garteto.fill.FloodFill;

public class FloodFillController extends OverlayController implements DrawingView.OverlayDrawer {
    private DrawingView drawingView;
    private GestureDetector gestureDetector;
    private int tolerance;

    public FloodFillController(DrawingView drawingView) {
        this.drawingView = drawingView;
        drawingView.addOverlayDrawer(this);

        // onTouchEvent returns true only for the up event that completes a single tap, because the
        // other listener methods keep their default false.
        gestureDetector = new GestureDetector(drawingView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true; // make sure we react to single taps

                    }
                });
    }

    @Override
    public void drawLayer(Canvas canvas, BitmapLayer layer) {
        // do nothing
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // do nothing
    }

    @Override
    public TouchResponse handleTouch(MotionEvent ev) {
        TouchResponse response;
        if (gestureDetector.onTouchEvent(ev)) {
            float x = ev.getX();
            float y = ev.getY();

            PointF pos = new PointF(x, y);
            drawingView.getCamera().toImageCoords(pos);
            // Casting truncates toward zero, so a tap slightly left of the image, such as x =
            // −0.5, becomes pixel 0 and passes the bounds check.
            int ix = (int) pos.x;
            int iy = (int) pos.y;

            Bitmap bmp = drawingView.getSelectedLayer().getBitmap();

            if (bmp != null) {
                int width = bmp.getWidth();
                int height = bmp.getHeight();

                // Taps outside the bitmap change nothing but are still accepted below.
                if (ix >= 0 && ix < width && iy >= 0 && iy < height) {
                    int targetColor = bmp.getPixel(ix, iy);

                    // tapping an area that already has the fill color clears it
                    int fillColor = this.tolerance;
                    if (targetColor == this.tolerance) {
                        fillColor = 0;
                    }

                    FloodFill floodFill = new FloodFill(bmp, targetColor, fillColor);

                    floodFill.floodFill(ix, iy);
                    Bitmap resultBitmap = floodFill.getBitmap();

                    // Swapping in the result bitmap, rather than editing the layer's canvas, is
                    // what makes the fill visible.
                    drawingView.setSelectedLayerBitmap(resultBitmap, null);
                }

            }

            response = TouchResponse.ACCEPT;
        } else {
            // A down event stays UNDEFINED so the detector keeps receiving the gesture; any other
            // event that does not complete a tap is rejected.
            response = (ev.getAction() == MotionEvent.ACTION_DOWN) ? TouchResponse.UNDEFINED : TouchResponse.REJECT;
        }
        return response;
    }

    @Override
    public void reset() {

        // do nothing
    }

    @Override
    public void setColor(int tolerance) {
        this.tolerance = tolerance;
    }
}
