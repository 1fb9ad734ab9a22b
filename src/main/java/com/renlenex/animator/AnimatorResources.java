package com.renlenex.animator;

import com.renlenex.px.R;

/**
 * Resource ids used by the colour picker views.
 */
public final class AnimatorResources {

    public static final class ColorPickerStyleables {
        /**
         * Dimensions by index: 0 pointer radius, 1 stroke width, 2 triangle side.
         */
        public static final int[] SaturationValueTriangleView = R.styleable.SaturationValueTriangleView;
    }
}
