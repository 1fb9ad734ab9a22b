/*
 * Holds one buffered image location in three final fields set by the constructor; nothing changes
 * them afterwards, so a context describes a single buffer for its whole life.
 */
package com.renlenex.animator.drawing;

import java.util.HashMap;

/**
 * Where the pixels of a layer's source image were buffered: the buffer file path, the map
 * BitmapLoader.saveToBuffer returned for it, and the flags the buffer is read back with.
 */
public class DrawingContext {

    private final String bufferPath;
    private final HashMap<?, ?> bufferData;
    private final int flags;

    public DrawingContext(String bufferPath, HashMap<?, ?> bufferData, int flags) {
        this.bufferPath = bufferPath;
        this.bufferData = bufferData;
        this.flags = flags;
    }
}
