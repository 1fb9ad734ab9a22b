package com.renlenex.animator.resources;

import com.renlenex.px.R;

/**
 * Styleable attribute arrays of the custom views.
 */
public final class ColorPickerStyleables {
    /**
     * Dimensions by index: 0 destHeight, 1 destWidth, 2 srcHeight, 3 srcWidth.
     */
    public static final int[] ToolsCustomLayout = R.styleable.ToolsCustomLayout;
}
