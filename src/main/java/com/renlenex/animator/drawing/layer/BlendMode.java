/*
 * Lists the layer blend modes, each pairing a key into BlendModes with the matching PorterDuff
 * mode. getXfermode looks up the shared xfermode by key, while getMode returns the enum's own
 * PorterDuff mode.
 */
package com.renlenex.animator.drawing.layer;

import android.graphics.PorterDuff;
import android.graphics.Xfermode;

import com.renlenex.animator.util.BlendModes;

/**
 * How a layer is mixed with the layers beneath it. Each mode carries its key in BlendModes, which
 * holds the shared xfermodes, labels and names. NORMAL has no mode and draws source-over.
 */
public enum BlendMode {
    NORMAL(-1, null),
    SCREEN(0, PorterDuff.Mode.SCREEN),
    MULTIPLY(1, PorterDuff.Mode.MULTIPLY),
    OVERLAY(2, PorterDuff.Mode.OVERLAY),
    DARKEN(3, PorterDuff.Mode.DARKEN),
    LIGHTEN(4, PorterDuff.Mode.LIGHTEN),
    ADD(5, PorterDuff.Mode.ADD);

    private final int key;
    private final PorterDuff.Mode mode;

    BlendMode(int key, PorterDuff.Mode mode) {
        this.key = key;
        this.mode = mode;
    }

    /**
     * Null for NORMAL, so a paint with it draws source-over.
     */
    public Xfermode getXfermode() {
        // Taken from BlendModes by key rather than built from mode, so layers use the instances
        // held there.
        return BlendModes.getXfermode(key);
    }

    /**
     * Null for NORMAL.
     */
    public PorterDuff.Mode getMode() {
        return mode;
    }
}
