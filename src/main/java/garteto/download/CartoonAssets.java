/*
 * Checks whether the cartoon face models are present by testing each expected file in the models
 * directory, without looking at the file contents.
 */
package garteto.download;

import java.io.File;

import garteto.facedetection.FaceModelPaths;

/**
 * The cartoon asset pack: the face models the cartoon editor needs, downloaded once by
 * {@link DownloadTask} into {@link FaceModelPaths#modelsDir}.
 */
public class CartoonAssets {

    private static final String[] MODEL_FILES = {"info.dat", "exponent.dat", "mantissa.dat", "extension.dat"};

    /**
     * True when every model file of the pack is on disk.
     */
    public static boolean isDownloaded() {
        // One missing entry makes the whole pack count as absent; a directory named info.dat also
        // fails isFile().
        for (String name : MODEL_FILES) {
            if (!new File(FaceModelPaths.modelsDir, name).isFile()) {
                return false;
            }
        }
        return true;
    }
}
