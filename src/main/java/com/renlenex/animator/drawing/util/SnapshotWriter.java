/*
 * Writes a Snapshot to a file through ObjectFileUtils, so failures are only logged and the
 * Snapshot must be serializable.
 */
package com.renlenex.animator.drawing.util;

import com.renlenex.animator.drawing.state.Snapshot;

import java.io.File;

/**
 * Saves an undo snapshot as a serialized object file, the form SnapshotStore reads back.
 */
public class SnapshotWriter {

    public static void writeSnapshot(File file, Snapshot snapshot) {
        ObjectFileUtils.writeObject(file, snapshot);
    }
}
