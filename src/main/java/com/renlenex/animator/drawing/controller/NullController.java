/*
 * A do-nothing OverlayController: it draws nothing, keeps no state of its own, and answers every
 * touch with null.
 */
package com.renlenex.animator.drawing.controller;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.overlay.Overlay;

public class NullController extends OverlayController {

    public NullController(Overlay overlay) {
        //Empty
    }

    @Override
    public TouchResponse handleTouch(MotionEvent event) {
        // Callers get null here, not ACCEPT, REJECT or UNDEFINED.
        return null;
    }

    @Override
    public void reset() {
        // Empty
    }

    @Override
    public void drawLayer(Canvas canvas, BitmapLayer layer) {
        // EMPTY
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // EMPTY
    }

}
