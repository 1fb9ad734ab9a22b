/*
 * Stores one object per file with Java serialization and reads it back, wrapping the file streams
 * in buffers. Both methods catch I/O failures, log them at debug level and close the stream in
 * finally. Callers must therefore check for a null read result, and they cannot tell whether a
 * write succeeded.
 */
package com.renlenex.animator.drawing.util;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes serialized objects as files. Failures are logged, not thrown.
 */
public class ObjectFileUtils {
    private static final String TAG = ObjectFileUtils.class.getSimpleName();

    /**
     * The object stored in the file, or null if the file is missing or cannot be read.
     */
    public static Object readObject(File file) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            AnimatorLog.debug(TAG, "Cannot read ", file, ": ", e.getMessage());
            return null;
        } finally {
            // in is still null here when the file could not be opened.
            FileUtils.close(in);
        }
    }

    /**
     * Replaces the file's content with the serialized object, which must be Serializable.
     */
    public static void writeObject(File file, Object object) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            // An object that is not Serializable raises NotSerializableException, which is an
            // IOException, so it is only logged and the file may be left partly written.
            out.writeObject(object);
        } catch (IOException e) {
            AnimatorLog.debug(TAG, "Cannot write ", file, ": ", e.getMessage());
        } finally {
            FileUtils.close(out);
        }
    }
}
