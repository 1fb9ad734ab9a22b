/*
 * Mutable holder for a sticker's bounds, position, rotation, offset and duration.
 */
package com.renlenex.animator.draw.stickers;

import android.graphics.PointF;
import android.graphics.RectF;

public class StickerTransform {

    private RectF bounds;
    private PointF position;
    private float rotation;
    private int offset;
    private int duration;

    public StickerTransform(){
        bounds = new RectF();
        position = new PointF();
        // Duration starts at 1, while offset and rotation start at 0.
        duration = 1;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        // Copies the values into the existing RectF, so getBounds always returns the same instance
        // and later changes to the argument do not affect it.
        this.bounds.set(bounds);
    }

    public PointF getPosition() {
        return position;
    }

    public void setPosition(PointF position) {
        // Copies the coordinates, like setBounds.
        this.position.set(position);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public int getOffset() {
        return offset;
    }

    public int getDuration() {
        return duration;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
