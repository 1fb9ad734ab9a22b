/*
 * An unchecked exception, so callers of the detector need not declare it, and its message is
 * always the same fixed text.
 */
package com.renlenex.pitools.facedetection.exception;

/**
 * Thrown when a native face or landmark detector is used before it has been initialised.
 */
public class FaceLandmarkDetectorNotInitializedException extends RuntimeException {

    public FaceLandmarkDetectorNotInitializedException() {
        super("Face landmark detector is not initialized");
    }
}
