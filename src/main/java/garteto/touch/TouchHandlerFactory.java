/*
 * Returns HoverTouchHandler on API 14 and later, otherwise TouchOnlyHandler without hover.
 */
package garteto.touch;

import android.os.Build;

public class TouchHandlerFactory {
    public static BaseTouchHandler create() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new HoverTouchHandler() : new TouchOnlyHandler();
    }
}
