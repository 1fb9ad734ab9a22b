/*
 * Keeps two separate sets of choices, one for drawing and one for erasing, with a boolean on every
 * accessor picking which one. Selected ids and shape names are plain fields. Per-brush params live
 * in two maps keyed by brush id and are handled as copies. A stored entry is always a full set
 * built over that brush's defaults. The whole object is written to and read from a single file in
 * a folder set statically beforehand.
 */
package com.renlenex.animator.drawing.brush;

import com.renlenex.animator.drawing.util.ObjectFileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's brush choices, kept apart for drawing and for erasing: the selected brush id, the
 * params last used with each brush, and the selected shape name of the shape brush. It is saved in
 * the project folder.
 */
public class BrushHistory implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Appended to the folder path, which must end in a slash.
     */
    private static final String FILE_NAME = "brush_history";

    /**
     * Brush ids offered for drawing, in list order.
     */
    public static final List<Integer> BRUSH_LIST = Collections.unmodifiableList(Arrays.asList(0, 1, 2, 4, 5, 6, 7, 8, 21, 28, 29, 30));
    /**
     * Brush ids offered for erasing, in list order.
     */
    public static final List<Integer> ERASER_BRUSH_LIST = Collections.unmodifiableList(Arrays.asList(1, 0, 4, 8, 28, 29, 30));

    /**
     * Folder, with a trailing slash, that the history is saved in.
     */
    private static String projectFolderPath;

    /**
     * The first list entries become the defaults: marker (0) for drawing and pen (1) for erasing.
     */
    private int selectedBrushId = BRUSH_LIST.get(0);
    private int selectedEraserId = ERASER_BRUSH_LIST.get(0);
    /**
     * Keyed by brush id. A missing entry means the brush's defaults are used.
     */
    private final Map<Integer, Brush.Params> brushParams = new HashMap<>();
    private final Map<Integer, Brush.Params> eraserParams = new HashMap<>();
    private String selectedShapeName;
    private String selectedEraserShapeName;
    private int selectedStickerIndex;

    /**
     * Must be called before load or saveToFile; both build the file path from it.
     */
    public static void setProjectFolderPath(String path) {
        projectFolderPath = path;
    }

    /**
     * Reads the history saved in the project folder, or gives a new one if none can be read.
     */
    public static BrushHistory load() {
        Object history = ObjectFileUtils.readObject(new File(projectFolderPath + FILE_NAME));
        // The instanceof test turns a null read or an object of another class into a new history
        // with default choices.
        return history instanceof BrushHistory ? (BrushHistory) history : new BrushHistory();
    }

    public void saveToFile() {
        ObjectFileUtils.writeObject(new File(projectFolderPath + FILE_NAME), this);
    }

    public int getSelectedBrushId(boolean eraser) {
        return eraser ? selectedEraserId : selectedBrushId;
    }

    public void setSelectedBrush(int id, boolean eraser) {
        if (eraser) {
            selectedEraserId = id;
        } else {
            selectedBrushId = id;
        }
    }

    /**
     * A copy of the params last stored for the brush, or its default params.
     */
    public Brush.Params getBrushSelectedParams(int id, boolean eraser) {
        // Hands out a copy, so a caller's edits reach the history only through
        // setBrushSelectedParams.
        Brush.Params params = (eraser ? eraserParams : brushParams).get(id);
        // The defaults come back with every field marked set.
        return params != null ? new Brush.Params(params) : Brush.createDefaultParams(id);
    }

    /**
     * Stores a copy of params for the brush, over its default params.
     */
    public void setBrushSelectedParams(int id, Brush.Params params, boolean eraser) {
        // Partial params are completed by the defaults. Storing only a thickness for the pen
        // stores the pen defaults with that thickness.
        Brush.Params stored = Brush.createDefaultParams(id);
        stored.set(params);
        (eraser ? eraserParams : brushParams).put(id, stored);
    }

    /**
     * The shape name of the shape brush, or null when none was chosen yet.
     */
    public String getSelectedShapeName(boolean eraser) {
        return eraser ? selectedEraserShapeName : selectedShapeName;
    }

    public void setSelectedShapeName(String name, boolean eraser) {
        if (eraser) {
            selectedEraserShapeName = name;
        } else {
            selectedShapeName = name;
        }
    }

    public int getSelectedStickerIndex() {
        return selectedStickerIndex;
    }
}
