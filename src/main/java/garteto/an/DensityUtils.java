/*
 * Converts a dp length to pixels using the display density.
 */
package garteto.an;

import android.content.Context;

public class DensityUtils {

    public static float dpToPixels(float f, Context context) {
        // A null context yields the sentinel -1 instead of a length.
        if (context == null) {
            return -1F;
        } else {
            // Scales by densityDpi / 160: at 320 dpi, 10 dp gives 20 px.
            return ((float) context.getResources().getDisplayMetrics().densityDpi / 160F) * f;
        }
    }

    public DensityUtils() {
    }
}
