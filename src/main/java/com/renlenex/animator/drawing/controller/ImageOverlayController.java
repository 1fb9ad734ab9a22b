/*
 * Holds the photo overlay and carries it through a Bundle: saveState stores it under one key when
 * present, and restoreState reads that key back. Touches are always rejected, and reset drops the
 * overlay.
 */
package com.renlenex.animator.drawing.controller;

import android.os.Bundle;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.overlay.Overlay;

/**
 * Keeps the photo overlay of PHOTO mode across recreation. No tool places photos, so it takes no
 * touches.
 */
public class ImageOverlayController extends OverlayController {

    @Override
    public TouchResponse handleTouch(MotionEvent event) {
        return TouchResponse.REJECT;
    }

    @Override
    public void reset() {
        setOverlay(null);
    }

    /**
     * The keys must match restoreState.
     */
    public Bundle saveState() {
        final Bundle bundle = new Bundle();
        if (getOverlay() != null) {
            bundle.putSerializable("overlay", getOverlay());
        }
        return bundle;
    }

    public void restoreState(Bundle bundle) {
        // With no stored overlay the key is absent, getSerializable returns null and the overlay
        // is cleared.
        setOverlay((Overlay) bundle.getSerializable("overlay"));
    }
}
