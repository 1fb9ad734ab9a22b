/*
 * Records a finger-drawn selection stroke and paints a live preview of it over a cropped image.
 * startStroke, extendStroke and finishStroke must be called in that order. Each accepted point
 * adds a quadratic segment to three paths: one in screen coordinates for drawing, one mapped into
 * source-bitmap pixels and handed to the PathListener, and a one-segment path used to size the
 * repaint rectangle. drawStroke composites the source, the selection bitmap and the stroke in an
 * offscreen layer. The static factories build the paints this class and its callers blend with.
 */
package com.renlenex.animator.draw.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.util.GeometryUtils;
import com.renlenex.animator.utils.ParcelablePath;

public class SelectionBrush {

    public static interface PathListener {

        public void onPathFinished(ParcelablePath path);
    }
    
    private Path path;

    private ParcelablePath savedPath;
    private Context context;

    private Paint outlinePaint, eraserPaint, filterPaint, bitmapPaint;

    private PathListener listener;

    private float strokeWidth;
    /**
     * minDistance is the minimum spacing between samples once a stroke is moving. threshold is the
     * larger-by-default distance the finger must travel before the first segment is created.
     */
    private float minDistance = 2.0f;
    private float threshold = 3.0f;
    private float lastX, lastY;

    /**
     * Holds only the latest segment, so its bounds cover just the area changed by the most recent
     * extendStroke.
     */
    private Path smoothPath;
    private RectF dirtyBounds;
    private Rect invalidRect;

    /**
     * Only the source bitmap's size is kept; bitmapWidth alone sets the screen-to-bitmap scale in
     * mapX and mapY.
     */
    private int bitmapWidth, bitmapHeight;
    private Rect srcRect;
    private RectF cropRect;

    /**
     * moving becomes true once the first segment exists, and drawing stays true between
     * startStroke and finishStroke.
     */
    private boolean moving = false, drawing, outlineHidden = false;

    public SelectionBrush(Context context, float minDistance, float threshold, RectF cropRect, Rect srcRect, Bitmap sourceBm) {

        path = new Path();
        smoothPath = new Path();
        dirtyBounds = new RectF();
        invalidRect = new Rect();
        savedPath = new ParcelablePath();
        this.context = context;
        this.threshold = threshold;
        this.minDistance = minDistance;
        this.cropRect = cropRect;
        this.srcRect = srcRect;
        bitmapWidth = sourceBm.getWidth();
        bitmapHeight = sourceBm.getHeight();

        initPaints(context);
    }

    public void setStrokeWidth(float width){
        strokeWidth = width;
        if (eraserPaint != null) eraserPaint.setStrokeWidth(strokeWidth);
        if (outlinePaint != null) outlinePaint.setStrokeWidth(strokeWidth);
    }

    public float getStrokeWidth () {
        return strokeWidth;
    }

    public void setOutlineHidden(boolean hidden) {
        outlineHidden = hidden;
    }

    private void initPaints (Context context) {
        // Level 1 maps to 25 dp, converted to pixels for the current display density.
        strokeWidth = getStrokeWidthDp(context, 1);

        eraserPaint = createEraserPaint();
        eraserPaint.setStrokeWidth(strokeWidth);

        outlinePaint = createOutlinePaint();
        // This clears the SRC_ATOP mode that createOutlinePaint sets, so the outline in drawStroke
        // blends with default source-over.
        outlinePaint.setXfermode(null);
        outlinePaint.setStrokeWidth(strokeWidth);

        bitmapPaint = createDstOverPaint();

        filterPaint = createFilterPaint();
    }

    public void setPathListener(PathListener listener) {
        this.listener = listener;
    }

    public Paint getEraserPaint() {
        return eraserPaint;
    }

    public Paint getOutlinePaint() {
        return outlinePaint;
    }

    public Rect getDirtyRect () {
        // Returns null while no stroke is in progress, so callers can skip a partial invalidate.
        return path.isEmpty() ? null : invalidRect;
    }

    private void updateDirtyRect() {
        smoothPath.computeBounds(dirtyBounds, true);
        // The bounds are padded by half the stroke width plus one pixel to include round caps and
        // anti-aliasing. For example, strokeWidth 4 gives r = 3, so bounds 10..20 become 7..23.
        float r = strokeWidth / 2 + 1;
        dirtyBounds.left -= r;
        dirtyBounds.top -= r;
        dirtyBounds.right += r;
        dirtyBounds.bottom += r;
        invalidRect.set((int) dirtyBounds.left, (int) dirtyBounds.top, (int) dirtyBounds.right, (int) dirtyBounds.bottom);
    }

    public void startStroke(float x, float y) {
        lastX = x;
        lastY = y;
        drawing = true;
        moving = false;
    }

    /**
     * Returns true only when the point was accepted, meaning it was far enough from the last
     * accepted point; rejected points leave lastX and lastY unchanged.
     */
    public boolean extendStroke (float x, float y) {

        if (drawing) {

            // The first move must pass threshold before the path starts, which filters jitter;
            // after that, minDistance controls how densely samples are taken.
            float threshold = this.threshold;
            if (moving) {
                threshold = minDistance;
            }

            if (GeometryUtils.distance(lastX, lastY, x, y) >= threshold) {

                if (moving) {
                    // The previous sample becomes the control point and the midpoint becomes the
                    // end point, which smooths corners. For example, a last point of (10,10) and a
                    // new point of (20,10) give quadTo(10,10,15,10).
                    float midX = (lastX + x) / 2;
                    float midY = (lastY + y) / 2;

                    smoothPath.quadTo(lastX, lastY, midX, midY);

                    // This must run before smoothPath is reset below; otherwise the dirty rect
                    // would miss the segment just drawn.
                    updateDirtyRect();

                    path.quadTo(lastX, lastY, midX, midY);

                    // Save unscaled and un-cropped path :
                    float x1 = mapX(lastX), y1 = mapY(lastY), x2 = mapX(midX), y2 = mapY(midY);
                    savedPath.quadTo(x1, y1, x2, y2);

                    // Reset smoothing path :
                    smoothPath.reset();
                    smoothPath.moveTo(midX, midY);
                }
                else {
                    // The first accepted move anchors both paths at the touch-down point rather
                    // than at the current finger position.
                    beginPath(lastX, lastY);
                }
                lastX = x;
                lastY = y;
                moving = true;

                return true;
            }
        }
        return false;
    }

    private void beginPath (float x, float y) {
        path.reset();
        path.moveTo(x, y);
        savedPath.reset();
        savedPath.moveTo(mapX (x), mapY(y));
        smoothPath.moveTo(x, y);
    }

    public void finishStroke() {
        // A tap that never passed threshold notifies nobody. The listener receives the savedPath
        // instance itself, and it is reset right after the callback returns, so a listener that
        // keeps the path must copy it during the call.
        if (moving) {

            if (listener != null) listener.onPathFinished(savedPath);

            path.reset();
            savedPath.reset();
        }

        moving = false;
        drawing = false;
    }

    private float mapX (float x) {
        // Converts from the on-screen crop rectangle to bitmap pixels. For example, with
        // cropRect.left = 100, a crop width of 500 and bitmapWidth = 1000, the scale is 2, so x =
        // 350 maps to 500.
        float scale = bitmapWidth / cropRect.width();
        return (x - cropRect.left) * scale;
    }

    private float mapY (float y) {
        // Uses the same width-based scale as mapX, so both axes scale uniformly.
        float scale = bitmapWidth / cropRect.width();
        return (y - cropRect.top) * scale;
    }

    public void drawStroke (Canvas overlayCanvas, Bitmap srcBm, Bitmap selBm, Rect selRect, Paint selPaint, Paint emptyPaint) {

        if (!path.isEmpty()) {
            // Draws into an offscreen layer so the CLEAR and DST_OVER modes below only affect this
            // composite, not what is already on overlayCanvas.
            overlayCanvas.saveLayer(0.0f, 0.0f, overlayCanvas.getWidth(), overlayCanvas.getHeight(), emptyPaint, Canvas.ALL_SAVE_FLAG);

            // Draw unscaled image into overlay canvas matrix coordinates :
            overlayCanvas.drawBitmap(srcBm, srcRect, cropRect, filterPaint);

            overlayCanvas.drawBitmap(selBm, selRect, cropRect, selPaint);

            // The CLEAR eraser punches transparent pixels along the stroke through both bitmaps
            // drawn so far.
            overlayCanvas.drawPath(path, eraserPaint);

            // DST_OVER draws the source behind the existing layer content, so it shows only where
            // the eraser left transparent pixels.
            overlayCanvas.drawBitmap(srcBm, srcRect, cropRect, bitmapPaint);

            if (!outlineHidden) {
                overlayCanvas.drawPath(path, outlinePaint);
            }
            // Restoring composites the layer onto the canvas through emptyPaint.
            overlayCanvas.restore();
        }
        else {
            // Draw unscaled image into overlay canvas matrix coordinates :
            overlayCanvas.drawBitmap(srcBm, srcRect, cropRect, filterPaint);
            overlayCanvas.drawBitmap(selBm, selRect, cropRect, selPaint);
        }
    }

    public static int getBrushSizeForLevel (int level) {
        // Levels 0 to 5 map to 30 down to 5 dp, and any other level falls back to 10.
        int strokeSize = 10;
        switch (level) {
            case 0: strokeSize = 30; break;
            case 1: strokeSize = 25; break;
            case 2: strokeSize = 20; break;
            case 3: strokeSize = 15; break;
            case 4: strokeSize = 8; break;
            case 5: strokeSize = 5; break;
        }
        return strokeSize;
    }

    public static float getStrokeWidthDp(Context context, int level) {

        int strokeDp = getBrushSizeForLevel(level);
        float pixels = DensityUtils.dpToPx(strokeDp, context);

        return pixels;
    }

    public static Paint createEraserPaint (){

        Paint paintSel = new Paint();
        paintSel.setAntiAlias(true);
        paintSel.setStyle(Paint.Style.STROKE);
        paintSel.setStrokeJoin(Paint.Join.ROUND);
        paintSel.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR zeroes the destination wherever the stroke covers it, whatever the paint colour.
        paintSel.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintSel.setFilterBitmap(true);

        return paintSel;
    }

    public static Paint createStrokePaint (){

        Paint paintSel = new Paint();
        paintSel.setAntiAlias(true);
        paintSel.setStyle(Paint.Style.STROKE);
        paintSel.setStrokeJoin(Paint.Join.ROUND);
        paintSel.setStrokeCap(Paint.Cap.ROUND);
        paintSel.setFilterBitmap(true);

        return paintSel;
    }

    public static Paint createFilterPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        return paint;
    }

    public static Paint createOutlinePaint () {

        Paint paintOutline = new Paint();
        paintOutline.setColor(0xffff0000);
        paintOutline.setAlpha(80);
        paintOutline.setFilterBitmap(true);
        paintOutline.setAntiAlias(true);
        paintOutline.setStyle(Paint.Style.STROKE);
        paintOutline.setStrokeJoin(Paint.Join.ROUND);
        paintOutline.setStrokeCap(Paint.Cap.ROUND);
        paintOutline.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        return paintOutline;
    }

    public static Paint createSrcAtopPaint () {

        Paint paintSelBm = new Paint();
        paintSelBm.setFilterBitmap(true);
        paintSelBm.setAntiAlias(true);
        paintSelBm.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        return paintSelBm;
    }

    public static Paint createDstOverPaint () {

        Paint paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paintBackground.setFilterBitmap(true);

        return paintBackground;
    }

}
