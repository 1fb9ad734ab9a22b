/*
 * Moves layer pixels between layers and raw files, either on the calling thread or on the executor
 * that the SnapshotManager supplies, and rebuilds a project's undo history from its index file.
 * Pixel transfers go through native buffers taken from a static pool that recycleBuffer caps at
 * three, shared by all instances. The async methods do the file work on the executor and then run
 * the completion callback on that same thread. loadHistory follows previousSnapshotKey links back
 * from the latest snapshot and returns the chain oldest first, with the current snapshot selected.
 */
package garteto.history;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.common.ImageOpCommon;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.drawing.util.BitmapUtils;
import com.renlenex.animator.drawing.util.ObjectFileUtils;
import com.renlenex.animator.photo.exception.InvalidIndexFileException;
import com.renlenex.animator.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnapshotStore {

    private static final String LOG_TAG = SnapshotStore.class.getSimpleName();
    /**
     * Buffers are taken and returned from both the caller's thread and executor threads, so the
     * pool is a copy-on-write list.
     */
    private static final List<ByteBuffer> bufferPool = new CopyOnWriteArrayList<>();

    private final SnapshotManager executorProvider;

    public SnapshotStore(SnapshotManager executorProvider) {
        this.executorProvider = executorProvider;
    }

    public void saveLayerAsync(final File file, final Layer layer, final Runnable onDone) {
        // The pixels are copied before this method returns, so later edits to the layer do not
        // change what gets written.
        final ByteBuffer buffer = obtainBuffer(layer.getByteCount());
        layer.copyPixelsToBuffer(buffer);
        ((Buffer) buffer).rewind();
        try {
            // The file is opened on the caller's thread; writeBuffer then writes it, recycles the
            // buffer and closes the file on the executor.
            writeBufferAsync(buffer, new RandomAccessFile(file, "rw"), new Runnable() {
                @Override
                public void run() {
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            });
        } catch (FileNotFoundException e) {
            AnimatorLog.debug(LOG_TAG, "Got unexpected exception: " + e.getMessage());
            // When the open fails, the buffer goes back to the pool and onDone still runs, so the
            // caller's completion fires either way.
            recycleBuffer(buffer);
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    private void writeBufferAsync(final ByteBuffer buffer, final RandomAccessFile file, final Runnable onDone) {
        executorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                writeBuffer(buffer, file);
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * The file is closed whether or not the write throws. The buffer returns to the pool once
     * written, so the caller must not touch it afterwards.
     */
    public static void writeBuffer(ByteBuffer buffer, RandomAccessFile file) {
        try {
            BitmapUtils.writeBufferToFile(buffer, file);
            recycleBuffer(buffer);
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                AnimatorLog.debug(LOG_TAG, "Got unexpected exception: " + e.getMessage());
            }
        }
    }

    private void readBufferAsync(final ByteBuffer buffer, final RandomAccessFile file, final Runnable onDone) {
        executorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapUtils.readFileToBuffer(buffer, file);
                } finally {
                    try {
                        file.close();
                    } catch (IOException e) {
                        AnimatorLog.debug(LOG_TAG, "Got unexpected exception: " + e.getMessage());
                    }
                    // onDone sits in the finally block, so it runs even if the read throws, after
                    // the file has been closed.
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            }
        });
    }

    public static void readBuffer(ByteBuffer buffer, RandomAccessFile file) {
        try {
            BitmapUtils.readFileToBuffer(buffer, file);
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                AnimatorLog.debug(LOG_TAG, "Got unexpected exception: " + e.getMessage());
            }
        }
    }

    public static void loadLayer(Layer layer, File file) {
        RandomAccessFile rAccessFile = null;
        // When there is no file, the layer is cleared to color 0, which is transparent black.
        if (file.exists()) {
            ByteBuffer buffer = obtainBuffer(layer.getByteCount());
            try {
                rAccessFile = new RandomAccessFile(file, "rw");
                readBuffer(buffer, rAccessFile);
                ((Buffer) buffer).rewind();
                layer.copyPixelsFromBuffer(buffer);
                recycleBuffer(buffer);
            } catch (FileNotFoundException e) {
                AnimatorLog.debug(LOG_TAG, "Got unexpected exception: " + e.getMessage());
            } finally {
                if (rAccessFile != null) {
                    try {
                        rAccessFile.close();
                    } catch (IOException e) {
                        AnimatorLog.debug(LOG_TAG, "Got unexpected exception: " + e.getMessage());
                    }
                }
            }
        } else {
            layer.eraseColor(0);
        }
    }

    /**
     * The pixel copy and the recycle happen on the executor thread, inside the completion
     * runnable.
     */
    public void loadLayerAsync(final Layer layer, File file, final Runnable onDone) {
        if (file.exists()) {
            final ByteBuffer buffer = obtainBuffer(layer.getByteCount());
            try {
                readBufferAsync(buffer, new RandomAccessFile(file, "r"), new Runnable() {
                    @Override
                    public void run() {
                        ((Buffer) buffer).rewind();
                        layer.copyPixelsFromBuffer(buffer);
                        recycleBuffer(buffer);
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
            } catch (FileNotFoundException e) {
                AnimatorLog.debug(LOG_TAG, "Got unexpected exception: " + e.getMessage());
            }
        } else {
            // When there is no file, onDone runs at once on the caller's thread rather than on the
            // executor.
            layer.eraseColor(0);
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Only the first pooled buffer is checked. After rewind, remaining() equals its limit, so it
     * is reused only when that limit equals the requested size; with a 4096-byte buffer pooled and
     * 8192 requested, a new buffer is allocated and the pooled one stays.
     */
    public static ByteBuffer obtainBuffer(long size) {
        ByteBuffer buffer;

        // Attempt to take previously created and recycled buffer
        if (bufferPool.size() > 0) {
            buffer = bufferPool.get(0);
            ((Buffer) buffer).rewind();
            if (buffer.remaining() == size) {
                bufferPool.remove(0);
                return buffer;
            }
        }

        // Recycled buffer was not found or it has the wrong size - create a new one
        buffer = allocBuffer(size);
        return buffer;
    }

    public static void recycleBuffer(ByteBuffer buffer) {
        // Buffers are added while fewer than three are pooled; any more are freed natively at
        // once.
        if (bufferPool.size() < 3) {
            bufferPool.add(buffer);
        } else {
            freeBuffer(buffer);
        }
    }

    public static HistoryStack<Snapshot> loadHistory(Project project)
            throws InvalidIndexFileException {
        Snapshot latestSnapshot;
        Snapshot currentSnapshot;
        List<String> files = FileUtils.readLines(project.getIndexFile());
        // The index file must have exactly two lines: the current snapshot's key, then the latest
        // snapshot's key. Each key names a file under the project root folder.
        if (files.size() != 2) {
            throw new InvalidIndexFileException("Index file must contain 2 lines");
        } else {
            //read currentSnapshot
            String currentSnapshotKey = files.get(0);
            currentSnapshot = readSnapshot(new File(project.getRootFolder(), currentSnapshotKey));
            if (currentSnapshot == null) {
                throw new InvalidIndexFileException("Current snapshot cannot be read: " + currentSnapshotKey);
            }

            //read latestSnapshot
            String latestSnapshotKey = files.get(1);
            // When both keys match, the snapshot file is read only once.
            if (latestSnapshotKey.equals(currentSnapshotKey)) {
                latestSnapshot = currentSnapshot;
            } else {
                latestSnapshot = readSnapshot(new File(project.getRootFolder(), latestSnapshotKey));
            }
        }

        String key;
        List<Snapshot> snapshots = new ArrayList<>();
        Snapshot snapshot = latestSnapshot;
        snapshots.add(snapshot);
        while (snapshot != null && snapshot.previousSnapshotKey != null) {
            // Reaching the current key reuses the object already read, so the list holds the same
            // instance that HistoryStack's indexOf looks for.
            if (snapshot.previousSnapshotKey.equals(currentSnapshot.key)) {
                snapshots.add(currentSnapshot);
                snapshot = currentSnapshot;
            } else {
                key = snapshot.previousSnapshotKey;
                snapshot = readSnapshot(new File(project.getRootFolder(), key));
                // If a snapshot file cannot be read, the loop ends and any older history is left
                // out.
                if (snapshot != null) {
                    snapshots.add(snapshot);
                }
            }
        }
        // Reversing turns the latest-first walk into oldest-first order. Example: with s3 current,
        // s5 latest and the links s5→s4→s3→s2, the result is [s2, s3, s4, s5], with the current
        // snapshot at index 1 and two redo steps.
        Collections.reverse(snapshots);
        // History is capped at 20 entries; a push beyond that drops the oldest entry.
        return new HistoryStack<>(snapshots, currentSnapshot, 20);
    }

    private static ByteBuffer allocBuffer(long size) {
        return ImageOpCommon.allocNativeBuffer(size);
    }

    private static void freeBuffer(ByteBuffer buffer) {
        ImageOpCommon.freeNativeBuffer(buffer);
    }

    /**
     * Frees every pooled buffer and empties the static pool, which affects all instances; errors
     * are logged, not thrown.
     */
    public void releaseBuffers() {
        try {
            for (ByteBuffer buffer : bufferPool) {
                ImageOpCommon.freeNativeBuffer(buffer);
            }
            bufferPool.clear();
        } catch (Exception e) {
            AnimatorLog.debug(LOG_TAG, "Got unexpected exception: " + e.getMessage());
        }
    }

    /**
     * loadHistory treats a null result as an unreadable snapshot.
     */
    public static Snapshot readSnapshot(File file) {
        return (Snapshot) ObjectFileUtils.readObject(file);
    }

}
