/*
 * Keeps the color being edited both as an HSV array and as a packed ARGB int, and notifies
 * registered ColorChangeListener objects when either changes. The HSV setters clamp and round
 * their input, then recompute the int. The RGB setters rebuild the int and write HSV back into the
 * same array. Both kinds end in setHsv, which fires the listeners. toColor is computed from the
 * HSV array, while getRed, getGreen and getBlue read the int.
 */
package com.renlenex.animator.draw.colorpicker;

import android.graphics.Color;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class ColorData {

    /**
     * Holds hue in degrees, then saturation and value in 0..1. The setters write into this array
     * in place, so it stays shared with whatever array was passed to the constructor or setHsv.
     */
    private float[] hsv = new float[3];

    /**
     * Because this is a HashSet, a listener added twice is called only once per change, and the
     * order of calls is not defined.
     */
    private final Set<ColorChangeListener> listeners;

    /**
     * Packed ARGB value read by the RGB getters; setHsv and setColor each assign only their own
     * field.
     */
    private int color;

    public ColorData(float[] hsv) {
        this.hsv = hsv;
        this.listeners = new HashSet<ColorChangeListener>(1);
        this.color = Color.HSVToColor(hsv);
    }


    public ColorData() {
        this(new float[]{180f, 0.5f, 0.5f});
    }

    public void setHsv(float[] hsv) {
        this.hsv = hsv;
        notifyListeners();
    }

    public void setColor(int color) {
        this.color = color;
        notifyListeners();
    }

    public int toColor() {
        return Color.HSVToColor(hsv);
    }

    public float getHue() {
        return Math.round(hsv[0]);
    }

    public float getSaturation() {
        return round(hsv[1],2);
    }

    public float getValue() {
        return round(hsv[2],2);
    }

    public int getRed() {
        return Color.red(color);
    }

    public int getGreen() {
        return Color.green(color);
    }

    public int getBlue() {
        return Color.blue(color);
    }

    /**
     * Out-of-range hue wraps to the other end instead of clamping: -5 becomes 360 and 365 becomes
     * 0. The stored hue is a whole number, so 359.6 becomes 360.
     */
    public void setHue(float hue) {
        if (hue < 0) {
            hue = 360f;
        } else if (hue > 360) {
            hue = 0f;
        }
        hsv[0] = Math.round(round(hue,2));
        color = Color.HSVToColor(hsv);
        setHsv(hsv);
    }

    /**
     * Keeps saturation in 0.01..1 at two decimals: 0 or below becomes 0.01, and 0.456 becomes
     * 0.46.
     */
    public void setSaturation(float sat) {
        if (sat <= 0) {
            sat = 0.01f;
        } else if (sat > 1) {
            sat = 1f;
        }
        hsv[1] =  round(sat,2);
        color = Color.HSVToColor(hsv);
        setHsv(hsv);
    }

    /**
     * Uses the same rules as saturation, so value never reaches 0 through this setter.
     */
    public void setValue(float value) {
        if (value <= 0) {
            value = 0.01f;
        } else if (value > 1) {
            value = 1f;
        }
        hsv[2] = round(value,2);
        color = Color.HSVToColor(hsv);
        setHsv(hsv);
    }

    /**
     * Clamps to 0..255 and keeps the other two channels of the current int. colorToHSV then
     * overwrites hsv in place before listeners are notified.
     */
    public void setRed(int red) {
        if (red < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }
        color = Color.rgb(red, Color.green(color), Color.blue(color));
        Color.colorToHSV(color, hsv);
        setHsv(hsv);
    }

    public void setGreen(int green) {
        if (green < 0) {
            green = 0;
        } else if (green > 255) {
            green = 255;
        }
        color = Color.rgb(Color.red(color), green, Color.blue(color));
        Color.colorToHSV(color, hsv);
        setHsv(hsv);
    }

    public void setBlue(int blue) {
        if (blue < 0) {
            blue = 0;
        } else if (blue > 255) {
            blue = 255;
        }
        color = Color.rgb(Color.red(color), Color.green(color), blue);
        Color.colorToHSV(color, hsv);
        setHsv(hsv);
    }

    public void addListener(ColorChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Reached from every setter through setHsv or setColor, and also called directly by the
     * triangle view.
     */
    public void notifyListeners() {
        for (ColorChangeListener listener : listeners) {
            listener.onColorDataChanged();
        }
    }

    public interface ColorChangeListener {
        void onColorDataChanged();
    }

    public interface ColorRefreshListener {
        void onColorRefresh();
    }

    public interface IntColorListener {

        void onColorPicked(int color);
    }

    // Rounds half up to the given number of decimal places.
    public static float round(float d, int decimal) {
        // Builds the BigDecimal from Float.toString so that rounding works on the printed digits:
        // 0.455f becomes "0.455", which rounds half up to 0.46.
        return new BigDecimal(Float.toString(d)).setScale(decimal, BigDecimal.ROUND_HALF_UP).floatValue();
    }


}
