package com.renlenex.animator.draw.stickers;

import android.graphics.PointF;
import android.graphics.RectF;

public class StickerTransform {

    private RectF bounds;
    private PointF position;
    private float rotation;
    private int layerIndex;
    private int scale;

    public StickerTransform(){
        bounds = new RectF();
        position = new PointF();
        scale = 1;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        this.bounds.set(bounds);
    }

    public PointF getPosition() {
        return position;
    }

    public void setPosition(PointF position) {
        this.position.set(position);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public int getScale() {
        return scale;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
