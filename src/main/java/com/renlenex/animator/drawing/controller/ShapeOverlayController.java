/*
 * Lets the user drag out a line, arrow, SVG shape or clip art on the drawing view's current layer,
 * preview it as an overlay, and then draw it into the layer's canvas. handleTouch runs a small
 * state machine on editingMode. While idle, a drag that passes the touch slop after 30 ms creates
 * the overlay. In DRAW mode, moves reshape the overlay. Lifting the finger commits a line or arrow
 * at once, while SVG and clip art switch to EDIT mode, where a transform gizmo adjusts them until
 * a quick tap or a change of shape type commits them. The overlay held by OverlayController, the
 * gizmo, editingMode and the dirty rectangles are shared across calls, and every overlay's params
 * get their drawing mode rewritten, to ERASE while previewing on the mask's layer.
 */
package com.renlenex.animator.drawing.controller;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.renlenex.animator.drawing.Transform;
import com.renlenex.animator.drawing.gizmo.Gizmo;
import com.renlenex.animator.drawing.gizmo.SimpleTransformGizmo;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.overlay.ArrowOverlay;
import com.renlenex.animator.drawing.overlay.LineOverlay;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.overlay.ShapeOverlay;
import com.renlenex.animator.drawing.overlay.SvgClipArtOverlay;
import com.renlenex.animator.drawing.svg.ClipArtSvg;
import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.Geom;
import com.renlenex.animator.videogenerator.ActionCollector;
import com.renlenex.animator.videogenerator.actions.DummyAction;
import com.renlenex.animator.videogenerator.actions.OverlayAdditionAction;

import java.util.UUID;

import garteto.res.R;

public class ShapeOverlayController extends OverlayController implements DrawingView.TouchHandler, DrawingView.CanvasDrawer {
    /**
     * Picks which overlay class createOverlayAt builds. handleTouch and updateDrawing treat a null
     * type as LINE, but createOverlayAt builds nothing for null.
     */
    public enum ShapeType {
        LINE,
        ARROW,
        SVG,
        CLIPART
    }

    /**
     * A null editingMode means idle and waiting for a new drag. DRAW lasts while the first finger
     * shapes a new overlay, and EDIT lasts while the gizmo transforms an SVG or clip art overlay.
     */
    private enum ShapeEditingMode {
        DRAW,
        EDIT
    }

    private final DrawingView drawingView;
    private ShapeEditingMode editingMode;
    /**
     * Set by startEditing and setShape, and cleared by discardOverlay and by a committing tap, so
     * it is non-null only around EDIT mode.
     */
    private Gizmo gizmo;
    private ShapeType shapeType;
    private String shapeName;
    /**
     * Only written to and read from the saved Bundle; clip art overlays are built from clipArtData
     * instead.
     */
    private ClipArtSvg clipArt;

    /**
     * Reused view-space rectangles. dirtyBounds takes the area before a change and updatedBounds
     * the area after it, and their union is invalidated so that both the old and the new pixels
     * repaint.
     */
    private RectF dirtyBounds = new RectF();
    private RectF updatedBounds = new RectF();
    private RectF gizmoBounds = new RectF();

    /**
     * Id of the pointer that began the gesture; in DRAW mode only its up event finishes the shape.
     */
    private int activePointerId;
    /**
     * The drag start in image coordinates, together with the overlay's scaled size at creation,
     * which updateDrawing uses as its base.
     */
    private float startX;
    private float startY;
    private float startWidth;
    private float startHeight;
    private byte[] clipArtData;
    /**
     * True from an idle ACTION_DOWN until an up or a second pointer, and a move may start a
     * drawing only while it is set.
     */
    private boolean touchActive;

    /**
     * Down position in view coordinates; startDrawing maps a copy of it to image space.
     */
    private PointF touchDownPoint = new PointF();

    /**
     * Paint params chosen through setParams, applied to each new line, arrow or SVG overlay; when
     * null, new overlays keep their own params.
     */
    private ShapeParams params;

    public ShapeOverlayController(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    /**
     * An extra check for taps
     */
    long tapStartTime;
    private float downX, downY;

    /**
     * Commits the overlay on a quick tap in EDIT mode. A tap stays valid only if the up follows
     * the down within 300 ms, no second pointer went down and no move drifted more than 10 px;
     * each of those cancels it by zeroing tapStartTime.
     */
    private void trackTap(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tapStartTime = System.currentTimeMillis();
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            tapStartTime = 0L;
        }
        if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float currentX = event.getX();
            float currentY = event.getY();
            // Uses the first pointer's coordinates. For example, a drift of (6, 8) gives exactly
            // 10, which is not over the limit, so the tap survives.
            double dist = Math.sqrt(Math.pow(currentX - downX, 2) + Math.pow(currentY - downY, 2));
            if(dist > 10) {
                tapStartTime = 0L;
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The non-zero check stops a cancelled tap from passing. For example, a down at time T
            // and an up at T+250 commits, while an up at T+350 does not.
            if (System.currentTimeMillis() - tapStartTime <= 300 && tapStartTime != 0L) {
                commitOverlay();
                editingMode = null;
                gizmo = null;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public TouchResponse handleTouch(MotionEvent event) {
        // The action index and pointer id are those of the pointer that caused this event, and
        // they are taken once for all branches.
        final int action = event.getActionMasked();
        final int pointerIdx = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIdx);

        TouchResponse response;

        // ACCEPT is returned when this controller uses the event, REJECT when it refuses the
        // gesture, and UNDEFINED while nothing is decided yet.
        if (editingMode != null) {
            switch (editingMode) {
                case DRAW:
                    response = TouchResponse.ACCEPT;

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // ignore
                            break;
                        // A second finger while drawing drops the half-built overlay without
                        // drawing it and refuses the gesture.
                        case MotionEvent.ACTION_POINTER_DOWN:
                            discardOverlay();
                            response = TouchResponse.REJECT;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            updateDrawing(event);
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // When the drawing finger lifts while others stay down, a line or
                            // arrow is drawn straight into the current layer's canvas. Unlike
                            // ACTION_UP, this path skips commitOverlay, so no action is recorded,
                            // no mask retargeting happens and the overlay is not discarded here.
                            if (pointerId == activePointerId) {
                                if (shapeType == null) {
                                    shapeType = ShapeType.LINE;
                                }
                                switch (shapeType) {
                                    case LINE:
                                    case ARROW:
                                        getOverlay().draw(drawingView.getCurrentLayer().getCanvas());
                                        drawingView.getProject().onLayerModified(drawingView.getCurrentLayer());
                                        editingMode = null;

                                        break;
                                    case SVG:
                                    case CLIPART:
                                        startEditing();
                                        break;
                                }


                            }
                            break;

                        // Lines and arrows commit as soon as the finger lifts, while SVG and clip
                        // art move on to EDIT so the user can still move and scale them.
                        case MotionEvent.ACTION_UP:
                            if (pointerId == activePointerId) {

                                if (shapeType == null) {
                                    shapeType = ShapeType.LINE;
                                }
                                switch (shapeType) {
                                    case LINE:
                                    case ARROW:
                                        commitOverlay();
                                        break;
                                    case SVG:
                                    case CLIPART:
                                        startEditing();
                                        break;
                                }
                            }
                            break;

                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_CANCEL:
                            break;
                    }
                    break;
                case EDIT:
                    if (gizmo != null) {
                        // The old area, meaning the overlay mapped to view space plus the gizmo
                        // handles, is captured before the gizmo applies this event, so the
                        // invalidation covers where the shape was.
                        dirtyBounds.set(getOverlay().getTransformedBounds(true));
                        drawingView.getViewport().mapToView(dirtyBounds);

                        gizmo.fillBounds(gizmoBounds);
                        dirtyBounds.union(gizmoBounds);

                        final Gizmo.TouchResponse gizmoResponce = gizmo.onTouch(event, false);

                        // Only a transform needs a partial repaint; the region is the union of the
                        // old and new overlay and gizmo bounds.
                        if (gizmoResponce == Gizmo.TouchResponse.TRANSFORMED) {
                            updatedBounds.set(getOverlay().getTransformedBounds(true));
                            drawingView.getViewport().mapToView(updatedBounds);

                            gizmo.fillBounds(gizmoBounds);
                            updatedBounds.union(gizmoBounds);
                            dirtyBounds.union(updatedBounds);
                            drawingView.invalidateRegion(dirtyBounds, true);
                        } else if (gizmoResponce == Gizmo.TouchResponse.FOCUS_OUTSIDE) {

                            // getToolType exists only from API 14, so older devices always count
                            // as finger input. Stylus and eraser tools count as pen, and both
                            // kinds of input record the down point and pointer the same way.
                            boolean isPen = false;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                final int toolType = event.getToolType(pointerIdx);
                                isPen = toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER;
                            }

                            if (isPen) {
                                touchDownPoint.set(event.getX(), event.getY());
                                activePointerId = pointerId;
                            } else {
                                touchDownPoint.set(event.getX(), event.getY());
                                activePointerId = pointerId;
                            }
                        }
                        // The event is claimed only when the gizmo transformed or took focus, and
                        // anything else stays undecided.
                        response = gizmoResponce == Gizmo.TouchResponse.TRANSFORMED
                                || gizmoResponce == Gizmo.TouchResponse.FOCUSED
                                ? TouchResponse.ACCEPT
                                : TouchResponse.UNDEFINED;
                        // Runs after the gizmo has seen the event, so a quick tap can commit the
                        // overlay and clear the gizmo on its up event.
                        trackTap(event);
                    } else {
                        response = TouchResponse.UNDEFINED;
                    }
                    break;
                default:
                    response = null;
            }
        } else {
            // Idle: decides whether this gesture becomes a new shape.
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // The locked check returns early, before the redraw request at the end, so a
                    // locked layer only shows the toast.
                    if (drawingView.getCurrentLayer().isLocked()) {
                        showLockedToast();
                        return TouchResponse.REJECT;
                    }

                    touchDownPoint.set(event.getX(), event.getY());
                    activePointerId = pointerId;
                    response = TouchResponse.UNDEFINED;
                    touchActive = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (drawingView.getCurrentLayer().isLocked()) {
                        showLockedToast();
                        return TouchResponse.REJECT;
                    }
                    if (touchActive) {
                        // findPointerIndex gives -1 once the first pointer is gone, and then the
                        // gesture stays undecided.
                        final int pointerIndex = event.findPointerIndex(activePointerId);
                        if (pointerIndex >= 0) {
                            final float distance = Geom.distance(touchDownPoint.x, touchDownPoint.y, event.getX(pointerIndex), event.getY(pointerIndex));
                            // A drag shorter than the slop stays undecided, so taps and jitter
                            // create no shape.
                            if (distance < DrawingView.TOUCH_SLOP) {
                                response = TouchResponse.UNDEFINED;
                            } else {
                                // A move that comes less than 30 ms after the down is held back
                                // even when it is past the slop. For example, a 40 px move at 20
                                // ms stays UNDEFINED, while the same move at 35 ms starts drawing.
                                if ((event.getEventTime() - event.getDownTime()) < 30)
                                    response = TouchResponse.UNDEFINED;
                                else {
                                    startDrawing(event);
                                    response = TouchResponse.ACCEPT;
                                }
                            }
                        } else {
                            response = TouchResponse.UNDEFINED;
                        }
                    } else {
                        response = TouchResponse.REJECT;
                    }
                    break;
                }
                // A second finger, or a lift before drawing started, refuses the gesture and stops
                // any later move from starting a shape.
                case MotionEvent.ACTION_POINTER_DOWN:
                    response = TouchResponse.REJECT;
                    touchActive = false;
                    break;
                case MotionEvent.ACTION_UP:
                    response = TouchResponse.REJECT;
                    touchActive = false;
                    break;
                default:
                    response = TouchResponse.UNDEFINED;
            }
        }

        // A redraw is requested after every event that does not return early.
        drawingView.requestRedraw(true);
        return response;
    }

    /**
     * Anchors the new overlay at the first touch point, not at the current finger position, so the
     * slop distance is not lost from the shape.
     */
    private void startDrawing(MotionEvent event) {
        // The copy keeps touchDownPoint in view coordinates.
        PointF touchDownPointLocal = new PointF(touchDownPoint.x, touchDownPoint.y);
        drawingView.getViewport().mapToImage(touchDownPointLocal);
        startX = touchDownPointLocal.x;
        startY = touchDownPointLocal.y;
        createOverlayAt(touchDownPointLocal.x, touchDownPointLocal.y);
        editingMode = ShapeEditingMode.DRAW;
        // The overlay is null when shapeType is null, because createOverlayAt then builds nothing.
        if (getOverlay() != null) {
            // The scaled size in image units. For example, sx 0.5 with origWidth 80 gives
            // startWidth 40.
            startWidth = getOverlay().getTransform().getSx() * getOverlay().getOrigWidth();
            startHeight = getOverlay().getTransform().getSy() * getOverlay().getOrigHeight();
            dirtyBounds.set(getOverlay().getTransformedBounds(true));
            drawingView.getViewport().mapToView(dirtyBounds);
        }
        drawingView.requestRedraw(true);
    }

    /**
     * Maps the first pointer's position into image space. Lines and arrows move their end point
     * there, while SVG and clip art are resized by the finger's travel from startX and startY.
     */
    private void updateDrawing(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        final PointF currentPosition = new PointF(x, y);
        drawingView.getViewport().mapToImage(currentPosition);
        if (shapeType == null) {
            shapeType = ShapeType.LINE;
        }
        switch (shapeType) {
            case LINE:
            case ARROW:
                if (getOverlay() != null) {
                    ((LineOverlay) getOverlay()).setEndPoint(currentPosition.x, currentPosition.y);
                }
                break;
            case SVG:
            case CLIPART:
                // For example, with startWidth 40, startX 100 and x 160, width is 100 and dWidth
                // is 60, so the x scale becomes 100 / origWidth and the x position becomes 130.
                // Dragging left by more than startWidth makes width, and so the scale, negative.
                final float width = startWidth + currentPosition.x - startX;
                final float height = startHeight + currentPosition.y - startY;
                final float dWidth = width - startWidth;
                final float dHeight = height - startHeight;

                // The old bounds are taken before the transform changes, so that both areas are
                // repainted.
                dirtyBounds.set(getOverlay().getTransformedBounds(true));
                drawingView.getViewport().mapToView(dirtyBounds);
                Transform t = getOverlay().getTransform();
                t.setScale(width / getOverlay().getOrigWidth(), height / getOverlay().getOrigHeight());
                t.setPosition(startX + dWidth / 2f, startY + dHeight / 2f);

                updatedBounds.set(getOverlay().getTransformedBounds(true));
                drawingView.getViewport().mapToView(updatedBounds);
                dirtyBounds.union(updatedBounds);
                drawingView.invalidateRegion(dirtyBounds, true);
                break;
        }
    }

    /**
     * Needs a non-null overlay. It wraps that overlay in a transform gizmo and switches to EDIT.
     * The bounds are computed, but a full redraw is requested.
     */
    private void startEditing() {
        gizmo = SimpleTransformGizmo.create(drawingView.getResources(), getOverlay(), drawingView);
        editingMode = ShapeEditingMode.EDIT;

        dirtyBounds.set(getOverlay().getTransformedBounds(true));
        drawingView.getViewport().mapToView(dirtyBounds);
        gizmo.fillBounds(gizmoBounds);
        dirtyBounds.union(gizmoBounds);
        drawingView.requestRedraw(true);
    }

    /**
     * Does nothing when shapeType is null. Lines and arrows start with zero length at (x, y),
     * while SVG and clip art are centred there with setSizeInViewport(20f). Clip art ignores
     * params.
     */
    private void createOverlayAt(float x, float y) {
        if (shapeType != null) {
            switch (shapeType) {
                case LINE:
                    LineOverlay shape = new LineOverlay();
                    shape.setStartPoint(x, y);
                    shape.setEndPoint(x, y);
                    if (params != null) {
                        shape.setParams(params);
                    }
                    setOverlay(shape);
                    break;

                case ARROW:
                    ArrowOverlay overlay = new ArrowOverlay();
                    overlay.setStartPoint(x, y);
                    overlay.setEndPoint(x, y);
                    if (params != null) {
                        overlay.setParams(params);
                    }
                    setOverlay(overlay);
                    break;

                case SVG:
                    ShapeOverlay shapeOverlay = new ShapeOverlay(shapeName);
                    shapeOverlay.getTransform().setPosition(x, y);
                    shapeOverlay.setSizeInViewport(20f, drawingView.getViewport());
                    if (params != null) {
                        shapeOverlay.setParams(params);
                    }
                    setOverlay(shapeOverlay);
                    break;
                case CLIPART:
                    final SvgClipArtOverlay svgOverlay = new SvgClipArtOverlay(clipArtData);
                    svgOverlay.getTransform().setPosition(x, y);
                    svgOverlay.setSizeInViewport(20f, drawingView.getViewport());
                    setOverlay(svgOverlay);
                    break;
            }
            // The mode is set after construction, so it overrides whatever mode params carried. On
            // the mask's layer in mask mode the preview uses ERASE; elsewhere it uses the view's
            // current drawing mode.
            Overlay layout = getOverlay();
            if (layout instanceof ShapeOverlay) {
                ShapeParams shapeParams = ((ShapeOverlay) layout).getParams();
                if (drawingView.isMaskMode() && drawingView.getCurrentLayer() == drawingView.getMaskLayer().getLayer()) {
                    shapeParams.setMode(DrawingView.DrawingMode.ERASE);
                } else {
                    shapeParams.setMode(drawingView.getDrawingMode());
                }
                ((ShapeOverlay) layout).setParams(shapeParams);
            } else if (layout instanceof LineOverlay) {
                ShapeParams shapeParams = ((LineOverlay) layout).getParams();

                if (drawingView.isMaskMode() && drawingView.getCurrentLayer() == drawingView.getMaskLayer().getLayer()) {
                    shapeParams.setMode(DrawingView.DrawingMode.ERASE);
                } else {
                    shapeParams.setMode(drawingView.getDrawingMode());
                }
                ((LineOverlay) layout).setParams(shapeParams);
            }
        }
    }

    public void refresh() {
        drawingView.requestRedraw(true);
    }

    @Override
    public void reset() {
        // Commits only an overlay that is being edited, and only while the view's state is
        // INITIALIZED; in any other case the overlay stays as it is.
        if (editingMode == ShapeEditingMode.EDIT && drawingView.getState() == DrawingView.State.INITIALIZED) {
            commitOverlay();
        }
    }

    /**
     * In mask mode on the mask's target layer, the shape goes onto the mask layer in DRAW mode,
     * even though createOverlayAt previewed it as ERASE. On a locked layer nothing is drawn, but
     * discardOverlay below still discards the overlay.
     */
    public void commitOverlay() {
        if (getOverlay() != null) {
            if (drawingView.getCurrentLayer().isLocked()) {
                showLockedToast();
            } else {

                Overlay layout = getOverlay();
                Layer target;
                // The mode chosen here replaces the preview mode set by createOverlayAt, setParams
                // or setDrawingMode before the overlay is drawn.
                if (drawingView.isMaskMode()) {
                    DrawingView.DrawingMode mode;
                    if (drawingView.getMaskLayer().getLayer() == drawingView.getCurrentLayer()) {
                        mode = DrawingView.DrawingMode.DRAW;
                        target = drawingView.getMaskLayer();
                    } else {
                        target = drawingView.getCurrentLayer();
                        mode = drawingView.getDrawingMode();
                    }
                    if (layout instanceof ShapeOverlay) {
                        final ShapeParams params = ((ShapeOverlay) layout).getParams();
                        params.setMode(mode);
                        ((ShapeOverlay) layout).setParams(params);
                    } else if (layout instanceof LineOverlay) {
                        final ShapeParams params = ((LineOverlay) layout).getParams();
                        params.setMode(mode);
                        ((LineOverlay) layout).setParams(params);
                    }
                } else {
                    target = drawingView.getCurrentLayer();
                    if (layout instanceof ShapeOverlay) {
                        final ShapeParams params = ((ShapeOverlay) layout).getParams();
                        params.setMode(drawingView.getDrawingMode());
                        ((ShapeOverlay) layout).setParams(params);
                    } else if (layout instanceof LineOverlay) {
                        final ShapeParams params = ((LineOverlay) layout).getParams();
                        params.setMode(drawingView.getDrawingMode());
                        ((LineOverlay) layout).setParams(params);
                    }
                }

                // The overlay is drawn in image coordinates straight onto the target layer's
                // canvas, and then the project is told that the layer changed.
                getOverlay().draw(target.getCanvas());
                drawingView.getProject().onLayerModified(target);

                // Records the addition for video generation. A bitmap layer gets an
                // OverlayAdditionAction keyed by its id, which UUID.fromString throws on unless
                // the id is in UUID form, plus the current frame key. A camera mask layer gets
                // only a DummyAction for the frame, and any other layer records nothing.
                if (target instanceof BitmapLayer) {
                    ActionCollector.getInstance().addAction(new OverlayAdditionAction(layout, UUID.fromString(target.getId()), drawingView.getProject().getTimeline().getCurrentFrame().key));
                } else if (target instanceof CameraMaskLayer) {
                    ActionCollector.getInstance().addAction(new DummyAction(drawingView.getProject().getTimeline().getCurrentFrame().key));
                }
            }
            // The overlay is dropped even when the layer was locked and nothing was drawn.
            discardOverlay();
            editingMode = null;
        }
    }

    /**
     * Drops the overlay and leaves idle without drawing anything or recording an action.
     */
    public void discardOverlay() {
        setOverlay(null);
        editingMode = null;
        gizmo = null;
    }

    public void onLayerChanged(BitmapLayer layer) {

    }

    @Override
    public void drawOverlay(Canvas canvas, BitmapLayer layer) {
        if (layer != drawingView.getCurrentLayer()) {
            return;
        }

        if (layer.isVisible()) {
            if (drawingView.isMaskMode()) {
                if(layer != drawingView.getMaskLayer().getLayer()) {
                    if (getOverlay() != null) {
                        canvas.save();
                        // The clip is set before the viewport transform, so getCanvasRect is
                        // applied in the canvas's untransformed coordinates. The overlay itself is
                        // then drawn in image coordinates.
                        canvas.clipRect(drawingView.getCanvasRect());
                        drawingView.getViewport().applyTransform(canvas);
                        getOverlay().draw(canvas);
                        canvas.restore();
                    }
                } else {
                    if (getOverlay() != null) {
                        canvas.save();
                        canvas.clipRect(drawingView.getCanvasRect());
                        drawingView.getViewport().applyTransform(canvas);
                        getOverlay().draw(canvas);
                        canvas.restore();
                    }
                }
            } else {
                if (getOverlay() != null) {
                    canvas.save();
                    canvas.clipRect(drawingView.getCanvasRect());
                    drawingView.getViewport().applyTransform(canvas);
                    getOverlay().draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * With the same type but a new name, an SVG shape overlay is replaced by a new ShapeOverlay
     * that keeps the transform and params, and the gizmo is rebuilt. Other overlays of the same
     * type are kept. A change of type commits the current overlay first.
     */
    public void setShape(ShapeType shape, String shapeName) {
        // The old type is kept so that a type change can be told apart from a name change; the new
        // type and name are stored before either case runs.
        ShapeType previousType = shapeType;
        shapeType = shape;
        this.shapeName = shapeName;
        if (getOverlay() != null) {
            if (previousType == shapeType) {
                if (getOverlay() instanceof ShapeOverlay && ((ShapeOverlay) getOverlay()).getShapeName() != shapeName) {
                    ShapeOverlay currentOverlay = (ShapeOverlay) getOverlay();
                    ShapeOverlay newOverlay = new ShapeOverlay(shapeName);
                    newOverlay.getTransform().set(currentOverlay.getTransform());
                    newOverlay.setParams(currentOverlay.getParams());
                    setOverlay(newOverlay);
                    gizmo = SimpleTransformGizmo.create(drawingView.getResources(), newOverlay, drawingView);
                }
            } else {
                commitOverlay();
            }
        }
    }

    /**
     * The SVG bytes the next clip art overlay is built from.
     */
    public void setClipArtData(byte[] clipArtData) {
        this.clipArtData = clipArtData;
    }

    @Override
    public void drawGizmo(Canvas canvas) {
        if (gizmo != null) {
            gizmo.draw(canvas, drawingView.getViewport());
        }
    }

    /**
     * Stores params as the defaults for later overlays. If an overlay exists, the mode is
     * recomputed and written into the given object itself before that object is handed to the
     * overlay, so the caller's object is changed too.
     */
    public void setParams(ShapeParams params) {
        this.params = params;
        final Overlay layout = getOverlay();
        if (layout != null) {
            if (drawingView.isMaskMode() && drawingView.getCurrentLayer() == drawingView.getMaskLayer().getLayer()) {
                this.params.setMode(DrawingView.DrawingMode.ERASE);
            } else {
                this.params.setMode(drawingView.getDrawingMode());
            }
            if (layout instanceof ShapeOverlay) {
                ((ShapeOverlay) layout).setParams(this.params);
            } else if (layout instanceof LineOverlay) {
                ((LineOverlay) layout).setParams(this.params);
            }
            drawingView.requestRedraw(true);
        }
    }

    /**
     * Priority runs from the stored params, to defaults when there is no overlay or it has no
     * params, to the overlay's own params, and last to null for other overlay types. The defaults
     * are alpha 255, black, width 20 and anti-aliased, and each call builds a new object, so edits
     * to it are not kept.
     */
    public ShapeParams getParams() {
        final Overlay layout = getOverlay();
        if (this.params != null) {
            return params;
        } else if ((layout == null) || ((layout instanceof ShapeOverlay) && ((ShapeOverlay) layout).getParams() == null)
                || ((layout instanceof LineOverlay) && ((LineOverlay) layout).getParams() == null)) {
            return new ShapeParams.Builder().
                    setAlpha(255).
                    setColor(Color.BLACK).
                    setStrokeWidth(20f).
                    setAntiAlias(true).
                    build();
        } else if (layout instanceof ShapeOverlay) {
            return ((ShapeOverlay) layout).getParams();
        } else if (layout instanceof LineOverlay) {
            return ((LineOverlay) layout).getParams();
        } else {
            return null;
        }
    }

    @Override
    public void setColor(int color) {
        final Overlay layout = getOverlay();
        if (layout != null) {
            if (layout instanceof ShapeOverlay) {
                ((ShapeOverlay) layout).getParams().setColorRGB(color);
            } else if (layout instanceof LineOverlay) {
                ((LineOverlay) layout).getParams().setColorRGB(color);
            }
            drawingView.requestRedraw(true);
        }
        if (this.params != null) {
            this.params.setColorRGB(color);
        }
    }

    @Override
    public void setDrawingMode(final DrawingView.DrawingMode mode) {
        if (getOverlay() != null) {
            final Overlay layout = getOverlay();
            if (layout instanceof ShapeOverlay) {
                ShapeParams params = ((ShapeOverlay) layout).getParams();

                if (drawingView.isMaskMode()) {
                    params.setMode(DrawingView.DrawingMode.ERASE);
                } else {
                    params.setMode(mode);
                }
                ((ShapeOverlay) layout).setParams(params);
            } else if (layout instanceof LineOverlay) {
                ShapeParams params = ((LineOverlay) layout).getParams();

                if (drawingView.isMaskMode()) {
                    params.setMode(DrawingView.DrawingMode.ERASE);
                } else {
                    params.setMode(mode);
                }
                ((LineOverlay) layout).setParams(params);
            }
            drawingView.requestRedraw(true);
        }
    }


    /**
     * true forces ERASE, and false goes back to the view's drawing mode; this affects only the
     * current overlay.
     */
    public void applyEraseMode(final boolean mode) {
        if (getOverlay() != null) {
            final Overlay layout = getOverlay();
            if (layout instanceof ShapeOverlay) {
                ShapeParams params = ((ShapeOverlay) layout).getParams();
                if (mode) {
                    params.setMode(DrawingView.DrawingMode.ERASE);
                } else {
                    params.setMode(drawingView.getDrawingMode());
                }
                ((ShapeOverlay) layout).setParams(params);
            } else if (layout instanceof LineOverlay) {
                ShapeParams params = ((LineOverlay) layout).getParams();
                if (mode) {
                    params.setMode(DrawingView.DrawingMode.ERASE);
                } else {
                    params.setMode(drawingView.getDrawingMode());
                }
                ((LineOverlay) layout).setParams(params);
            }
            drawingView.requestRedraw(true);
        }
    }

    private void showLockedToast() {
        Toast.makeText(drawingView.getContext(), R.string.msg_cannot_draw_on_locked_layer, Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the type, name, mode and params so that restoreState can rebuild them, and saves the
     * overlay only when there is one. The gizmo is not saved; restoreState builds a new one.
     */
    public Bundle saveState() {
        final Bundle bundle = new Bundle();
        final Overlay shape = getOverlay();
        bundle.putString("shapeName", shapeName);
        bundle.putSerializable("svg", clipArt);
        bundle.putSerializable("shapeType", shapeType);
        bundle.putSerializable("editMode", editingMode);
        bundle.putSerializable("currentParams", params);
        if (shape != null) {
            bundle.putSerializable("overlay", shape);
        }
        return bundle;
    }

    /**
     * Keys must match saveState. A null saved overlay leaves any current overlay in place, and
     * EDIT rebuilds the gizmo through startEditing, which needs an overlay to be set.
     */
    public void restoreState(Bundle bundle) {
        shapeName = bundle.getString("shapeName");
        clipArt = (ClipArtSvg) bundle.getSerializable("svg");
        shapeType = (ShapeType) bundle.getSerializable("shapeType");
        editingMode = (ShapeEditingMode) bundle.getSerializable("editMode");
        params = (ShapeParams) bundle.getSerializable("currentParams");

        final Overlay overlay = (Overlay) bundle.getSerializable("overlay");
        if (overlay != null) {
            setOverlay(overlay);
        }
        if (editingMode == ShapeEditingMode.EDIT) {
            startEditing();
        }
    }
}
