/*
 * Turns touch input into brush strokes on the selected layer, or on the mask layer when mask mode
 * is on and it wraps the selected layer. On a down event, handleTouch records the start point
 * through beginStroke. Stylus and mouse input start a Stroke at once; finger input waits until it
 * has moved past the drag threshold and then replays the buffered samples. Every sample goes
 * through addStrokePoint, which appends it to the stroke, draws segment-style brushes straight
 * onto the layer canvas and refreshes the touched area. endStroke hands a brush copy to
 * commitStroke, which paints or records the stroke, then invalidateStrokeBounds refreshes the
 * stroke's area and adds to the per-brush time totals. The stroke, lengths, points and dirtyRect
 * are shared across these calls, so the call order matters.
 */
package com.renlenex.animator.drawing.controller;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.widget.Toast;

import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.DottedBrush;
import com.renlenex.animator.drawing.brush.EmbossBrush;
import com.renlenex.animator.drawing.brush.NightmareBrush;
import com.renlenex.animator.drawing.brush.SegmentBrush;
import com.renlenex.animator.drawing.brush.ShapeBrush;
import com.renlenex.animator.drawing.brush.Smoke2Brush;
import com.renlenex.animator.drawing.brush.SmokeBrush;
import com.renlenex.animator.drawing.brush.StickerBrush;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.GeometryUtils;
import com.renlenex.animator.videogenerator.ActionCollector;
import com.renlenex.animator.videogenerator.actions.DrawPathAction;
import com.renlenex.animator.videogenerator.actions.DummyAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import garteto.res.R;

@SuppressLint("NewApi")
public class BrushStrokeController extends OverlayController implements DrawingView.OverlayDrawer, DrawingView.CanvasDrawer {

    /**
     * Static, so it applies to every instance: when true, strokes are scaled by 1/camera zoom so
     * their width stays the same on screen; when false, most brush types use scale 1.
     */
    public static boolean scaleBrushByZoom = false;
    protected Brush brush;
    protected DrawingView drawingView;
    private boolean strokeActive;
    private Stroke stroke;
    /**
     * Stroke length already drawn by incremental brushes; each new point draws only from
     * previousLength to currentLength, then previousLength moves up.
     */
    private float previousLength;
    private float currentLength;
    /**
     * Reused for every refresh: it is built in image coordinates, and addStrokePoint converts it
     * to screen coordinates before refreshing.
     */
    private RectF dirtyRect = new RectF();
    /**
     * Midpoints between consecutive samples, used by brush types 0 and 7 to bound the area each
     * new sample changes.
     */
    private PointF previousMidPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Set by beginStroke; stays true for finger input until the drag threshold is passed and the
     * stroke is created.
     */
    private boolean awaitingMove = false;
    /**
     * Last sample in image coordinates, while lastRawPoint holds it in screen coordinates for
     * computeSpeed.
     */
    private PointF previousPoint = new PointF();
    private PointF lastRawPoint = new PointF();
    private PointF downPoint = new PointF();
    private long downTime;
    private long lastPointTime;
    private float startPressure;
    /**
     * Pointer id of the first finger or stylus; later samples are read only from this pointer's
     * index.
     */
    private int activePointerId;
    /**
     * Becomes true once addStrokePoint has run with a stroke, which means there is something to
     * commit; endStroke and drawLayer check it.
     */
    private boolean hasPoints = false;

    /**
     * Cached copy of the brush parameters, reloaded from the brush before thickness-based insets
     * and pushed back by setColor.
     */
    private Brush.Params brushParams = new Brush.Params();

    private long strokeStartNanos;
    /**
     * Running totals of whole seconds spent per brush name; each stroke adds (now −
     * strokeStartNanos) / nanosPerSecond with integer division, so a 0.9 s stroke adds 0.
     */
    private Map<String, Long> drawTimes = new HashMap<>();
    private Map<String, Long> eraseTimes = new HashMap<>();
    private long nanosPerSecond = 1000000000L;
    /**
     * Display densityDpi, so computeSpeed can turn pixels into inches.
     */
    private final float screenDensity;

    /**
     * Marks each brush key (type, or subtype for DottedBrush) the first time it is used; the value
     * stays 1, and distinctBrushCount counts the keys.
     */
    private SparseIntArray usageCounts = new SparseIntArray();
    private int distinctBrushCount = 0;

    /**
     * Registers with the view as an overlay drawer, so drawLayer is called for live previews.
     */
    public BrushStrokeController(DrawingView drawingView) {
        this.drawingView = drawingView;
        drawingView.addOverlayDrawer((DrawingView.OverlayDrawer) this);
        screenDensity = drawingView.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Returns REJECT when no brush is set. ACCEPT means this controller owns the gesture.
     * UNDEFINED lets other handlers still claim it, for example a finger that has not yet passed
     * the drag threshold.
     */
    @Override
    public TouchResponse handleTouch(MotionEvent event) {
        if (brush == null) {
            return TouchResponse.REJECT;
        }
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        TouchResponse response = TouchResponse.REJECT;
        boolean isStylusOrMouse;
        // Below Ice Cream Sandwich the tool type cannot be read, so all input is treated as a
        // finger and goes through the drag threshold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int toolType = event.getToolType(actionIndex);
            isStylusOrMouse = toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_MOUSE;
        } else {
            isStylusOrMouse = false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A hidden selected layer rejects the gesture before any stroke state is set.
                if (drawingView.getSelectedLayer().isHidden()) {
                    showLockedLayerToast();
                    return TouchResponse.REJECT;
                }
                activePointerId = event.getPointerId(0);

                float x = event.getX(0);
                float y = event.getY(0);
                long eventTime = event.getEventTime();
                float pressure = event.getPressure(0);

                // beginStroke sets lastPointTime to eventTime, so the computeSpeed call below sees
                // elapsed 0 and returns speed 0.
                beginStroke(x, y, eventTime, pressure);
                // Stylus or mouse: the stroke starts at the down point with the down pressure, and
                // that same point is then added as the first sample, so a tap alone still produces
                // a dot.
                if (isStylusOrMouse) {
                    PointF pos = new PointF(x, y);
                    drawingView.getCamera().toImageCoords(pos);
                    previousLength = 0;

                    // Convert downPoint to image space for stroke coordinates
                    PointF startPos = new PointF(downPoint.x, downPoint.y);
                    drawingView.getCamera().toImageCoords(startPos);

                    float speed = computeSpeed(x, y, eventTime);
                    stroke = Stroke.obtain();
                    stroke.setStartPoint(startPos.x, startPos.y, startPressure, 0);
                    awaitingMove = false;
                    previousMidPoint.set(startPos.x, startPos.y);
                    lastRawPoint.set(downPoint.x, downPoint.y);
                    previousPoint.set(startPos);
                    // Brush scale must be set, and smoke brushes reset, before the first
                    // addStrokePoint, because incremental brushes draw right away.
                    applyBrushScale(brush, drawingView.getCamera().getScale());
                    addStrokePoint(pos.x, pos.y, eventTime, pressure, speed);
                    response = TouchResponse.ACCEPT;
                } else {
                    // Finger down stays undecided, so another handler can still take the gesture
                    // as a pan or pinch.
                    response = TouchResponse.UNDEFINED;
                }
                strokeActive = true;

                break;
            // A second pointer going down ends a stroke that already has points, committing it.
            // Otherwise it drops the pending stroke, so later MOVE events are rejected and the
            // gesture is left to multi-touch handlers.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (hasPoints) {
                    response = TouchResponse.REJECT;
                    endStroke();
                } else {
                    strokeActive = false;
                    hasPoints = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:

                // Lifting the drawing pointer ends the stroke and returns REJECT. Lifting any
                // other pointer leaves the stroke open.
                if (event.getPointerId(actionIndex) == activePointerId) {
                    endStroke();
                } else {
                    response = TouchResponse.UNDEFINED;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Reads pointer index 0. The final sample is added only if the stroke already has
                // points, so a finger that never passed the threshold draws nothing.
                float upX = event.getX();
                float upY = event.getY();
                PointF pos = new PointF(upX, upY);
                drawingView.getCamera().toImageCoords(pos);
                float upSpeed = computeSpeed(upX, upY, event.getEventTime());
                if (hasPoints) {
                    addStrokePoint(pos.x, pos.y, event.getEventTime(), event.getPressure(), upSpeed);
                }
                endStroke();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!strokeActive) {
                    response = TouchResponse.REJECT;
                    break;
                }
                // Returns -1 when the tracked pointer is no longer part of this event.
                int activeIndex = event.findPointerIndex(activePointerId);
                if (activeIndex == -1) {
                    response = TouchResponse.REJECT;
                    break;
                }
                x = event.getX(activeIndex);
                y = event.getY(activeIndex);
                eventTime = event.getEventTime();
                pressure = event.getPressure(activeIndex);

                pos = new PointF(x, y);
                drawingView.getCamera().toImageCoords(pos);
                // One speed, from the current position, is applied to the batched historical
                // samples as well as the current one.
                float moveSpeed = computeSpeed(x, y, eventTime);

                int historySize = event.getHistorySize();

                if (isStylusOrMouse) {
                    // Historical samples come first, in time order, so the stroke follows the full
                    // path between events.
                    for (int i = 0; i < historySize; i++) {
                        float hx = event.getHistoricalX(activeIndex, i);
                        float hy = event.getHistoricalY(activeIndex, i);
                        long t = event.getHistoricalEventTime(i);

                        pos.set(hx, hy);
                        drawingView.getCamera().toImageCoords(pos);
                        addStrokePoint(pos.x, pos.y, t, event.getHistoricalPressure(activeIndex, i), moveSpeed);

                        lastRawPoint.set(hx, hy);
                        previousPoint.set(pos);
                    }
                    pos.set(x, y);
                    drawingView.getCamera().toImageCoords(pos);
                    addStrokePoint(pos.x, pos.y, eventTime, pressure, moveSpeed);

                    lastRawPoint.set(x, y);
                    previousPoint.set(pos);
                    response = TouchResponse.ACCEPT;
                } else { // finger input must pass a drag threshold before drawing starts
                    // Both conditions must hold, the distance in screen pixels from the down point
                    // and at least 30 ms since down. For example, moving 20 px in 10 ms stays
                    // UNDEFINED even if 20 px passes the threshold.
                    if (awaitingMove) {
                        double distance = GeometryUtils.distance(x, y, downPoint.x, downPoint.y);
                        long lengthTime = eventTime - downTime;

                        if (distance >= DrawingView.dragThreshold && lengthTime >= 30L) {
                            awaitingMove = false;
                            previousLength = 0;

                            // The stroke starts at the original down point rather than the current
                            // position, so the path covered before the threshold is still drawn.
                            pos = new PointF(downPoint.x, downPoint.y);
                            drawingView.getCamera().toImageCoords(pos);

                            stroke = Stroke.obtain();
                            stroke.setStartPoint(pos.x, pos.y, startPressure, 0);
                            awaitingMove = false;
                            previousMidPoint.set(pos.x, pos.y);
                            lastRawPoint.set(downPoint.x, downPoint.y);
                            previousPoint.set(pos);

                            applyBrushScale(brush, drawingView.getCamera().getScale());

                            // replay the buffered history points into the new stroke
                            for (int i = 0; i < historySize; i++) {
                                float hx = event.getHistoricalX(activeIndex, i);
                                float hy = event.getHistoricalY(activeIndex, i);
                                long t = event.getHistoricalEventTime(i);
                                float prss = event.getHistoricalPressure(activeIndex, i);

                                pos.set(hx, hy);
                                drawingView.getCamera().toImageCoords(pos);
                                addStrokePoint(pos.x, pos.y, t, prss, moveSpeed);

                                lastRawPoint.set(hx, hy);
                                previousPoint.set(pos);
                            }
                            pos.set(x, y);
                            drawingView.getCamera().toImageCoords(pos);
                            addStrokePoint(pos.x, pos.y, eventTime, pressure, moveSpeed);

                            response = TouchResponse.ACCEPT;
                        } else {
                            response = TouchResponse.UNDEFINED;
                        }
                    } else {
                        // After the stroke has started, samples are added only while the pointer
                        // is at least the threshold away from the down point, but the event is
                        // still accepted. These historical samples use the current event's
                        // pressure.
                        double distance = GeometryUtils.distance(x, y, downPoint.x, downPoint.y);
                        if (distance >= DrawingView.dragThreshold) {
                            for (int i = 0; i < historySize; i++) {
                                float hx = event.getHistoricalX(activeIndex, i);
                                float hy = event.getHistoricalY(activeIndex, i);
                                long t = event.getHistoricalEventTime(i);

                                pos.set(hx, hy);
                                drawingView.getCamera().toImageCoords(pos);

                                addStrokePoint(pos.x, pos.y, t, pressure, moveSpeed);

                                lastRawPoint.set(hx, hy);
                                previousPoint.set(pos);
                            }
                            pos.set(x, y);
                            drawingView.getCamera().toImageCoords(pos);
                            addStrokePoint(pos.x, pos.y, eventTime, pressure, moveSpeed);

                            lastRawPoint.set(x, y);
                            previousPoint.set(pos);
                        }
                        response = TouchResponse.ACCEPT;
                    }
                }
                break;
            default:
                response = TouchResponse.UNDEFINED;
                break;
        }
        return response;
    }

    /**
     * Pixel distance since lastRawPoint, divided by densityDpi, gives inches; dividing by elapsed
     * milliseconds and multiplying by 1000 gives inches per second. Example: 160 px at 160 dpi in
     * 100 ms gives 160 × 6.25 / 100 = 10. A zero or negative interval returns 0 instead of
     * dividing by zero.
     */
    private float computeSpeed(float x, float y, long eventTime) {
        float dx = x - lastRawPoint.x;
        float dy = y - lastRawPoint.y;
        long elapsed = eventTime - lastPointTime;
        if (elapsed <= 0) {
            return 0f;
        }
        return (float) Math.sqrt(dx * dx + dy * dy) * (1000.0f / screenDensity) / elapsed;
    }

    /**
     * Clears the flags without committing or refreshing; the stroke object is left in place.
     */
    public void cancelStroke() {
        hasPoints = false;
        strokeActive = false;
    }

    /**
     * Does nothing unless a point was added. The brush handed to commitStroke comes from snapshot,
     * copyForReplay or copy instead of the live brush, and it gets the scale in force for this
     * stroke. Type 1 keeps the 1/zoom scale that addStrokePoint set on it.
     */
    public void endStroke() {
        if (hasPoints) {
            strokeActive = false;
            hasPoints = false;

            Brush finalBrush;
            int brushType = brush.getType();
            if (brushType == 5) {
                finalBrush = ((SmokeBrush) brush).snapshot();
            } else if (brushType == 6) {
                finalBrush = ((Smoke2Brush) brush).copyForReplay();
            } else {
                finalBrush = brush.copy();
            }
            if (scaleBrushByZoom) {
                finalBrush.setScale(1 / drawingView.getCamera().getScale());
            } else {
                if (brushType != 1) {
                    finalBrush.setScale(1);
                }
            }

            if (this.drawingView.getEditor().getCurrentFrame() != null) {
                // These types already drew onto the layer canvas in addStrokePoint, so
                // commitStroke only records them; every other type is painted once here. Without a
                // current frame nothing is committed, but the area is still refreshed.
                switch (brushType) {
                    case 1:
                    case 5:
                    case 6:
                    case 8:
                    case 21:
                    case 22:
                    case 28:
                        commitStroke(finalBrush, false);
                        break;
                    default:
                        commitStroke(finalBrush, true);
                        break;
                }
            }
            invalidateStrokeBounds();
        }

    }

    /**
     * Emboss is turned off while mask mode is on. refreshBrush ignores its argument and just
     * applies this again.
     */
    private void applyBrushSettings(Brush brush) {
        if (brush instanceof EmbossBrush) {
            EmbossBrush embossBrush = (EmbossBrush) brush;
            embossBrush.setEmbossDisabled(drawingView.isMaskMode());
        }
    }

    public void refreshBrush(boolean isSelectedLayerChanged) {
        applyBrushSettings(brush);
    }

    /**
     * Settings are applied before the brush is stored. Sticker brushes keep their own drawing
     * mode; others take the view's mode, or DRAW when it is null. The cached params are then
     * refreshed from the new brush.
     */
    public void setBrush(Brush brush) {
        applyBrushSettings(brush);
        this.brush = brush;
        if (!(brush instanceof StickerBrush)) {
            if (drawingView.getDrawingMode() != null) {
                brush.setDrawingMode(drawingView.getDrawingMode());
            } else {
                brush.setDrawingMode(DrawingView.DrawingMode.DRAW);
            }
        }
        brush.getParams(brushParams);
    }

    /**
     * Needs a brush to be set; the brush and the cache receive the same values.
     */
    public void setBrushParams(Brush.Params params) {
        brush.setParams(params);
        brushParams.set(params);
    }

    /**
     * Chooses the target layer by the same mask-mode rule as addStrokePoint. It reads the editor's
     * current frame, so callers must check that frame is non-null, as endStroke does. Bitmap
     * layers record a DrawPathAction, and their id must parse as a UUID or UUID.fromString throws.
     * Camera mask layers record a DummyAction. Other layer types record nothing.
     */
    protected void commitStroke(Brush brush, boolean paintStroke) {
        Layer selectedLayer;
        if (!drawingView.isMaskMode()) {
            selectedLayer = drawingView.getSelectedLayer();
        } else {
            selectedLayer = (drawingView.getMaskLayer().getLayer() == drawingView.getSelectedLayer()) ? drawingView.getMaskLayer() : drawingView.getSelectedLayer();
        }
        if (paintStroke) {
            brush.draw(stroke, selectedLayer.getCanvas());
        }
        this.drawingView.getEditor().onLayerModified(selectedLayer);
        if (selectedLayer instanceof BitmapLayer) {

            ActionCollector.getInstance().addAction(new DrawPathAction(UUID.fromString(selectedLayer.getId()), stroke, brush, this.drawingView.getEditor().getCurrentFrame().getFrameInfo().key,
                    brush.getScale()));

        } else if (selectedLayer instanceof CameraMaskLayer) {
            ActionCollector.getInstance().addAction(new DummyAction(this.drawingView.getEditor().getCurrentFrame().getFrameInfo().key));
        }
    }

    /**
     * Stores the state that both the stylus path and the delayed finger path need to start the
     * stroke later.
     */
    private void beginStroke(float x, float y, long time, float pressure) {
        awaitingMove = true;
        downPoint.set(x, y);
        downTime = time;
        lastPointTime = time;
        startPressure = pressure;
        strokeStartNanos = System.nanoTime();
        int key = (brush instanceof DottedBrush) ? ((DottedBrush) brush).getSubType() : brush.getType();
        // SparseIntArray returns 0 for a missing key, so each key is counted only on its first
        // use.
        if (usageCounts.get(key) == 0) {
            distinctBrushCount++;
            usageCounts.put(key, 1);
        }
    }


    private void invalidateStrokeBounds() {
        // compute the bounds of the finished stroke, record timing and invalidate the area
        float scale = 1;
        if (scaleBrushByZoom) {
            scale = 1 / drawingView.getCamera().getScale();
        }

        int brushType = brush.getType();
        switch (brushType) {
            // The whole stroke's bounds, grown by half the scaled thickness plus 1 px. Example:
            // thickness 20 at scale 1 gives inset −11, so each side grows by 11.
            case 0:
            case 2:
            case 7:
                stroke.computeBounds(dirtyRect, true);
                brush.getParams(brushParams);
                float numPixels = (-brushParams.getThickness() * scale) / 2f - 1f;
                dirtyRect.inset(numPixels, numPixels);
                break;
            case 4:
                // The scale is swapped only for the bounds calculation and then restored, so the
                // live brush keeps the scale it drew with. Other types keep the dirtyRect left by
                // the last addStrokePoint.
                float previousScale = brush.getScale();
                brush.setScale(scale);
                brush.updateSegment(0, stroke.getStrokeLength(), stroke, dirtyRect);
                brush.setScale(previousScale);
                break;
        }

        // Time is recorded against the editor's drawing mode, not the brush's own mode.
        if (this.drawingView.getEditor().getDrawingMode() == DrawingView.DrawingMode.ERASE) {
            recordEraseTime();
        } else {
            recordDrawTime();
        }

        drawingView.refresh(dirtyRect, true);
    }

    /**
     * Null is ignored, so a map is always present. Otherwise the caller's map is kept by reference
     * and later strokes write into it.
     */
    public void setEraseTimes(Map<String, Long> eraseTimes) {
        if (eraseTimes != null) {
            this.eraseTimes = eraseTimes;
        }
    }

    public void setDrawTimes(Map<String, Long> drawTimes) {
        if (drawTimes != null) {
            this.drawTimes = drawTimes;
        }
    }

    private void recordDrawTime() {
        String brushName = brush.getName();
        // A brush name that is not yet present starts at this stroke's whole seconds; a known one
        // has them added.
        long drawTime = drawTimes.containsKey(brushName) ? (drawTimes.get(brushName) + (System.nanoTime() - strokeStartNanos) / nanosPerSecond) : (System.nanoTime() - strokeStartNanos) / nanosPerSecond;
        drawTimes.put(brushName, drawTime);
    }

    private void recordEraseTime() {
        String brushName = brush.getName();
        long eraseTime = eraseTimes.containsKey(brushName) ? (eraseTimes.get(brushName) + (System.nanoTime() - strokeStartNanos) / nanosPerSecond) : (System.nanoTime() - strokeStartNanos) / nanosPerSecond;
        eraseTimes.put(brushName, eraseTime);
    }

    /**
     * Does nothing until a stroke exists, which for finger input means until the drag threshold is
     * passed. Callers update previousPoint only after this returns, so previousPoint still holds
     * the prior sample here.
     */
    private void addStrokePoint(float x, float y, long time, float pressure, float speed) {
        if (stroke == null) {
            return;
        }
        stroke.addPoint(x, y, speed, pressure);
        Canvas canvas = null;
        // In mask mode the mask canvas is used only when the mask layer wraps the selected layer.
        if (drawingView.isMaskMode()) {
            if (drawingView.getMaskLayer().getLayer() == drawingView.getSelectedLayer()) {
                canvas = drawingView.getMaskLayer().getCanvas();
            } else {
                canvas = drawingView.getSelectedLayer().getCanvas();
            }
        } else {
            canvas = drawingView.getSelectedLayer().getCanvas();
        }

        hasPoints = true;
        int brushType = brush.getType();
        switch (brushType) {
            case 0:
            case 7: {
                // The changed area is bounded by the previous midpoint, the previous point and the
                // new midpoint. Example: previous (10,10) and new (20,30) give midpoint (15,20)
                // and a rect from (10,10) to (15,20), before it is grown by the larger of
                // thickness and thickness × hardness.
                midPoint.set((previousPoint.x + x) / 2, (previousPoint.y + y) / 2);
                dirtyRect.set(previousMidPoint.x, previousMidPoint.y, previousPoint.x, previousPoint.y);
                dirtyRect.sort();
                dirtyRect.union(midPoint.x, midPoint.y);
                brush.getParams(brushParams);
                float numPixels2 = -Math.max(brushParams.getThickness(), brushParams.getThickness() * brushParams.getHardness());

                if (scaleBrushByZoom)
                    numPixels2 *= brush.getScale();
                dirtyRect.inset(numPixels2, numPixels2);
                previousMidPoint.set(midPoint);
                break;
            }
            case 1:
                // draw segment
                currentLength = stroke.getLength();
                // Segment brushes always draw at 1/zoom, whatever scaleBrushByZoom says, and their
                // inset is divided by zoom to match.
                brush.setScale(1 / drawingView.getCamera().getScale());
                final SegmentBrush segmentBrush = (SegmentBrush) brush;
                segmentBrush.drawSegment(previousLength, currentLength, stroke, canvas, dirtyRect);
                previousLength = currentLength;
                brush.getParams(brushParams);
                float numPixels = -brushParams.getThickness() / drawingView.getCamera().getScale();
                dirtyRect.inset(numPixels, numPixels);
                break;
            case 2:
                // Recomputes the whole stroke's bounds on every sample instead of only the newest
                // segment.
                stroke.computeBounds(dirtyRect, true);
                brush.getParams(brushParams);
                float inset = -brushParams.getThickness();
                if (scaleBrushByZoom)
                    inset *= brush.getScale();

                dirtyRect.inset(inset, inset);
                break;
            case 4:
                // Uses getStrokeLength, unlike the other incremental types, which use getLength.
                currentLength = stroke.getStrokeLength();
                this.brush.updateSegment(previousLength, currentLength, stroke, dirtyRect);
                previousLength = currentLength;
                break;
            case 5:
                currentLength = stroke.getLength();
                SmokeBrush smokeBrush = (SmokeBrush) this.brush;
                // Smoke, sticker, shape and dotted brushes draw the new length range straight onto
                // the layer canvas and set dirtyRect themselves.
                smokeBrush.drawSegment(previousLength, currentLength, stroke, canvas, dirtyRect);
                previousLength = currentLength;
                break;

            case 6:
                currentLength = stroke.getLength();
                Smoke2Brush smoke2Brush = (Smoke2Brush) this.brush;
                smoke2Brush.drawSegment(previousLength, currentLength, stroke, canvas, dirtyRect);
                previousLength = currentLength;
                break;
            case 21:
                currentLength = stroke.getLength();
                final StickerBrush stickerBrush = (StickerBrush) brush;
                stickerBrush.drawSegment(stroke, previousLength, currentLength, canvas, dirtyRect);
                previousLength = currentLength;
                break;
            case 22: {
                currentLength = stroke.getLength();
                final ShapeBrush shapeBrush = (ShapeBrush) brush;
                shapeBrush.drawShape(stroke, previousLength, currentLength, canvas, dirtyRect);
                previousLength = currentLength;
                break;
            }
            case 8:
                currentLength = stroke.getLength();
                final NightmareBrush nmbrush = (NightmareBrush) brush;

                nmbrush.drawScatter(previousLength, currentLength, stroke, canvas, dirtyRect);
                previousLength = currentLength;

                brush.getParams(brushParams);
                float numPixels1 = -brushParams.getThickness() / drawingView.getCamera().getScale();
                dirtyRect.inset(numPixels1, numPixels1);
                break;
            case 28: {
                currentLength = stroke.getLength();
                final DottedBrush dottedBrush = (DottedBrush) this.brush;
                dottedBrush.drawSegment(stroke, previousLength, currentLength, canvas, dirtyRect);
                previousLength = currentLength;
                break;
            }
        }
        lastPointTime = time;

        // map the dirty area to screen space and invalidate it
        drawingView.getCamera().toScreenCoords(dirtyRect);
        drawingView.refresh(dirtyRect, true);
    }

    /**
     * Smoke brushes are reset first so each stroke starts fresh. Every listed type gets scale
     * 1/zoom or 1, for example 0.5 at zoom 2. Unlisted types keep their current scale.
     */
    private void applyBrushScale(Brush brush, float zoom) {
        int brushType = brush.getType();
        switch (brushType) {
            case 0:
            case 2:
            case 4:
            case 7:
                if (scaleBrushByZoom) {
                    brush.setScale(1f / zoom);
                } else {
                    brush.setScale(1f);
                }
                break;
            case 1:
            case 8:
            case 21:
            case 22:
            case 28:
                if (scaleBrushByZoom) {
                    brush.setScale(1f / zoom);
                } else {
                    brush.setScale(1f);
                }
                break;
            case 5:
                ((SmokeBrush) brush).reset();
                if (scaleBrushByZoom) {
                    brush.setScale(1f / zoom);
                } else {
                    brush.setScale(1f);
                }
                break;
            case 6:
                ((Smoke2Brush) brush).reset();
                if (scaleBrushByZoom) {
                    brush.setScale(1f / zoom);
                } else {
                    brush.setScale(1f);
                }
                break;
        }
    }

    public void release() {
    }

    @Override
    public void reset() {
        hasPoints = false;

    }

    @Override
    public void drawLayer(Canvas canvas, BitmapLayer layer) {
        if (layer != drawingView.getSelectedLayer() || !layer.isVisible()) {
            return; // Draw preview only on selected layer
        }

        if (drawingView.isMaskMode() && drawingView.getMaskLayer() != null && drawingView.getMaskLayer().getLayer() == layer) {
            Canvas selectedLayerCanvas = drawingView.getMaskLayer().getCanvas();
            if (stroke != null && !stroke.isRecycled() && hasPoints) {
                switch (brush.getType()) {
                    case 0:
                    case 2:
                    case 4:
                    case 7:
                        brush.draw(stroke, selectedLayerCanvas);
                        break;
                    default:
                }
            }
        } else if (stroke != null && !stroke.isRecycled() && hasPoints) {
            switch (brush.getType()) {
                case 0:
                case 2:
                case 4:
                case 7:
                    canvas.save();
                    canvas.clipRect(drawingView.getViewRect());
                    drawingView.getCamera().applyTransform(canvas);
                    brush.draw(stroke, canvas);
                    canvas.restore();
                    break;
                default:

            }
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
    }

    /**
     * False for the listed types; true for every other type and when no brush is set.
     */
    public boolean canPreview() {
        if (brush != null) {
            switch (brush.getType()) {
                case 0:
                case 2:
                case 4:
                case 7:
                case 8:
                    return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Writes the colour into the cache and pushes the whole cached set, so any other values in the
     * cache replace the brush's current ones.
     */
    @Override
    public void setColor(int color) {
        if (brushParams != null) {
            brushParams.setColorRGB(color);
        }
        if (brush != null) {
            brush.setParams(brushParams);
        }
    }

    @Override
    public void setDrawingMode(DrawingView.DrawingMode mode) {
        if (hasPoints) {
            endStroke();
        }
        if (brush != null) {
            brush.setDrawingMode(mode);
        }
    }

    private void showLockedLayerToast() {
        Toast.makeText(drawingView.getContext(), R.string.msg_cannot_draw_on_locked_layer, Toast.LENGTH_SHORT).show();
    }

}
