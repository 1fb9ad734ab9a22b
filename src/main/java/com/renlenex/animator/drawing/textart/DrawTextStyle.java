/*
 * Carries a text style's choices as public fields that are read and written directly; only the
 * fill colour also has a setter, and the whole object is serializable.
 */
package com.renlenex.animator.drawing.textart;

import java.io.Serializable;

/**
 * The look chosen for text written on the canvas: fill colour, optional vertical gradient to a
 * second colour, whether a border is drawn, and the style's own data, which travels with the text
 * into the overlay.
 */
public class DrawTextStyle implements Serializable {
    public boolean hasGradient;
    public int fillColor;
    public int gradientColor;
    public boolean hasBorder;
    public Serializable textStyleData;

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
