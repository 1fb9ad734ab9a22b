/*
 * A checked exception that carries only the caller's message, so callers must catch or declare it.
 */
package com.renlenex.pitools.facedetection.exception;

/**
 * Thrown when face detection cannot work because the device is low on storage.
 */
public class LowStorageException extends Exception {

    public LowStorageException(String message) {
        super(message);
    }
}
