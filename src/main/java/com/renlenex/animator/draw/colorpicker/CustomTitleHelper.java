/*
 * Finds the custom title TextView within a given view by its layout id.
 */
package com.renlenex.animator.draw.colorpicker;

import android.view.View;
import android.widget.TextView;

import com.renlenex.px.R;

public class CustomTitleHelper {

    public static TextView findCustomTitle(final View v) {
        return (TextView) v.findViewById(R.id.custom_title);
    }
}
