/*
 * Common contract for layer types: a canvas to draw into, erasing, copying pixels to and from
 * buffers, byte size, and name, label and id.
 */
package com.renlenex.animator.drawing.layer;

import android.graphics.Canvas;

import java.nio.Buffer;

@SuppressWarnings("unused")
public interface Layer {

    void eraseColor(int color);

    Canvas getCanvas();

    int getByteCount();

    void copyPixelsToBuffer(Buffer src);

    void copyPixelsFromBuffer(Buffer dst);

    void setName(String name);

    void setLabel(String label);

    String getLabel();

    String getName();

    String getId();
}
