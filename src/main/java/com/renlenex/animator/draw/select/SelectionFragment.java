/*
 * Runs the selection screen for one animation frame and passes the editor copies of the frame
 * whenever it changes. The editor's setters store each value in a field and forward it to the
 * SelectionDrawController only once one exists. onViewCreated builds a new controller and hands it
 * every stored value, so the order of setter calls and view creation does not matter. The
 * controller reports back through StateListener: the fragment refreshes its buttons, counts edits
 * and sends frame copies to the editor. The two frame bitmaps and the static buffer pool belong to
 * the fragment and are freed in onDestroy.
 */
package com.renlenex.animator.draw.select;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.common.ImageOpCommon;
import com.renlenex.animator.ui.activity.EditorActivity;
import com.renlenex.animator.utils.EditingData;
import com.renlenex.px.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The selection screen over the editor: the current frame in a SelectionView, driven by a
 * SelectionDrawController, with a bar for closing, undo, the rectangle and circle tools, done and
 * the tutorial.
 * The editor's own selection panel picks the lasso and free-crop tools and the fill type.
 * <p>
 * Each dropped cut-out is written to the frame at once through onSelectionApplied, so nothing is
 * lost when the editor switches frames; done writes the last cut-out through onSelectionSaved.
 * The fragment removes itself when closed from its bar.
 */
public class SelectionFragment extends Fragment implements SelectionDrawController.StateListener {

    /**
     * Every callback is made without a null check, so setSelectionListener must be called before
     * the bar can be used or a frame can be committed.
     */
    public interface SelectionListener {
        /**
         * The screen was closed without keeping the cut-out that still floated.
         */
        void onSelectionCancelled();

        /**
         * The frame changed; the bitmap is a copy for the listener to keep.
         */
        void onSelectionApplied(Bitmap bitmap);

        /**
         * The screen was closed with done.
         */
        void onSelectionClosed();

        /**
         * The frame as done left it; the bitmap is a copy for the listener to keep.
         */
        void onSelectionSaved(Bitmap bitmap);

        /**
         * The screen changed the tool itself; drawMode has the new one.
         */
        void onDrawModeChanged();
    }

    /**
     * Direct buffers kept for reuse by the free-crop rendering, at most this many.
     */
    private static final int BUFFER_POOL_SIZE = 2;
    /**
     * Shared by every instance and guarded by synchronizing on the list itself; freeBuffers
     * empties it for all of them.
     */
    private static final ArrayList<ByteBuffer> bufferPool = new ArrayList<ByteBuffer>();

    /**
     * Kept here as well as in the controller so that a recreated view gets the same tool back
     * through onViewCreated.
     */
    public SelectionDrawController.DRAW_MODE drawMode = SelectionDrawController.DRAW_MODE.LASSO;
    public SelectionDrawController drawController;
    /**
     * Set by the first selection edit after the tool was chosen; the editor clears it when it
     * switches tools.
     */
    public boolean selectionChanged;
    /**
     * The drawing canvas' zoom when the screen was opened.
     */
    public float canvasScale = 1f;

    private SelectionListener selectionListener;
    private SelectionView selectionView;
    private View undoButton;
    private View rectButton;
    private View circleButton;

    /**
     * Both are recycled in onDestroy; the editor only ever receives copies, so its bitmaps stay
     * valid after the screen is gone.
     */
    private Bitmap originalBitmap;
    private Bitmap currentBitmap;
    private int frameIndex;
    /**
     * Start empty rather than null, so onViewCreated always passes the controller a string.
     */
    private String nextFramePath = "";
    private String prevFramePath = "";
    private RectF canvasRect;
    private EditingData editingData;

    /**
     * A direct buffer of at least size bytes, positioned at 0. Give it back with releaseBuffer.
     */
    public static ByteBuffer obtainBuffer(int size) {
        // Takes the first pooled buffer that is large enough, not the smallest one: with a pool of
        // capacities 1000 and 4000 and size 800, it returns the 1000 buffer. clear sets the limit
        // to the full capacity, which may exceed size.
        synchronized (bufferPool) {
            for (int i = 0; i < bufferPool.size(); i++) {
                ByteBuffer buffer = bufferPool.get(i);
                if (buffer.capacity() >= size) {
                    bufferPool.remove(i);
                    ((Buffer) buffer).clear();
                    return buffer;
                }
            }
        }
        // Allocation happens outside the lock and is reached when the pool is empty or nothing in
        // it is large enough.
        return ImageOpCommon.allocNativeBuffer(size);
    }

    /**
     * Keeps at most BUFFER_POOL_SIZE buffers: with two already pooled, a third returned buffer is
     * freed at once. A buffer must not be used after it is given back.
     */
    public static void releaseBuffer(ByteBuffer buffer) {
        synchronized (bufferPool) {
            if (bufferPool.size() < BUFFER_POOL_SIZE) {
                bufferPool.add(buffer);
                return;
            }
        }
        ImageOpCommon.freeNativeBuffer(buffer);
    }

    /**
     * Frees only the pooled buffers; a buffer that is still out is freed when releaseBuffer finds
     * the pool full.
     */
    private static void freeBuffers() {
        synchronized (bufferPool) {
            for (ByteBuffer buffer : bufferPool) {
                ImageOpCommon.freeNativeBuffer(buffer);
            }
            bufferPool.clear();
        }
    }

    // +-------------------------------- Set up by the editor --------------------------------+

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Same pattern as the other setters: store the value for a later onViewCreated, and forward it
     * now if the controller already exists.
     */
    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
        if (drawController != null) {
            drawController.setFrameIndex(frameIndex);
        }
    }

    /**
     * The frame to open with. The screen works on a copy and keeps the bitmap as the committed
     * frame; both are the screen's from now on.
     */
    public void setFrameBitmap(Bitmap bitmap) {
        // The copy is mutable ARGB_8888 so the controller can draw into it, while the bitmap
        // passed in stays as the committed state.
        setOriginalBitmap(bitmap);
        setCurrentBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    /**
     * The frame as it is in the project, used when another frame is loaded. It must be mutable.
     */
    public void setOriginalBitmap(Bitmap bitmap) {
        originalBitmap = bitmap;
        if (drawController != null) {
            drawController.setOriginalBitmap(bitmap);
        }
    }

    /**
     * The frame to work on, used when another frame is loaded. It must be mutable and the size of
     * the original.
     */
    public void setCurrentBitmap(Bitmap bitmap) {
        // Unlike the other setters, this also reloads and redraws, so a frame swapped in while the
        // screen is open shows at once.
        currentBitmap = bitmap;
        if (drawController != null) {
            drawController.setCurrentBitmap(bitmap);
            drawController.reloadFrames();
            drawController.refresh();
        }
    }

    public void setNextFramePath(String nextFramePath) {
        this.nextFramePath = nextFramePath;
        if (drawController != null) {
            drawController.setNextFramePath(nextFramePath);
        }
    }

    public void setPrevFramePath(String prevFramePath) {
        this.prevFramePath = prevFramePath;
        if (drawController != null) {
            drawController.setPrevFramePath(prevFramePath);
        }
    }

    /**
     * Where the drawing canvas shows the frame; the screen starts with the frame at the same place.
     */
    public void setCanvasRect(RectF canvasRect) {
        this.canvasRect = canvasRect;
    }

    /**
     * The editing session, whose counters count the selections made and cleared.
     */
    public void setEditingData(EditingData editingData) {
        this.editingData = editingData;
    }

    public SelectionView getSelectionView() {
        return selectionView;
    }

    public SelectionDrawController getSelectionController() {
        return drawController;
    }

    /**
     * The view that shows the frame, looked up in root, or this screen's own when root is null.
     */
    public View getPreviewView(View root) {
        // With a root, the view comes from that layout; with null, it is the view cached by
        // onCreateView, which is null before the view exists.
        return root != null ? root.findViewById(R.id.selection_view) : selectionView;
    }

    /**
     * Forgets the selection and its undo history and goes back to the add-lasso tool, for a newly
     * loaded frame.
     */
    public void resetState() {
        // Clearing selectionChanged lets the first edit on the new frame be counted again.
        drawMode = SelectionDrawController.DRAW_MODE.LASSO;
        selectionChanged = false;
        if (drawController != null) {
            drawController.clearHistory();
            drawController.setDrawMode(drawMode);
            drawController.setFillType(SelectionDrawController.FILL_TYPE.ADD);
        }
        updateButtons();
    }

    public boolean hasActiveSelection() {
        return drawController != null && drawController.hasActiveSelection();
    }

    /**
     * Drops a floating cut-out into the frame, or else clears the selection.
     */
    public void clearActiveSelection() {
        // No null check: this may only be called after onViewCreated has built the controller.
        drawController.clearActiveSelection();
    }

    public void setSelectionActive(boolean active) {
        drawController.setSelectionActive(active);
        updateButtons();
    }

    // +-------------------------------- Lifecycle --------------------------------+

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The click handlers below use drawController, which is set later in onViewCreated; it is
        // in place before the view can receive clicks.
        View root = inflater.inflate(R.layout.fragment_selection, container, false);
        selectionView = (SelectionView) root.findViewById(R.id.selection_view);
        undoButton = root.findViewById(R.id.btn_selection_undo);
        rectButton = root.findViewById(R.id.btn_selection_rect);
        circleButton = root.findViewById(R.id.btn_selection_circle);

        root.findViewById(R.id.btn_selection_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        root.findViewById(R.id.btn_selection_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        // The editor owns the tutorial overlay; this shows it again on request.
        root.findViewById(R.id.btn_selection_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditorActivity) getActivity()).showSelectionTutorial();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawController.undo();
            }
        });
        rectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTool(SelectionDrawController.DRAW_MODE.RECTANGLE);
            }
        });
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTool(SelectionDrawController.DRAW_MODE.CIRCLE);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // drawController is not cleared in onDestroyView, so the open event is logged only the
        // first time. A view rebuilt on the same instance, or one restored from saved state, does
        // not log it again.
        if (drawController == null && savedInstanceState == null) {
            AnalyticsLogger.logSelectionOpen();
        }
        // Each view gets its own controller; the previous one was released in onDestroyView.
        drawController = new SelectionDrawController(getActivity(), selectionView, this);
        selectionView.setDrawController(drawController);
        drawController.setCanvasRect(canvasRect, canvasScale);
        drawController.setFrameIndex(frameIndex);
        drawController.setNextFramePath(nextFramePath);
        drawController.setPrevFramePath(prevFramePath);
        drawController.setDrawMode(drawMode);
        drawController.setOriginalBitmap(originalBitmap);
        // The controller is set directly here rather than through setCurrentBitmap, so no
        // reloadFrames or refresh runs during setup.
        drawController.setCurrentBitmap(currentBitmap);
        updateButtons();
    }

    /**
     * A cut-out still floating goes back into place, since the view that moved it is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called after super so the controller is released with its view.
        drawController.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        originalBitmap.recycle();
        currentBitmap.recycle();
        freeBuffers();
    }

    // +-------------------------------- Bar --------------------------------+

    private void selectTool(SelectionDrawController.DRAW_MODE mode) {
        // The editor is notified so its own panel can follow the tool chosen from this bar.
        drawMode = mode;
        drawController.setDrawMode(mode);
        updateButtons();
        selectionListener.onDrawModeChanged();
    }

    private void close() {
        AnalyticsLogger.logSelectionClose();
        // The removal is only queued, so the cancel callback below reaches the listener before the
        // fragment is gone.
        removeSelf();
        selectionListener.onSelectionCancelled();
    }

    private void done() {
        AnalyticsLogger.logSelectionDone();
        // Only a floating cut-out still needs writing: every earlier drop already reached the
        // editor through onFrameCommitted. Without a floating cut-out, done only closes the
        // screen.
        if (drawController.isFloating()) {
            drawController.commitOverlay(false);
            selectionListener.onSelectionSaved(currentBitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
        removeSelf();
        selectionListener.onSelectionClosed();
    }

    private void removeSelf() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        getFragmentManager().beginTransaction()
                .remove(this)
                .commitAllowingStateLoss();
    }

    private void updateButtons() {
        // The setters can call this before onCreateView or onViewCreated have run; until both
        // have, there is nothing to update.
        if (undoButton == null || drawController == null) {
            return;
        }
        undoButton.setEnabled(drawController.canUndo());
        rectButton.setSelected(drawMode == SelectionDrawController.DRAW_MODE.RECTANGLE);
        circleButton.setSelected(drawMode == SelectionDrawController.DRAW_MODE.CIRCLE);
    }

    // +-------------------------------- Canvas --------------------------------+

    @Override
    public void onSelectionEdited(boolean erase) {
        // Counts only the first edit after the tool was chosen or reset. For example, three lasso
        // strokes in a row raise selection_made once, and a first erase raises selection_erased
        // instead.
        if (!selectionChanged) {
            selectionChanged = true;
            if (editingData != null) {
                editingData.incrementCounter(erase ? "selection_erased" : "selection_made");
            }
        }
    }

    @Override
    public void onSelectionStateChanged() {
        updateButtons();
    }

    @Override
    public void onFrameCommitted(Bitmap frame) {
        // The editor gets an immutable copy, because frame keeps changing with later edits and
        // currentBitmap is recycled when the screen is destroyed.
        selectionListener.onSelectionApplied(frame.copy(Bitmap.Config.ARGB_8888, false));
    }
}
