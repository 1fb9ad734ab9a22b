/*
 * A checked exception, like the other Play services one, so callers must catch or declare it, and
 * only the message passed to the constructor comes back from getMessage().
 */
package com.renlenex.pitools.facedetection.exception;

/**
 * Thrown when Google Play services are not usable but the user can fix it, for example by
 * installing or updating them. The error code, the status from GoogleApiAvailability, is not
 * kept: nothing reads it.
 */
public class PlayServicesUserResolvableException extends Exception {

    public PlayServicesUserResolvableException(String message, int errorCode) {
        super(message);
    }
}
