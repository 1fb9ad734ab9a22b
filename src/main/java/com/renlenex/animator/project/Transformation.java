package com.renlenex.animator.project;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Represents trasformation of sticker
 */

public class Transformation implements Serializable {
    /**
     * X coordinate of sticker
     */
    private float x;
    /**
     * Y coordinate of sticker
     */
    private float y;
    /**
     * Factor
     */
    private float factor;
    /**
     * Rotation
     */
    private float rotation;
    /**
     * Duration of changes
     */
    private int duration;
    /**
     * offset
     */
    private int offset;

    /**
     * Constructor
     */
    public Transformation() {
        // A new transformation is centred at 0.5, 0.5 with factor 0.2 and duration 0. The offset
        // keeps its default of 0.
        x = 0.5f;
        y = 0.5f;
        factor = 0.2f;
        rotation = 0f;
        duration = 0;
    }

    /**
     * Constructor
     * @param data serialized transformation data
     */
    public Transformation(HashMap<String, Object> data) {
        // Null data leaves every field at 0, unlike the no-arg constructor, which centres the
        // sticker. Each key must be present and hold a Float or Integer. A missing key unboxes
        // null and throws NullPointerException.
        if(data!=null) {
            x = (float) data.get("x");
            y = (float) data.get("y");
            factor = (float) data.get("factor");
            rotation = (float) data.get("rotation");
            offset = (int) data.get("offset");
            duration = (int) data.get("duration");
        }
    }

    /**
     * Returns all transformations
     * @return hashmap with data
     */
    public HashMap<String, Object> serialize() {
        // Values are boxed as Float and Integer, which is exactly what the map constructor casts
        // back.
        HashMap<String, Object> map = new HashMap<>();

        map.put("x", x);
        map.put("y", y);
        map.put("factor", factor);
        map.put("rotation", rotation);
        map.put("offset", offset);
        map.put("duration", duration);

        return  map;
    }

    /**
     * @return x coordinate
     */
    public float getX() {
        return x;
    }

    /**
     * @return y coordinate
     */
    public float getY() {
        return y;
    }

    /**
     * @return factor
     */
    public float getFactor() {
        return factor;
    }

    /**
     * @return rotation
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * @return offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return duration
     */
    public int getDuration() {
        // A duration of 0 stops the search in StickerLayer.getCurrentTransformation at this entry.
        return duration;
    }

    /**
     * Changes sticker x coordinate
     * @param x new coordinate
     */
    public void setX(float x) {
        this.x = x;
    }

    /**
     * Changes sticker y coordinate
     * @param y new coordinate
     */
    public void setY(float y) {
        this.y = y;
    }

    /**
     * Changes faktor
     * @param factor new factor
     */
    public void setFactor(float factor) {
        this.factor = factor;
    }

    /**
     * Changes rotation
     * @param rotation new rotation
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Changes offset
     * @param offset new offset
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Changes duration
     * @param duration new duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
