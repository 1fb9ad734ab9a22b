/*
 * Keeps an overlay's placement as five plain floats that callers set and read one by one, or copy
 * from another transform as a whole. A new transform sits at (0, 0) with scale 1 and no rotation,
 * so it changes nothing until it is positioned. Setters only store values; applying them to a
 * canvas is left to the caller, which reads the getters.
 */
package com.renlenex.animator.drawing;

import java.io.Serializable;

/**
 * Placement of an overlay: its centre (cx, cy), a scale on each axis and a rotation in degrees
 * about the centre. It is serialized together with the overlay that owns it.
 */
public class Transform implements Serializable {

    /**
     * Fixed so that saved overlays still read back while the field layout stays the same.
     */
    private static final long serialVersionUID = 1L;

    private float cx;
    private float cy;
    /**
     * Both scales start at 1, so a new transform keeps the overlay at its own size.
     */
    private float sx = 1f;
    private float sy = 1f;
    private float rotation;

    /**
     * Sets the same scale on both axes.
     */
    public void setScale(float scale) {
        this.sx = scale;
        this.sy = scale;
    }

    public void setScale(float sx, float sy) {
        this.sx = sx;
        this.sy = sy;
    }

    public void setPosition(float cx, float cy) {
        this.cx = cx;
        this.cy = cy;
    }

    /**
     * Degrees, clockwise, about (cx, cy), as Canvas.rotate takes them.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getSx() {
        return sx;
    }

    public float getSy() {
        return sy;
    }

    public float getCx() {
        return cx;
    }

    public float getCy() {
        return cy;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Copies position, scale and rotation from another transform.
     */
    public void set(Transform other) {
        // Copies field by field rather than sharing the other object, so later changes to either
        // transform do not reach the other.
        this.cx = other.cx;
        this.cy = other.cy;
        this.sx = other.sx;
        this.sy = other.sy;
        this.rotation = other.rotation;
    }
}
