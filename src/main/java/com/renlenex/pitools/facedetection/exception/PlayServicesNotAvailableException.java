/*
 * A checked exception whose only content is the caller's message, so every caller must handle or
 * declare it.
 */
package com.renlenex.pitools.facedetection.exception;

/**
 * Thrown when Google Play services are missing or unusable on the device and the user cannot fix
 * it.
 */
public class PlayServicesNotAvailableException extends Exception {

    public PlayServicesNotAvailableException(String message) {
        super(message);
    }
}
