// Stand-in for the maker's native video encoder used below API 18: writes the frames as a Motion-JPEG AVI file.
package com.socialin.android.encoder;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Encoder {

    // RIFF header, the 'hdrl' list and the head of the 'movi' list; the frames follow
    private static final int HEADER_SIZE = 224;
    private static final int MOVI_FOURCC_OFFSET = 220;

    private int width, height, fps;
    private RandomAccessFile file;
    private ByteArrayOutputStream index;
    private int frameCount;
    private int maxChunkSize;

    /**
     * @param settings the native encoder's settings; this stand-in has none and takes only null
     */
    public void init(int width, int height, int fps, Object settings) {
        if (settings != null) {
            throw new IllegalArgumentException("this encoder takes no settings");
        }
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public void startVideoGeneration(File output) {
        try {
            file = new RandomAccessFile(output, "rw");
            file.setLength(0);
            file.write(new byte[HEADER_SIZE]);
        } catch (IOException e) {
            throw new IllegalStateException("can't write " + output, e);
        }
        index = new ByteArrayOutputStream();
        frameCount = 0;
        maxChunkSize = 0;
    }

    /**
     * Compresses the frame at once (the caller may recycle it right after) and writes it for as many frame
     * periods as the duration covers, at least one.
     */
    public void addFrame(Bitmap frame, int durationMs) {
        Bitmap sized = frame.getWidth() == width && frame.getHeight() == height ? frame : Bitmap.createScaledBitmap(frame, width, height, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sized.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        if (sized != frame) {
            sized.recycle();
        }
        byte[] data = jpeg.toByteArray();
        int repeats = Math.max(1, Math.round(durationMs * fps / 1000f));
        try {
            for (int i = 0; i < repeats; i++) {
                long offset = file.getFilePointer() - MOVI_FOURCC_OFFSET;
                ByteBuffer head = le(8);
                head.put("00dc".getBytes()).putInt(data.length);
                file.write(head.array());
                file.write(data);
                if (data.length % 2 != 0) {
                    file.write(0);
                }
                ByteBuffer entry = le(16);
                entry.put("00dc".getBytes()).putInt(0x10).putInt((int) offset).putInt(data.length);
                index.write(entry.array());
                frameCount++;
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't write frame", e);
        }
        maxChunkSize = Math.max(maxChunkSize, data.length + 8);
    }

    public void endVideoGeneration() {
        try {
            long moviEnd = file.getFilePointer();
            ByteBuffer idxHead = le(8);
            idxHead.put("idx1".getBytes()).putInt(index.size());
            file.write(idxHead.array());
            file.write(index.toByteArray());
            long fileEnd = file.getFilePointer();

            ByteBuffer h = le(HEADER_SIZE);
            h.put("RIFF".getBytes()).putInt((int) (fileEnd - 8)).put("AVI ".getBytes());
            h.put("LIST".getBytes()).putInt(192).put("hdrl".getBytes());
            h.put("avih".getBytes()).putInt(56)
                    .putInt(1000000 / fps).putInt(maxChunkSize * fps).putInt(0).putInt(0x10)
                    .putInt(frameCount).putInt(0).putInt(1).putInt(maxChunkSize)
                    .putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
            h.put("LIST".getBytes()).putInt(116).put("strl".getBytes());
            h.put("strh".getBytes()).putInt(56)
                    .put("vids".getBytes()).put("MJPG".getBytes()).putInt(0).putShort((short) 0).putShort((short) 0)
                    .putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frameCount).putInt(maxChunkSize).putInt(-1).putInt(0)
                    .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
            h.put("strf".getBytes()).putInt(40)
                    .putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                    .put("MJPG".getBytes()).putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
            h.put("LIST".getBytes()).putInt((int) (moviEnd - MOVI_FOURCC_OFFSET)).put("movi".getBytes());
            file.seek(0);
            file.write(h.array());
            file.close();
        } catch (IOException e) {
            throw new IllegalStateException("can't finish video", e);
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
