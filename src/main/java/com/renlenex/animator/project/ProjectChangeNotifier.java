/*
 * Gives callers one lazily created shared object whose markChanged forwards to the ProjectManager
 * singleton's markDirty, so edits to project files mark the open draft unsaved.
 */
package com.renlenex.animator.project;

/**
 * Reports changes made to the files of the current project, so the project counts as unsaved.
 * ==Singleton==
 */
public class ProjectChangeNotifier {

    /**
     * Null until getInstance is first called, then reused by every later call.
     */
    private static ProjectChangeNotifier instance;

    private ProjectChangeNotifier() {
    }

    public static ProjectChangeNotifier getInstance() {
        if (instance == null) {
            instance = new ProjectChangeNotifier();
        }
        return instance;
    }

    /**
     * Marks the current draft dirty.
     */
    public void markChanged() {
        ProjectManager.getInstance().markDirty();
    }
}
