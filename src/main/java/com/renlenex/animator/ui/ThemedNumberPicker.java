/*
 * NumberPicker created under a theme wrapper so its inner views pick up
 * NumberPickerTextColorStyle.
 */
package com.renlenex.animator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.NumberPicker;

import com.renlenex.px.R;

public class ThemedNumberPicker extends NumberPicker {

    public ThemedNumberPicker(Context context) {
        this (context, null);
    }

    public ThemedNumberPicker(Context context, AttributeSet attrs) {
        // The theme wrapper must be in place before the superclass builds its children, so it is
        // applied in the super call.
        super(new ContextThemeWrapper(context, R.style.NumberPickerTextColorStyle), attrs);
    }
}
