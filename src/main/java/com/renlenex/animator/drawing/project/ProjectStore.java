/*
 * Serializes a project's undo history to a single file named history in the project root.
 * HistoryHolder copies the stack's snapshot list, and saveHistory writes that holder with Java
 * serialization, so everything reachable from each Snapshot must be serializable.
 */
package com.renlenex.animator.drawing.project;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.drawing.state.Snapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import garteto.history.HistoryStack;

/**
 * Writes a project's undo history into its root folder.
 */
public class ProjectStore {

    private static final String TAG = ProjectStore.class.getSimpleName();
    private static final String HISTORY_FILE_NAME = "history";

    /**
     * Replaces the history file of the project. A failed write is logged and leaves no usable
     * file.
     */
    public static void saveHistory(Project project, HistoryHolder holder) {
        File file = new File(project.getRootFolder(), HISTORY_FILE_NAME);
        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the old history is gone as soon as
            // the stream opens, before the new one is written.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(holder);
        } catch (IOException e) {
            AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
        } finally {
            // out stays null if opening the file failed; closing the object stream also closes the
            // file stream under it.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A serializable copy of a history: its snapshots, oldest first, redo entries included, and
     * the index of the current one (-1 when the history is empty).
     */
    public static class HistoryHolder implements Serializable {

        private static final long serialVersionUID = 1L;

        private final List<Snapshot> snapshots;
        private final int currentIndex;

        public HistoryHolder(HistoryStack<Snapshot> history) {
            // A new list, so later pushes and pops on the stack do not change what is written; the
            // Snapshot objects themselves are shared, not copied.
            snapshots = new ArrayList<Snapshot>(history.getItems());
            currentIndex = history.size() - 1;
        }
    }
}
