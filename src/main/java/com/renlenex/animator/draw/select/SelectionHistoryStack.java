/*
 * Bounded undo stack of selection snapshots, each either a file on disk or a list of free-crop
 * mask items. The list is kept bottom to top, so push appends at the end and pop and getFromTop
 * read from the end. When the stack is full, push evicts the oldest entry and returns it so that
 * pushFile and pushMask can delete its file. fromPaths and getFilePaths use the same bottom-to-top
 * order, so file entries can be rebuilt from a saved list of paths.
 */
package com.renlenex.animator.draw.select;

import com.renlenex.animator.draw.select.SelectionHistoryStack.SelectionHistoryItem.SelectionHistoryType;
import com.renlenex.animator.draw.select.freecrop.FreeCropHistoryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class SelectionHistoryStack<E> {

    public static final String TAG = SelectionHistoryStack.class.getSimpleName();

    private int capacity = 0;
    private ArrayList<SelectionHistoryItem> items;

    public static class SelectionHistoryItem {

        public static enum SelectionHistoryType {
            File, Mask
        };

        SelectionHistoryType type;
        private File file = null;
        private ArrayList<FreeCropHistoryItem> mask;

        public SelectionHistoryItem(File file) {
            this.file = file;
            this.type = SelectionHistoryType.File;
        }

        public SelectionHistoryItem(ArrayList<FreeCropHistoryItem> mask) {
            this.mask = mask;
            this.type = SelectionHistoryType.Mask;
        }

        public File getFile() {
            return file;
        }

        public ArrayList<FreeCropHistoryItem> getMask() {
            return mask;
        }

        public SelectionHistoryType getType() {
            return type;
        }

    }

    public SelectionHistoryStack(int capacity) {
        this.items = new ArrayList<SelectionHistoryItem>();
        this.capacity = capacity;
    }

    /**
     * Files become entries in list order, the first file at the bottom of the stack.
     */
    public SelectionHistoryStack(ArrayList<File> files, int capacity) {
        this.items = new ArrayList<SelectionHistoryStack.SelectionHistoryItem>(capacity);
        for (int i = 0; i < files.size(); i++) {
            this.items.add(new SelectionHistoryItem(files.get(i)));
        }
        this.capacity = capacity;
    }

    public static SelectionHistoryStack<SelectionHistoryItem> fromPaths(ArrayList<String> paths, int capacity) {
        ArrayList<File> files = new ArrayList<File>(capacity);
        for (int i = 0; i < paths.size(); i++) {
            files.add(new File(paths.get(i)));
        }
        return new SelectionHistoryStack<SelectionHistoryItem>(files, capacity);
    }

    public SelectionHistoryItem pushFile(File file, boolean deleteIfOverflow) {
        SelectionHistoryItem item = push(new SelectionHistoryItem(file));
        if (deleteIfOverflow && item != null) {
            if (item.type == SelectionHistoryType.File) {
                final File itemFile = item.getFile();
                if (itemFile != null) {
                    itemFile.delete();
                }
            }
        }
        return item;
    }

    public SelectionHistoryItem pushMask(ArrayList<FreeCropHistoryItem> mask, boolean deleteIfOverflow) {
        SelectionHistoryItem item = push(new SelectionHistoryItem(mask));
        if (deleteIfOverflow && item != null) {
            // The evicted entry is a different, older one than the mask just pushed and may be a
            // file entry, so its type is checked.
            if (item.type == SelectionHistoryType.File) {
                final File itemFile = item.getFile();
                if (itemFile != null) {
                    itemFile.delete();
                }
            }
        }
        return item;
    }

    public SelectionHistoryItem push(SelectionHistoryItem item) {
        SelectionHistoryItem temp = null;
        // An entry is only evicted when the size equals capacity exactly. With capacity 3 and
        // three entries, a push removes index 0, returns it, and the size stays 3.
        if (items.size() == capacity) {
            temp = items.remove(0);
        }
        items.add(item);
        return temp;
    }

    public void clear(boolean deleteFiles) {
        if (items != null) {
            // Only file entries have something on disk to delete; mask entries are simply dropped.
            if (deleteFiles) {
                for (int i = 0; i < items.size(); i++) {
                    SelectionHistoryItem item = items.get(i);
                    if (item.getType() == SelectionHistoryType.File) {
                        File file = item.getFile();
                        if (file != null) {
                            file.delete();
                        }
                    }
                }
            }
            items.clear();
        }
    }

    public SelectionHistoryItem pop(boolean deleteFile) {
        SelectionHistoryItem item = null;
        if (items.size() > 0) {
            // The top of the stack is the end of the list.
            item = items.remove(items.size() - 1);
            if (deleteFile && item != null && item.getType() == SelectionHistoryType.File) {
                File file = item.getFile();
                if (file != null) {
                    file.delete();
                }
            }
        }
        return item;
    }

    public SelectionHistoryItem getFromTop(int pos) {
        SelectionHistoryItem item = null;
        // pos counts down from the top: with 5 entries, pos 0 is index 4 and pos 1 is index 3. A
        // pos of 5 or more gives a negative index and returns null.
        pos = items.size() - 1 - pos;
        if (pos >= 0) {
            item = items.get(pos);
        }
        return item;

    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean hasFile() {
        if (items != null) {
            for (SelectionHistoryItem item : items) {
                if (item.getType() == SelectionHistoryType.File) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<String> getFilePaths() {
        ArrayList<String> paths = new ArrayList<String>(capacity);
        for (int i = 0; i < items.size(); i++) {
            SelectionHistoryItem item = items.get(i);
            if (item.getType() == SelectionHistoryType.File) {
                // The paths are collected bottom to top, the same order fromPaths reads them back
                // in.
                paths.add(item.getFile()
                        .getAbsolutePath());
            }
        }
        return paths;
    }

}
