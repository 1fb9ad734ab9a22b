/*
 * Common base for touch handlers; isHoverSupported checks at run time for API 14 (Ice Cream
 * Sandwich) or later, which hover input needs.
 */
package garteto.touch;

import android.os.Build;
import android.view.View;

public abstract class BaseTouchHandler {
    public static boolean isHoverSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public abstract void setTouchListener(View view, PrimaryTouchListener primaryTouchListener);

    public abstract void setHoverListener(View view, SecondaryTouchListener secondaryTouchListener);
}
