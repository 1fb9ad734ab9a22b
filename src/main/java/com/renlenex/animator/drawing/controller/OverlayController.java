/*
 * Base for touch handlers that also draw. It holds one replaceable Overlay, which starts as null
 * and which subclasses set, read and clear.
 */
package com.renlenex.animator.drawing.controller;

import com.renlenex.animator.drawing.DrawingOverlay;
import com.renlenex.animator.drawing.input.TouchHandler;
import com.renlenex.animator.drawing.overlay.Overlay;

public abstract class OverlayController implements DrawingOverlay, TouchHandler {

    private Overlay overlay;

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public Overlay getOverlay() {
        return overlay;
    }
}
