/*
 * Hosts the drawing canvas. It builds or reloads a LayerManager, which holds the layers and the
 * undo history and does the actual rendering, then routes touches to the tool controllers and the
 * CameraController and keeps them in step with the current colour, drawing mode and editing mode.
 * Initialization needs both a LayerManager, from initBackground or loadProject, and a non-zero
 * view size; whichever comes last triggers fitToScreen and the initialized listener. During onDraw
 * the LayerManager renders the layers and calls back into the private overlay, which draws the
 * registered drawers and then the active tool. Editor, Frame and Timeline give tools access to the
 * history snapshots.
 */
package com.renlenex.animator.drawing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.drawing.DrawingContext;
import com.renlenex.animator.drawing.DrawingOverlay;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.animator.drawing.controller.BrushStrokeController;
import com.renlenex.animator.drawing.controller.CameraController;
import com.renlenex.animator.drawing.controller.EyeDropperController;
import com.renlenex.animator.drawing.controller.FloodFillController;
import com.renlenex.animator.drawing.controller.NullController;
import com.renlenex.animator.drawing.controller.ImageOverlayController;
import com.renlenex.animator.drawing.controller.OverlayController;
import com.renlenex.animator.drawing.controller.ShapeOverlayController;
import com.renlenex.animator.drawing.controller.TextController;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.BlendMode;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.LayerManager;
import com.renlenex.animator.drawing.state.LayerMetaInfo;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.photo.exception.InvalidIndexFileException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import garteto.history.HistoryStack;
import garteto.history.SnapshotManager;
import garteto.history.SnapshotStore;

/**
 * The drawing canvas. It owns the layers (through a LayerManager, which also keeps the undo
 * history), the camera that pans and zooms the image in the view, and one tool controller per
 * editing mode. Touches go to the controller of the current editing mode and to the camera
 * controller; the first of them that accepts an event gets the rest of the gesture.
 * <p>
 * The layers are, bottom to top: 0 the rendered background, 1 the cached frame of the layer below,
 * 2 the next frame, 3 the previous frame, and the frame being drawn, which is the selected layer.
 */
public class DrawingView extends View {

    /**
     * Screen pixels a finger must move before a brush stroke starts.
     */
    public static float dragThreshold;
    /**
     * Screen pixels a finger must move before a shape starts.
     */
    public static float TOUCH_SLOP;
    /**
     * Screen pixels a finger must move before text starts.
     */
    public static float MIN_DRAG_DISTANCE;

    private static final String TAG = DrawingView.class.getSimpleName();
    /**
     * Opacity of the next and previous frame layers while they are shown.
     */
    private static final int NEIGHBOUR_FRAME_OPACITY = 120;

    /**
     * ERASE paints with CLEAR, which sets the touched pixels to transparent instead of blending
     * colour onto them.
     */
    public enum DrawingMode {
        DRAW(null),
        ERASE(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        /**
         * The transfer mode tools paint with; null draws source-over.
         */
        public final Xfermode xfermode;

        DrawingMode(Xfermode xfermode) {
            this.xfermode = xfermode;
        }
    }

    public enum EditingMode {
        BRUSH, BUCKET_FILL, COLOR_PICKER, SHAPE, TEXT, PHOTO
    }

    /**
     * Only finishInitialization moves the state, once, to INITIALIZED, and nothing sets it back.
     */
    public enum State {
        UNINITIALIZED, INITIALIZED
    }

    /**
     * A controller whose drawing is kept on screen whatever the editing mode.
     */
    public interface OverlayDrawer extends DrawingOverlay {
    }

    /**
     * A controller that draws on the canvas, in image coordinates, and may draw a gizmo.
     */
    public interface CanvasDrawer extends DrawingOverlay {
    }

    public interface TouchHandler extends com.renlenex.animator.drawing.input.TouchHandler {
    }

    public interface DrawingModeChangeListener {
        void setDrawingMode(DrawingMode mode);
    }

    public interface ColorChangeListener {
        void setColor(int color);
    }

    public interface DrawingModeListener {
        void onDrawingModeChanged(DrawingMode mode);
    }

    public interface EditingModeListener {
        void onEditingModeChanged(EditingMode mode);
    }

    public interface OnInitializedListener {
        void onInitialized();
    }

    public interface ZoomListener {
        void onZoomStart();

        /**
         * @param percent zoom in percent, 100 being one screen pixel per image pixel.
         */
        void onZoomChanged(int percent);

        void onZoomEnd();
    }

    /**
     * Shared with the controllers through getCamera and its aliases; onSizeChanged keeps its view
     * size current.
     */
    private final Camera camera = new Camera();
    private final Editor editor = new Editor();
    private final Timeline timeline = new Timeline();
    private final Paint paperPaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by refresh(RectF, boolean) to hold the rounded-out dirty area, so that call allocates
     * no Rect; its content only matters during that call.
     */
    private final Rect invalidRect = new Rect();

    /**
     * Registered drawers, drawn in every editing mode.
     */
    private final List<DrawingOverlay> overlayDrawers = new ArrayList<DrawingOverlay>();
    private final CameraController cameraController;
    private final BrushStrokeController brushController;
    private final FloodFillController floodFillController;
    private final EyeDropperController eyeDropperController;
    private final ShapeOverlayController shapeController;
    private final TextController textController;
    /**
     * Not in toolControllers, so it gets no colour or drawing mode from this view and is never
     * offered touches here.
     */
    private final ImageOverlayController imageOverlayController = new ImageOverlayController();
    /**
     * Active for modes without a tool, and active until setEditingMode first runs.
     */
    private final NullController nullController;
    /**
     * Every controller that receives setColor and setDrawingMode; the camera controller is not
     * among them.
     */
    private final List<OverlayController> toolControllers;
    /**
     * Never null: it starts as nullController, and controllerFor always returns a controller.
     */
    private OverlayController activeController;

    /**
     * Handlers taking part in the current gesture, in the order they are offered events.
     */
    private final List<com.renlenex.animator.drawing.input.TouchHandler> gestureHandlers = new ArrayList<com.renlenex.animator.drawing.input.TouchHandler>();
    /**
     * Handlers that rejected an event in the current gesture; cleared when the next gesture
     * starts.
     */
    private final Set<com.renlenex.animator.drawing.input.TouchHandler> rejectedHandlers = new HashSet<com.renlenex.animator.drawing.input.TouchHandler>();
    /**
     * The handler that accepted an event and now gets every event first; null while no handler has
     * accepted.
     */
    private com.renlenex.animator.drawing.input.TouchHandler claimedHandler;
    private boolean touchEnabled = true;
    private boolean editingEnabled = true;
    /**
     * Set while the middle mouse button is held; the gesture then pans instead of editing.
     */
    private boolean panRequested;

    /**
     * Null until initBackground or loadProject succeeds; the layer getters below other than
     * isMaskMode dereference it, so they must only run after that.
     */
    private LayerManager layerManager;
    private State state = State.UNINITIALIZED;
    /**
     * Null until setDrawingMode is called; attachLayerManager passes the value on as it is, null
     * included.
     */
    private DrawingMode drawingMode;
    private EditingMode editingMode;
    private int currentColor = Color.BLACK;
    private BrushHistory brushHistory = new BrushHistory();

    private OnInitializedListener onInitializedListener;
    private DrawingModeListener drawingModeListener;
    private EditingModeListener editingModeListener;
    private ZoomListener zoomListener;
    private EyeDropperController.ColorListener eyeColorPickedListener;
    private Runnable updateColorButtonRunnable;
    private Callable<?> uiFreeRectCallable;

    /**
     * The layers come later, from initBackground or loadProject; the view is initialized once it
     * has both its layers and a size.
     */
    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The three static thresholds are shared by all views and are overwritten by each new view
        // with this context's scaled touch slop.
        final float touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragThreshold = touchSlop;
        TOUCH_SLOP = touchSlop;
        MIN_DRAG_DISTANCE = touchSlop;

        paperPaint.setColor(Color.WHITE);

        cameraController = new CameraController(this);
        brushController = new BrushStrokeController(this);
        floodFillController = new FloodFillController(this);
        eyeDropperController = new EyeDropperController(this);
        shapeController = new ShapeOverlayController(this);
        textController = new TextController(this);
        // The only controller built without this view.
        nullController = new NullController(null);
        toolControllers = Arrays.asList(brushController, floodFillController, eyeDropperController,
                shapeController, textController, nullController);
        activeController = nullController;
    }

    // ---------------------------------------------------------------------------------------------
    // Setup

    /**
     * Starts a new drawing session in a fresh project folder: the background is scaled to
     * width x height, and four blank layers are put above it, the top one being the frame to draw
     * on.
     */
    public void initBackground(Bitmap background, DrawingContext context, int width, int height) {
        // A random UUID gives each session its own folder under the temporary resource directory,
        // so two sessions do not write buffers into one folder.
        Project project = new Project(new File(AnimatorConstants.tempResDir, "drawing_" + UUID.randomUUID()));
        layerManager = new LayerManager(this, project, width, height);

        BitmapLayer backgroundLayer = BitmapLayer.createScaled(background, width, height, context);
        BitmapLayer belowLayer = BitmapLayer.createBlank(width, height);
        BitmapLayer nextFrameLayer = BitmapLayer.createBlank(width, height);
        BitmapLayer previousFrameLayer = BitmapLayer.createBlank(width, height);
        BitmapLayer frameLayer = BitmapLayer.createBlank(width, height);
        // Only the two neighbour frames are faded; the other layers keep the opacity that
        // createBlank and createScaled give them.
        nextFrameLayer.setOpacity(NEIGHBOUR_FRAME_OPACITY);
        previousFrameLayer.setOpacity(NEIGHBOUR_FRAME_OPACITY);
        // Blank layers start locked; the frame layer is drawn on, so it is unlocked and its
        // buffer saved like any other.
        frameLayer.setLocked(false);

        // Selected before adding, so the first snapshot records it.
        layerManager.setSelectedLayer(frameLayer);
        // The argument order is the stacking order; changing it moves the frame layer to another
        // index, which is the index snapshots store as selectedLayerIndex.
        layerManager.addLayers(backgroundLayer, belowLayer, nextFrameLayer, previousFrameLayer, frameLayer);
        // Called last, once the layers exist, because it hands the overlay and the modes to the
        // manager and may complete initialization.
        attachLayerManager();
    }

    /**
     * Reopens a project saved by an earlier session: its history and brush choices are read back
     * and the layers are rebuilt from the current snapshot. A project whose index file cannot be
     * read is not loaded.
     */
    public void loadProject(Project project) {
        // Set before BrushHistory.load, so the brush choices are read from this project's folder.
        BrushHistory.setProjectFolderPath(project.getRootFolder().getPath() + "/");
        brushHistory = BrushHistory.load();
        try {
            HistoryStack<Snapshot> history = SnapshotStore.loadHistory(project);
            Snapshot snapshot = history.current();
            // The first layer's stored size is taken as the image size for the new manager.
            LayerMetaInfo size = snapshot.layerInfoList.get(0);
            layerManager = new LayerManager(this, project, size.width, size.height, history);
            // The restore fills the manager's layer list, which the next line indexes into with
            // the stored selection.
            layerManager.getEngine().restoreSnapshot(snapshot);

            BitmapLayer frameLayer = layerManager.getLayers().get(snapshot.selectedLayerIndex);
            // Unlocked for the same reason as in initBackground.
            frameLayer.setLocked(false);
            layerManager.setSelectedLayer(frameLayer);
            attachLayerManager();
        } catch (InvalidIndexFileException e) {
            AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
        }
    }

    private void attachLayerManager() {
        layerManager.setOverlay(overlay);
        layerManager.setDrawingMode(drawingMode);
        layerManager.setEditingMode(editingMode);
        finishInitialization();
    }

    /**
     * Runs once, when both the layers and the view size are known.
     */
    private void finishInitialization() {
        // Called from both attachLayerManager and onSizeChanged, because either the layers or the
        // size can come last; the state check keeps fitToScreen and the listener from running
        // twice.
        if (state != State.INITIALIZED && layerManager != null && getWidth() > 0 && getHeight() > 0) {
            state = State.INITIALIZED;
            fitToScreen();
            if (onInitializedListener != null) {
                onInitializedListener.onInitialized();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A later size change only updates the camera here; the image is not fitted again, because
        // the state is already INITIALIZED.
        camera.setViewSize(w, h);
        // Posted, so the listener does not run inside the layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                finishInitialization();
            }
        });
    }

    public void setOnInitializedListener(OnInitializedListener listener) {
        this.onInitializedListener = listener;
    }

    public State getState() {
        return state;
    }

    public boolean isInitialized() {
        return state == State.INITIALIZED;
    }

    // ---------------------------------------------------------------------------------------------
    // Layers

    /**
     * Null until initBackground or loadProject ran.
     */
    public LayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * The layer model the snapshot engine reads and rebuilds.
     */
    public LayerManager getModel() {
        return layerManager;
    }

    /**
     * The live layer list, bottom layer first.
     */
    public List<BitmapLayer> getLayers() {
        // Needs the layers to exist; before that, layerManager is null.
        return layerManager.getLayers();
    }

    public BitmapLayer getSelectedLayer() {
        return layerManager.getSelectedLayer();
    }

    /**
     * Same as getSelectedLayer.
     */
    public BitmapLayer getCurrentLayer() {
        return getSelectedLayer();
    }

    public CameraMaskLayer getMaskLayer() {
        return layerManager.getCameraMaskLayer();
    }

    /**
     * True while a camera mask layer is in use; tools then draw on the mask when it targets the
     * selected layer.
     */
    public boolean isMaskMode() {
        // Unlike the other layer getters, this may be called before the layers exist and returns
        // false then.
        return layerManager != null && layerManager.getCameraMaskLayer() != null;
    }

    /**
     * Replaces the content of the selected layer. When bitmap is the layer's own bitmap, changed
     * in place, the change is recorded for undo. Any other bitmap is a new content: it is drawn
     * scaled to the layer and the undo history starts again from it. onDone, which may be null,
     * runs on the main thread once the layer buffer is saved.
     */
    public void setSelectedLayerBitmap(Bitmap bitmap, Runnable onDone) {
        BitmapLayer layer = getSelectedLayer();
        if (bitmap == layer.getBitmap()) {
            layerManager.applyLayerChange(layer, onDone);
        } else {
            // Cleared first so that transparent parts of the new bitmap do not show the old pixels
            // through.
            layer.clear();
            // A null source rect takes the whole bitmap, and the destination is the full layer, so
            // a 500x500 bitmap fills a 1000x600 layer at 2x across and 1.2x down.
            layer.getCanvas().drawBitmap(bitmap, null, new RectF(0, 0, layer.getWidth(), layer.getHeight()), bitmapPaint);
            restartHistoryFrom(layer, onDone);
        }
        // The view is redrawn without waiting for onDone.
        refresh(true);
    }

    /**
     * Clears the selected layer and starts the undo history again from the blank layer.
     */
    public void clearSelectedLayerBitmap(Runnable onDone) {
        BitmapLayer layer = getSelectedLayer();
        layer.clear();
        restartHistoryFrom(layer, onDone);
        refresh(true);
    }

    /**
     * Clears the frame being drawn, for a newly added frame.
     */
    public void resetCanvas() {
        clearSelectedLayerBitmap(null);
    }

    private void restartHistoryFrom(BitmapLayer layer, final Runnable onDone) {
        // clearHistory runs in the completion callback, after the layer change has been applied,
        // and the caller's onDone runs only after that.
        layerManager.applyLayerChange(layer, new Runnable() {
            @Override
            public void run() {
                layerManager.getEngine().clearHistory();
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * Redraws the layers after their content was replaced and lets the brush adapt to the
     * selected layer.
     */
    public void refreshLayers() {
        brushController.refreshBrush(true);
        refresh(true);
    }

    public void undo() {
        SnapshotManager engine = layerManager.getEngine();
        // Checked first, so undo at the oldest state does nothing instead of reaching the engine.
        if (engine.canUndo()) {
            engine.undo();
        }
    }

    public void redo() {
        SnapshotManager engine = layerManager.getEngine();
        if (engine.canRedo()) {
            engine.redo();
        }
    }

    /**
     * The composited, opaque colour of the image under a view point; points outside the image
     * take the nearest edge pixel.
     */
    public int getColorAt(int viewX, int viewY) {
        PointF point = new PointF(viewX, viewY);
        camera.toImageCoords(point);
        // Truncation and then the clamp turn image x -3.7 or 812.4 into columns 0 and 799 for an
        // image 800 wide.
        int x = Math.max(0, Math.min(layerManager.getWidth() - 1, (int) point.x));
        int y = Math.max(0, Math.min(layerManager.getHeight() - 1, (int) point.y));
        return layerManager.compositeColorAt(x, y);
    }

    /**
     * The selected layer is drawn through its own offscreen layer while the preview drawn over it
     * must be merged into it: when erasing, or when the layer's opacity or blend mode must apply
     * to the preview as well.
     */
    public boolean needsLayerCompositing(BitmapLayer layer) {
        // A selected layer at opacity 200 gives true even in DRAW mode, while any layer other than
        // the selected one always gives false.
        return layer == getSelectedLayer()
                && (drawingMode == DrawingMode.ERASE || layer.getOpacity() < 255 || layer.getBlendMode() != BlendMode.NORMAL);
    }

    /**
     * Thumbnail width, in pixels, of the image fitted into bounds with its aspect kept.
     */
    public int getThumbnailWidth(RectF bounds) {
        return Math.round(layerManager.getWidth() * getThumbnailScale(bounds));
    }

    public int getThumbnailHeight(RectF bounds) {
        return Math.round(layerManager.getHeight() * getThumbnailScale(bounds));
    }

    private float getThumbnailScale(RectF bounds) {
        // The smaller of the two ratios keeps the whole image inside bounds: an 800x600 image in
        // 200x200 bounds gets min(0.25, 0.333) = 0.25, so a 200x150 thumbnail.
        return Math.min(bounds.width() / layerManager.getWidth(), bounds.height() / layerManager.getHeight());
    }

    // ---------------------------------------------------------------------------------------------
    // Editor

    /**
     * The session the tools report their changes to.
     */
    public Editor getEditor() {
        return editor;
    }

    /**
     * Same as getEditor.
     */
    public Editor getProject() {
        return editor;
    }

    /**
     * A drawing session as the tools see it. Its frames are the states of the undo history: an
     * action is recorded against the state it was drawn on.
     */
    public class Editor {

        /**
         * Null before the layers exist.
         */
        public Frame getCurrentFrame() {
            // Each call wraps the engine's current snapshot in a new Frame, so two calls give
            // different Frame objects for the same state.
            return layerManager != null ? new Frame(layerManager.getEngine().getCurrentSnapshot()) : null;
        }

        public Timeline getTimeline() {
            return timeline;
        }

        /**
         * Same as getTimeline.
         */
        public Timeline getAnimation() {
            return timeline;
        }

        /**
         * Records the layer's new pixels as a new undo state.
         */
        public void onLayerModified(Layer layer) {
            layerManager.applyLayerChange(layer);
        }

        /**
         * Same as onLayerModified.
         */
        public void onLayerDrawn(Layer layer) {
            onLayerModified(layer);
        }

        public DrawingMode getDrawingMode() {
            return drawingMode;
        }
    }

    /**
     * A frame of the session; its info is the history state it stands for.
     */
    public static class Frame {
        private final Snapshot frameInfo;

        public Frame(Snapshot frameInfo) {
            this.frameInfo = frameInfo;
        }

        public Snapshot getFrameInfo() {
            return frameInfo;
        }
    }

    /**
     * The sequence of history states.
     */
    public class Timeline {
        public Snapshot getCurrentFrame() {
            // Unlike Editor.getCurrentFrame, this has no null check and needs the layers to exist.
            return layerManager.getEngine().getCurrentSnapshot();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Modes and tools

    /**
     * Switching to another mode first lets the current tool finish (a shape being edited is
     * committed). The colour picker starts its loupe at the view centre.
     */
    public void setEditingMode(EditingMode mode) {
        // reset runs only on a real change; setting the same mode again keeps the tool's work in
        // progress.
        if (mode != editingMode) {
            activeController.reset();
        }
        editingMode = mode;
        activeController = controllerFor(mode);
        if (layerManager != null) {
            layerManager.setEditingMode(mode);
        }
        if (mode == EditingMode.COLOR_PICKER) {
            // start runs even when COLOR_PICKER was already the mode, so the loupe goes back to
            // the centre.
            eyeDropperController.start();
        }
        // The rest of a running gesture goes to no one.
        gestureHandlers.clear();
        claimedHandler = null;
        if (editingModeListener != null) {
            editingModeListener.onEditingModeChanged(mode);
        }
        refresh(true);
    }

    public EditingMode getEditingMode() {
        return editingMode;
    }

    /**
     * There is no tool for photos, so PHOTO takes no touches.
     */
    private OverlayController controllerFor(EditingMode mode) {
        switch (mode) {
            case BRUSH:
                return brushController;
            case BUCKET_FILL:
                return floodFillController;
            case COLOR_PICKER:
                return eyeDropperController;
            case SHAPE:
                return shapeController;
            case TEXT:
                return textController;
            default:
                return nullController;
        }
    }

    /**
     * Null is kept as "no mode yet" and is not passed to the tools.
     */
    public void setDrawingMode(DrawingMode mode) {
        drawingMode = mode;
        if (layerManager != null) {
            layerManager.setDrawingMode(mode);
        }
        if (mode != null) {
            for (OverlayController controller : toolControllers) {
                controller.setDrawingMode(mode);
            }
        }
        if (drawingModeListener != null) {
            // The listener also hears null.
            drawingModeListener.onDrawingModeChanged(mode);
        }
        refresh(true);
    }

    public DrawingMode getDrawingMode() {
        return drawingMode;
    }

    public void setDrawingModeListener(DrawingModeListener listener) {
        this.drawingModeListener = listener;
    }

    public void setEditingModeListener(EditingModeListener listener) {
        this.editingModeListener = listener;
    }

    /**
     * While editing is disabled, touches only pan and zoom.
     */
    public void setEditingEnabled(boolean enabled) {
        // Read at the next ACTION_DOWN, so a gesture already running keeps its handlers.
        this.editingEnabled = enabled;
    }

    public void setCurrentColor(int color) {
        currentColor = color;
        // Every tool gets the colour, not only the active one, so switching modes needs no new
        // call.
        for (OverlayController controller : toolControllers) {
            controller.setColor(color);
        }
        if (updateColorButtonRunnable != null) {
            // Runs on the caller's thread, after all tools hold the new colour.
            updateColorButtonRunnable.run();
        }
    }

    public int getCurrentColor() {
        return currentColor;
    }

    /**
     * Runs whenever the current colour changes.
     */
    public void setUpdateColorButtonRunnable(Runnable runnable) {
        this.updateColorButtonRunnable = runnable;
    }

    public void setBrush(Brush brush) {
        brushController.setBrush(brush);
    }

    /**
     * A brush must have been set first.
     */
    public void setBrushParams(Brush.Params params) {
        brushController.setBrushParams(params);
    }

    public BrushHistory getBrushHistory() {
        return brushHistory;
    }

    public void setBrushHistory(BrushHistory brushHistory) {
        this.brushHistory = brushHistory;
    }

    /**
     * Selects the shape drawn next, then applies params to it and to later shapes. svgName is null
     * for lines and arrows.
     */
    public void setShape(ShapeOverlayController.ShapeType type, String svgName, ShapeParams params) {
        shapeController.setShape(type, svgName);
        shapeController.setParams(params);
    }

    public ShapeParams getShapeParams() {
        return shapeController.getParams();
    }

    /**
     * Selects clip art, given as SVG bytes, as the shape drawn next.
     */
    public void setClipArtData(byte[] svgData) {
        // The type is set first with no SVG name; the bytes then supply the shape instead.
        shapeController.setShape(ShapeOverlayController.ShapeType.CLIPART, null);
        shapeController.setClipArtData(svgData);
    }

    public ShapeOverlayController getShapeOverlayController() {
        return shapeController;
    }

    public TextController getTextController() {
        return textController;
    }

    public ImageOverlayController getImageOverlayController() {
        return imageOverlayController;
    }

    /**
     * The brush controller keeps the seconds spent drawing and erasing with each brush.
     */
    public BrushStrokeController getUsageTracker() {
        return brushController;
    }

    public void setEyeColorPickedListener(EyeDropperController.ColorListener listener) {
        this.eyeColorPickedListener = listener;
    }

    /**
     * Called by the colour picker tool with the colour it picked.
     */
    public void onColorSelected(int color) {
        // Without a listener the picked colour is dropped; the current colour is not changed here.
        if (eyeColorPickedListener != null) {
            eyeColorPickedListener.onColorSelected(color);
        }
    }

    private void toggleDrawingMode() {
        // A null mode, as before any setDrawingMode, toggles to ERASE.
        setDrawingMode(drawingMode == DrawingMode.ERASE ? DrawingMode.DRAW : DrawingMode.ERASE);
    }

    // ---------------------------------------------------------------------------------------------
    // Touch

    public void enableTouch() {
        touchEnabled = true;
    }

    /**
     * While touch is disabled, handleTouch takes no events.
     */
    public void disableTouch() {
        // Takes effect at once, mid-gesture included: later events, even UP, reach no handler, and
        // claimedHandler keeps its value until the next ACTION_DOWN.
        touchEnabled = false;
    }

    /**
     * Offers the event to the handlers of the current gesture: the tool of the current editing
     * mode, then the camera controller. A handler that accepts an event gets the rest of the
     * gesture alone, until it rejects an event, which then goes on to the others. A handler that
     * rejects gets nothing more until the next gesture.
     *
     * @return false if the view takes no touches now.
     */
    public boolean handleTouch(MotionEvent event) {
        // Before the layers exist, no handler sees any touch.
        if (!touchEnabled || layerManager == null) {
            return false;
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each ACTION_DOWN rebuilds the handler list, so changes to the mode, editing or
            // panning made since then take effect only with the next gesture.
            startGesture();
        }

        if (claimedHandler != null) {
            if (claimedHandler.handleTouch(event) == TouchResponse.REJECT) {
                rejectedHandlers.add(claimedHandler);
                claimedHandler = null;
                // The rejected event itself is then offered to the remaining handlers, so it is
                // not lost.
                offerToUndecidedHandlers(event);
            }
        } else {
            offerToUndecidedHandlers(event);
        }

        // Reset after the handlers have seen UP or CANCEL, so they still get the end of the
        // gesture; panRequested lasts for one gesture only.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            claimedHandler = null;
            panRequested = false;
        }
        // true even when no handler accepted the event.
        return true;
    }

    private void startGesture() {
        claimedHandler = null;
        rejectedHandlers.clear();
        gestureHandlers.clear();
        // With editing disabled or the middle button held, the tool is left out and only the
        // camera controller sees the gesture.
        final boolean panOnly = !editingEnabled || panRequested;
        if (!panOnly) {
            // Added before the camera controller, so the tool is offered each event first.
            gestureHandlers.add(activeController);
        }
        gestureHandlers.add(cameraController);
        // One-finger drags pan only when the tool is left out.
        cameraController.setActive(panOnly);
    }

    /**
     * A null response counts as undecided.
     */
    private void offerToUndecidedHandlers(MotionEvent event) {
        // The loop stops at the first handler that accepts, so the camera controller sees an event
        // only after the tool has left it undecided or rejected it.
        for (com.renlenex.animator.drawing.input.TouchHandler handler : gestureHandlers) {
            if (rejectedHandlers.contains(handler)) {
                continue;
            }
            TouchResponse response = handler.handleTouch(event);
            if (response == TouchResponse.ACCEPT) {
                claimedHandler = handler;
                return;
            } else if (response == TouchResponse.REJECT) {
                // A rejecting handler stays out for the rest of the gesture, even if it would
                // accept later events.
                rejectedHandlers.add(handler);
            }
        }
    }

    /**
     * Mouse buttons: the middle button held makes the gesture pan the canvas; the secondary
     * button switches between drawing and erasing.
     */
    public void handleButtonPress(MotionEvent event) {
        final int buttons = event.getButtonState();
        // When both buttons are held, the middle button wins and the mode is not toggled.
        if ((buttons & MotionEvent.BUTTON_TERTIARY) != 0) {
            // Only affects a gesture if it is set before the ACTION_DOWN that startGesture reads;
            // handleTouch clears it when the gesture ends.
            panRequested = true;
        } else if ((buttons & MotionEvent.BUTTON_SECONDARY) != 0) {
            toggleDrawingMode();
        }
    }

    /**
     * The stylus button switches between drawing and erasing.
     */
    public void handleStylusButton() {
        toggleDrawingMode();
    }

    // ---------------------------------------------------------------------------------------------
    // Camera

    public Camera getCamera() {
        return camera;
    }

    /**
     * Same as getCamera.
     */
    public Camera getViewport() {
        return camera;
    }

    /**
     * Same as getCamera.
     */
    public Camera getViewTransform() {
        return camera;
    }

    /**
     * Same as getCamera.
     */
    public Camera getCanvasTransform() {
        return camera;
    }

    /**
     * The image bounds in view coordinates, as a new rect.
     */
    public RectF getCanvasRect() {
        // With an 800x600 image, scale 0.5, the camera at (400, 300) and a 1000x800 view, this
        // gives left 300, top 250, right 700 and bottom 550.
        RectF rect = new RectF(0, 0, layerManager.getWidth(), layerManager.getHeight());
        camera.toScreenCoords(rect);
        return rect;
    }

    /**
     * The view bounds, as a new rect.
     */
    public RectF getViewRect() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * The callable returns the RectF of the view left uncovered by other controls; fitToScreen
     * fits the image into it.
     */
    public void setUiFreeRectCallable(Callable<?> callable) {
        this.uiFreeRectCallable = callable;
    }

    /**
     * Zooms and pans so the whole image fits, centred, into the free part of the view. Does
     * nothing before the layers exist.
     */
    public void fitToScreen() {
        if (layerManager != null) {
            // The image's own bounds, starting at 0,0, are fitted into the free rect.
            cameraController.fitCameraToRect(new RectF(0, 0, layerManager.getWidth(), layerManager.getHeight()), getUiFreeRect());
            refresh(true);
        }
    }

    /**
     * The whole view when no callable is set or it fails.
     */
    private RectF getUiFreeRect() {
        if (uiFreeRectCallable != null) {
            try {
                // A callable that returns something other than a RectF fails at the cast, which is
                // caught here as well.
                return (RectF) uiFreeRectCallable.call();
            } catch (Exception e) {
                AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
            }
        }
        return getViewRect();
    }

    public ZoomListener getZoomListener() {
        return zoomListener;
    }

    public void setZoomListener(ZoomListener listener) {
        this.zoomListener = listener;
    }

    // ---------------------------------------------------------------------------------------------
    // Drawing

    /**
     * Registers a controller whose drawing stays on screen in every editing mode.
     */
    public void addOverlayDrawer(OverlayDrawer drawer) {
        overlayDrawers.add(drawer);
    }

    /**
     * Both kinds of drawer share one list and are drawn in the order they were added.
     */
    public void addOverlayDrawer(CanvasDrawer drawer) {
        overlayDrawers.add(drawer);
    }

    /**
     * What the LayerManager draws with the layers: the registered drawers, then the tool of the
     * current editing mode on top.
     */
    private final DrawingOverlay overlay = new DrawingOverlay() {
        @Override
        public void draw(Canvas canvas) {
            for (DrawingOverlay drawer : overlayDrawers) {
                // Skipped here if the active tool was also registered, so it is drawn once, last
                // and on top.
                if (drawer != activeController) {
                    drawer.draw(canvas);
                }
            }
            activeController.draw(canvas);
        }

        @Override
        public void draw(Canvas canvas, BitmapLayer layer) {
            // Same order for the per-layer pass that the LayerManager makes.
            for (DrawingOverlay drawer : overlayDrawers) {
                if (drawer != activeController) {
                    drawer.draw(canvas, layer);
                }
            }
            activeController.draw(canvas, layer);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layerManager != null) {
            // Before the layers exist, only the View's own background is drawn.
            layerManager.draw(canvas);
        }
    }

    /**
     * Paints the image area white, under the layers.
     */
    public void drawBackground(Canvas canvas) {
        // Uses getCanvasRect, so the white area follows pan and zoom and needs the layers to
        // exist.
        canvas.drawRect(getCanvasRect(), paperPaint);
    }

    /**
     * Redraws the whole view: at once when immediate, else with the next animation frame. Call
     * with immediate only on the main thread.
     */
    public void refresh(boolean immediate) {
        if (immediate) {
            invalidate();
        } else {
            // The posted form waits for the next display frame, so several calls within one frame
            // cause a single redraw.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Redraws the part of the view inside dirty, in view coordinates.
     */
    public void refresh(RectF dirty, boolean immediate) {
        // roundOut floors left and top and ceils right and bottom, so a dirty span from 10.2 to
        // 20.7 invalidates pixels 10 to 21 and no partly touched pixel is missed.
        dirty.roundOut(invalidRect);
        if (immediate) {
            invalidate(invalidRect);
        } else {
            postInvalidateOnAnimation(invalidRect.left, invalidRect.top, invalidRect.right, invalidRect.bottom);
        }
    }

    public void refresh(Rect dirty) {
        // Takes view coordinates that are already whole pixels, and always invalidates at once.
        invalidate(dirty);
    }

    /**
     * Same as refresh(boolean).
     */
    public void requestRedraw(boolean immediate) {
        refresh(immediate);
    }

    /**
     * Same as refresh(boolean).
     */
    public void requestRender(boolean immediate) {
        refresh(immediate);
    }

    /**
     * Same as refresh(RectF, boolean).
     */
    public void invalidateRegion(RectF dirty, boolean immediate) {
        refresh(dirty, immediate);
    }
}
