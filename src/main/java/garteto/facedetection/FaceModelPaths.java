package garteto.facedetection;

import com.renlenex.animator.AnimatorConstants;

/**
 * Where the face detection models live: info.dat, exponent.dat, mantissa.dat and extension.dat
 * are read from modelsDir. They come with the downloaded cartoon asset pack.
 */
public class FaceModelPaths {

    /**
     * No trailing slash, so callers join it with "/".
     */
    public static final String modelsDir = AnimatorConstants.animatorDataDir + "/.faceModels";
}
