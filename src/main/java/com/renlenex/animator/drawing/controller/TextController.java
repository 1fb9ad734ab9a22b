/*
 * Lays text along the path of a drag and stamps it into the current layer when the gesture ends.
 * setStyle must run before drawing, since startStroke, commitStroke and setColor read the text,
 * paints and style it stores. Touch points are mapped through the viewport into canvas
 * coordinates. A stylus or mouse starts the stroke on ACTION_DOWN, while a finger starts it only
 * after moving far enough for long enough. Each later point is appended to the Stroke and passed
 * to the TextOverlay, which drawLayer previews until commitStroke draws it into the layer,
 * notifies the project and records an action.
 */
package com.renlenex.animator.drawing.controller;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.widget.Toast;

import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.overlay.TextOverlay;
import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.textart.DrawTextStyle;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.GeometryUtils;
import com.renlenex.animator.videogenerator.ActionCollector;
import com.renlenex.animator.videogenerator.actions.DummyAction;
import com.renlenex.animator.videogenerator.actions.OverlayAdditionAction;

import java.util.UUID;

import garteto.animator.R;

public class TextController extends OverlayController implements DrawingView.DrawingModeChangeListener, DrawingView.ColorChangeListener {

    /**
     * downPoint is the first touch in canvas coordinates; startPoint is the same touch in raw view
     * coordinates, used for the drag threshold.
     */
    private PointF downPoint = new PointF();
    private PointF startPoint = new PointF();
    private int pointerId;
    private Stroke stroke;
    /**
     * drawing is true while the gesture is accepted; strokeStarted is true once a Stroke is
     * obtained and its overlay is created.
     */
    private boolean drawing = false;
    private boolean strokeStarted;
    private DrawingView drawingView;
    private Paint fillPaint;
    private Paint borderPaint;

    private DrawTextStyle textStyle;
    private Parcelable styleData;
    private String text;

    public TextController(DrawingView drawingView) {
        this.drawingView = drawingView;
    }


    public void setStyle(String text, Paint fillPaint, Paint borderPaint, DrawTextStyle style, Parcelable styleData) {
        this.fillPaint = fillPaint;
        this.borderPaint = borderPaint;
        this.textStyle = style;
        this.text = text;
        this.styleData = styleData;

        // fillPaint must not be null, because it is used without a check; borderPaint may be null.
        fillPaint.setXfermode(drawingView.getDrawingMode().xfermode);
        if (borderPaint != null) {
            borderPaint.setXfermode(drawingView.getDrawingMode().xfermode);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public TouchResponse handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        boolean stylus = false;

        // Stylus and mouse input start a stroke immediately
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // getToolType needs API 14; on older versions stylus stays false, so every touch takes
            // the finger path.
            int toolType = event.getToolType(index);
            stylus = (toolType == MotionEvent.TOOL_TYPE_STYLUS) || (toolType == MotionEvent.TOOL_TYPE_MOUSE);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Cleared first, so after a touch on a locked layer is rejected, the following
                // MOVE events are rejected as well.
                drawing = false;
                if (drawingView.getSelectedLayer().isLocked()) {
                    showLockedToast();
                    return TouchResponse.REJECT;
                } else {
                    drawing = true;
                }
                pointerId = event.getPointerId(0);
                float x = event.getX(0);
                float y = event.getY(0);
                startPoint.set(x, y);

                // Writes the canvas-space point into downPoint and leaves startPoint in view
                // coordinates.
                drawingView.getViewport().mapPoint(startPoint, downPoint);

                if (stylus) {
                    stroke = Stroke.obtain();
                    stroke.setStartPoint(downPoint.x, downPoint.y, 0, 0);

                    strokeStarted = true;

                    startStroke(downPoint.x, downPoint.y);
                    return TouchResponse.ACCEPT;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (!drawing) {
                    return TouchResponse.REJECT;
                }
                // The index is looked up again by id because pointer indexes shift as other
                // fingers come and go.
                index = event.findPointerIndex(pointerId);
                if (index == -1) {
                    return TouchResponse.REJECT;
                }

                x = event.getX(index);
                y = event.getY(index);
                // A fresh point for each move, since mapPointInPlace overwrites it with canvas
                // coordinates.
                PointF pt = new PointF(x, y);
                drawingView.getViewport().mapPointInPlace(pt);

                if (strokeStarted) {
                    addStrokePoint(pt.x, pt.y);
                    return TouchResponse.ACCEPT;
                } else {
                    // Distance is measured in view pixels from the raw start point, so zoom does
                    // not change the threshold. Both tests must pass: a drag of MIN_DRAG_DISTANCE
                    // within 80 ms waits, while the same drag at 120 ms starts the stroke.
                    double distance = GeometryUtils.distance(x, y, startPoint.x, startPoint.y);
                    long downTime = event.getEventTime() - event.getDownTime();
                    if (distance >= DrawingView.MIN_DRAG_DISTANCE && downTime >= 100) {
                        strokeStarted = true;

                        stroke = Stroke.obtain();
                        // A late stroke still begins at the down point, and the current point is
                        // added after it, so the text path includes the first stretch of the drag.
                        stroke.setStartPoint(downPoint.x, downPoint.y, 0, 0);
                        startStroke(downPoint.x, downPoint.y);
                        addStrokePoint(pt.x, pt.y);

                        return TouchResponse.ACCEPT;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends the text gesture: whatever was drawn is committed and the
                // rest of the gesture is rejected.
                if (strokeStarted) {
                    commitStroke();
                }
                strokeStarted = false;
                drawing = false;
                return TouchResponse.REJECT;

            case MotionEvent.ACTION_UP:
                // getX() without an index reads pointer 0; at ACTION_UP only one pointer remains.
                x = event.getX();
                y = event.getY();
                PointF point = new PointF(x, y);
                drawingView.getViewport().mapPointInPlace(point);
                if (strokeStarted) {
                    addStrokePoint(point.x, point.y);
                }
                // Runs even without a started stroke; in that case it only clears the stroke and
                // the overlay.
                commitStroke();
                strokeStarted = false;
                drawing = false;
                return TouchResponse.REJECT;

            case MotionEvent.ACTION_POINTER_UP:
                // Only the tracked pointer's release ends the stroke; other fingers lifting are
                // ignored.
                if (event.getPointerId(index) == pointerId) {
                    commitStroke();
                    strokeStarted = false;
                    drawing = false;
                    return TouchResponse.REJECT;
                }

                break;
            default:
                // Any other action, such as ACTION_CANCEL, drops the gesture flags without
                // committing.
                strokeStarted = false;
                drawing = false;

                return TouchResponse.UNDEFINED;
        }

        return TouchResponse.UNDEFINED;
    }

    private void commitStroke() {
        if (getOverlay() != null && strokeStarted && stroke != null) {
            TextOverlay overlay = (TextOverlay) getOverlay();

            // In mask mode the text goes into the mask layer; otherwise it goes into the selected
            // layer.
            Layer layer = drawingView.isMaskMode() ? drawingView.getMaskLayer() : drawingView.getSelectedLayer();

            if (textStyle.hasGradient) {
                overlay.setGradients(textStyle.fillColor, textStyle.gradientColor);
            }
            overlay.setMode(drawingView.getDrawingMode());
            overlay.draw(layer.getCanvas());

            drawingView.getProject().onLayerDrawn(layer);
            if (layer instanceof BitmapLayer) {
                // A bitmap layer records the overlay with the layer's UUID and the current frame
                // key, and getId() must be a UUID string or fromString throws. A camera mask layer
                // records only a DummyAction, and other layer types record nothing.
                ActionCollector.getInstance().addAction(new OverlayAdditionAction(getOverlay(), UUID.fromString(layer.getId()), drawingView.getProject().getAnimation().getCurrentFrame().key));
            } else if (layer instanceof CameraMaskLayer) {
                ActionCollector.getInstance().addAction(new DummyAction(drawingView.getProject().getAnimation().getCurrentFrame().key));
            }
        }

        // Cleared on every path, so the next gesture starts fresh and drawLayer stops drawing the
        // preview.
        stroke = null;
        setOverlay(null);
    }

    private void startStroke(float x, float y) {
        // The overlay gets copies of the paints, so later setColor or setDrawingMode edits to the
        // stored paints do not reach it; mode changes reach it through setMode instead. Without a
        // border paint, a default Paint is passed.
        TextOverlay overlay = new TextOverlay(text, new Paint(fillPaint), borderPaint != null ? new Paint(borderPaint) : new Paint(), textStyle.hasBorder, textStyle.textStyleData, textStyle.hasGradient, textStyle.fillColor, textStyle.gradientColor);

        createPaint(text, textStyle.hasGradient, textStyle.fillColor, textStyle.gradientColor, x, y);

        overlay.setStroke(stroke);
        setOverlay(overlay);
    }

    private void addStrokePoint(float x, float y) {
        // Points that arrive after a commit, when there is no stroke or overlay, are dropped.
        if (stroke != null && getOverlay() != null) {
            stroke.addPoint(x, y, 0, 0);
            ((TextOverlay) getOverlay()).setStroke(stroke);
            drawingView.requestRender(true);
        }
    }

    public void start() {

    }

    @Override
    public void reset() {
        // EMPTY
    }

    @Override
    public void drawLayer(Canvas canvas, BitmapLayer layer) {
        // The preview appears only over the visible selected layer. In mask mode it is drawn
        // straight into the mask layer's canvas rather than onto the screen canvas.
        if (drawingView.getSelectedLayer() == layer && getOverlay() != null && layer.isVisible()) {
            if (drawingView.isMaskMode()) {
                Canvas cacheCanvas = drawingView.getMaskLayer().getCanvas();
                getOverlay().draw(cacheCanvas);
            } else {
                // save and restore bracket the clip and the viewport transform so they do not
                // affect later drawing on this canvas; the viewport transform maps the overlay's
                // canvas coordinates to the screen.
                canvas.save();

                canvas.clipRect(drawingView.getCanvasRect());

                drawingView.getViewport().applyTransform(canvas);

                getOverlay().draw(canvas);

                canvas.restore();
            }
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        //empty
    }

    private Paint createPaint(String text, boolean hasGradient, int color, int gradientColor, float x, float y) {
        Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.getTextBounds(text, 0, text.length(), bounds);

        if (hasGradient) {
            // A vertical gradient from color at the top of the text bounds to gradientColor at y,
            // with CLAMP holding the end colors beyond it. Example: y = 200 and a bounds height of
            // 30 run it from 170 to 200.
            paint.setShader(new LinearGradient(x, y - bounds.height(), x, y, color, gradientColor, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(color);
        }
        return paint;
    }

    @Override
    public void setDrawingMode(DrawingView.DrawingMode mode) {
        if (fillPaint != null) {
            fillPaint.setXfermode(mode.xfermode);
        }
        if (borderPaint != null) {
            borderPaint.setXfermode(mode.xfermode);
        }
        if (getOverlay() != null) {
            ((TextOverlay)getOverlay()).setMode(mode);
        }
    }

    @Override
    public void setColor(int color) {
        if (fillPaint != null) {
            fillPaint.setColor(color);
            // The style is updated too, because startStroke and commitStroke read the fill color
            // from it; textStyle must be set whenever fillPaint is.
            textStyle.setFillColor(color);
        }
    }

    public DrawTextStyle getTextStyle() {
        return textStyle;
    }

    public Parcelable getStyleData() {
        return styleData;
    }

    public String getText() {
        return text;
    }

    private void showLockedToast() {
        Toast.makeText(drawingView.getContext(), R.string.msg_cannot_draw_on_locked_layer, Toast.LENGTH_SHORT).show();
    }

    /**
     * The paints are not saved; restoreState brings back only the style, style data and text under
     * the same keys.
     */
    public Bundle saveState() {
        Bundle bundle = new Bundle();

        bundle.putSerializable("style", textStyle);
        bundle.putParcelable("styleData", styleData);
        bundle.putSerializable("text", text);

        return bundle;
    }

    public void restoreState(Bundle bundle) {
        textStyle = (DrawTextStyle) bundle.getSerializable("style");
        text = (String) bundle.getSerializable("text");
        styleData = bundle.getParcelable("styleData");
    }
}
