package com.renlenex.animator.drawing.brush;

/**
 * Values shared by the brushes.
 */
public class BrushConstants {
    /**
     * Part of a stamp's drawn size that a dirty rect is grown by around each stamp position. A
     * stamp can be drawn off centre (a sticker is placed by a fixed point of its bitmap), so the
     * rect grows by the whole size rather than half of it.
     */
    public static final float INSET_FACTOR = 1f;
}
