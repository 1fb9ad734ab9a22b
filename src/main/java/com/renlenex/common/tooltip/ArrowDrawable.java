/*
 * Draws a triangular arrow that fills its bounds, as a filled triangle plus a stroked outline of
 * its two slanted sides. The arrow's direction comes from the gravity given to the constructor,
 * flipped by oppositeGravity. onBoundsChange rebuilds both paths for the new size, and draw builds
 * them itself if bounds were never set. Both paths get 5 dp rounded corners at draw time. The
 * color, alpha and color-filter setters change only the fill paint; the stroke keeps the color it
 * got in the constructor.
 */
package com.renlenex.common.tooltip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.Gravity;

final class ArrowDrawable extends ColorDrawable
{

    private final int arrowGravity;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint();
    private final int strokeWidth;
    private final int clearColor;
    private Path fillPath;
    private Path strokePath;

    ArrowDrawable(@ColorInt int color,
                  @ColorInt int strokeColor,
                  int arrowGravity,
                  int strokeWidth)
    {
        // The gravity is stored flipped, so passing Gravity.BOTTOM makes updatePath take its TOP
        // case, whose tip sits at the middle of the top edge (w/2, 0), and the drawn arrow points
        // up.
        this.arrowGravity = oppositeGravity(arrowGravity);
        this.clearColor = Color.TRANSPARENT;
        this.strokeWidth = strokeWidth;

        fillPaint.setColor(color);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        updatePath(bounds);
    }

    /**
     * Builds new paths on every call. Only TOP, BOTTOM, START and END have cases; any other
     * gravity, including Gravity.LEFT or RIGHT, leaves both paths empty, so nothing is drawn.
     */
    private void updatePath(@NonNull Rect bounds)
    {
        fillPath = new Path();
        strokePath = new Path();
        switch (arrowGravity)
        {
            case Gravity.TOP:
                // For 20x10 bounds the fill runs (-4,14) → (10,0) → (24,14) → (0,10) and is closed
                // at the end of the method, so its base corners reach 4 px past the bounds.
                fillPath.moveTo(-4, bounds.height() + 4);
                fillPath.lineTo(bounds.width() / 2, 0);
                fillPath.lineTo(bounds.width() + 4, bounds.height() + 4);
                fillPath.lineTo(0, bounds.height());
                // The stroke path has only two segments, tip and one slanted side out past the
                // bounds, so no base edge is outlined and the path is never closed.
                strokePath.moveTo(0, bounds.height());
                strokePath.lineTo(bounds.width() / 2, 0);
                strokePath.lineTo(bounds.width() + 20, bounds.height() + 20);

                break;
            case Gravity.BOTTOM:
                fillPath.moveTo(-10, -10);
                fillPath.lineTo(bounds.width() / 2, bounds.height());
                fillPath.lineTo(bounds.width() + 10, -10);
                fillPath.lineTo(-10, -10);

                strokePath.moveTo(0, 0);
                strokePath.lineTo(bounds.width() / 2, bounds.height());
                strokePath.lineTo(bounds.width() + 20, -20);
                break;

            // Gravity.START and END are relative values, so this case and the next match only
            // callers that pass those constants.
            case Gravity.START:
                fillPath.moveTo(bounds.width(), bounds.height());
                fillPath.lineTo(0, bounds.height() / 2);
                fillPath.lineTo(bounds.width(), 0);
                fillPath.lineTo(bounds.width(), bounds.height());

                strokePath.moveTo(bounds.width(), bounds.height());
                strokePath.lineTo(0, bounds.height() / 2);
                strokePath.lineTo(bounds.width() + 10, -10);
                break;

            case Gravity.END:
                fillPath.moveTo(0, 0);
                fillPath.lineTo(bounds.width(), bounds.height() / 2);
                fillPath.lineTo(0, bounds.height());
                fillPath.lineTo(0, 0);

                strokePath.moveTo(0, 0);
                strokePath.lineTo(bounds.width(), bounds.height() / 2);
                strokePath.lineTo(-20, bounds.height() + 20);

                break;
        }

        fillPath.close();
    }

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        canvas.drawColor(clearColor);

        if (fillPath == null)
        {
            updatePath(getBounds());
        }
        Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);

        // The corner radius uses the system display density, so on a 2.0 density screen the
        // corners are rounded with a 10 px radius; the effect is set on both paints at every draw.
        float radius = Tooltip.dpToPx(5);
        final CornerPathEffect frontEffect = new CornerPathEffect(radius);
        strokePaint.setPathEffect(frontEffect);
        fillPaint.setPathEffect(frontEffect);

        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(strokePath, strokePaint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColor(@ColorInt int color)
    {
        fillPaint.setColor(color);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        if (fillPaint.getColorFilter() == null)
        {
            // An unsigned shift gives the alpha byte as 0 to 255, e.g. 0x80FFFFFF gives 128, which
            // matches neither case and falls through to UNKNOWN.
            switch (fillPaint.getColor() >>> 24)
            {
                case 255:
                    return PixelFormat.OPAQUE;
                case 0:
                    return PixelFormat.TRANSPARENT;
            }
        }

        return PixelFormat.UNKNOWN;
    }

    /**
     * Swaps TOP with BOTTOM and START with END; any other value comes back unchanged.
     */
    private int oppositeGravity(int gravity)
    {
        switch (gravity)
        {
            case Gravity.TOP:
                gravity = Gravity.BOTTOM;
                break;

            case Gravity.BOTTOM:
                gravity = Gravity.TOP;
                break;

            case Gravity.START:
                gravity = Gravity.END;
                break;

            case Gravity.END:
                gravity = Gravity.START;
                break;
        }
        return gravity;
    }
}
