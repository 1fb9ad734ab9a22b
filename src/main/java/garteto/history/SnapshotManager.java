/*
 * Keeps an undo/redo history of layer snapshots for a drawing model and moves layer pixel buffers
 * between memory and files in the project folders. Edits come in through saveLayer, reloadLayer
 * and replaceLayerBuffer, which write a layer's pixels to a file keyed by a UUID, and
 * commitSnapshot then pushes the snapshot and persists it in the background. undo and redo step
 * the history, and applySnapshotDiff rebuilds the model's layer list off the main thread before
 * sending per-layer notifications on it. A layer's label holds its current buffer key and its name
 * its original buffer key; loads read the original-buffers folder when the current key equals the
 * original key, and the project root otherwise. pendingCount counts running operations and drives
 * the StateListener callbacks, which are posted to the main looper.
 */
package garteto.history;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Handler;
import android.os.Looper;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.project.ProjectStore;
import com.renlenex.animator.drawing.state.LayerMetaInfo;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.drawing.util.BitmapUtils;
import com.renlenex.animator.drawing.util.SnapshotWriter;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SnapshotManager {

    private static final String TAG = SnapshotManager.class.getSimpleName();

    /**
     * Static, so every SnapshotManager shares one cached thread pool; reloadLayer writes captured
     * buffers on it and getExecutor hands the same pool out.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Both listener sets are HashSets, so adding the same listener twice registers it once, and
     * callback order is unspecified.
     */
    private final Set<SnapshotListener> snapshotListeners;
    private final Set<StateListener> stateListeners;
    /**
     * current() is the snapshot the model is meant to show; the key of the last element of
     * getItems() is also written to the index file.
     */
    private HistoryStack<Snapshot> history;

    private DrawingView drawingView;

    private SnapshotStore bufferIo;
    /**
     * Holds only the task started by reloadLayer; a new reload cancels it, and undo/redo refuse to
     * run while it is unfinished.
     */
    private AsyncTask<Void, Void, ByteBuffer> currentTask;
    /**
     * Bound to the main looper, so listener callbacks and most onDone runnables run on the main
     * thread whatever thread posts them.
     */
    private Handler handler;
    /**
     * Number of operations begun and not yet ended; isBusy reports whether it is non-zero.
     */
    private AtomicInteger pendingCount;

    public interface SnapshotListener {
        public void onSnapshotChanged(SnapshotManager snapshotManager);
    }

    /**
     * onStart is posted on every beginOperation, but onEnd only when the count falls below one.
     * With two overlapping operations the count goes 1, 2, 1, 0, giving two onStart calls and one
     * onEnd.
     */
    public interface StateListener {
        public void onStart();

        public void onEnd();
    }

    public SnapshotManager(DrawingView drawingView, int canvasWidth, int canvasHeight) {
        history = new HistoryStack<Snapshot>(20);

        handler = new Handler(Looper.getMainLooper());
        pendingCount = new AtomicInteger(0);
        stateListeners = new HashSet<StateListener>();
        snapshotListeners = new HashSet<SnapshotListener>();

        this.drawingView = drawingView;

        bufferIo = new SnapshotStore(this);
    }

    /**
     * Adopts the given history as it is, so getCurrentSnapshot, undo and redo continue from that
     * stack's current entry.
     */
    public SnapshotManager(DrawingView drawingView, int canvasWidth, int canvasHeight, HistoryStack<Snapshot> history) {
        handler = new Handler(Looper.getMainLooper());
        pendingCount = new AtomicInteger(0);
        stateListeners = new HashSet<SnapshotManager.StateListener>();
        snapshotListeners = new HashSet<SnapshotManager.SnapshotListener>();

        this.drawingView = drawingView;

        bufferIo = new SnapshotStore(this);
        this.history = history;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public boolean isBusy() {
        return pendingCount.get() != 0;
    }

    /**
     * Returns true unconditionally; the value is what restoreSnapshot tests before doing its work.
     */
    private boolean beginOperation() {
        if (pendingCount.incrementAndGet() >= 1) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    notifyStart();
                }
            });
        }
        return true;
    }

    /**
     * Posts notifyEnd only when this decrement brings the count below one, so listeners see the
     * end of the last overlapping operation rather than of each one.
     */
    private void endOperation() {
        if (pendingCount.decrementAndGet() < 1) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    notifyEnd();
                }
            });
        }
    }

    /**
     * Gives the layer a fresh UUID as both name and label, which marks its current buffer as its
     * original. It then writes its pixels to disk and reports the layer as added. onDone is always
     * posted to the main thread.
     */
    public void saveLayer(Layer layer, Runnable onDone) {
        beginOperation();

        String uuid = UUID.randomUUID().toString();
        layer.setName(uuid);
        layer.setLabel(uuid);

        // Locked bitmap layers are renamed but not written. The operation still finishes here, and
        // onDone is still posted.
        if (layer instanceof BitmapLayer && ((BitmapLayer) layer).isLocked()) {
            if (onDone != null) {
                handler.post(onDone);
            }
            endOperation();
        } else {
            File dest;
            // A camera mask buffer goes to the project root, and any other layer's buffer goes to
            // the original-buffers folder. The file name in both cases is the new UUID.
            if (layer instanceof CameraMaskLayer) {
                dest = drawingView.getModel().getProject().getRootFolder();
            } else {
                dest = drawingView.getModel().getProject().getLayerOrigBuffersFolder();
            }
            bufferIo.saveLayerAsync(new File(dest, uuid), layer, new Runnable() {

                @Override
                public void run() {
                    // Runs on whatever thread SnapshotStore uses for the completion. asLayer
                    // unwraps a camera mask so the model is notified with its underlying bitmap
                    // layer.
                    drawingView.getModel().notifyLayerAdded(asLayer(layer));
                    if (onDone != null) {
                        handler.post(onDone);
                    }
                    endOperation();
                }
            });
        }
    }

    public Snapshot getCurrentSnapshot() {
        return history.current();
    }

    /**
     * Pushes first so that history.current() and getItems() already include the new snapshot when
     * the index text is built. Listeners are notified on the main thread, and the disk writes
     * happen on an AsyncTask.
     */
    public void commitSnapshot(final Snapshot snapshot) {
        history.push(snapshot);
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifySnapshotListeners();
            }
        });
        List<Snapshot> items = history.getItems();
        // Two keys separated by the platform line separator. If the current key is k3 and the last
        // item's key is k5, the index file holds k3 and k5 on two lines.
        final String indexText = history.current().key + System.getProperty("line.separator") + items.get(items.size() - 1).key;
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                // Each snapshot is stored in the project root under a file named by its own key.
                // The index file and the saved history then refer to it by that key.
                File snapshotsFile = new File(drawingView.getModel().getProject().getRootFolder(), snapshot.key);
                SnapshotWriter.writeSnapshot(snapshotsFile, snapshot);
                FileUtils.writeText(drawingView.getModel().getProject().getIndexFile(), indexText);
                ProjectStore.saveHistory(drawingView.getModel().getProject(), new ProjectStore.HistoryHolder(history));
                return null;
            };
        }.execute();
    }

    /**
     * Copies the layer's current pixels in the background and gives them a new UUID label. It
     * commits a snapshot naming that UUID, then writes the pixels to the project root on the
     * shared executor.
     */
    public void reloadLayer(final Layer layer, final Runnable onDone) {

        // Returns silently for a null layer or one not in the model's list; onDone is not run in
        // that case.
        if (layer == null || drawingView.getModel().getLayers().indexOf(layer) == -1) {
            return;
        }

        if (currentTask != null && currentTask.getStatus() != Status.FINISHED) {
            currentTask.cancel(true);
        }

        // The snapshot is taken on the calling thread before the pixel copy, so it records the
        // layer list as it was at this call.
        final Snapshot snapshot = drawingView.getModel().createSnapshot(history.current().key);

        currentTask = new AsyncTask<Void, Void, ByteBuffer>() {

            // Kept in a field rather than only returned, so onCancelled can recycle the buffer
            // when the task is cancelled after obtaining it.
            private ByteBuffer loadedBuffer;

            @Override
            protected void onPostExecute(ByteBuffer result) {
                super.onPostExecute(result);

                final String uuid = UUID.randomUUID().toString();
                layer.setLabel(uuid);
                // A camera mask layer's key lives in cameraLayerInfo. For any other layer, the
                // entry is found by the layer's position in the model list, which relies on
                // layerInfoList having the same order.
                if (layer instanceof CameraMaskLayer) {
                    snapshot.cameraLayerInfo.currentBufferKey = uuid;
                } else {
                    if (drawingView.getModel().getLayers().indexOf(layer) != -1) {
                        snapshot.layerInfoList.get(drawingView.getModel().getLayers().indexOf(layer)).currentBufferKey = uuid;
                    }
                }
                // The snapshot is committed on the main thread before its buffer file exists; the
                // file named uuid is written afterwards on the executor.
                commitSnapshot(snapshot);

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        RandomAccessFile out;
                        try {
                            out = new RandomAccessFile(new File(drawingView.getModel().getProject().getRootFolder(), uuid), "rw");
                            // copyPixelsToBuffer left the position at the end, so the buffer is
                            // rewound before it is written out from the start.
                            result.rewind();
                            SnapshotStore.writeBuffer(result, out);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    drawingView.getModel().notifyLayerAdded(asLayer(layer));
                                    if (onDone != null) {
                                        onDone.run();
                                    }
                                }
                            });
                        } catch (FileNotFoundException e) {
                            // On a missing file only a debug message is logged. notifyLayerAdded
                            // is skipped, but onDone is still posted.
                            AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
                            if (onDone != null) {
                                handler.post(onDone);
                            }
                        }
                    }
                });

            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (loadedBuffer != null) {
                    SnapshotStore.recycleBuffer(loadedBuffer);
                }
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            protected ByteBuffer doInBackground(Void... params) {
                // Sized by the layer's own byte count. The isCancelled check right after lets a
                // reload cancelled during allocation skip the pixel copy.
                loadedBuffer = SnapshotStore.obtainBuffer(layer.getByteCount());
                if (isCancelled()) {
                    return null;
                } else {
                    layer.copyPixelsToBuffer(loadedBuffer);
                    return loadedBuffer;
                }
            }
        };

        currentTask.execute();
    }

    /**
     * Rebuilds the model's layer list from the snapshot synchronously on the calling thread,
     * loading pixels from disk as needed. No listener or layer notifications are sent.
     */
    public void restoreSnapshot(Snapshot s) {
        if (beginOperation()) {
            List<BitmapLayer> bitmapLayers = drawingView.getModel().getLayers();
            // Indexes the current layers by id so layers that survive into the snapshot are
            // reused, not recreated.
            ConcurrentMap<String, BitmapLayer> existingLayersMap = new ConcurrentHashMap<String, BitmapLayer>();
            {
                for (BitmapLayer l : bitmapLayers) {
                    existingLayersMap.put(l.getId(), l);
                }
                // Clears the model's own list in place; the loop below refills it in snapshot
                // order.
                bitmapLayers.clear();
            }

            for (LayerMetaInfo lmi : s.layerInfoList) {
                if (existingLayersMap.containsKey(lmi.key)) {
                    BitmapLayer layer = existingLayersMap.get(lmi.key);
                    bitmapLayers.add(layer);
                    // Pixels are reloaded only when the layer's label differs from the snapshot's
                    // buffer key. A layer already showing that buffer keeps its in-memory pixels.
                    if (!layer.getLabel().equals(lmi.currentBufferKey)) {
                        // Example: with origBufferKey a and currentBufferKey a, the file is a in
                        // the original-buffers folder. With currentBufferKey b, it is b in the
                        // project root.
                        if (lmi.currentBufferKey.equals(lmi.origBufferKey)) {
                            SnapshotStore.loadLayer(layer, new File(drawingView.getModel().getProject().getLayerOrigBuffersFolder(),
                                    lmi.currentBufferKey));
                        } else {
                            SnapshotStore.loadLayer(layer, new File(drawingView.getModel().getProject().getRootFolder(), lmi.currentBufferKey));
                        }

                        layer.setLabel(lmi.currentBufferKey);
                    }
                    layer.setLabel(lmi.currentBufferKey);
                    layer.setBlendMode(lmi.getBlendMode());
                    layer.setVisible(lmi.isVisible);
                } else {
                    // A layer id absent from the model gets a blank bitmap of the model's size.
                    // The snapshot key becomes its id and the original buffer key its name.
                    BitmapLayer layer = BitmapLayer.createBlank(drawingView.getModel().getWidth(), drawingView.getModel().getHeight());
                    layer.setId(lmi.key);
                    existingLayersMap.put(layer.getId(), layer);
                    if (lmi.currentBufferKey.equals(lmi.origBufferKey)) {
                        SnapshotStore.loadLayer(layer, new File(drawingView.getModel().getProject().getLayerOrigBuffersFolder(),
                                lmi.currentBufferKey));
                    } else {
                        SnapshotStore.loadLayer(layer, new File(drawingView.getModel().getProject().getRootFolder(), lmi.currentBufferKey));
                    }
                    layer.setName(lmi.origBufferKey);
                    layer.setLabel(lmi.currentBufferKey);
                    layer.setBlendMode(lmi.getBlendMode());
                    layer.setVisible(lmi.isVisible);
                    bitmapLayers.add(layer);
                }
            }
            // The snapshot must list at least one layer, because get(0) on an empty list throws
            // IndexOutOfBoundsException.
            drawingView.getModel().setSelectedLayer(bitmapLayers.get(0));
            endOperation();
        }
    }

    /**
     * s is the snapshot to show and currentSnapshot describes the model before the change. Layers
     * are loaded in the background, then the list is swapped and differences are reported on the
     * main thread.
     */
    private void applySnapshotDiff(final Snapshot s, final Snapshot currentSnapshot) {

        beginOperation();

        List<Snapshot> items = history.getItems();
        // The index text is built from the history position already moved by undo or redo, so the
        // file records the new current key.
        final String indexText = history.current().key + System.getProperty("line.separator") + items.get(items.size() - 1).key;
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                FileUtils.writeText(drawingView.getModel().getProject().getIndexFile(), indexText);
                return null;
            };
        }.execute();

        // The copy only seeds existingLayersMap and is then emptied. The background task refills
        // it in the new order, leaving the model's list untouched until onPostExecute.
        final List<BitmapLayer> diffLayers = new ArrayList<BitmapLayer>(drawingView.getModel().getLayers());
        final ConcurrentMap<String, BitmapLayer> existingLayersMap = new ConcurrentHashMap<String, BitmapLayer>();
        {
            for (BitmapLayer l : diffLayers) {
                existingLayersMap.put(l.getId(), l);
            }
        }

        // Captured before the rebuild so the selection can be kept if that layer is still present
        // afterwards.
        final BitmapLayer selectedLayer = drawingView.getModel().getSelectedLayer();
        diffLayers.clear();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Same reuse-or-create and folder rules as restoreSnapshot, but run on the
                // AsyncTask's background thread, and the results go into diffLayers.
                for (LayerMetaInfo lmi : s.layerInfoList) {
                    if (existingLayersMap.containsKey(lmi.key)) {
                        BitmapLayer layer = existingLayersMap.get(lmi.key);
                        diffLayers.add(layer);
                        if (!layer.getLabel().equals(lmi.currentBufferKey)) {
                            if (lmi.currentBufferKey.equals(lmi.origBufferKey)) {
                                SnapshotStore.loadLayer(layer, new File(drawingView.getModel().getProject().getLayerOrigBuffersFolder(),
                                        lmi.currentBufferKey));
                            } else {
                                SnapshotStore.loadLayer(layer, new File(drawingView.getModel().getProject().getRootFolder(), lmi.currentBufferKey));
                            }
                            layer.setLabel(lmi.currentBufferKey);
                        }
                        layer.setLabel(lmi.currentBufferKey);
                        layer.setBlendMode(lmi.getBlendMode());
                        layer.setVisible(lmi.isVisible);
                    } else {
                        BitmapLayer layer = BitmapLayer.createBlank(drawingView.getModel().getWidth(), drawingView.getModel()
                                .getHeight());
                        layer.setId(lmi.key);
                        existingLayersMap.put(layer.getId(), layer);
                        if (lmi.currentBufferKey.equals(lmi.origBufferKey)) {
                            SnapshotStore.loadLayer(layer,
                                    new File(drawingView.getModel().getProject().getLayerOrigBuffersFolder(), lmi.currentBufferKey));
                        } else {
                            SnapshotStore.loadLayer(layer, new File(drawingView.getModel().getProject().getRootFolder(), lmi.currentBufferKey));
                        }
                        layer.setLabel(lmi.currentBufferKey);
                        layer.setBlendMode(lmi.getBlendMode());
                        layer.setName(lmi.origBufferKey);
                        layer.setVisible(lmi.isVisible);
                        diffLayers.add(layer);
                    }
                }

                final Layer cameraLayer = drawingView.getModel().getCameraMaskLayer();
                // The camera layer reloads only when the snapshot records camera info and its
                // buffer key differs from the layer's label.
                if (drawingView.getModel().getCameraMaskLayer() != null && s.cameraLayerInfo != null) {
                    if (!cameraLayer.getLabel().equals(s.cameraLayerInfo.currentBufferKey)) {
                        if (s.cameraLayerInfo.currentBufferKey.equals(s.cameraLayerInfo.origBufferKey)) {
                            SnapshotStore.loadLayer(cameraLayer, new File(drawingView.getModel().getProject().getLayerOrigBuffersFolder(),
                                    s.cameraLayerInfo.currentBufferKey));
                        } else {
                            SnapshotStore.loadLayer(cameraLayer, new File(drawingView.getModel().getProject().getRootFolder(),
                                    s.cameraLayerInfo.currentBufferKey));
                        }
                        cameraLayer.setLabel(s.cameraLayerInfo.currentBufferKey);
                    }
                } else if (cameraLayer != null && s.cameraLayerInfo == null) {
                    // With no camera info in the target snapshot, the label is reset to the
                    // layer's name, taking it back to its original buffer before the reload.
                    cameraLayer.setLabel(cameraLayer.getName());
                    if (cameraLayer.getName().equals(cameraLayer.getLabel())) {
                        SnapshotStore.loadLayer(cameraLayer, new File(drawingView.getModel().getProject().getLayerOrigBuffersFolder(),
                                cameraLayer.getLabel()));
                    } else {
                        SnapshotStore.loadLayer(cameraLayer, new File(drawingView.getModel().getProject().getRootFolder(), cameraLayer.getLabel()));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs on the main thread. A camera layer reset to its original buffer is reported
                // as added before the layer list is replaced.
                final Layer cameraLayer = drawingView.getModel().getCameraMaskLayer();
                if (cameraLayer != null && s.cameraLayerInfo == null) {
                    drawingView.getModel().notifyLayerAdded(asLayer(cameraLayer));
                }

                // The model list is replaced in place, so other holders of that list see the new
                // order.
                drawingView.getModel().getLayers().clear();
                drawingView.getModel().getLayers().addAll(diffLayers);

                // All per-layer notifications, the selection fallback and endOperation are inside
                // this branch, so they run only when a previous snapshot was supplied.
                if (currentSnapshot != null) {
                    boolean needReordering = false;
                    // compare each layer's position in the new snapshot with its position in the old one
                    int index = 0, oldIndex = 0;
                    for (LayerMetaInfo l : s.layerInfoList) {
                        LayerMetaInfo oldLayer = null;
                        for (LayerMetaInfo oldl : currentSnapshot.layerInfoList) {
                            if (oldl.key.equals(l.key)) {
                                oldLayer = oldl;
                                // Example: new order [A, B] and old order [B, A]. A sits at index
                                // 0 in the new list and is found at oldIndex 1, so reordering is
                                // flagged.
                                if (!needReordering && index != oldIndex) {
                                    needReordering = true;
                                    break;
                                }
                                break;
                            }
                            // oldIndex counts the old entries passed before the match, which is
                            // the matched layer's old position. It is reset to 0 for each new
                            // layer.
                            oldIndex++;
                        }

                        // Each differing property makes its own call, so one layer can get
                        // notifyLayerUpdated up to three times.
                        if (oldLayer != null) {
                            Layer layer = existingLayersMap.get(l.key);
                            // A changed buffer key means new pixels. That is reported through
                            // notifyLayerAdded, not notifyLayerUpdated.
                            if (!oldLayer.currentBufferKey.equals(l.currentBufferKey)) {
                                drawingView.getModel().notifyLayerAdded(asLayer(layer));
                            }
                            if (oldLayer.opacity != l.opacity) {
                                drawingView.getModel().notifyLayerUpdated(asLayer(layer));
                            }
                            if (oldLayer.getBlendMode() != l.getBlendMode()) {
                                drawingView.getModel().notifyLayerUpdated(asLayer(layer));
                            }
                            if (oldLayer.isVisible != l.isVisible) {
                                drawingView.getModel().notifyLayerUpdated(asLayer(layer));
                            }
                        } else {
                            // A key missing from the old snapshot is a new layer. It comes from
                            // the map because the background pass added every created layer there.
                            BitmapLayer layer = existingLayersMap.get(l.key);
                            drawingView.getModel().notifyLayerInserted(layer);
                        }
                        index++;
                        oldIndex = 0;
                    }
                    // Reports layers present before but absent now. existingLayersMap still holds
                    // them because it was built from the model's previous list.
                    for (LayerMetaInfo n : currentSnapshot.layerInfoList) {
                        LayerMetaInfo newLayer = null;
                        for (LayerMetaInfo oldl : s.layerInfoList) {
                            if (oldl.key.equals(n.key)) {
                                newLayer = oldl;
                                break;
                            }
                        }
                        if (newLayer == null) {
                            BitmapLayer layer = existingLayersMap.get(n.key);
                            drawingView.getModel().notifyLayerRemoved(layer);
                        }
                    }

                    if (currentSnapshot.cameraLayerInfo != null && s.cameraLayerInfo == null) {
                        drawingView.getModel().removeCameraLayer();
                    }

                    notifySnapshotListeners();

                    // When the previous selection is gone, the last entry of the new list is
                    // selected, which requires the new list to be non-empty.
                    if (!diffLayers.contains(selectedLayer)) {
                        BitmapLayer topLayer = diffLayers.get(diffLayers.size() - 1);
                        drawingView.getModel().setSelectedLayer(topLayer);
                    }
                    if (needReordering) {
                        drawingView.getModel().notifyLayerOrderChanged();
                    }
                    endOperation();
                }
            }
        }.execute();

    }

    /**
     * Returns false and leaves the history untouched while a reloadLayer task is unfinished.
     * Otherwise it steps back and applies the difference asynchronously.
     */
    public boolean undo() {
        if (currentTask != null && currentTask.getStatus() != Status.FINISHED) {
            return false;
        }
        history.undo();
        // createSnapshot(null) captures the model as it is before the diff, and that serves as the
        // old side of the comparison.
        applySnapshotDiff(history.current(), drawingView.getModel().createSnapshot(null));
        return true;
    }

    /**
     * A CameraMaskLayer is unwrapped to the bitmap layer it returns, and any other layer is cast
     * to BitmapLayer. A layer of another type would throw ClassCastException here.
     */
    private BitmapLayer asLayer(Layer layer) {
        if (layer instanceof CameraMaskLayer) {
            return ((CameraMaskLayer) layer).getLayer();
        }
        return (BitmapLayer) layer;
    }

    /**
     * Needs more than one stored snapshot.
     */
    public boolean canUndo() {
        return history.size() > 1;
    }

    public boolean redo() {
        if (currentTask != null && currentTask.getStatus() != Status.FINISHED) {
            return false;
        }
        history.redo();
        applySnapshotDiff(history.current(), drawingView.getModel().createSnapshot(null));
        return true;
    }

    public boolean canRedo() {
        return history.redoCount() > 0;
    }

    /**
     * Takes the layer back to its original buffer by setting its label to its name and loading
     * that file asynchronously. On completion it notifies the model, commits a snapshot and posts
     * onDone. With a null name nothing happens, and onDone is not run.
     */
    public void replaceLayerBuffer(Layer layer, Runnable onDone) {
        if (layer.getName() != null) {
            beginOperation();
            layer.setLabel(layer.getName());
            bufferIo.loadLayerAsync(layer, new File(drawingView.getModel().getProject().getLayerOrigBuffersFolder(), layer.getLabel()),
                    new Runnable() {

                        @Override
                        public void run() {
                            drawingView.getModel().notifyLayerAdded(asLayer(layer));
                            // The new snapshot is built with the current history key and pushed
                            // through commitSnapshot, so the revert itself becomes an undoable
                            // step.
                            commitSnapshot(drawingView.getModel().createSnapshot(history.current().key));
                            endOperation();
                            if (onDone != null) {
                                handler.post(onDone);
                            }
                        }
                    });
        }
    }

    /**
     * Overwrites the layer's original buffer file with the bitmap. Then, for each distinct buffer
     * the layer has in the history, it composites that stored buffer over the bitmap and writes
     * the result back to the same file. Finally it reloads the layer's current buffer.
     */
    public void writeBitmapToLayer(BitmapLayer srcLayer, Bitmap bitmap) {
        // Sized from the bitmap: a 100×50 ARGB_8888 bitmap has 400 row bytes, giving 20000 bytes.
        // Every stored buffer read into it is expected to fit that size.
        ByteBuffer buffer = SnapshotStore.obtainBuffer(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(new File(drawingView.getModel().getProject().getLayerOrigBuffersFolder(), srcLayer.getName()), "rw");
            BitmapUtils.writeBuffer(buffer, accessFile);
        } catch (FileNotFoundException e) {
            AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
                }
            }
        }

        // Two scratch bitmaps of the input's size: layerBmp receives a stored buffer, and
        // resultLayerBmp receives the composite drawn through drawCanvas.
        Bitmap resultLayerBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
        Bitmap layerBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(resultLayerBmp);
        // Keys already rewritten; several snapshots often share a buffer key, and each file must
        // be composited only once.
        List<String> buffers = new ArrayList<String>();

        for (Snapshot s : history.getItems()) {

            String currentBuffer = null;
            boolean isOrigBuffer = false;
            // Looks up this layer's entry by id. A snapshot without the layer leaves currentBuffer
            // null and is skipped below.
            for (LayerMetaInfo lmi : s.layerInfoList) {
                if (!lmi.key.equals(srcLayer.getId())) {
                    continue;
                }

                currentBuffer = lmi.currentBufferKey;
                // Decides the folder as the loads do: a key equal to the original key is in the
                // original-buffers folder, and any other is in the project root.
                isOrigBuffer = lmi.currentBufferKey.equals(lmi.origBufferKey);
                break;
            }

            if (currentBuffer == null || buffers.contains(currentBuffer)) {
                continue;
            }

            buffers.add(currentBuffer);

            drawCanvas.drawBitmap(bitmap, 0, 0, null);

            File file;
            try {
                file = new File(isOrigBuffer ? drawingView.getModel().getProject().getLayerOrigBuffersFolder() : drawingView.getModel().getProject()
                        .getRootFolder(), currentBuffer);
                accessFile = new RandomAccessFile(file, "rw");
                buffer.rewind();
                SnapshotStore.readBuffer(buffer, accessFile);

                buffer.rewind();
                layerBmp.copyPixelsFromBuffer(buffer);
                // Clearing first makes the result the bitmap with the stored pixels drawn on top
                // of it. A null Paint draws with the default source-over blending.
                drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                drawCanvas.drawBitmap(bitmap, 0, 0, null);
                drawCanvas.drawBitmap(layerBmp, 0, 0, null);
                buffer.rewind();
                // The composite replaces the buffer's contents and is written back under the same
                // key, so history entries keep pointing at the same file.
                resultLayerBmp.copyPixelsToBuffer(buffer);
                buffer.rewind();

                accessFile = new RandomAccessFile(
                        new File(isOrigBuffer ? drawingView.getModel().getProject().getLayerOrigBuffersFolder() : drawingView.getModel().getProject()
                                .getRootFolder(), currentBuffer), "rw");
                BitmapUtils.writeBuffer(buffer, accessFile);

            } catch (FileNotFoundException e) {
                AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
            } finally {
                if (accessFile != null) {
                    try {
                        accessFile.close();
                    } catch (IOException e) {
                        AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
                    }
                }
            }
        }
        // Reloads the layer's current buffer, which the loop may have just rewritten, so the
        // in-memory pixels match the disk.
        if (srcLayer.getName().equals(srcLayer.getLabel())) {
            SnapshotStore.loadLayer(srcLayer, new File(drawingView.getModel().getProject().getLayerOrigBuffersFolder(), srcLayer.getLabel()));
        } else {
            SnapshotStore.loadLayer(srcLayer, new File(drawingView.getModel().getProject().getRootFolder(), srcLayer.getLabel()));
        }
        // Both scratch bitmaps are recycled once all buffers are written.
        resultLayerBmp.recycle();
        layerBmp.recycle();
    }

    public void clearBuffers() {
        bufferIo.releaseBuffers();

    }

    /**
     * Called only from runnables posted to the main-thread handler and from applySnapshotDiff's
     * onPostExecute, so listeners run on the main thread.
     */
    private void notifySnapshotListeners() {
        for (SnapshotListener listener : snapshotListeners) {
            listener.onSnapshotChanged(this);
        }
    }

    public void addSnapshotListener(SnapshotListener listener) {
        snapshotListeners.add(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void notifyStart() {
        for (StateListener listener : stateListeners) {
            listener.onStart();
        }
    }

    public void notifyEnd() {
        for (StateListener listener : stateListeners) {
            listener.onEnd();
        }
    }

    /**
     * Delegates to HistoryStack.trimToCurrent to cut the stack back to its current snapshot.
     */
    public void clearHistory() {
        history.trimToCurrent();
    }
}
