/*
 * While editing, shows the selected layer's current frame through a TransformHandle, drawn between
 * the frame below and the layers above, and lets touches move, scale and rotate it. Touch events
 * go to a TransformController, whose listener callbacks here drive the handle. Handle changes
 * trigger redraws and are written back to the selected DrawLayer as fractions of baseRect, after
 * which the project is saved. startEditing builds the handle through setupLayer and stopEditing
 * writes it back. While idle, nothing is drawn and touches are not consumed.
 */
package com.renlenex.animator.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.renlenex.animator.project.DrawLayer;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.utils.AppUtils;

/**
 * Layer transform view.
 */
public class TransformView extends RelativeLayout
    implements TransformHandle.HandleCallback,
     TransformController.TransformListener {

    private TransformHandle handle;
    private Bitmap currentBitmap;

    /**
     * selectedFrame picks the frame shown for each layer; selectedLayer is passed to
     * renderLayersAbove.
     */
    private int selectedLayer = 1;
    private int selectedFrame = 0;
    private Bitmap aboveBitmap;
    private Bitmap belowBitmap;
    private ProjectManager project = ProjectManager.getInstance();

    /**
     * baseRect is where the frame is fitted inside the view; layerRect is the layer placed within
     * it.
     */
    private RectF layerRect = new RectF();
    private RectF baseRect = new RectF();
    /**
     * True outside startEditing and stopEditing; onDraw and touch handling check it.
     */
    private boolean idle = true;

    private Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG
            | Paint.ANTI_ALIAS_FLAG);
    private Rect boundsRect = new Rect();

    private TransformController touchController;

    /**
     * Sized from belowBitmap, and used as the source rectangle for both overlay bitmaps in onDraw.
     */
    private Rect belowRect = new Rect();

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs   Attribute set
     */
    public TransformView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless this is cleared.
        setWillNotDraw(false);

        touchController = new TransformController(context);
        touchController.setListener(this);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (handle != null && !idle) {
            // This order stacks the frame below, then the edited layer, then the layers above.
            if (belowBitmap != null) {
                canvas.drawBitmap(belowBitmap, belowRect, baseRect, paint);
            }
            handle.draw(canvas);
            if (aboveBitmap != null) {
                canvas.drawBitmap(aboveBitmap, belowRect, baseRect, paint);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Returning true while editing keeps touches from reaching child views.
        final boolean edit = !idle;
        if (edit) {
            touchController.onTouchEvent(event);
        }
        return edit;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final boolean edit = !idle;
        if (edit) {
            touchController.onTouchEvent(event);
        }
        return edit;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        boundsRect.set(left, top, right, bottom);
        // Recomputes the fitted area for the new size and re-places the layer from its stored
        // fractions; handle is set whenever currentBitmap is, because setupLayer assigns both.
        if (currentBitmap != null) {
            baseRect = AppUtils.computeCropRect(boundsRect, currentBitmap.getWidth(), currentBitmap.getHeight());
            final DrawLayer layer = project.getSelectedDrawLayer();
            final float x = layer.getX();
            final float y = layer.getY();
            final float w = layer.getWidth();
            final float h = layer.getHeight();
            layerRect = TransformHandle.mapRect(new RectF(x, y, x + w, y + h), baseRect);
            handle.setBounds(layerRect);
        }
    }

    public void setAboveLayers() {
        aboveBitmap = FrameCache.getInstance().renderLayersAbove(selectedLayer, selectedFrame);
    }

    public void setBelowLayers() {
        // Looks up the previous layer's frame at start + scale * selectedFrame, so start 2, scale
        // 3 and frame 4 give 14. Without a path it falls back to projectFile.getLayerItem(0, 0),
        // which must not be null because belowRect reads its size.
        final int start = project.getSelectedDrawLayer().getStart();
        final int scale = project.getSelectedDrawLayer().getScale();
        final String framePath = FrameCache.getInstance().getFramePath(
                project.getDrawLayerIndex() - 1, start + (scale * selectedFrame), false);
        if (framePath != null) {
            belowBitmap = BitmapLoader.loadBitmap(framePath);
        } else {
            belowBitmap = project.projectFile.getLayerItem(0, 0);
        }
        belowRect.set(0, 0, belowBitmap.getWidth(), belowBitmap.getHeight());
    }

    public void setupLayer() {
        selectedLayer = project.getDrawLayerIndex();
        setBelowLayers();
        final DrawLayer layer = project.getSelectedDrawLayer();
        final float x = layer.getX();
        final float y = layer.getY();
        final float w = layer.getWidth();
        final float h = layer.getHeight();
        final float r = layer.getRotation();
        // The modulo repeats the layer's frames once selectedFrame passes its count, so frame 7
        // with 3 items shows item 1.
        currentBitmap = project.getSelectedDrawLayer().getItem(
                selectedFrame % project.getSelectedDrawLayer().getCount());
        baseRect = AppUtils.computeCropRect(boundsRect, currentBitmap.getWidth(), currentBitmap.getHeight());
        layerRect = TransformHandle.mapRect(new RectF(x, y, x + w, y + h), baseRect);
        // Builds a new handle on each call; passing baseRect records the layer relative to the
        // fitted area.
        handle = new TransformHandle(layerRect, baseRect, null, currentBitmap);
        handle.hidden = layer.isHidden();
        // DrawLayer stores radians, while the handle works in degrees.
        handle.setRotation((float) Math.toDegrees(r));
        touchController.setBoundary(handle);
        handle.setListener(this);
        setAboveLayers();
        invalidate();
    }


    private void syncLayerFromHandle() {
        final DrawLayer layer = project.getSelectedDrawLayer();
        final RectF hb = handle.getBounds();
        // The inverse of mapRect: with baseRect (100, 0, 500, 300) and handle bounds (200, 0, 400,
        // 300), the layer gets x 0.25, y 0, width 0.5 and height 1.
        final float x = (hb.left - baseRect.left) / baseRect.width();
        final float y = (hb.top - baseRect.top) / baseRect.height();
        final float w = hb.width() / baseRect.width();
        final float h = hb.height() / baseRect.height();
        final float r = (float) Math.toRadians(handle.getRotation());
        layer.setRotation(r);
        layer.setX(x);
        layer.setY(y);
        layer.setWidth(w);
        layer.setHeight(h);
        project.projectFile.save();
    }

    private void resetLayer() {
        final DrawLayer layer = project.getSelectedDrawLayer();
        // Sets the full base area with no rotation, saves it, and then rebuilds the handle from
        // it.
        layer.setRotation(0);
        layer.setX(0);
        layer.setY(0);
        layer.setWidth(1);
        layer.setHeight(1);
        project.projectFile.save();
        setupLayer();
    }

    public void setSelectedLayerIndex(final int layer) {
        selectedLayer = layer;
    }

    public void setSelectedFrameIndex(final int frame) {
        selectedFrame = frame;
    }

    @Override
    public void onChanged() {
        invalidate();
    }

    @Override
    public void onReleased() {
        // TransformHandle.draw calls this on every draw while the handle is inactive, so each such
        // redraw saves the project.
        syncLayerFromHandle();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public RectF getTransformRect(final boolean bitmap) {
        // When no handle exists, these fall back to baseRect and layerRect.
        return handle != null ? handle.getBounds() : baseRect;
    }

    @Override
    public RectF getBaseRect(final boolean bitmap) {
        return handle != null ? handle.getOriginalBounds() : layerRect;
    }

    @Override
    public boolean isRotatable(final boolean bitmap) {
        return handle != null;
    }

    @Override
    public float getRotation(final boolean bitmap) {
        return handle != null ? handle.getRotation() : 0;
    }

    @Override
    public void setDegree(final float degree, final boolean bitmap) {
        if (handle != null) {
            handle.setRotation(degree);
        }
    }

    @Override
    public float getMinScale(final boolean bitmap) {
        float scale = 0.2f;
        if (handle != null) {

        }
        return scale;
    }

    @Override
    public float getMaxScale(final boolean bitmap) {
        float scale = 10.0f;
        if (handle != null) {

        }
        return scale;
    }

    @Override
    public void startMultiTouch(
            final PointF pointerFinger1, final PointF pointerFinger2, final int count) {
        // The handle becomes active with both fingers on it, or with one finger while it is
        // already active, and a single finger off it deactivates it. An inactive handle records
        // its place relative to baseRect so that beginChange can restore it.
        if ((handle.containsPoint(pointerFinger1) && handle.containsPoint(pointerFinger2))
                || (handle.isActive() && (handle.containsPoint(pointerFinger1)
                || handle.containsPoint(pointerFinger2)))) {
            handle.setActive(true);
        } else if (count == 1) {
            handle.setActive(false);
        }
        if (!handle.isActive()) {
            handle.beginResize(baseRect);
        }
    }

    @Override
    public void beginChange() {
        if (!handle.isActive()) {
            // Restores the inactive handle's relative place against the current baseRect.
            handle.resize(baseRect);
        }
    }

    @Override
    public void onTap(final PointF coords, final int count) {
        if (handle != null && coords != null) {
            // A tap runs through the handle's press logic and the result is saved immediately.
            handle.onPress(coords.x, coords.y, count);
            syncLayerFromHandle();
        }
    }

    @Override
    public void onPointsUpdate(final PointF fist, final PointF second) {

    }

    @Override
    public void dispatchTouch(final MotionEvent event) {
    }

    @Override
    public void startDrag(final PointF pos) {
    }

    @Override
    public void drag(final PointF pos) {
        if (handle != null) {
            handle.onMove(pos.x, pos.y);
            invalidate();
        }
    }

    @Override
    public void endDrag(final PointF pos) {
        if (handle != null) {
            // Ends the gesture before the result is written back.
            handle.clearHit(pos);
            invalidate();
        }
        syncLayerFromHandle();
    }

    @Override
    public void onPress(final PointF pos, final int count) {
        if (handle != null) {
            // The controller's press starts a handle gesture through onDrag, which chooses drag,
            // scale or rotate and seeds lastTouch.
            handle.onDrag(pos.x, pos.y, count);
        }
    }

    @Override
    public void onLongPress(final PointF pos) {
    }

    @Override
    public void applyRect(final RectF newBounds) {
        if (handle != null) {
            // applyRect records the handle against newBounds, and saveRect re-places it from that
            // record.
            handle.beginResize(newBounds);
            invalidate();
        }
    }

    @Override
    public void saveRect(final RectF newBounds) {
        if (handle != null) {
            handle.resize(newBounds);
            invalidate();
        }
    }

    @Override
    public void resetTransform() {
        resetLayer();
    }

    public void startEditing() {
        // idle is cleared first so that the invalidate here draws; setupLayer also reloads both
        // overlay bitmaps.
        idle = false;
        setBelowLayers();
        setupLayer();
        setAboveLayers();
        invalidate();
    }

    public void stopEditing() {
        idle = true;
        // Writes the handle back before clearing the frame cache, so a handle must already exist.
        syncLayerFromHandle();
        FrameCache.getInstance().clearCache(0);
        invalidate();
    }

    public TransformHandle getHandle() {
        return handle;
    }
}
