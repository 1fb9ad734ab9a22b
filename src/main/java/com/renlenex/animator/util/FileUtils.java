/*
 * Writes a whole string to a file or reads a file line by line, always in UTF-8, so text written
 * here reads back the same whatever the device's default charset is. Each method logs failures
 * under TAG and returns a plain result: false, or the lines read so far. close is the quiet closer
 * that both methods call from their finally blocks.
 */
package com.renlenex.animator.util;

import com.renlenex.animator.common.AnimatorLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Small UTF-8 text file helpers. Failures are logged, not thrown, so they can run in background
 * tasks without a try block.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();
    /**
     * Looked up once and shared by the reader and the writer.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Replaces the file's content with text. Returns false when the file cannot be written.
     */
    public static boolean writeText(File file, String text) {
        Writer writer = null;
        try {
            // FileOutputStream empties an existing file, so the text replaces its content instead
            // of being added to the end.
            writer = new OutputStreamWriter(new FileOutputStream(file), UTF_8);
            writer.write(text);
            // Closing inside the try flushes the writer, so a failed flush or close is reported as
            // a failed write.
            writer.close();
            // Setting writer to null stops the finally block from closing it a second time.
            writer = null;
            return true;
        } catch (IOException e) {
            AnimatorLog.errorWithTag(TAG, "Can't write " + file, e);
            return false;
        } finally {
            // Only closes anything when an exception left the writer open.
            close(writer);
        }
    }

    /**
     * The file's lines without their line separators. A missing or unreadable file gives the
     * lines read so far, which is an empty list when nothing could be read.
     */
    public static List<String> readLines(File file) {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
            String line;
            // readLine strips the \n, \r\n or \r line ending.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            AnimatorLog.errorWithTag(TAG, "Can't read " + file, e);
        } finally {
            close(reader);
        }
        // After an error in the middle of the file, the lines read before it are still returned.
        return lines;
    }

    /**
     * Closes closeable, if any, and logs instead of throwing.
     */
    public static void close(Closeable closeable) {
        // The null check lets the finally blocks pass a stream that was never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                AnimatorLog.errorWithTag(TAG, "Can't close stream", e);
            }
        }
    }
}
