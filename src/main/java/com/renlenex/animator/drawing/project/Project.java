/*
 * Names the files and folders of one project under its root folder. Each getter builds a new File
 * from the root on every call, so nothing is cached, and only the constructor touches the disk.
 */
package com.renlenex.animator.drawing.project;

import java.io.File;
import java.io.Serializable;

/**
 * The folder a drawing session keeps its undo data in. Layer buffers and snapshots are files named
 * by random keys: original layer buffers in the original-buffers folder, later buffers and
 * snapshots in the root folder. The index file names the current and the newest snapshot, and the
 * actions files hold the collected drawing actions.
 */
public class Project implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File rootFolder;

    /**
     * Creates the root and original-buffers folders if they do not exist.
     */
    public Project(File rootFolder) {
        this.rootFolder = rootFolder;
        // mkdirs also creates missing parents, so this makes the root folder too; its result is
        // not checked.
        getLayerOrigBuffersFolder().mkdirs();
    }

    public File getRootFolder() {
        return rootFolder;
    }

    public File getLayerOrigBuffersFolder() {
        return new File(rootFolder, "orig_buffers");
    }

    public File getIndexFile() {
        return new File(rootFolder, "index");
    }

    public File getActionsFile() {
        return new File(rootFolder, "actions");
    }

    public File getActionsInfoFile() {
        return new File(rootFolder, "actions_info");
    }

    /**
     * True once actions have been written, so a reopened project adds to them.
     */
    public boolean containsActions() {
        // File.length() returns 0 for a file that does not exist, so a project with no actions
        // file gives false.
        return getActionsFile().length() > 0;
    }
}
