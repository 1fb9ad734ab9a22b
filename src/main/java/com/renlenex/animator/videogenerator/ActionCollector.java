/*
 * Keeps one collector per process that the editor feeds as the user works. addAction numbers an
 * action and updateAction rewrites one; both serialize it under the collector's lock and then
 * queue the file write on a single-thread executor. Because every write goes through that one
 * thread, records and info updates reach disk in call order and never interleave. init must run
 * for a project before any action is added, because every write reads the file fields it sets.
 */
package com.renlenex.animator.videogenerator;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.videogenerator.actions.Action;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the user's actions, in order, into the project's actions file for the video generator.
 * Each record is the action's index, the length of its serialized form and the serialized action.
 * An updated action is written again under the same index; the later record replaces the earlier
 * one. The info file holds the format version and the number of actions, so that a project opened
 * again goes on numbering where it stopped.
 * <p>
 * An action is serialized when it is added or updated, on the calling thread, so later changes to
 * the objects it holds are not recorded. The files are written on one background thread, in the
 * order of the calls. An action that cannot be serialized or written is logged and left out.
 */
public class ActionCollector {
    private static final String TAG = ActionCollector.class.getSimpleName();
    private static ActionCollector instance;

    /**
     * One worker thread, so appends, deletions and info rewrites run in the order they were
     * queued.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private File actionsFile;
    private File actionsInfoFile;
    /**
     * The index the next added action gets, which is also the number of actions added so far in
     * this project.
     */
    private int actionCount;

    private ActionCollector() {
    }

    public static synchronized ActionCollector getInstance() {
        if (instance == null) {
            instance = new ActionCollector();
        }
        return instance;
    }

    /**
     * Points the collector at a project's files. Without containsActions the project starts a new
     * log and any old actions file is removed.
     */
    public synchronized void init(File actionsFile, File actionsInfoFile, boolean containsActions) {
        this.actionsFile = actionsFile;
        this.actionsInfoFile = actionsInfoFile;
        if (containsActions) {
            // Read on the calling thread. For example, an info file holding a count of 3 makes the
            // next action get index 3.
            actionCount = readActionCount(actionsInfoFile);
        } else {
            actionCount = 0;
            // The files are captured now, so a later init for another project cannot redirect this
            // queued deletion.
            final File actions = actionsFile;
            final File info = actionsInfoFile;
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    actions.delete();
                    writeInfo(info, 0);
                }
            });
        }
    }

    public synchronized void addAction(Action action) {
        action.setIndex(actionCount);
        // With three actions recorded, the new one gets index 3 and the info file then holds 4.
        actionCount++;
        write(action, actionCount);
    }

    /**
     * Writes an action that was added before once more, with its current contents.
     */
    public synchronized void updateAction(Action action) {
        // -1 leaves the info count alone, since the action keeps its earlier index and the log
        // gains a repeat record, not a new action.
        write(action, -1);
    }

    /**
     * count is the new number of actions for the info file, or -1 to leave it.
     */
    private void write(Action action, final int count) {
        final byte[] data;
        try {
            // Each action gets its own ObjectOutputStream, so every record is a complete
            // serialization stream that can be read without the ones before it.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(action);
            out.close();
            data = bytes.toByteArray();
        } catch (IOException e) {
            AnimatorLog.errorWithTag(TAG, "Cannot serialize " + action.getClass().getSimpleName(), e);
            return;
        }
        // The index was set by addAction, either in this call or, for an update, when the action
        // was first added.
        final int index = action.getIndex();
        final File actions = actionsFile;
        final File info = actionsInfoFile;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opened in append mode, so records accumulate. The index, length and bytes
                    // are written big-endian by DataOutputStream.
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(actions, true)));
                    try {
                        out.writeInt(index);
                        out.writeInt(data.length);
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    AnimatorLog.errorWithTag(TAG, "Cannot write action " + index, e);
                    return;
                }
                // The count is written only after the record was appended, so a record that failed
                // to write leaves the info file as it was.
                if (count >= 0) {
                    writeInfo(info, count);
                }
            }
        });
    }

    private static void writeInfo(File info, int count) {
        try {
            // The info file is overwritten each time and holds just the format version and the
            // count.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(info));
            try {
                out.writeInt(ProjectVideoGenerator.formatVersion);
                out.writeInt(count);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AnimatorLog.errorWithTag(TAG, "Cannot write " + info, e);
        }
    }

    /**
     * The number of actions in the info file; 0 when it cannot be read.
     */
    private static int readActionCount(File info) {
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(info));
            try {
                // Skips the format version; it is not compared with the current one.
                in.readInt();
                return in.readInt();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            AnimatorLog.errorWithTag(TAG, "Cannot read " + info, e);
            return 0;
        }
    }
}
