/*
 * Abstract drawable frame that stores an index; each subclass renders itself onto a canvas with a
 * matrix and paint.
 */
package garteto.frame;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public abstract class BaseFrame {
    private final int index;

    public BaseFrame(int i) {
        index = i;
    }

    public abstract void draw(Canvas canvas, Matrix matrix, Paint paint);
}
