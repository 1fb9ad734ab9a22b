/*
 * Lets the user move, scale or rotate an overlay by dragging. On DOWN, computeFrame takes the
 * overlay's centre, rotation and camera-scaled box in view pixels, hitTest picks a mode from where
 * the finger landed, and begin records the starting values. Each MOVE then calls apply, which
 * edits the overlay's transform against those values. The centre is not refreshed during a drag,
 * so scale and rotate keep measuring about the centre seen at DOWN. fillBounds computes the rect
 * to show, and drawBounds draws the frame and handles at that rect's corners.
 */
package com.renlenex.animator.drawing.gizmo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.Transform;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.view.Camera;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.px.R;

/**
 * A frame around the overlay with two handles: dragging inside the frame moves the overlay, the
 * bottom-right handle scales it evenly about its centre, and the top-right handle turns it about
 * its centre. Only the finger that went down first is followed. Touch positions are view
 * coordinates; the overlay's transform is in image coordinates and is changed in place.
 */
public class SimpleTransformGizmo extends BoundingBoxGizmo {
    private static final float HANDLE_SIZE_DP = 32f;
    private static final float FRAME_WIDTH_DP = 1.5f;

    private enum Mode {
        NONE,
        MOVE,
        SCALE,
        ROTATE
    }

    private final Bitmap scaleHandle;
    private final Bitmap rotateHandle;
    private final float handleSize;
    private final Paint framePaint;
    private final Paint shadowPaint;
    private final Paint bitmapPaint;
    private final RectF handleRect = new RectF();

    private Mode mode = Mode.NONE;
    /**
     * Set at DOWN and kept for the whole gesture, so every later event answers as inside or
     * outside, and UP can report a tap outside.
     */
    private boolean gestureOutside;
    /**
     * Pointer id, not index, of the first finger; indices shift as other fingers lift, so MOVE
     * finds it again with findPointerIndex.
     */
    private int pointerId;

    // The overlay's frame in view coordinates, refreshed by computeFrame.
    private final RectF box = new RectF();
    private float centerX;
    private float centerY;
    private float rotation;

    // Values at the start of a drag.
    private final PointF lastImagePoint = new PointF();
    private float startDistance;
    private float startAngle;
    private float startSx;
    private float startSy;
    private float startRotation;

    private SimpleTransformGizmo(Resources resources, Overlay overlay, DrawingView view) {
        super(overlay, view);
        final float density = resources.getDisplayMetrics().density;
        handleSize = HANDLE_SIZE_DP * density;
        scaleHandle = BitmapFactory.decodeResource(resources, R.drawable.handle_rect_corner_renlenex_light2);
        rotateHandle = BitmapFactory.decodeResource(resources, R.drawable.handle_rotate_renlenex_light);

        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(FRAME_WIDTH_DP * density);

        shadowPaint = new Paint(framePaint);
        shadowPaint.setColor(0x66000000);
        shadowPaint.setStrokeWidth(3 * FRAME_WIDTH_DP * density);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    public static Gizmo create(Resources resources, Overlay overlay, DrawingView view) {
        return new SimpleTransformGizmo(resources, overlay, view);
    }

    /**
     * DOWN on the frame or a handle gives FOCUSED, elsewhere FOCUS_OUTSIDE. Moves of a grabbed
     * overlay give TRANSFORMED. UP gives FOCUSED for a gesture that grabbed the overlay and
     * TAP_OUTSIDE for one that started outside it. isInsideOverlay true counts the touch as inside
     * the frame.
     */
    @Override
    public TouchResponse onTouch(MotionEvent event, boolean isInsideOverlay) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                pointerId = event.getPointerId(0);
                final float x = event.getX();
                final float y = event.getY();
                // Refreshed first because the overlay or the camera may have changed since the
                // last gesture.
                computeFrame();
                mode = hitTest(x, y, isInsideOverlay);
                gestureOutside = mode == Mode.NONE;
                if (gestureOutside) {
                    return TouchResponse.FOCUS_OUTSIDE;
                }
                begin(x, y);
                return TouchResponse.FOCUSED;
            }
            case MotionEvent.ACTION_MOVE: {
                final int index = event.findPointerIndex(pointerId);
                // index is negative once the tracked finger is no longer in the event; the
                // response then just repeats the gesture's side.
                if (mode == Mode.NONE || index < 0) {
                    return gestureOutside ? TouchResponse.FOCUS_OUTSIDE : TouchResponse.FOCUSED;
                }
                apply(event.getX(index), event.getY(index));
                return TouchResponse.TRANSFORMED;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == pointerId) {
                    // Only the tracked finger ends the drag; once it lifts, the remaining fingers
                    // do not take over until a new DOWN.
                    mode = Mode.NONE;
                }
                return gestureOutside ? TouchResponse.FOCUS_OUTSIDE : TouchResponse.FOCUSED;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL is treated like UP, so a cancelled gesture that began outside still
                // reports a tap outside.
                mode = Mode.NONE;
                return gestureOutside ? TouchResponse.TAP_OUTSIDE : TouchResponse.FOCUSED;
            default:
                return gestureOutside ? TouchResponse.FOCUS_OUTSIDE : TouchResponse.FOCUSED;
        }
    }

    /**
     * The view-coordinate box around the frame and both handles.
     */
    @Override
    public void fillBounds(RectF bounds) {
        computeFrame();
        final double radians = Math.toRadians(rotation);
        final float cos = (float) Math.cos(radians);
        final float sin = (float) Math.sin(radians);
        bounds.setEmpty();
        // Corners relative to the centre, since box is centred on the origin.
        final float[] xs = {box.left, box.right, box.right, box.left};
        final float[] ys = {box.top, box.top, box.bottom, box.bottom};
        for (int i = 0; i < 4; i++) {
            // Turns the same way as the overlay's rotation. Example: box -50..50 by -20..20,
            // rotation 90 and centre (200,300) map corner (-50,-20) to (220,250), and the bounds
            // come out 180..220 by 250..350.
            final float x = centerX + xs[i] * cos - ys[i] * sin;
            final float y = centerY + xs[i] * sin + ys[i] * cos;
            if (i == 0) {
                bounds.set(x, y, x, y);
            } else {
                bounds.union(x, y);
            }
        }
        // Handles are centred on the corners, so half a handle sticks out; the shadow stroke width
        // is added on top.
        final float outset = handleSize / 2f + shadowPaint.getStrokeWidth();
        bounds.inset(-outset, -outset);
    }

    @Override
    public void drawBounds(Canvas canvas, RectF bounds) {
        // Shadow first, since it is wider and the white frame must sit on top of it.
        canvas.drawRect(bounds, shadowPaint);
        canvas.drawRect(bounds, framePaint);
        drawHandle(canvas, scaleHandle, bounds.right, bounds.bottom);
        drawHandle(canvas, rotateHandle, bounds.right, bounds.top);
    }

    private void drawHandle(Canvas canvas, Bitmap handle, float x, float y) {
        handleRect.set(x - handleSize / 2f, y - handleSize / 2f, x + handleSize / 2f, y + handleSize / 2f);
        canvas.drawBitmap(handle, null, handleRect, bitmapPaint);
    }

    /**
     * The same frame BoundingBoxGizmo.draw draws: the scaled box around the origin, turned by
     * rotation and placed at (centerX, centerY).
     */
    private void computeFrame() {
        final Camera camera = view.getViewport();
        final Transform viewportTransform = overlay.getViewportTransform(camera);
        centerX = viewportTransform.getCx();
        centerY = viewportTransform.getCy();
        rotation = viewportTransform.getRotation();
        // Scaled by the overlay only and centred on the origin, in image units; the camera scale
        // below turns it into view pixels.
        box.set(overlay.getTransformedBounds(false));
        box.left *= camera.getScale();
        box.top *= camera.getScale();
        box.right *= camera.getScale();
        box.bottom *= camera.getScale();
    }

    private Mode hitTest(float x, float y, boolean inside) {
        // The touch in the frame's own unrotated coordinates.
        final double radians = Math.toRadians(-rotation);
        final float dx = x - centerX;
        final float dy = y - centerY;
        final float localX = (float) (dx * Math.cos(radians) - dy * Math.sin(radians));
        final float localY = (float) (dx * Math.sin(radians) + dy * Math.cos(radians));
        final float reach = handleSize / 2f;
        // Handles are tested before the box, so a touch on a corner, which lies half inside the
        // frame, grabs the handle; the scale handle wins where both handles overlap.
        if (Math.hypot(localX - box.right, localY - box.bottom) <= reach) {
            return Mode.SCALE;
        }
        if (Math.hypot(localX - box.right, localY - box.top) <= reach) {
            return Mode.ROTATE;
        }
        if (inside || box.contains(localX, localY)) {
            return Mode.MOVE;
        }
        return Mode.NONE;
    }

    private void begin(float x, float y) {
        final Transform transform = overlay.getTransform();
        switch (mode) {
            case MOVE:
                // Kept in image coordinates so drag steps stay correct at any zoom.
                lastImagePoint.set(x, y);
                view.getViewport().mapToImage(lastImagePoint);
                break;
            case SCALE:
                startDistance = (float) Math.hypot(x - centerX, y - centerY);
                startSx = transform.getSx();
                startSy = transform.getSy();
                break;
            case ROTATE:
                // Degrees from atan2 in view coordinates, where y points down, so a clockwise drag
                // on screen gives a growing angle.
                startAngle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
                startRotation = transform.getRotation();
                break;
            default:
                break;
        }
    }

    private void apply(float x, float y) {
        final Transform transform = overlay.getTransform();
        switch (mode) {
            case MOVE: {
                final PointF point = new PointF(x, y);
                view.getViewport().mapToImage(point);
                // Moves by the image-space step since the last MOVE and then keeps the new point,
                // so each event adds only its own step.
                transform.setPosition(transform.getCx() + point.x - lastImagePoint.x,
                        transform.getCy() + point.y - lastImagePoint.y);
                lastImagePoint.set(point);
                break;
            }
            case SCALE: {
                // Example: 100 px from the centre at DOWN and 150 now give factor 1.5, so sx 2
                // becomes 3; both axes share the factor, which keeps the aspect ratio.
                final float factor = (float) Math.hypot(x - centerX, y - centerY) / startDistance;
                transform.setScale(startSx * factor, startSy * factor);
                break;
            }
            case ROTATE: {
                final float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
                // Relative to the start angle, so grabbing the handle causes no jump; crossing the
                // left side flips atan2 by 360 degrees, which gives the same turn.
                transform.setRotation(startRotation + angle - startAngle);
                break;
            }
            default:
                break;
        }
    }
}
