/*
 * Wraps a 96x96 ALPHA_8 bitmap filled from raw bytes, one byte per pixel, and draws it with the
 * caller's matrix and paint.
 */
package garteto.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.renlenex.animator.util.BitmapScaler;

import java.nio.ByteBuffer;

public class BitmapFrame extends BaseFrame {

    private static final String LOG_TAG = BitmapFrame.class.getSimpleName();
    public static final String TAG = LOG_TAG;
    private static final Rect BOUNDS = new Rect(0, 0, 96, 96);

    private Bitmap bitmap;

    private BitmapFrame(int i, ByteBuffer byteBuffer) {
        super(i);
        // The null check comes before the bitmap is allocated, so a missing buffer fails without
        // allocating.
        if (byteBuffer == null) {
            throw new NullPointerException();
        }
        bitmap = BitmapScaler.createBitmap(96, 96, Bitmap.Config.ALPHA_8, TAG);
        // Copies from the buffer's current position, so at least 9216 bytes (96 × 96) must remain
        // from there.
        bitmap.copyPixelsFromBuffer(byteBuffer);
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix, Paint paint) {
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    public static BitmapFrame create(int i, ByteBuffer byteBuffer) {
        return new BitmapFrame(i, byteBuffer);
    }
}
