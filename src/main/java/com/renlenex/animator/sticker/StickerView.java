/*
 * Edits the position, size and rotation of the selected draw layer over a preview of the layers
 * around it. loadLayer must run first. It loads the layer's frame bitmap and fits it into the
 * view. It then maps the layer's stored fractional geometry into that fitted rect to build a
 * TransformHandle, and unlocks touch input. Touches go to a TransformController, which calls back
 * into the drag, resize and rotation methods here. On release, drag end or tap, the handle bounds
 * are turned back into fractions and the project is saved.
 */
package com.renlenex.animator.sticker;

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
import com.renlenex.animator.transform.TransformController;
import com.renlenex.animator.transform.TransformHandle;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.utils.AppUtils;

public class StickerView extends RelativeLayout implements TransformHandle.HandleCallback,TransformController.TransformListener {

    /**
     * Null until loadLayer runs; the callbacks that check for null fall back to the fitted rect,
     * the layer rect or zero.
     */
    private TransformHandle transform;
    private TransformController touchTransformer;

    private Bitmap layerBitmap;
    private Bitmap aboveBitmap;
    private Bitmap belowBitmap;

    /**
     * loadLayer replaces this with the project's draw-layer index; setAboveLayers uses it to
     * choose which layers to render.
     */
    private int selectedLayerIndex = 1;
    private int selectedFrameIndex = 0;

    private ProjectManager project = ProjectManager.getInstance();

    /**
     * While true, onDraw paints nothing extra and both touch handlers return false.
     */
    private boolean locked = true;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Rect viewRect = new Rect();
    /**
     * Area of the view that the fitted layer bitmap fills, and the destination rect for the above
     * and below bitmaps.
     */
    private RectF transformBounds = new RectF();
    /**
     * Covers the whole below bitmap, and is also used as the source rect for the above bitmap.
     */
    private Rect belowRect = new Rect();
    private RectF layerRect = new RectF();

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; clearing this flag lets the layers be painted.
        setWillNotDraw(false);
        touchTransformer = new TransformController(context);
        touchTransformer.setListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (transform != null && !locked) {
            if (belowBitmap != null) {
                // Drawn before the handle so the edited layer appears over the lower layers, with
                // the above bitmap painted last.
                canvas.drawBitmap(belowBitmap, belowRect, transformBounds, paint);
            }
            transform.draw(canvas);

            if (aboveBitmap != null) {
                canvas.drawBitmap(aboveBitmap, belowRect, transformBounds, paint);
            }
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // Intercepting while unlocked sends every gesture to the transformer before any child view
        // sees it.
        if (!locked){
            touchTransformer.onTouchEvent(ev);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (!locked){
            touchTransformer.onTouchEvent(event);
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        viewRect.set(l, t, r, b);
        // layerBitmap and transform are both set in loadLayer, so after the first load each layout
        // refits the rect and the handle bounds.
        if (layerBitmap != null) {
            transformBounds = AppUtils.computeCropRect(viewRect, layerBitmap.getWidth(), layerBitmap.getHeight());
            DrawLayer layer = project.getSelectedDrawLayer();
            float layerX = layer.getX();
            float layerY = layer.getY();
            float layerW = layer.getWidth();
            float layerH = layer.getHeight();
            // Stored values are fractions of the fitted rect, as syncLayerFromTransform shows, and
            // mapRect places them inside transformBounds.
            RectF fakeRect = new RectF(layerX, layerY, layerX+layerW, layerY+layerH);
            layerRect = TransformHandle.mapRect(fakeRect, transformBounds);
            transform.setBounds(layerRect);
        }
    }

    public void setAboveLayers() {
        // Renders every layer above selectedLayerIndex at the current frame; a null result is
        // simply not drawn.
        aboveBitmap = FrameCache.getInstance().renderLayersAbove(selectedLayerIndex,selectedFrameIndex);
    }

    public void setBelowLayers(){
        int start = project.getSelectedDrawLayer().getStart();
        int scale = project.getSelectedDrawLayer().getScale();
        // The frame beneath is start + scale * frame on the previous layer; for example, start 2,
        // scale 3 and frame 4 give frame 14.
        String below = FrameCache.getInstance().getFramePath(project.getDrawLayerIndex()-1, start+scale*selectedFrameIndex,false);

        // With no cached path, the project's item at (0,0) is used, so belowBitmap is assigned on
        // both branches before belowRect reads its size.
        if (below != null) {
            belowBitmap = BitmapLoader.loadBitmap(below);
        }else{
            belowBitmap = project.projectFile.getLayerItem(0,0);
        }
        belowRect.set(0,0,belowBitmap.getWidth(),belowBitmap.getHeight());
    }

    public void loadLayer(){

        // Synced here so that setAboveLayers, at the end, renders above the layer being edited.
        selectedLayerIndex = project.getDrawLayerIndex();
        setBelowLayers();

        DrawLayer layer = project.getSelectedDrawLayer();
        float layerX = layer.getX();
        float layerY = layer.getY();
        float layerW = layer.getWidth();
        float layerH = layer.getHeight();
        float layerR = layer.getRotation();

        // The modulo wraps the frame into the layer's item count, so a layer with 3 items shows
        // item 1 at frame 7.
        layerBitmap = project.getSelectedDrawLayer().getItem(selectedFrameIndex%project.getSelectedDrawLayer().getCount());

        // viewRect holds the last layout bounds; onLayout redoes this fit once the view is laid
        // out.
        transformBounds = AppUtils.computeCropRect(viewRect, layerBitmap.getWidth(), layerBitmap.getHeight());

        RectF fakeRect = new RectF(layerX,layerY,layerX+layerW,layerY+layerH);
        layerRect = TransformHandle.mapRect(fakeRect,transformBounds);
        transform = new TransformHandle(layerRect, transformBounds, null, layerBitmap);
        transform.hidden = layer.isHidden();
        // The layer keeps its rotation in radians while the handle uses degrees;
        // syncLayerFromTransform converts back.
        transform.setRotation((float)Math.toDegrees(layerR));
        touchTransformer.setBoundary(transform);
        transform.setListener(this);
        // Unlocked only after the handle exists, because onDraw and the touch paths use it.
        locked = false;

        setAboveLayers();

        invalidate();
    }

    // Stores the handle's bounds in the layer as fractions of the canvas rect.
    private void syncLayerFromTransform() {
        DrawLayer layer = project.getSelectedDrawLayer();
        RectF handleRect = transform.getBounds();
        // Inverse of the loadLayer mapping: a handle left of 150, in a rect starting at 50 and 400
        // wide, gives x 0.25.
        float layerX = (handleRect.left-transformBounds.left)/ transformBounds.width();
        float layerY = (handleRect.top-transformBounds.top)/ transformBounds.height();
        float layerW = handleRect.width()/ transformBounds.width();
        float layerH = handleRect.height()/ transformBounds.height();

        layer.setRotation((float)Math.toRadians(transform.getRotation()));
        layer.setX(layerX);
        layer.setY(layerY);
        layer.setWidth(layerW);
        layer.setHeight(layerH);
        // Saves on every call, which happens on each release, drag end and tap.
        project.projectFile.save();
    }
    /**
     * Makes the layer fill the whole canvas unrotated, saves it, then reloads to rebuild the
     * handle and the previews.
     */
    private void resetLayer() {
        DrawLayer layer = project.getSelectedDrawLayer();
        layer.setRotation(0);
        layer.setX(0);
        layer.setY(0);
        layer.setWidth(1);
        layer.setHeight(1);
        project.projectFile.save();
        loadLayer();
    }

    /**
     * loadLayer overwrites this with the project's index, so it only affects setAboveLayers calls
     * made before the next load.
     */
    public void setSelectedLayerIndex(int selectedLayerIndex) {
        this.selectedLayerIndex = selectedLayerIndex;
    }

    /**
     * Takes effect at the next loadLayer, which picks the layer item and the below frame from it.
     */
    public void setSelectedFrameIndex(int selectedFrameIndex) {
        this.selectedFrameIndex = selectedFrameIndex;
    }

    @Override
    public void onChanged() {
        invalidate();
    }

    @Override
    public void onReleased() {
        syncLayerFromTransform();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public RectF getTransformRect(boolean regardOriginalSize) {
        // Before loadLayer these fall back to the fitted rect and layer rect; the boolean
        // arguments are not used.
        return transform != null ? transform.getBounds() : transformBounds;
    }

    @Override
    public RectF getBaseRect(boolean canRotate) {
        return transform != null ? transform.getOriginalBounds() : layerRect;
    }

    @Override
    public boolean isRotatable(boolean allowRotation) {
        return transform != null;
    }

    @Override
    public float getRotation(boolean canRotate) {
        return transform != null ? transform.getRotation() : 0;
    }

    @Override
    public void setDegree(float degree, boolean canRotate) {
        if (transform != null) {
            transform.setRotation(degree);
        }
    }

    @Override
    public float getMinScale(boolean allowTransparentScale) {
        // Scale is limited to 0.2x to 10x whatever the flag says.
        return 0.2f;
    }

    @Override
    public float getMaxScale(boolean allowTransparentScale) {
        return 10f;
    }

    @Override
    public void startMultiTouch(PointF pt1, PointF pt2, int pks) {
        // The handle becomes active when both points are on it, and stays active when one is. It
        // is deactivated only when pks is 1 and neither condition holds. An inactive handle then
        // begins a resize against the fitted rect.
        if (transform.containsPoint(pt1) && transform.containsPoint(pt2)) {
            transform.setActive(true);
        } else if (transform.isActive() && (transform.containsPoint(pt1) || transform.containsPoint(pt2))) {
            transform.setActive(true);
        } else if (pks == 1) {
            transform.setActive(false);
        }

        if (!transform.isActive()) {
            transform.beginResize(transformBounds);
        }
    }

    @Override
    public void beginChange() {
        // Matches the beginResize in startMultiTouch by resizing an inactive handle against
        // transformBounds.
        if (!transform.isActive()) transform.resize(transformBounds);
    }

    @Override
    public void onTap(PointF pt, int delay) {
        if (transform != null && pt != null) {
            transform.onPress(pt.x, pt.y, delay);
            // The press may move or change the handle, so the layer is synced and saved right
            // after it.
            syncLayerFromTransform();
        }
    }

    @Override
    public void onLongPress(PointF pt) {

    }

    @Override
    public void onPointsUpdate(PointF pt1, PointF pt2) {

    }

    @Override
    public void dispatchTouch(MotionEvent event) {

    }

    @Override
    public void saveRect(RectF rect) {
        if (transform != null) {
            // Starts a resize from the given rect; applyRect then resizes the handle to the new
            // rect and redraws.
            transform.beginResize(rect);
            invalidate();
        }
    }

    @Override
    public void applyRect(RectF rect) {
        if (transform != null) {
            transform.resize(rect);
            invalidate();
        }
    }

    @Override
    public void startDrag(PointF pt) {

    }

    @Override
    public void drag(PointF pt) {
        if (transform != null) {
            // Moves the handle with each drag point; nothing is saved until endDrag.
            transform.onMove(pt.x, pt.y);
            invalidate();
        }
    }

    @Override
    public void endDrag(PointF pt) {
        if (transform != null) {
            transform.clearHit(pt);
            invalidate();
        }
        // Runs after the hit is cleared, so the saved geometry reflects the final drag position.
        syncLayerFromTransform();
    }

    @Override
    public void onPress(PointF pt, int delay) {
        if (transform != null) {
            // Forwards to the handle's onDrag; unlike onTap, this does not sync or save the layer.
            transform.onDrag(pt.x, pt.y, delay);
        }
    }

    @Override
    public void resetTransform() {
        // Goes through resetLayer, which saves and rebuilds the handle.
        resetLayer();
    }

}
