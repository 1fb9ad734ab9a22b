/*
 * Maps small integer blend codes to Android PorterDuff transfer modes, and gives each code a
 * string resource id for its label and an English display name. The static initializer fills all
 * three tables once, with shared keys: -1 is Normal, and 0 through 5 are Screen, Multiply,
 * Overlay, Darken, Lighten and Add. Code 6 (Clear) is only in the transfer-mode table, and -1 is
 * only in the label and name tables.
 */
package com.renlenex.animator.util;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.renlenex.px.R;

public class BlendModes {

    /**
     * The capacity of 8 is only a starting size. Keys 0 to 6 are appended in ascending order,
     * which lets SparseArray.append add each one at the end without a binary search.
     */
    private static final SparseArray<PorterDuffXfermode> xfermodes = new SparseArray<PorterDuffXfermode>(8);

    public static final SparseIntArray blendModeLabelIds;

    public static final SparseArray<String> blendModeNames;

    static {
        xfermodes.append(0, new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        xfermodes.append(1, new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        xfermodes.append(2, new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        xfermodes.append(3, new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        xfermodes.append(4, new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        xfermodes.append(5, new PorterDuffXfermode(PorterDuff.Mode.ADD));
        xfermodes.append(6, new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Both lookup tables are built as anonymous subclasses with an instance initializer. put
        // keeps keys sorted, so putting 3 and 4 before 2 still stores them in key order.
        blendModeLabelIds = new SparseIntArray() {
            {
                put(-1, R.string.effect_param_blendmode_normal);
                put(0, R.string.effect_param_blendmode_screen);
                put(1, R.string.effect_param_blendmode_multiply);
                put(3, R.string.effect_param_blendmode_darken);
                put(4, R.string.effect_param_blendmode_lighten);
                put(2, R.string.effect_param_blendmode_overlay);
                put(5, R.string.effect_param_blendmode_add);
            }
        };

        blendModeNames = new SparseArray<String>() {
            {
                put(-1, "Normal");
                put(0, "Screen");
                put(1, "Multiply");
                put(3, "Darken");
                put(4, "Lighten");
                put(2, "Overlay");
                put(5, "Add");
            }
        };
    }

    /**
     * Returns null for any code missing from the table, such as -1 (Normal) or anything above 6,
     * so callers must handle a null transfer mode.
     */
    public static PorterDuffXfermode getXfermode(int blend) {
        return xfermodes.get(blend);
    }

}
