/*
 * Gestures arrive from a SelectionTouchController through the SelectionHost callbacks, and each
 * one goes to the current tool, to the floating SelectionOverlay, or to the frame's zoom and pan.
 * The tools hand back paths, which are mapped to frame pixels and added to the FreeCropHistory.
 * Each change renders a new preview on a one-thread executor, and SelectionTask results come back
 * through the ResultListener callbacks. Two frame bitmaps are kept, the working one shown and cut
 * into and the committed one, and copyPixels brings them back in step. Callers set the bitmaps and
 * the canvas rect before setViewSizeReady and setInitialized, which build the tools.
 */
package com.renlenex.animator.draw.select;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.draw.select.freecrop.FreeCropHistory;
import com.renlenex.animator.draw.select.freecrop.FreeCropHistoryItem;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.util.BitmapScaler;
import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.util.Geom;
import com.renlenex.animator.utils.ParcelablePath;
import com.renlenex.px.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The canvas of the selection screen. It shows the frame (with the neighbouring frames faintly
 * under it) and builds a selection on it with the current tool: a lasso, a rectangle or circle, or
 * a free-crop brush. Each tool adds to the selection or clears from it, by the fill type. The
 * selection is kept as a FreeCropHistory in frame pixels and shown tinted red.
 * <p>
 * A tap inside the selection cuts it out of the frame: the cut-out floats in a SelectionOverlay
 * that can be moved, resized, flipped and rotated. A tap outside it (or clearActiveSelection)
 * drops it back into the frame, which commits the frame. One or two fingers zoom and pan the
 * frame, or transform the cut-out when they start on it.
 * <p>
 * Every change can be undone: selection edits keep the previous selection, and commits keep the
 * previous frame as a PNG file in the temp directory.
 */
public class SelectionDrawController implements SelectionTouchController.SelectionHost,
        SelectionOverlay.SelectionCallback, LassoDrawController.PathCallback,
        SelectionShapeDrawController.OnPathCompleteListener, SelectionBrush.PathListener,
        SelectionTask.ResultListener {

    /**
     * Chooses the tool that draw, onPress, onTouchUp and onLongPress hand the gesture to;
     * RECTANGLE and CIRCLE share the shape tool.
     */
    public enum DRAW_MODE {
        LASSO, FREE_CROP, RECTANGLE, CIRCLE
    }

    /**
     * ADD becomes erase false and CLEAR becomes erase true in every path given to the selection
     * history.
     */
    public enum FILL_TYPE {
        ADD, CLEAR
    }

    /**
     * What the selection screen hears from its canvas.
     */
    public interface StateListener {
        /**
         * A tool added to (erase false) or cleared from (erase true) the selection.
         */
        void onSelectionEdited(boolean erase);

        /**
         * The selection, the cut-out or the undo history changed.
         */
        void onSelectionStateChanged();

        /**
         * The frame content changed for good: a cut-out was dropped or a commit was undone. The
         * bitmap is the controller's own and keeps changing.
         */
        void onFrameCommitted(Bitmap frame);
    }

    /**
     * The free-crop brush size in dp.
     */
    public class BrushParams {
        /**
         * Kept in dp, and setSize converts it to pixels for the brush. While there is no brush,
         * the value waits here until createTools applies it.
         */
        private float size = DEFAULT_BRUSH_SIZE_DP;

        public float getSize() {
            return size;
        }

        public void setSize(float size) {
            this.size = size;
            // The brush is null before the tools exist and after setCurrentBitmap, so the size is
            // applied later by createTools.
            if (brush != null) {
                brush.setStrokeWidth(DensityUtils.dpToPx(size, activity));
            }
        }
    }

    private static final String TAG = SelectionDrawController.class.getSimpleName();

    /**
     * Zoom limits of the frame, as drawing-canvas zoom factors.
     */
    private static final float MIN_ZOOM = 0.5f;
    /**
     * The touch controller's frame limits are these divided by the home rect's zoom (see
     * getMinScale and getMaxScale), so the frame stays between 0.5 and 8 times its size on the
     * drawing canvas.
     */
    private static final float MAX_ZOOM = 8f;
    /**
     * Size limits of the cut-out relative to its size when it was cut.
     */
    private static final float MIN_SELECTION_SCALE = 0.1f;
    private static final float MAX_SELECTION_SCALE = 10f;
    /**
     * Passed to the undo stack as its capacity; selection snapshots and frame files share that
     * capacity.
     */
    private static final int UNDO_CAPACITY = 10;
    /**
     * How far around the cut-out a touch still belongs to it: the rotate handle sits one and a
     * half of SelectionOverlay's 40 dp handles above its corner.
     */
    private static final float HANDLE_REACH_DP = 60;
    private static final float DEFAULT_BRUSH_SIZE_DP = 25;
    /**
     * Alpha out of 255: the onion frames are drawn at about 27 % opacity, and the selection tint
     * below at about 43 %.
     */
    private static final int ONION_ALPHA = 70;
    private static final int SELECTION_ALPHA = 110;
    /**
     * The length of the glide in resetZoom when it animates.
     */
    private static final long RESET_DURATION_MS = 250;

    /**
     * Where the current single-finger gesture goes. endTouch chooses it on touch-down, and it
     * returns to TOUCH_NONE when the gesture ends, a second finger comes down or the mode changes.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_TOOL = 1;
    private static final int TOUCH_OVERLAY = 2;

    private final Activity activity;
    private final SelectionView view;
    private final StateListener stateListener;
    /**
     * Turns the raw events from handleTouchEvent into this class's SelectionHost callbacks.
     */
    private final SelectionTouchController touchController;
    /**
     * One thread, so previews, file writes and file reads run in the order they were asked for.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Applied to the shape tool by setDrawMode; createTools calls setDrawMode again, so a mode
     * chosen before the tools existed still takes effect.
     */
    private DRAW_MODE drawMode = DRAW_MODE.LASSO;
    private FILL_TYPE fillType = FILL_TYPE.ADD;
    private final BrushParams brushParams = new BrushParams();

    /**
     * The frame as committed. While a cut-out floats, bitmap has the hole and this does not.
     */
    private Bitmap originalBitmap;
    /**
     * The working frame, shown on screen and cut into. It is replaced only through
     * setCurrentBitmap, which recycles the bitmap before it.
     */
    private Bitmap bitmap;
    /**
     * The onion frames, decoded by reloadFrames and drawn under the frame; each is null when its
     * path is empty.
     */
    private Bitmap prevFrame;
    private Bitmap nextFrame;
    private String prevFramePath = "";
    private String nextFramePath = "";
    /**
     * Selects the temp directory that pushFrameUndo writes the frame PNGs to.
     */
    private int frameIndex;

    /**
     * Where the drawing canvas showed the frame, and its zoom then. The frame starts there as long
     * as the view keeps the size it had when it first became ready.
     */
    private RectF canvasRect;
    private float canvasScale = 1f;
    /**
     * The view size when setViewSizeReady(true) first ran; 0 means it is not recorded yet. A
     * different size later, such as after a rotation, makes the frame fit the free area instead of
     * using canvasRect.
     */
    private int readyWidth;
    private int readyHeight;

    /**
     * The whole frame in pixels, (0, 0, width, height). The field is final and the rect is changed
     * in place, so anyone holding this instance sees the current size.
     */
    private final Rect sourceRect = new Rect();
    /**
     * The frame's home rect in the view; bitmapBounds is where it is now, after zoom and pan.
     */
    private final RectF viewBounds = new RectF();
    /**
     * Moved in place by pinches, pans and resetZoom; the tools and the overlay are given this same
     * instance.
     */
    private final RectF bitmapBounds = new RectF();
    /**
     * The frame's rect before the current pinch step; applyRect restores it when a step would
     * leave the frame wholly outside the view.
     */
    private final RectF savedRect = new RectF();
    /**
     * Frame pinches pivot on the rect's centre, given as fractions of its size.
     */
    private final PointF imagePivot = new PointF(0.5f, 0.5f);
    /**
     * Touch handling is enabled only when this and initialized are both set (see isEnabled).
     */
    private boolean viewSizeReady;
    private boolean initialized;
    /**
     * Cancelled before a new reset starts and on release, so two glides never write bitmapBounds
     * at once.
     */
    private ValueAnimator resetAnimator;

    private LassoDrawController lasso;
    private SelectionBrush brush;
    private SelectionShapeDrawController shapeTool;
    private int touchTarget = TOUCH_NONE;

    /**
     * The live selection in frame pixels; background renders work on previewItems, a copy of its
     * list, and not on this.
     */
    private final FreeCropHistory freeCropHistory = new FreeCropHistory();
    /**
     * The selection items the next preview is rendered from, copied on the main thread.
     */
    private volatile ArrayList<FreeCropHistoryItem> previewItems = new ArrayList<FreeCropHistoryItem>();
    /**
     * Set on the main thread before a preview task is queued, and read by renderPreview on the
     * executor thread.
     */
    private volatile int previewWidth;
    private volatile int previewHeight;
    /**
     * The latest rendered selection, at frame or home-rect size; while it is null, draw shows only
     * the plain frame.
     */
    private Bitmap preview;
    private final Rect previewRect = new Rect();
    /**
     * Rendered at frame size when a cut starts and drawn with holePaint to clear the cut pixels;
     * it is recycled once the cut is committed, cancelled or reset.
     */
    private Bitmap mask;

    private SelectionOverlay overlay;
    /**
     * The pixels that were cut out, also given to the overlay; discardOverlay recycles them.
     */
    private Bitmap cutBitmap;
    /**
     * The selection that was cut out, given back if the cut is undone.
     */
    private ArrayList<FreeCropHistoryItem> liftedItems;
    /**
     * True from liftSelection until the cut's result arrives. Meanwhile touches and undo are
     * ignored, and hasActiveSelection stays true.
     */
    private boolean lifting;
    /**
     * Whether a newly placed cut-out shows its frame and handles.
     */
    private boolean selectionActive = true;
    /**
     * Set by release; background results arriving later are dropped.
     */
    private boolean released;

    /**
     * Holds two kinds of entry: selection snapshots from pushMask and frame PNGs from pushFile.
     * undo tells them apart by whether the item has a file.
     */
    private final SelectionHistoryStack<SelectionHistoryStack.SelectionHistoryItem> undoStack =
            new SelectionHistoryStack<SelectionHistoryStack.SelectionHistoryItem>(UNDO_CAPACITY);

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint onionPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint selectionPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint layerPaint = new Paint();
    /**
     * DST_OUT keeps the destination only where the drawn pixels are transparent: a mask pixel with
     * alpha 255 clears the frame pixel under it, and alpha 128 leaves that pixel at half its
     * alpha.
     */
    private final Paint holePaint = new Paint();

    public SelectionDrawController(Activity activity, SelectionView view, StateListener stateListener) {
        this.activity = activity;
        this.view = view;
        this.stateListener = stateListener;
        touchController = new SelectionTouchController(activity);
        // From here on the touch controller calls back into this object for every gesture.
        touchController.setListener(this);
        onionPaint.setAlpha(ONION_ALPHA);
        selectionPaint.setAlpha(SELECTION_ALPHA);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    // +-------------------------------- Frames --------------------------------+

    /**
     * The frame as it is in the project. It must be mutable and the size of the current bitmap.
     */
    public void setOriginalBitmap(Bitmap original) {
        // Recycles the previous committed frame, unless the same bitmap is passed again.
        if (originalBitmap != null && originalBitmap != original) {
            originalBitmap.recycle();
        }
        originalBitmap = original;
    }

    /**
     * The frame to work on. Tools are rebuilt for its size and the view lays it out again.
     */
    public void setCurrentBitmap(Bitmap current) {
        if (bitmap != null && bitmap != current) {
            bitmap.recycle();
        }
        bitmap = current;
        sourceRect.set(0, 0, current.getWidth(), current.getHeight());
        // The brush is built for one bitmap, so it is dropped here and rebuilt by createTools,
        // either at once or, if the view is not ready yet, at setInitialized. The lasso and the
        // shape tool are created only once.
        brush = null;
        if (initialized) {
            createTools();
        }
        view.setWithOrientationDefaultSize(view.getWidth(), view.getHeight());
        // Does nothing until the controller is initialized; setInitialized renders the preview
        // then.
        refreshPreview();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * "" means there is no next frame.
     */
    public void setNextFramePath(String nextFramePath) {
        this.nextFramePath = nextFramePath;
    }

    /**
     * "" means there is no previous frame.
     */
    public void setPrevFramePath(String prevFramePath) {
        this.prevFramePath = prevFramePath;
    }

    /**
     * Loads the neighbouring frames from their paths for the onion skin.
     */
    public void reloadFrames() {
        BitmapScaler.recycle(prevFrame);
        BitmapScaler.recycle(nextFrame);
        // A null or empty path means there is no onion frame on that side.
        prevFrame = prevFramePath == null || prevFramePath.isEmpty() ? null : BitmapLoader.decode(prevFramePath);
        nextFrame = nextFramePath == null || nextFramePath.isEmpty() ? null : BitmapLoader.decode(nextFramePath);
    }

    /**
     * Takes effect only if it runs before setViewSizeReady(true); the rect is kept as given, not
     * copied.
     */
    public void setCanvasRect(RectF canvasRect, float canvasScale) {
        this.canvasRect = canvasRect;
        this.canvasScale = canvasScale;
    }

    // +-------------------------------- Modes --------------------------------+

    public void setDrawMode(DRAW_MODE drawMode) {
        // Ends any stroke of the old tool, so the rest of that gesture goes nowhere.
        cancelToolStroke();
        // Leaving lasso mode drops the lasso's path; switching to lasso keeps it.
        if (lasso != null && drawMode != DRAW_MODE.LASSO) {
            lasso.clear();
        }
        this.drawMode = drawMode;
        // The shape tool is null before createTools, which calls this method again once the tool
        // exists.
        if (shapeTool != null) {
            if (drawMode == DRAW_MODE.RECTANGLE) {
                shapeTool.setShapeType(SelectionShapeDrawController.SelectionShapeType.RECTANGLE);
            } else if (drawMode == DRAW_MODE.CIRCLE) {
                shapeTool.setShapeType(SelectionShapeDrawController.SelectionShapeType.CIRCLE);
            }
        }
        view.invalidate();
    }

    public void setFillType(FILL_TYPE fillType) {
        this.fillType = fillType;
    }

    public BrushParams getBrushParams() {
        return brushParams;
    }

    // +-------------------------------- View --------------------------------+

    public Rect getSourceRect() {
        return sourceRect;
    }

    public RectF getViewBounds() {
        return viewBounds;
    }

    public RectF getBitmapBounds() {
        return bitmapBounds;
    }

    /**
     * Where the frame is shown in the view now.
     */
    public RectF getImageRect() {
        return bitmapBounds;
    }

    /**
     * Works out the frame's home rect for the view's size: where the drawing canvas showed it, or
     * else fitted into the view less the selection bars.
     */
    public void setViewSizeReady(boolean ready) {
        viewSizeReady = ready;
        if (!ready) {
            return;
        }
        // Recorded only once, so later calls compare the view's size with its first ready size.
        if (readyWidth == 0) {
            readyWidth = view.getWidth();
            readyHeight = view.getHeight();
        }
        if (canvasRect != null && !canvasRect.isEmpty()
                && readyWidth == view.getWidth() && readyHeight == view.getHeight()) {
            viewBounds.set(canvasRect);
        } else {
            fitIntoFreeArea(viewBounds);
        }
    }

    private void fitIntoFreeArea(RectF out) {
        RectF area = new RectF(0, 0, view.getWidth(), view.getHeight());
        // In portrait the selection bars take the top and the bottom; in landscape the top item
        // sits on the left and the panel on the right.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            area.top += activity.getResources().getDimension(R.dimen.selection_top_item_height);
            area.bottom -= activity.getResources().getDimension(R.dimen.selection_bottom_panel_size);
        } else {
            area.left += activity.getResources().getDimension(R.dimen.selection_top_item_width);
            area.right -= activity.getResources().getDimension(R.dimen.selection_bottom_panel_size);
        }
        Matrix fit = new Matrix();
        // CENTER keeps the aspect ratio: a 1000 by 500 frame in a 1000 by 1400 area scales by
        // min(1, 2.8) = 1 and sits 450 px below the area's top.
        fit.setRectToRect(new RectF(sourceRect), area, Matrix.ScaleToFit.CENTER);
        out.set(sourceRect);
        // The frame's own rect, mapped through the fit matrix, gives its home rect in view
        // coordinates.
        fit.mapRect(out);
    }

    /**
     * Called by the view once the frame has its place. The lasso path and the cut-out follow the
     * frame to it.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
        if (!initialized) {
            return;
        }
        // The first initialization builds every tool and loads the onion frames; after
        // setCurrentBitmap only the brush is missing, and it alone is rebuilt.
        if (lasso == null) {
            createTools();
            reloadFrames();
        } else if (brush == null) {
            createTools();
        }
        followBounds();
        // This can only render now, since refreshPreview does nothing while initialized is false.
        refreshPreview();
    }

    private void createTools() {
        // The lasso and the shape tool are made only once; the brush is made on every call.
        if (lasso == null) {
            lasso = new LassoDrawController(activity, bitmapBounds, sourceRect,
                    DensityUtils.dpToPx(1, activity), DensityUtils.dpToPx(2.5f, activity));
            lasso.setView(view);
            lasso.setPathListener(this);
            shapeTool = new SelectionShapeDrawController(activity, 1f, DensityUtils.dpToPx(3, activity),
                    bitmapBounds, sourceRect, bitmap);
            shapeTool.setListener(this);
            // Applies the current mode to the shape tool, which exists from this point on.
            setDrawMode(drawMode);
        }
        brush = new SelectionBrush(activity, DensityUtils.dpToPx(1, activity), DensityUtils.dpToPx(3, activity),
                bitmapBounds, sourceRect, bitmap);
        brush.setPathListener(this);
        // Setting the size to itself pushes the stored dp size into the new brush.
        brushParams.setSize(brushParams.getSize());
    }

    /**
     * Brings the frame back to its home rect, centred on focus when one is given; with animate it
     * glides there.
     */
    public void resetZoom(PointF focus, boolean animate) {
        // A glide that is still running would keep writing bitmapBounds, so it is stopped first.
        if (resetAnimator != null) {
            resetAnimator.cancel();
        }
        // A copy, so viewBounds, the home rect, is never moved.
        final RectF target = new RectF(viewBounds);
        if (focus != null) {
            // Example: a home centre of (540, 960) and a focus at (300, 800) shift the target by
            // (-240, -160), so the frame returns to home size centred on the focus.
            target.offset(focus.x - target.centerX(), focus.y - target.centerY());
        }
        if (!animate) {
            bitmapBounds.set(target);
            followBounds();
            view.invalidate();
            return;
        }
        // A snapshot of where the frame is now; each animation step blends it into target by the
        // animated fraction, which runs from 0 to 1.
        final RectF start = new RectF(bitmapBounds);
        resetAnimator = ValueAnimator.ofFloat(0f, 1f);
        resetAnimator.setDuration(RESET_DURATION_MS);
        resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Geom.interpolate(bitmapBounds, start, target, (float) animation.getAnimatedValue());
                followBounds();
                view.invalidate();
            }
        });
        resetAnimator.start();
    }

    /**
     * Keeps the lasso path and the cut-out on the frame after bitmapBounds moved, then takes the
     * new place as their reference.
     */
    private void followBounds() {
        if (lasso != null) {
            lasso.onScaleChanged(false);
            lasso.onBoundsChanged(false);
        }
        if (overlay != null) {
            overlay.restoreAnchor(bitmapBounds);
        }
    }

    /**
     * Takes the current place of the frame and the cut-out as the reference followBounds restores.
     */
    private void saveAnchors() {
        if (lasso != null) {
            lasso.onBoundsChanged(false);
        }
        if (overlay != null) {
            overlay.saveAnchor(bitmapBounds);
        }
    }

    /**
     * Drops the tools' unfinished strokes, a cut-out that was not dropped, and the preview, and
     * brings the frame home. Used when another frame is about to be loaded.
     */
    public void reset() {
        cancelToolStroke();
        if (lasso != null) {
            lasso.clear();
        }
        // The cut-out is thrown away, not committed, and the selection it came from is not given
        // back.
        discardOverlay();
        liftedItems = null;
        if (!lifting) {
            // a running cut still reads the mask; placeCutOut drops its result
            BitmapScaler.recycle(mask);
        }
        mask = null;
        // The frame goes straight home, without a glide.
        resetZoom(null, false);
    }

    /**
     * Forgets the selection and the undo history, deleting the undo files.
     */
    public void clearHistory() {
        // The taken items are not kept, so this clear cannot be undone.
        freeCropHistory.takeHistory();
        undoStack.clear(true);
        refreshPreview();
        stateListener.onSelectionStateChanged();
    }

    /**
     * Stops the background thread and frees the controller's own bitmaps; it is not used
     * afterwards. A floating cut-out goes back into place, so the frames are left as committed.
     * The frames themselves stay with their owner.
     */
    public void release() {
        // Set first, so results still queued on the executor are recycled when they arrive instead
        // of being used.
        released = true;
        if (resetAnimator != null) {
            resetAnimator.cancel();
        }
        if (lasso != null) {
            lasso.stopAll();
        }
        if (overlay != null) {
            // The working frame gets the committed pixels back, which fills the hole of the
            // floating cut.
            copyPixels(originalBitmap, bitmap);
        }
        discardOverlay();
        // shutdown still runs the tasks already queued, but takes no new ones.
        executor.shutdown();
        undoStack.clear(true);
        BitmapScaler.recycle(preview);
        BitmapScaler.recycle(mask);
        BitmapScaler.recycle(prevFrame);
        BitmapScaler.recycle(nextFrame);
        preview = null;
        mask = null;
    }

    // +-------------------------------- Drawing --------------------------------+

    public void draw(Canvas canvas) {
        // Nothing is drawn before the frame has its place, or once the frame was recycled.
        if (!initialized || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // Both onion frames are stretched to the frame's current rect and drawn under it.
        if (prevFrame != null) {
            canvas.drawBitmap(prevFrame, null, bitmapBounds, onionPaint);
        }
        if (nextFrame != null) {
            canvas.drawBitmap(nextFrame, null, bitmapBounds, onionPaint);
        }
        // While a cut-out floats, or before the first preview exists, only the plain frame is
        // drawn and the tools draw nothing.
        if (overlay != null || preview == null) {
            canvas.drawBitmap(bitmap, sourceRect, bitmapBounds, bitmapPaint);
            if (overlay != null) {
                // The overlay rotates the canvas before it saves it, so its drawing is wrapped
                // here.
                canvas.save();
                overlay.draw(canvas);
                canvas.restore();
            }
            return;
        }
        // Otherwise the current tool draws, given the frame, the preview and the tint paint.
        switch (drawMode) {
            case LASSO:
                lasso.draw(canvas, bitmap, previewRect, preview, selectionPaint);
                break;
            case FREE_CROP:
                brush.drawStroke(canvas, bitmap, preview, previewRect, selectionPaint, layerPaint);
                break;
            case RECTANGLE:
            case CIRCLE:
                shapeTool.draw(canvas, bitmap, previewRect, preview, selectionPaint);
                break;
        }
    }

    // +-------------------------------- Touch --------------------------------+

    public void handleTouchEvent(MotionEvent event) {
        // While a cut is being made in the background, touches are dropped, so neither the frame
        // nor the selection can change under it.
        if (!lifting) {
            touchController.onTouchEvent(event);
        }
    }

    /**
     * A finger went down.
     */
    @Override
    public void endTouch(PointF point, int pointerId) {
        if (overlay != null) {
            // With a cut-out floating, touches never reach the tools: on or near the cut-out they
            // move it, elsewhere they do nothing, and a tap there drops it (see beginTouch).
            if (isOnOverlay(point)) {
                // A gesture that ended with two fingers left its drag mode behind.
                overlay.clearTouch(point);
                overlay.tryTouchDown(point.x, point.y, 1);
                touchTarget = TOUCH_OVERLAY;
            } else {
                touchTarget = TOUCH_NONE;
            }
        } else {
            // With no cut-out, the gesture goes to the current tool.
            touchTarget = TOUCH_TOOL;
        }
    }

    /**
     * A single-finger drag started at the touch-down point.
     */
    @Override
    public void onPress(PointF point) {
        // Only a gesture that started for a tool begins a stroke.
        if (touchTarget != TOUCH_TOOL) {
            return;
        }
        switch (drawMode) {
            case LASSO:
                lasso.onPress(point.x, point.y);
                break;
            case FREE_CROP:
                brush.startStroke(point.x, point.y);
                break;
            case RECTANGLE:
            case CIRCLE:
                shapeTool.onPress(point.x, point.y);
                break;
        }
    }

    /**
     * The finger moved during a single-finger drag.
     */
    @Override
    public void onTouchUp(PointF point) {
        if (touchTarget == TOUCH_OVERLAY) {
            // The finger drags the cut-out or one of its handles.
            overlay.applyDrag(point.x, point.y);
        } else if (touchTarget == TOUCH_TOOL) {
            switch (drawMode) {
                case LASSO:
                    lasso.onDrag(point.x, point.y);
                    break;
                case FREE_CROP:
                    brush.extendStroke(point.x, point.y);
                    break;
                case RECTANGLE:
                case CIRCLE:
                    shapeTool.onDrag(point.x, point.y);
                    break;
            }
        }
        view.invalidate();
    }

    /**
     * A single-finger touch ended, by lifting or by a second finger coming down.
     */
    @Override
    public void onLongPress(PointF point) {
        if (touchTarget == TOUCH_OVERLAY) {
            overlay.clearTouch(point);
            // The cut-out's new place becomes the reference that followBounds restores after later
            // zooms.
            overlay.saveAnchor(bitmapBounds);
        } else if (touchTarget == TOUCH_TOOL) {
            switch (drawMode) {
                case LASSO:
                    lasso.onRelease(point, true);
                    break;
                case FREE_CROP:
                    brush.finishStroke();
                    break;
                case RECTANGLE:
                case CIRCLE:
                    shapeTool.onRelease();
                    break;
            }
        }
        // The next gesture chooses its target again in endTouch.
        touchTarget = TOUCH_NONE;
        view.invalidate();
    }

    /**
     * A short tap, or the end of a two-finger gesture (point null). A tap inside the selection
     * cuts it out; a tap off the cut-out drops it into the frame.
     */
    @Override
    public void beginTouch(PointF point, int pointerId) {
        if (point == null) {
            // The end of a two-finger gesture is not a tap.
            return;
        }
        if (overlay != null) {
            if (!isOnOverlay(point)) {
                // A tap away from the cut-out drops it, commits the frame and tells the listener.
                commitOverlay(true);
            }
        } else if (isInSelection(point)) {
            // A tap on a selected pixel cuts the selection out.
            liftSelection();
        }
    }

    /**
     * A finger held still on the cut-out brings its frame and handles back.
     */
    @Override
    public void onTap(PointF point) {
        if (overlay != null && overlay.contains(point)) {
            overlay.setShowHandles(true);
            view.invalidate();
        }
    }

    /**
     * A second finger came down: the single-finger tool is done and the pinch starts here.
     */
    @Override
    public void onTwoFingerMove(PointF pressPoint, PointF dragPoint, int pointers2) {
        // With the target cleared, later moves no longer reach the tool, and the pinch starts from
        // the current places of the frame and the cut-out.
        touchTarget = TOUCH_NONE;
        saveAnchors();
    }

    /**
     * A move of a two-finger gesture, after it was applied.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        view.invalidate();
    }

    @Override
    public void onPinchStart(PointF press, PointF drag) {
        view.invalidate();
    }

    @Override
    public float getAngle(boolean secondary) {
        // secondary means the cut-out; the primary target is the frame, which canRotate never lets
        // turn.
        return secondary ? overlay.getRotation() : 0f;
    }

    @Override
    public PointF getPivot(boolean secondary) {
        return secondary ? overlay.getPivot() : imagePivot;
    }

    @Override
    public boolean canRotate(boolean secondary) {
        return secondary;
    }

    @Override
    public float getMinScale(boolean secondary) {
        // Example: with a canvas zoom of 2, the frame may scale from 0.25 to 4 times its home
        // rect, which is 0.5 to 8 times its size on the drawing canvas; the cut-out scales from
        // 0.1 to 10 times its cut size.
        return secondary ? MIN_SELECTION_SCALE : MIN_ZOOM / getHomeScale();
    }

    @Override
    public float getMaxScale(boolean secondary) {
        return secondary ? MAX_SELECTION_SCALE : MAX_ZOOM / getHomeScale();
    }

    /**
     * The drawing-canvas zoom of the home rect: the canvas' zoom when the frame starts where the
     * canvas showed it, otherwise 1.
     */
    private float getHomeScale() {
        // viewBounds equals canvasRect only when setViewSizeReady took the canvas' rect; a fitted
        // home rect counts as zoom 1.
        return canvasRect != null && viewBounds.equals(canvasRect) ? canvasScale : 1f;
    }

    @Override
    public RectF getBaseRect(boolean secondary) {
        return secondary ? overlay.getInitialRect() : viewBounds;
    }

    @Override
    public RectF getActiveRect(boolean secondary) {
        return secondary ? overlay.getRect() : bitmapBounds;
    }

    @Override
    public void saveRect(RectF rect) {
        savedRect.set(rect);
    }

    /**
     * A pinch step moved the rect. The frame may not leave the view entirely: such a step is taken
     * back. The lasso path follows the frame.
     */
    @Override
    public void applyRect(RectF rect) {
        // An identity check: the touch controller changed the frame's own rect rather than the
        // cut-out's.
        if (rect == bitmapBounds) {
            // Example: a step that puts the frame's right edge at or left of x = 0 leaves no
            // overlap and is taken back to the rect saved before it; any overlap at all keeps the
            // step.
            if (!RectF.intersects(bitmapBounds, new RectF(0, 0, view.getWidth(), view.getHeight()))) {
                bitmapBounds.set(savedRect);
            }
            if (lasso != null) {
                lasso.onScaleChanged(false);
            }
        } else if (overlay != null) {
            // The cut-out moved, so its place relative to the frame is stored again.
            overlay.saveAnchor(bitmapBounds);
        }
    }

    @Override
    public void commit() {
        // The result of the finished gesture becomes the reference that followBounds restores.
        saveAnchors();
    }

    @Override
    public void refresh() {
        view.invalidate();
    }

    @Override
    public void rotateTarget(float rotation, boolean secondary) {
        if (secondary) {
            overlay.setRotation(rotation);
        }
    }

    @Override
    public boolean isEnabled() {
        return initialized && viewSizeReady;
    }

    /**
     * The point is on the cut-out or close enough to reach one of its handles.
     */
    private boolean isOnOverlay(PointF point) {
        if (overlay.contains(point)) {
            return true;
        }
        // 60 dp in pixels, added on every side before the rotated hit test.
        float reach = DensityUtils.dpToPx(HANDLE_REACH_DP, activity);
        RectF reachRect = new RectF(overlay.getRect());
        // sort orders the edges, so the negative inset grows the rect outward even if the
        // overlay's rect has left > right or top > bottom.
        reachRect.sort();
        reachRect.inset(-reach, -reach);
        // The test uses the overlay's rotation, so the reach area turns with the cut-out.
        return SelectionGeometry.isPointInRotatedRect(reachRect, point.x, point.y, -overlay.getRotation());
    }

    /**
     * The selection preview has a visible pixel under the point.
     */
    private boolean isInSelection(PointF point) {
        // A tap outside the shown frame, with no selection, or before any preview exists, never
        // cuts.
        if (preview == null || !freeCropHistory.hasHistory() || !bitmapBounds.contains(point.x, point.y)) {
            return false;
        }
        // Example: with the frame shown from x = 100 at width 500 and a preview 250 wide, a tap at
        // x = 350 reads preview column (250 / 500) * 250 = 125.
        int x = (int) ((point.x - bitmapBounds.left) / bitmapBounds.width() * preview.getWidth());
        int y = (int) ((point.y - bitmapBounds.top) / bitmapBounds.height() * preview.getHeight());
        // Clamping guards against float rounding at the preview's edges.
        x = Math.max(0, Math.min(preview.getWidth() - 1, x));
        y = Math.max(0, Math.min(preview.getHeight() - 1, y));
        // The top byte of the ARGB pixel is its alpha; a non-zero alpha means the tint covers that
        // point.
        return (preview.getPixel(x, y) >>> 24) != 0;
    }

    private void cancelToolStroke() {
        // Only a tool stroke still in progress is ended.
        if (touchTarget == TOUCH_TOOL) {
            if (lasso != null) {
                lasso.onRelease(null, false);
            }
            if (brush != null) {
                brush.finishStroke();
            }
        }
        touchTarget = TOUCH_NONE;
    }

    // +-------------------------------- Selection --------------------------------+

    public FreeCropHistory getFreeCropHistory() {
        return freeCropHistory;
    }

    /**
     * A closed lasso, in view coordinates.
     */
    @Override
    public void onPathChanged(ParcelablePath path) {
        // Lasso paths go through the same mapping and undo step as the shapes.
        addFillPath(path);
    }

    /**
     * A rectangle or circle, in view coordinates; null when the finger did not drag.
     */
    @Override
    public void onPathComplete(ParcelablePath path) {
        if (path != null) {
            addFillPath(path);
        }
    }

    /**
     * A free-crop stroke, already in frame pixels. The brush resets the path after this returns,
     * so it is copied.
     */
    @Override
    public void onPathFinished(ParcelablePath path) {
        boolean erase = fillType == FILL_TYPE.CLEAR;
        // The brush width is in screen pixels and is scaled to frame pixels: a 30 px brush over a
        // 2000 px frame shown 1000 px wide gives 60.
        float width = brush.getStrokeWidth() * sourceRect.width() / bitmapBounds.width();
        // The selection before the edit is saved first, so one undo takes back exactly this
        // stroke.
        pushSelectionUndo();
        freeCropHistory.addStroke(new ParcelablePath(path), width, erase);
        onSelectionEdited(erase);
    }

    private void addFillPath(ParcelablePath viewPath) {
        boolean erase = fillType == FILL_TYPE.CLEAR;
        Matrix toFrame = new Matrix();
        // FILL maps the shown frame onto its pixels: with the frame shown at (100, 200) to (600,
        // 700) and 1000 by 1000 pixels, the view point (350, 450) becomes (500, 500).
        toFrame.setRectToRect(bitmapBounds, new RectF(sourceRect), Matrix.ScaleToFit.FILL);
        // The transform is applied to a copy, so the tool's own path keeps its view coordinates.
        ParcelablePath framePath = new ParcelablePath(viewPath);
        framePath.transform(toFrame);
        pushSelectionUndo();
        freeCropHistory.addErasePath(framePath, erase);
        onSelectionEdited(erase);
    }

    private void pushSelectionUndo() {
        // A new list, so later additions to the history do not reach the snapshot; the items
        // themselves are shared.
        undoStack.pushMask(new ArrayList<FreeCropHistoryItem>(freeCropHistory.getHistory()), true);
    }

    private void onSelectionEdited(boolean erase) {
        refreshPreview();
        stateListener.onSelectionEdited(erase);
        stateListener.onSelectionStateChanged();
    }

    /**
     * True while something is selected or cut out.
     */
    public boolean hasActiveSelection() {
        // A cut still in progress counts as an active selection.
        return overlay != null || lifting || freeCropHistory.hasHistory();
    }

    /**
     * Drops a floating cut-out into the frame, or else clears the selection (which can be
     * undone).
     */
    public void clearActiveSelection() {
        if (overlay != null) {
            // A floating cut-out is committed, and the listener is told.
            commitOverlay(true);
        } else if (freeCropHistory.hasHistory()) {
            // The selection as it was before clearing goes to the undo stack first.
            pushSelectionUndo();
            freeCropHistory.takeHistory();
            refreshPreview();
            stateListener.onSelectionStateChanged();
        }
        // The lasso path is cleared in every case, even with nothing selected.
        if (lasso != null) {
            lasso.clear();
        }
        view.invalidate();
    }

    /**
     * An inactive selection shows the cut-out without its frame and handles.
     */
    public void setSelectionActive(boolean active) {
        selectionActive = active;
        if (overlay != null) {
            overlay.setShowHandles(active);
        }
        view.invalidate();
    }

    /**
     * Renders the selection preview in the background from the selection as it is now. Frames
     * larger than their home rect get a preview at the home rect's size.
     */
    private void refreshPreview() {
        // Returns early before initialization; setInitialized calls it again.
        if (bitmap == null || !initialized) {
            return;
        }
        // Copied here on the main thread; the task reads this copy, never the live history.
        previewItems = new ArrayList<FreeCropHistoryItem>(freeCropHistory.getHistory());
        previewWidth = bitmap.getWidth();
        previewHeight = bitmap.getHeight();
        SelectionTask<Void, Void, Object> task = new SelectionTask<Void, Void, Object>() {};
        task.setResultListener(this);
        // Example: a 4000 by 3000 frame with a 1000 by 750 home rect gets a 1000 by 750 preview
        // through the Alt route, and a frame no wider than its home rect gets a preview at its own
        // size. Either way the preview is at least 1 px each way.
        if (viewBounds.width() > 0 && viewBounds.width() < bitmap.getWidth()) {
            previewWidth = Math.max(1, Math.round(viewBounds.width()));
            previewHeight = Math.max(1, Math.round(viewBounds.height()));
            task.setControllerFetchAlt(this);
        } else {
            task.setControllerFetch(this);
        }
        task.executeOnExecutor(executor);
    }

    /**
     * The selection preview at frame size: the selected area in red, transparent elsewhere. Runs
     * on the background thread.
     */
    public FreeCropHistory.FreeCropResult getFreeCropResult() {
        return renderPreview(previewWidth, previewHeight);
    }

    /**
     * The selection preview at the home rect's size, for frames larger than the screen shows
     * them. Runs on the background thread.
     */
    public FreeCropHistory.FreeCropResult getFreeCropResultAlt() {
        return renderPreview(previewWidth, previewHeight);
    }

    private FreeCropHistory.FreeCropResult renderPreview(int width, int height) {
        // A separate history built from previewItems, so rendering on the executor thread never
        // touches freeCropHistory.
        FreeCropHistory snapshot = new FreeCropHistory();
        snapshot.setHistory(previewItems);
        // The items are in frame pixels, so they are scaled by width / frame width.
        return snapshot.renderPreview(width, height, sourceRect.width(), sourceRect.height());
    }

    @Override
    public void onFreeCropResult(FreeCropHistory.FreeCropResult result) {
        setPreview(result);
    }

    @Override
    public void onFreeCropAlt(FreeCropHistory.FreeCropResult result) {
        setPreview(result);
    }

    private void setPreview(FreeCropHistory.FreeCropResult result) {
        // After release, a result is only recycled.
        if (released) {
            if (result != null) {
                result.bitmap.recycle();
            }
            return;
        }
        // A null result is reported as low memory, and the old preview stays.
        if (result == null) {
            DensityUtils.showMessage(activity, activity.getString(R.string.warning_device_out_memory));
            return;
        }
        // The old preview is recycled before the new one takes its place, and previewRect covers
        // the whole new bitmap, whatever its size.
        BitmapScaler.recycle(preview);
        preview = result.bitmap;
        previewRect.set(0, 0, preview.getWidth(), preview.getHeight());
        view.invalidate();
    }

    public boolean hasMask() {
        // A recycled mask counts as no mask.
        return mask != null && !mask.isRecycled();
    }

    public Bitmap getMask() {
        return mask;
    }

    // +-------------------------------- Cut-out --------------------------------+

    public boolean isFloating() {
        return overlay != null;
    }

    /**
     * Cuts the selected pixels out of the frame in the background; onBitmapBounds makes them
     * float.
     */
    private void liftSelection() {
        // A second tap while a cut is running, or while one floats, does nothing.
        if (lifting || overlay != null) {
            return;
        }
        // The mask is rendered at frame size from the selection as it is now.
        mask = freeCropHistory.renderMask(new Point(sourceRect.width(), sourceRect.height()));
        if (mask == null) {
            DensityUtils.showMessage(activity, activity.getString(R.string.warning_device_out_memory));
            return;
        }
        // Set before the task is queued, so touches and undo are ignored until the result arrives.
        lifting = true;
        SelectionTask<Void, Void, Object> task = new SelectionTask<Void, Void, Object>() {};
        task.setResultListener(this);
        // The cut is taken from the committed frame.
        task.setCropSource(this, originalBitmap);
        task.executeOnExecutor(executor);
        stateListener.onSelectionStateChanged();
    }

    @Override
    public boolean onBitmapBounds(Bitmap main, boolean allocFailed, RectF normalizedCrop, RectF cropRect) {
        return placeCutOut(main, allocFailed, normalizedCrop);
    }

    @Override
    public void onBitmapPair(Bitmap main, boolean cropAllocFailed, Bitmap secondary, boolean maskAllocFailed, RectF normalizedCrop, RectF cropRect) {
        // Only the main cut is used, and the second bitmap is recycled at once.
        BitmapScaler.recycle(secondary);
        placeCutOut(main, cropAllocFailed, normalizedCrop);
    }

    /**
     * A cut without its place in the frame cannot float, so it is given up.
     */
    @Override
    public boolean onBitmapFlag(Bitmap result, boolean allocFailed) {
        BitmapScaler.recycle(result);
        // The cut is over, and the selection stays as it was.
        lifting = false;
        stateListener.onSelectionStateChanged();
        return false;
    }

    /**
     * Makes the cut float where it was and clears its pixels from the frame. Nothing floats when
     * the selection covered no visible pixel.
     */
    private boolean placeCutOut(Bitmap cut, boolean allocFailed, RectF normalizedCrop) {
        // Cleared first, so every path out of this method leaves it false.
        lifting = false;
        // A reset or a release during the cut dropped the mask, so the result is thrown away.
        if (released || mask == null) {
            BitmapScaler.recycle(cut);
            return false;
        }
        if (cut == null) {
            // Low memory is reported; otherwise the cut is given up without a message.
            if (allocFailed) {
                DensityUtils.showMessage(activity, activity.getString(R.string.warning_device_out_memory));
            }
            BitmapScaler.recycle(mask);
            mask = null;
            stateListener.onSelectionStateChanged();
            return false;
        }
        // Only the working frame gets the hole; originalBitmap keeps the pixels, so cancelLift and
        // release can put them back.
        new Canvas(bitmap).drawBitmap(mask, 0, 0, holePaint);
        cutBitmap = cut;
        // The crop rect, given relative to the frame, is placed on the frame where it is shown
        // now.
        RectF rect = SelectionOverlay.mapRect(normalizedCrop, bitmapBounds);
        overlay = new SelectionOverlay(activity, rect, bitmapBounds, null, cut);
        overlay.setCallback(this);
        overlay.setShowHandles(selectionActive);
        // From now on the touch controller can target the cut-out as its secondary.
        touchController.setSelection(overlay);
        if (lasso != null) {
            lasso.clear();
        }
        // The selection moves out of the history into liftedItems: it is gone while the cut
        // floats, and it comes back if the cut is undone.
        liftedItems = freeCropHistory.takeHistory();
        // The preview follows the selection, which is now empty.
        refreshPreview();
        view.invalidate();
        stateListener.onSelectionStateChanged();
        return true;
    }

    /**
     * Draws the cut-out into the frame where it floats and makes that the committed frame. The
     * frame before goes to the undo history, after the selection that was cut, so the first undo
     * brings the frame back and the next one the selection.
     */
    public void commitOverlay(boolean notify) {
        if (overlay == null) {
            return;
        }
        undoStack.pushMask(liftedItems, true);
        // The copy inside pushFrameUndo is taken now, before originalBitmap is overwritten below.
        pushFrameUndo(originalBitmap);

        Canvas canvas = new Canvas(bitmap);
        // The cut-out is drawn at the frame's pixel size into the working frame, which still has
        // the hole.
        overlay.drawScaled(canvas, bitmap.getWidth(), bitmap.getHeight(), bitmapBounds);
        // The working frame, now complete, becomes the committed frame.
        copyPixels(bitmap, originalBitmap);
        discardOverlay();
        liftedItems = null;
        BitmapScaler.recycle(mask);
        mask = null;
        view.invalidate();
        stateListener.onSelectionStateChanged();
        if (notify) {
            // The listener is handed the new frame only when notify is set.
            stateListener.onFrameCommitted(bitmap);
        }
    }

    /**
     * Puts the cut-out back where it was cut from and gives the selection back.
     */
    private void cancelLift() {
        // The committed pixels fill the hole again.
        copyPixels(originalBitmap, bitmap);
        discardOverlay();
        if (liftedItems != null) {
            // With no lifted items, the selection stays as it is.
            freeCropHistory.setHistory(liftedItems);
            liftedItems = null;
        }
        BitmapScaler.recycle(mask);
        mask = null;
        refreshPreview();
        view.invalidate();
        stateListener.onSelectionStateChanged();
    }

    private void discardOverlay() {
        if (overlay != null) {
            overlay.recycleHandles();
            overlay = null;
            touchController.setSelection(null);
        }
        // Recycled even without an overlay, and set to null so a later call finds nothing to
        // recycle.
        BitmapScaler.recycle(cutBitmap);
        cutBitmap = null;
    }

    private static void copyPixels(Bitmap from, Bitmap to) {
        // Erased first because the draw below blends over the old pixels; without this,
        // transparent parts of from would leave the old pixels of to showing. The bitmaps are
        // taken to have the same size, and from is drawn unscaled at (0, 0).
        to.eraseColor(0);
        new Canvas(to).drawBitmap(from, 0, 0, null);
    }

    // +-------------------------------- Undo --------------------------------+

    public boolean canUndo() {
        // A floating cut-out can always be undone, even when the stack is empty.
        return overlay != null || !undoStack.isEmpty();
    }

    /**
     * Takes back the last change: a floating cut-out goes back into place, a selection edit is
     * reverted, and a commit brings the frame before it back (which is committed again).
     */
    public void undo() {
        // Ignored while a cut is running.
        if (lifting) {
            return;
        }
        if (overlay != null) {
            // A floating cut-out is undone before anything on the stack.
            cancelLift();
            return;
        }
        SelectionHistoryStack.SelectionHistoryItem item = undoStack.pop(false);
        if (item == null) {
            return;
        }
        // A frame entry: the PNG is read on the executor and then deleted. Both go to the same
        // one-thread executor, so the delete runs after the read.
        if (item.getFile() != null) {
            SelectionTask<Void, Void, Object> task = new SelectionTask<Void, Void, Object>() {};
            task.setResultListener(this);
            task.setLoadParams(item.getFile().getAbsolutePath(), 0, null, 0);
            task.executeOnExecutor(executor);
            final File file = item.getFile();
            SelectionTask.executeRunnable(new Runnable() {
                @Override
                public void run() {
                    file.delete();
                }
            }, true, executor);
        } else {
            // A selection entry: the saved list becomes the selection again.
            freeCropHistory.setHistory(item.getMask());
            refreshPreview();
        }
        stateListener.onSelectionStateChanged();
    }

    /**
     * A frame read back from the undo history.
     */
    @Override
    public void onBitmap(Bitmap result) {
        if (released) {
            BitmapScaler.recycle(result);
            return;
        }
        if (result == null) {
            DensityUtils.showMessage(activity, activity.getString(R.string.msg_error_smtg_went_wrong));
            return;
        }
        // Both bitmaps get the old frame, so it is committed again.
        copyPixels(result, bitmap);
        copyPixels(result, originalBitmap);
        // Its pixels were copied, so the decoded bitmap is freed.
        result.recycle();
        view.invalidate();
        stateListener.onFrameCommitted(bitmap);
    }

    /**
     * Writes a copy of the frame as a PNG in the background and puts its file on the undo stack.
     * Without a temp directory the frame cannot be undone.
     */
    private void pushFrameUndo(Bitmap frame) {
        String dir = FreeCropHistory.getTempDirectory(activity, frameIndex);
        if (dir == null) {
            return;
        }
        final File file = new File(FreeCropHistory.buildSelectionFilePath(activity, dir));
        // An immutable copy, so the frame can keep changing while the PNG is written in the
        // background.
        final Bitmap copy = frame.copy(Bitmap.Config.ARGB_8888, false);
        SelectionTask.executeRunnable(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality of 100 has no effect.
                    copy.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    AnimatorLog.errorWithTag(TAG, "Can't write " + file, e);
                } finally {
                    // The copy is freed whether or not the write worked.
                    copy.recycle();
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            AnimatorLog.errorWithTag(TAG, "Can't close " + file, e);
                        }
                    }
                }
            }
        }, true, executor);
        // Pushed at once, before the write has run; an undo queues its read behind the write on
        // the same executor, so the read finds the finished file.
        undoStack.pushFile(file, true);
    }

    // +-------------------------------- Cut-out callbacks --------------------------------+

    @Override
    public void onChanged() {
        view.invalidate();
    }

    /**
     * The cut-out was drawn without its frame; its place is kept as the reference for later
     * layout changes.
     */
    @Override
    public void onHandlesHidden() {
        overlay.saveAnchor(bitmapBounds);
    }
}
