/*
 * Allocates direct buffers in native byte order, and reads or edits RGBA pixels in them by
 * absolute index, so the buffer's position neither matters nor moves. Pixel (x, y) of an image w
 * wide starts at byte (y * w + x) * 4, and its alpha is the byte at offset 3.
 */
package com.renlenex.animator.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Pixel buffer operations on RGBA_8888 data (4 bytes per pixel, alpha last), the layout that
 * Bitmap.copyPixelsToBuffer gives for ARGB_8888 bitmaps. The buffers are direct, so the
 * Bitmap copy methods can use them without an extra copy.
 */
public class ImageOpCommon {

    /**
     * Read at each allocation; init sets it again.
     */
    private static ByteOrder byteOrder = ByteOrder.nativeOrder();

    /**
     * Buffers allocated after this use the platform's byte order, as memory from the native heap
     * does.
     */
    public static void init() {
        byteOrder = ByteOrder.nativeOrder();
    }

    public static ByteBuffer allocNativeBuffer(long size) {
        // The size is cast to int, so it must fit an int byte count; a w by h RGBA image needs w *
        // h * 4 bytes.
        return ByteBuffer.allocateDirect((int) size).order(byteOrder);
    }

    /**
     * The memory itself goes back to the system when the buffer is collected. The limit is set to
     * 0 here, so any later use of a freed buffer fails at once instead of reading stale pixels.
     */
    public static void freeNativeBuffer(ByteBuffer buffer) {
        ((Buffer) buffer).clear();
        ((Buffer) buffer).limit(0);
    }

    /**
     * Replaces every alpha byte a with 255 - a, in place. The colour bytes are not touched.
     */
    public static void invertAlphaChannel(ByteBuffer rgba, int width, int height) {
        int end = width * height * 4;
        // Starting at 3 and stepping by 4 visits only the alpha bytes 3, 7, 11 and so on. The mask
        // & 0xFF first reads the signed byte as 0 to 255, so a = 0 becomes 255 and a = 200 becomes
        // 55.
        for (int i = 3; i < end; i += 4) {
            rgba.put(i, (byte) (255 - (rgba.get(i) & 0xFF)));
        }
    }

    /**
     * Writes the bounds of the pixels whose alpha is not 0 as {left, top, right, bottom}. The
     * bounds are inclusive: a single visible pixel at (5, 7) gives {5, 7, 5, 7}. With no visible
     * pixel the result is {width, height, -1, -1}, so left > right and top > bottom.
     */
    public static void getCropRect(ByteBuffer rgba, int width, int height, int[] outRect) {
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        int stride = width * 4;
        for (int y = 0; y < height; y++) {
            int row = y * stride;
            int first = -1;
            int last = -1;
            for (int x = 0; x < width; x++) {
                // Any non-zero alpha counts as visible, even 1.
                if (rgba.get(row + x * 4 + 3) != 0) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
            // Only rows with a visible pixel widen the bounds. Rows go top to bottom, so top is
            // set by the first such row and bottom by the last.
            if (first >= 0) {
                if (first < left) left = first;
                if (last > right) right = last;
                if (y < top) top = y;
                bottom = y;
            }
        }
        outRect[0] = left;
        outRect[1] = top;
        outRect[2] = right;
        outRect[3] = bottom;
    }
}
