package garteto.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;

/**
 * index points at the current item, and -1 means empty. Items after index are redo entries.
 */
public class HistoryStack<T> {

    private final List<T> items = new ArrayList<>();
    private final int limit;

    private int index = -1;

    public HistoryStack(int limit) {
        this.limit = limit;
    }

    public HistoryStack(List<T> list, T currentItem, int limit) {
        items.addAll(list);
        // Matched with equals. If currentItem is absent, index is -1.
        index = items.indexOf(currentItem);
        this.limit = limit;
    }

    /**
     * Pushes item onto undo stack and optionally returns any elements which could have been
     * discarded from the redo queue.
     *
     * @param undoable the item to add to the stack.
     * @return the discarded items, or null if the oldest item was dropped to stay within the limit.
     */
    public List<T> push(T undoable) {
        List<T> trimmed = new LinkedList<>();
        // trim from last saved index
        for (int i = index + 1; i < items.size(); ) {
            trimmed.add(items.remove(i));
        }
        // The redo entries have been cut off, so the new item becomes the current one.
        items.add(undoable);
        index += 1;

        // if we're now over the history limit, drop the oldest item
        if (size() > limit) {
            items.remove(0);
            index -= 1;
            trimmed = null;
        }

        return trimmed;
    }

    public T undo() {
        if (index < 0) {
            throw new EmptyStackException();
        }
        // Returns the item being undone, then moves back one.
        return items.get(index--);
    }

    public void redo() {
        if (index == items.size() - 1) {
            throw new RuntimeException("No more saved items to restore");
        }
        ++index;
    }

    public T current() {
        if (index < 0) {
            throw new EmptyStackException();
        }
        return items.get(index);
    }

    /**
     * Counts items up to the current one and excludes redo entries.
     */
    public int size() {
        return index + 1;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public int redoCount() {
        return items.size() - index - 1;
    }

    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    public void trimToCurrent() {
        for (int i = index + 1; i < items.size(); ) {
            items.remove(i);
        }

        // Leaves only the current item, at index 0.
        while (items.size() > 1) {
            index--;
            items.remove(0);
        }
    }
}
