package com.renlenex.pitools.facedetection.exception;

/**
 * Thrown when Google Play services are not usable but the user can fix it, for example by
 * installing or updating them. The error code is the status from GoogleApiAvailability, which
 * the caller needs to offer the fix.
 */
public class PlayServicesUserResolvableException extends Exception {

    private final int errorCode;

    public PlayServicesUserResolvableException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
