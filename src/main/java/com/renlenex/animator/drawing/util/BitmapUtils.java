/*
 * Copies raw pixel bytes between a ByteBuffer and a file through the file's channel, always
 * starting at byte 0 of the file. writeBufferToFile rewinds the buffer and hands it to
 * writeBuffer, which writes and then truncates; readFileToBuffer fills the buffer from the start
 * of the file. An IOException ends the operation early with only a debug log entry, so a caller
 * sees no failure and may be left with a partly written file or a partly filled buffer.
 */
package com.renlenex.animator.drawing.util;

import com.renlenex.animator.common.AnimatorLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Pixel buffer file I/O. The methods log I/O errors instead of throwing;
 * closing the file is left to the caller.
 */
public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Writes the buffer from its position to its limit at the start of the file, and cuts the file
     * to what was written.
     */
    public static void writeBuffer(ByteBuffer buffer, RandomAccessFile file) {
        try {
            FileChannel channel = file.getChannel();
            // Seeking to 0 makes each write replace the file from its start, wherever an earlier
            // read or write left the channel position.
            channel.position(0);
            // A single channel write may take fewer bytes than remain, so the loop repeats until
            // the buffer's position reaches its limit.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Cutting at the end of what was written drops bytes left over from an older, longer
            // content; an empty buffer leaves an empty file.
            channel.truncate(channel.position());
        } catch (IOException e) {
            AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
        }
    }

    /**
     * Writes the whole buffer, from its first byte, as the file's content.
     */
    public static void writeBufferToFile(ByteBuffer buffer, RandomAccessFile file) {
        ((Buffer) buffer).rewind();
        // After the rewind the position is 0, so everything up to the limit is written, not only
        // what follows an earlier put or read.
        writeBuffer(buffer, file);
    }

    /**
     * Fills the buffer from its position with the file's bytes from the start, until the buffer
     * is full or the file ends.
     */
    public static void readFileToBuffer(ByteBuffer buffer, RandomAccessFile file) {
        try {
            FileChannel channel = file.getChannel();
            channel.position(0);
            while (buffer.hasRemaining()) {
                // read returns -1 at end of file; without this break a file shorter than the
                // buffer would loop forever, because hasRemaining stays true.
                if (channel.read(buffer) == -1) {
                    break;
                }
            }
        } catch (IOException e) {
            AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
        }
    }
}
