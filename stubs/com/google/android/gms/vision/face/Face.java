// Stand-in for Play services vision's Face: one detected face, its id and bounding box (top-left position, size).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * No landmarks, Euler angles or smile and eye probabilities, unlike Play services' Face.
 */
public class Face {

    private final int id;
    private final PointF position;
    private final float width;
    private final float height;

    public Face(int id, PointF position, float width, float height) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
