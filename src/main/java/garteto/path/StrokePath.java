/*
 * Builds a smoothed path from touch points and draws it twice, in white and then black, each with
 * a rounded-corner dash effect offset from the other. moveTo starts a stroke, addSmoothPoint
 * appends curved segments and leaves the area to redraw in the dirty rect, and setPhase shifts
 * both dash patterns. updateOffset must run before applyTransform, which reads the bounds it
 * computes.
 */
package garteto.path;

import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.utils.ParcelablePath;

public class StrokePath {
    private ParcelablePath path = new ParcelablePath();
    private Path segmentPath;

    private PathMeasure pathMeasure;

    private RectF segmentBounds, pathBounds;
    private Rect dirtyRect;

    private Paint lightPaint, darkPaint;
    private Matrix matrix;

    private float offsetX;
    private float offsetY;

    /**
     * Dash intervals as on, off, on, off lengths: 25 units per cycle here against 30 in
     * longDashes, so the white and black dashes drift against each other along the path.
     */
    private float[] shortDashes = {
            10, 5,
            5, 5
    };
    private float[] longDashes = {
            10, 5,
            5, 10
    };

    private float[] quadPoints = new float[4];

    private float strokeWidth;
    private CornerPathEffect cornerEffect;
    private PathEffect lightEffect, darkEffect;
    private DashPathEffect shortDashEffect, longDashEffect;

    public StrokePath(float strokeWidth) {
        this.pathMeasure = new PathMeasure(path, false);
        this.segmentPath = new Path();
        this.segmentBounds = new RectF();
        this.pathBounds = new RectF();
        this.dirtyRect = new Rect();
        this.matrix = new Matrix();

        this.strokeWidth = strokeWidth;

        cornerEffect = new CornerPathEffect(3);
        shortDashEffect = new DashPathEffect(shortDashes, 0);
        longDashEffect = new DashPathEffect(longDashes, 1);
        lightEffect = new ComposePathEffect(cornerEffect, shortDashEffect);
        darkEffect = new ComposePathEffect(cornerEffect, longDashEffect);

        initPaints();
    }

    private void initPaints() {
        lightPaint = new Paint();
        lightPaint.setAntiAlias(true);
        lightPaint.setStyle(Paint.Style.STROKE);
        lightPaint.setStrokeJoin(Paint.Join.ROUND);
        lightPaint.setStrokeCap(Paint.Cap.ROUND);
        lightPaint.setStrokeWidth(strokeWidth);
        lightPaint.setFilterBitmap(true);
        lightPaint.setColor(0xFFFFFFFF);
        lightPaint.setPathEffect(lightEffect);

        darkPaint = new Paint();
        darkPaint.setAntiAlias(true);
        darkPaint.setStyle(Paint.Style.STROKE);
        darkPaint.setStrokeJoin(Paint.Join.ROUND);
        darkPaint.setStrokeCap(Paint.Cap.ROUND);
        darkPaint.setStrokeWidth(strokeWidth);
        darkPaint.setFilterBitmap(true);
        darkPaint.setColor(0xFF000000);
        darkPaint.setPathEffect(darkEffect);

        setPhase(0);
    }

    public void reset() {
        path.reset();
    }

    /**
     * DashPathEffect fixes its phase when created, so both dash effects and their composed forms
     * are rebuilt and set on the paints; the black pattern stays one unit ahead.
     */
    public void setPhase(float v) {
        shortDashEffect = new DashPathEffect(shortDashes, v);
        longDashEffect = new DashPathEffect(longDashes, 1 + v);
        lightEffect = new ComposePathEffect(cornerEffect, shortDashEffect);
        darkEffect = new ComposePathEffect(cornerEffect, longDashEffect);
        lightPaint.setPathEffect(lightEffect);
        darkPaint.setPathEffect(darkEffect);
    }

    public ParcelablePath getPath() {
        return path;
    }

    public float getLength() {
        // Re-bound on every call because the path keeps changing after construction.
        pathMeasure.setPath(path, false);
        return pathMeasure.getLength();
    }

    public Paint getLightPaint() {
        return lightPaint;
    }

    public Paint getDarkPaint() {
        return darkPaint;
    }

    public Rect getDirtyRect() {
        return dirtyRect;
    }

    public void updateOffset(RectF canvasBounds) {
        path.computeBounds(pathBounds, true);
        // Offset of the path's top-left from the canvas's top-left, kept in unscaled units for
        // applyTransform.
        this.offsetX = pathBounds.left - canvasBounds.left;
        this.offsetY = pathBounds.top - canvasBounds.top;
    }

    public void applyTransform(RectF destinationRectF, float scale) {
        matrix.reset();
        matrix.postTranslate(-pathBounds.left, -pathBounds.top);
        matrix.postScale(scale, scale);
        // Example: path left 120 and canvas left 100 give offsetX 20; with scale 0.5 and
        // destination left 0 the path's left edge lands at 0 + 20 × 0.5 = 10. The path changes in
        // place and pathBounds is not recomputed here.
        matrix.postTranslate(destinationRectF.left + offsetX * scale, destinationRectF.top + offsetY * scale);
        path.transform(matrix);
    }

    public void moveTo(float x, float y) {
        // Starts a fresh stroke, restarting both the full path and the one-segment path at this
        // point.
        path.reset();
        path.moveTo(x, y);

        segmentPath.reset();
        segmentPath.moveTo(x, y);
    }

    // Adds a quadratic segment ending halfway to the next point; the new segment's bounds become the dirty rect

    public float[] addSmoothPoint(float controlX, float controlY, float lastX, float lastY) {
        // Example: control (10, 10) and last (20, 30) end the curve at (15, 20); the next segment
        // starts there, so consecutive points join through midpoints.
        segmentPath.quadTo(controlX, controlY, (lastX + controlX) / 2, (lastY + controlY) / 2);
        updateDirtyRect();
        quadPoints[0] = controlX;
        quadPoints[1] = controlY;
        quadPoints[2] = (lastX + controlX) / 2;
        quadPoints[3] = (lastY + controlY) / 2;
        path.quadTo(quadPoints[0], quadPoints[1], quadPoints[2], quadPoints[3]);
        // Restarting at the end point keeps the next dirty rect to the next segment alone.
        segmentPath.reset();
        segmentPath.moveTo((lastX + controlX) / 2, (lastY + controlY) / 2);
        // The same array is returned and overwritten on every call, so copy it to keep the values.
        return quadPoints;
    }

    private void updateDirtyRect() {
        segmentPath.computeBounds(segmentBounds, true);
        // Pads by half the stroke width plus 1, so a stroke 6 wide widens the bounds by 4 on each
        // side; the int casts below truncate toward zero.
        float max = strokeWidth / 2 + 1;
        segmentBounds.left -= max;
        segmentBounds.top -= max;
        segmentBounds.right += max;
        segmentBounds.bottom += max;
        dirtyRect.set((int) segmentBounds.left, (int) segmentBounds.top, (int) segmentBounds.right, (int) segmentBounds.bottom);

    }

    public void draw(Canvas c) {
        // White goes first, so black dashes sit on top where the two overlap.
        c.drawPath(path, lightPaint);
        c.drawPath(path, darkPaint);
    }

}
