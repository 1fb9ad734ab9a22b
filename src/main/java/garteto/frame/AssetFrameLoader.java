/*
 * Reads an asset into one shared static buffer and turns its bytes into a 96x96 alpha-only bitmap
 * frame with index 0, or returns null if opening or reading the asset fails. The method is
 * synchronized because every call clears and refills that same buffer.
 */
package garteto.frame;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public abstract class AssetFrameLoader {

    private final static String LOG_TAG = AssetFrameLoader.class.getSimpleName();
    /**
     * 9216 bytes is 96 × 96 pixels at one byte each, the size of the ALPHA_8 bitmap that
     * BitmapFrame builds.
     */
    private static ByteBuffer readBuffer = ByteBuffer.allocate(9216);

    public static synchronized BaseFrame loadFrame(AssetManager assets, String name) {
        InputStream fromStream = null;

        try {
            fromStream = assets.open(name);
            final ReadableByteChannel from = Channels.newChannel(fromStream);

            ((Buffer) readBuffer).clear();
            // clear() set the position to 0 and the limit to the capacity, so this read fills the
            // buffer from its first byte.
            from.read(readBuffer);
        } catch (IOException e) {
            Log.d(LOG_TAG, "Got unexpected exception: " + e.getMessage());
            return null;
        } finally {
            if (fromStream != null) {
                try {
                    fromStream.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Got unexpected exception: " + e.getMessage());
                }
            }
        }

        ((Buffer) readBuffer).rewind();
        return BitmapFrame.create(0, readBuffer);
    }
}
