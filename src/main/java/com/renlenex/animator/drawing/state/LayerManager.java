/*
 * Keeps the ordered list of bitmap layers behind a drawing view, paints them onto a canvas, and
 * records layer changes for video generation. Adding layers, or changing a layer's opacity, blend
 * mode or visibility, logs an action with the ActionCollector singleton; adding layers also
 * commits a snapshot to the SnapshotManager built in the constructor. Drawing walks the list in
 * order, so later layers land over earlier ones. The pass is split around a camera mask layer when
 * one is set, and an optional overlay is drawn last. The snapshot engine's start and end callbacks
 * turn touch input off and back on. Registered listeners hear about changes through the notify
 * methods.
 */
package com.renlenex.animator.drawing.state;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.drawing.DrawingOverlay;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.BlendMode;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.videogenerator.ActionCollector;
import com.renlenex.animator.videogenerator.actions.LayerAdditionAction;
import com.renlenex.animator.videogenerator.actions.LayerConfigChangeAction;
import com.renlenex.animator.videogenerator.layer.LayerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import garteto.history.HistoryStack;
import garteto.history.SnapshotManager;

/**
 * As the engine's state listener, it blocks touch while the engine works and restores touch when
 * the engine finishes.
 */
public class LayerManager implements SnapshotManager.StateListener {

    /**
     * Used when a layer's own paint is already attached to an offscreen layer by saveLayer, so the
     * layer's blend and opacity are applied once, when that offscreen layer is merged back.
     */
    private static final Paint defaultPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final String tag = LayerManager.class.getSimpleName();
    private final SnapshotManager engine;
    private final DrawingView view;
    private final int width;
    private final int height;
    private BitmapLayer selectedLayer;
    private DrawingView.DrawingMode drawingMode;
    private DrawingView.EditingMode editingMode;
    private DrawingOverlay overlay;
    private boolean dirty;
    private boolean interactive;
    private Project project;
    /**
     * A shared one-pixel scratch surface where compositeColorAt blends sampled colors; being
     * static, every LayerManager uses the same pixel.
     */
    private static final Bitmap pixelBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private static final Canvas pixelCanvas = new Canvas(pixelBitmap);
    /**
     * List order is draw order: index 0 is painted first and each later layer is painted over it.
     */
    private List<BitmapLayer> layers = new ArrayList<BitmapLayer>();
    private CameraMaskLayer cameraMaskLayer;
    private final Set<LayerChangeListener> listeners = new HashSet<LayerChangeListener>();

    public LayerManager(DrawingView view, Project project, int width, int height) {
        this.view = view;
        this.project = project;
        engine = new SnapshotManager(view, width, height);
        this.width = width;
        this.height = height;

        initialize();
    }

    /**
     * Same setup as the other constructor, but the engine reuses the given history instead of
     * starting empty.
     */
    public LayerManager(DrawingView view, Project project, int width, int height, HistoryStack<Snapshot> history) {
        this.view = view;
        this.project = project;
        engine = new SnapshotManager(view, width, height, history);
        this.width = width;
        this.height = height;

        initialize();
    }

    private void initialize() {

        // The project must be set before this runs; the third argument tells the collector whether
        // the project already holds recorded actions.
        ActionCollector.getInstance().init(
                getProject().getActionsFile(),
                getProject().getActionsInfoFile(),
                getProject().containsActions()
        );

        engine.addStateListener(this);
        // Any snapshot change, including undo and redo, forces a full redraw of the view.
        engine.addSnapshotListener(new SnapshotManager.SnapshotListener() {
            @Override
            public void onSnapshotChanged(SnapshotManager manager) {
                view.refresh(true);
            }
        });

        dirty = false;
        interactive = true;
    }

    public Project getProject() {
        return project;
    }

    public DrawingView.EditingMode getEditingMode() {
        return this.editingMode;
    }

    public void setEditingMode(DrawingView.EditingMode editingMode) {
        this.editingMode = editingMode;
    }

    public DrawingView.DrawingMode getDrawingMode() {
        return this.drawingMode;
    }

    public void setDrawingMode(DrawingView.DrawingMode drawingMode) {
        this.drawingMode = drawingMode;
    }

    public void setOverlay(DrawingOverlay overlay) {
        this.overlay = overlay;
    }

    public BitmapLayer getSelectedLayer() {
        return this.selectedLayer;
    }

    public void setSelectedLayer(BitmapLayer layer) {
        // Selecting the already-selected layer again notifies no one.
        if (layer != this.selectedLayer) {
            this.selectedLayer = layer;
            notifySelectedLayerChanged(this.selectedLayer);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<BitmapLayer> getUnmodifiableLayers() {
        // A read-only view of the live list, so it reflects later additions and reorders.
        return Collections.unmodifiableList(layers);
    }

    /**
     * Returns the live list itself; reordering it changes draw order directly, and only
     * notifyLayerOrderChanged then redraws the view.
     */
    public List<BitmapLayer> getLayers() {
        return layers;
    }

    /**
     * Layer ids must parse as UUIDs, or UUID.fromString throws. Each addition action starts with
     * no image path. The path is filled in and the action updated once the engine's save callback
     * runs. One snapshot with no previous key is committed after all layers are added, even when
     * none are passed.
     */
    public void addLayers(BitmapLayer... newLayers) {
        for (final BitmapLayer layer : newLayers) {
            layers.add(layer);
            notifyLayerInserted(layer);
            final LayerAdditionAction action = new LayerAdditionAction(UUID.fromString(layer.getId()), null, null);
            ActionCollector.getInstance().addAction(action);
            engine.saveLayer(layer, new Runnable() {
                @Override
                public void run() {
                    action.setImageBufferPath(layer.getLabel());
                    ActionCollector.getInstance().updateAction(action);
                }
            });

        }

        engine.commitSnapshot(createSnapshot(null));
    }

    /**
     * Commits a new snapshot made on top of the current one.
     */
    public void pushSnapshot() {
        // Requires a current snapshot, for example one committed by addLayers; the new snapshot
        // records the current key as its own key.
        engine.commitSnapshot(createSnapshot(engine.getCurrentSnapshot().key));
    }

    /**
     * The runnable is handed to the engine with the reloaded layer; the overload below passes
     * null.
     */
    public void applyLayerChange(Layer newLayer, Runnable actionCreator) {
        engine.reloadLayer(newLayer, actionCreator);
    }

    public void applyLayerChange(Layer newLayer) {
        engine.reloadLayer(newLayer, null);
    }

    public CameraMaskLayer getCameraMaskLayer() {
        return cameraMaskLayer;
    }

    public void removeCameraLayer() {
        // Only the reference is dropped: draw falls back to the normal path, and later snapshots
        // record no mask.
        cameraMaskLayer = null;
    }

    public void setLayerOpacity(BitmapLayer layer, int opacity) {
        layer.setOpacity(opacity);
        // The action carries the whole config read back from the layer, not just the changed
        // field, tagged with the current snapshot key.
        LayerConfig layerConfig = new LayerConfig(layer.getBlendMode(), layer.getOpacity(), layer.isVisible());
        ActionCollector.getInstance().addAction(new LayerConfigChangeAction(UUID.fromString(layer.getId()), layerConfig, engine.getCurrentSnapshot().key));
        notifyLayerUpdated(layer);
    }

    public void setLayerBlendMode(BitmapLayer layer, BlendMode blendMode) {
        // A null layer is ignored here, and no action is recorded for it.
        if (layer != null) {
            layer.setBlendMode(blendMode);
            LayerConfig layerConfig = new LayerConfig(layer.getBlendMode(), layer.getOpacity(), layer.isVisible());
            ActionCollector.getInstance().addAction(new LayerConfigChangeAction(UUID.fromString(layer.getId()), layerConfig, engine.getCurrentSnapshot().key));
            notifyLayerUpdated(layer);
        }
    }

    public void setLayerVisible(BitmapLayer layer, boolean visible) {
        layer.setVisible(visible);
        LayerConfig layerConfig = new LayerConfig(layer.getBlendMode(), layer.getOpacity(), layer.isVisible());
        ActionCollector.getInstance().addAction(new LayerConfigChangeAction(UUID.fromString(layer.getId()), layerConfig, engine.getCurrentSnapshot().key));
        notifyLayerUpdated(layer);
    }

    public void draw(Canvas canvas) {

        // The mask path is taken only while the mask's layer is visible and still in the list; it
        // paints neither the background nor the extra offscreen layer used below.
        if (cameraMaskLayer != null
                && cameraMaskLayer.getLayer().isVisible()
                && layers.contains(cameraMaskLayer.getLayer())) {

            drawWithCameraMask(canvas);
        } else {
            view.drawBackground(canvas);
            // Blend modes then combine layers against a transparent offscreen layer rather than
            // against the background, and the result is merged onto the background on restore.
            final boolean requiresOffscreenLayer = requiresOffscreenLayer();
            if (requiresOffscreenLayer) {
                canvas.saveLayer(0, 0, view.getWidth(), view.getHeight(), null, Canvas.ALL_SAVE_FLAG);
            }

            drawLayers(canvas);

            if (requiresOffscreenLayer) {
                canvas.restore();
            }
        }
    }


    private void drawLayers(Canvas canvas) {
        BitmapLayer topLayer = findTopVisibleLayer();
        // draw all layers
        for (BitmapLayer previewLayer : layers) {
            if (previewLayer.isVisible()) {
                drawLayer(canvas, previewLayer, previewLayer != topLayer);
            }
        }

        // draw overlay
        canvas.save();
        // The save and restore keep any canvas state the overlay changes from reaching later
        // drawing.
        if (overlay != null) {
            overlay.draw(canvas);
        }
        canvas.restore();
    }

    private void drawWithCameraMask(Canvas canvas) {

        // ABOVE keeps the index, so the mask is painted after its layer; BELOW moves it one back,
        // so the mask goes under it. With three layers and the mask's layer at index 1, ABOVE
        // paints 0, 1, mask, 2 and BELOW paints 0, mask, 1, 2; at index 0 with BELOW the first
        // loop paints nothing.
        int selectedMaskIndex = layers.indexOf(cameraMaskLayer.getLayer());
        switch (cameraMaskLayer.getPlacement()) {
            case ABOVE:
                // do nothing
                break;
            case BELOW:
                selectedMaskIndex--;
                break;
        }

        BitmapLayer topLayer = findTopVisibleLayer();

        // draw layers up to the camera mask
        for (int i = 0; i <= selectedMaskIndex; i++) {
            BitmapLayer layer = layers.get(i);
            if (layer.isVisible()) {
                drawLayer(canvas, layer, layer != topLayer);
            }
        }

        // draw camera mask
        view.getViewTransform().applyTo(canvas);
        cameraMaskLayer.draw(canvas);
        canvas.restore();

        // draw layers after the camera mask
        for (int i = selectedMaskIndex + 1; i < layers.size(); i++) {
            BitmapLayer layer = layers.get(i);
            if (layer.isVisible()) {
                drawLayer(canvas, layer, layer != topLayer);
            }
        }


        // draw overlay
        canvas.save();
        if (overlay != null) {
            overlay.draw(canvas);
        }
        canvas.restore();
    }

    private void drawLayer(Canvas canvas, BitmapLayer previewLayer, boolean isTopLayer) {
        // When the view needs compositing, the layer's paint goes to saveLayer and the bitmap is
        // drawn inside with defaultPaint; otherwise the layer draws straight onto the canvas with
        // its own paint.
        final boolean needLayerRestore = requiresSaveLayer(previewLayer);
        // Only the first visible layer in list order is drawn without its blend mode, since
        // nothing lies under it to blend with. Every layer gets its blend mode back at the end of
        // this method.
        previewLayer.setBlendEnabled(isTopLayer);

        if (needLayerRestore) {
            canvas.saveLayer(0, 0, view.getWidth(), view.getHeight(), previewLayer.getPaint(), Canvas.ALL_SAVE_FLAG);
        }
        view.getViewTransform().applyTo(canvas);

        if (needLayerRestore) {
            previewLayer.drawWithPaint(canvas, defaultPaint);
        } else {
            previewLayer.draw(canvas);
        }
        canvas.restore();

        canvas.save();
        // The per-layer overlay is drawn before the offscreen layer is restored, so it is merged
        // together with that layer.
        if (overlay != null) {
            overlay.draw(canvas, previewLayer);
        }
        canvas.restore();

        if (needLayerRestore) {
            canvas.restore();
        }

        previewLayer.setBlendEnabled(true);
    }

    private boolean requiresOffscreenLayer() {
        // An empty or single-layer list never needs one. For example, two layers where one uses a
        // non-NORMAL mode return true, while a single layer in any mode returns false.
        if (layers.size() <= 1) {
            return false;
        }
        for (BitmapLayer layer : layers) {
            if (layer.getBlendMode() != BlendMode.NORMAL) {
                return true;
            }
        }
        return false;
    }

    private boolean requiresSaveLayer(BitmapLayer layer) {
        return view.needsLayerCompositing(layer);
    }

    /**
     * Rebuilds one composited pixel by replaying every visible layer's color at the point onto the
     * scratch pixel, in list order, with each layer's PorterDuff mode, or the default mode when
     * that is null.
     */
    public int compositeColorAt(int x, int y) {
        final int compositeColor;
        try {
            int argb;
            pixelBitmap.eraseColor(Color.TRANSPARENT);
            for (BitmapLayer layer : layers) {
                if (!layer.isVisible()) {
                    continue;
                }
                int color = layer.getPixel(x, y);
                // The sampled alpha is scaled by the layer opacity over 255: alpha 200 at opacity
                // 128 gives 200 * 128 / 255 = 100.39, truncated to 100.
                int alpha = (int) (Color.alpha(color) * layer.getOpacity() / 255f);
                argb = alpha << 24 | (0x00ffffff & color);
                PorterDuff.Mode mode = layer.getBlendMode().getMode();

                if (mode == null) {
                    pixelCanvas.drawColor(argb);
                } else {
                    pixelCanvas.drawColor(argb, mode);
                }
            }
            // Alpha is forced to opaque, so a pixel that stays fully transparent, for example when
            // no layer is visible, comes back as opaque black.
            compositeColor = 0xFF000000 | (0x00FFFFFF & pixelBitmap.getPixel(0, 0));

        } catch (Exception e) {
            // Any failure while sampling or blending is logged and reported as black instead of
            // being thrown.
            AnimatorLog.debug(tag, "Got unexpected exception: " + e.getMessage());
            return Color.BLACK;
        }

        return compositeColor;
    }

    /**
     * The first visible layer in list order, which is painted first; null when none is visible, in
     * which case no layer gets drawn anyway.
     */
    private BitmapLayer findTopVisibleLayer() {
        for (BitmapLayer previewLayer : layers) {
            if (previewLayer.isVisible()) {
                return previewLayer;
            }
        }
        return null;
    }


    public void setLayerBitmap(BitmapLayer layer, Bitmap bitmap) {
        // The pixels are written through the engine, not set on the layer directly.
        engine.writeBitmapToLayer(layer, bitmap);
    }

    public SnapshotManager getEngine() {
        return engine;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void enableInteraction() {
        view.enableTouch();
        interactive = true;
    }

    public void disableInteraction() {
        view.disableTouch();
        interactive = false;
    }

    public void release() {
        // History is cleared before the layer bitmaps are recycled; the recycled layers stay in
        // the list afterward.
        engine.clearHistory();
        for (BitmapLayer layer : layers) {
            layer.recycle();
        }
    }

    /**
     * The snapshot engine calls this whenever a layer's pixels were saved to a new buffer: after a
     * drawing change, an added layer, or an undo or redo that changed them.
     */
    public void notifyLayerAdded(BitmapLayer layer) {
        for (LayerChangeListener listener : listeners) {
            listener.onLayerAdded(layer);
        }
    }

    public void notifyLayerUpdated(BitmapLayer layer) {
        for (LayerChangeListener listener : listeners) {
            listener.onLayerUpdated(layer);
        }
    }

    public void notifyLayerRemoved(BitmapLayer layer) {
        for (LayerChangeListener listener : listeners) {
            listener.onLayerRemoved(layer);
        }
    }

    public void notifyLayerInserted(BitmapLayer layer) {
        for (LayerChangeListener listener : listeners) {
            listener.onLayerInserted(layer);
        }
    }

    public void notifySelectedLayerChanged(BitmapLayer layer) {
        for (LayerChangeListener listener : listeners) {
            listener.onSelectedLayerChanged(layer);
        }
    }

    public void notifyDrawingStarted() {
        for (LayerChangeListener listener : listeners) {
            listener.onDrawingStarted();
        }
    }

    public void notifyDrawingStopped() {
        for (LayerChangeListener listener : listeners) {
            listener.onDrawingStopped();
        }
    }

    /**
     * The listeners have no callback for a new order, so only the view is redrawn in that order.
     */
    public void notifyLayerOrderChanged() {
        // Listeners get no callback here, so only the view redraws in the new order.
        view.refresh(true);
    }

    public void addListener(LayerChangeListener l) {
        // Listeners are kept in a set, so adding one twice registers it once, and callbacks arrive
        // in no fixed order.
        listeners.add(l);
    }

    @Override
    public void onEnd() {
        // The snapshot engine signals the end of its work here; touch comes back on.
        enableInteraction();
    }

    @Override
    public void onStart() {
        // The snapshot engine signals the start of its work here; touch stays off until onEnd.
        disableInteraction();
    }

    public Snapshot createSnapshot(String key) {
        // Each layer's meta info is captured in list order, so a snapshot also records the draw
        // order.
        List<LayerMetaInfo> layerMetaInfoList = new ArrayList<LayerMetaInfo>();
        for (BitmapLayer layer : layers) {
            layerMetaInfoList.add(layer.toMetaInfo());
        }

        // The selected index comes from indexOf, giving -1 when nothing is selected or the
        // selected layer is not in the list; the mask meta info is null when no camera mask is
        // set.
        return cameraMaskLayer != null
                ? new Snapshot(key, layerMetaInfoList, cameraMaskLayer.toMetaInfo(), System.currentTimeMillis(), layers.indexOf(getSelectedLayer()))
                : new Snapshot(key, layerMetaInfoList, null, System.currentTimeMillis(), layers.indexOf(getSelectedLayer()));

    }

    /**
     * addLayers fires onLayerInserted before committing its snapshot; the other callbacks fire
     * from the matching notify methods.
     */
    public interface LayerChangeListener {
        void onLayerAdded(BitmapLayer layer);

        void onLayerUpdated(BitmapLayer layer);

        void onLayerRemoved(BitmapLayer layer);

        void onLayerInserted(BitmapLayer layer);

        void onSelectedLayerChanged(BitmapLayer layer);

        void onDrawingStarted();

        void onDrawingStopped();
    }
}
