package com.renlenex.animator;

import com.renlenex.px.R;

/**
 * Resource ids used by the colour picker views.
 */
public final class ResourceIds {

    public static final class ColorPickerStyleables {
        /**
         * Dimension by index: 0 the base radius of the preview circle.
         */
        public static final int[] PickedColorPreview = R.styleable.PickedColorPreview;
    }
}
