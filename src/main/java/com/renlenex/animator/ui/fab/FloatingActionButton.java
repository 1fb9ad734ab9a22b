/*
 * Thin subclass of the design-library floating action button that only adds setIcon; its
 * constructors pass their arguments straight to the superclass.
 */
package com.renlenex.animator.ui.fab;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;

/**
 * A material floating action button used as the main button and as the action buttons of a
 * {@link FloatingActionsMenu}.
 */
public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Same as setImageResource; FloatingActionsMenu calls it to put the add icon on the button it
     * creates.
     */
    public void setIcon(@DrawableRes int iconResId) {
        setImageResource(iconResId);
    }
}
