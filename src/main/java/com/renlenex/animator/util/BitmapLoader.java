/*
 * Sends every load through loadFromFile or readBuffer and then transform, and every raw save
 * through saveBitmap. loadFromFile reads the first four bytes with isBuffer to choose between
 * readBuffer and decodeCompressed, and transform then applies the size limit and the rotation,
 * recycling its input when it makes a new bitmap. saveToBuffer and the buffer loaders pass a
 * HashMap keyed "path", "width" and "height" between them, but only "path" is read back. All
 * methods are static and keep no state; failures are logged through AnimatorLog and returned as
 * null or false, except in save, which throws.
 */
package com.renlenex.animator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renlenex.animator.common.AnimatorLog;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Reads and writes bitmaps as files. Frames are kept as raw pixel buffers: an int signature
 * (777142615), the int width and height, then width * height * 4 bytes of ARGB_8888 pixels as
 * Bitmap.copyPixelsToBuffer lays them out. The header ints are big-endian, as DataInputStream
 * reads them. The loaders recognise that signature and decode any other file with BitmapFactory
 * (PNG, JPEG, ...), so a path may hold either kind. Loaded bitmaps are mutable ARGB_8888.
 */
public class BitmapLoader {

    /**
     * Written by saveBitmap and checked by isBuffer and readBuffer; any file starting with these
     * four bytes is read as a raw buffer.
     */
    public static final int BUFFER_SIGNATURE = 777142615;

    private static final String TAG = BitmapLoader.class.getSimpleName();
    /**
     * Three 4-byte ints (signature, width, height); the pixel data starts at this offset.
     */
    private static final int HEADER_SIZE = 12;

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap decode(String path) {
        // Same as load and loadBitmap(path): no size limit and no rotation, so transform returns
        // the loaded bitmap itself.
        return loadFromFile(path, 0, 0);
    }

    /**
     * Returns null when the file is missing or cannot be decoded. A null path throws
     * NullPointerException.
     */
    public static Bitmap load(String path) {
        return loadFromFile(path, 0, 0);
    }

    public static Bitmap loadBitmap(String path) {
        return loadFromFile(path, 0, 0);
    }

    /**
     * maxSize limits the longer side, 0 meaning no limit.
     */
    public static Bitmap loadBitmap(String path, int maxSize) {
        // Rotation 0, so transform only scales down.
        return loadFromFile(path, maxSize, 0);
    }

    /**
     * Loads the file, scales it down so its longer side is at most maxSize (0 for no limit), then
     * turns it clockwise by rotation degrees. Returns null when the file is missing or cannot be
     * decoded.
     */
    public static Bitmap loadFromFile(String path, int maxSize, int rotation) {
        Bitmap bitmap;
        // A missing file makes isBuffer false, so the load falls through to decodeCompressed.
        if (isBuffer(path)) {
            bitmap = readBuffer(path);
        } else {
            // Only compressed files are subsampled while decoding; buffers are always read at full
            // size and scaled by transform.
            bitmap = decodeCompressed(path, maxSize);
        }
        // transform still enforces maxSize exactly. For a longer side of 3000 and maxSize 1000,
        // subsampling leaves 1500 and transform scales that by 1000/1500.
        return transform(bitmap, maxSize, rotation);
    }

    /**
     * Loads the buffer described by params, as saveToBuffer returns it ("path", "width",
     * "height").
     */
    public static Bitmap loadFromParams(HashMap<Object, Object> params, int maxSize, int rotation) {
        // The "width" and "height" entries are not read; the size comes from the file header.
        return transform(readBuffer((String) params.get("path")), maxSize, rotation);
    }

    /**
     * Loads the buffer described by bufferData, as saveToBuffer returns it, at width x height
     * (scaled when the stored size differs), turned clockwise by rotation degrees.
     */
    public static Bitmap fromBuffer(HashMap bufferData, int width, int height, int rotation) {
        Bitmap bitmap = readBuffer((String) bufferData.get("path"));
        // Example: a 200x100 buffer asked for at 100x50 is halved here, and transform then only
        // rotates because it gets no size limit.
        if (bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            Bitmap scaled = BitmapScaler.createScaledBitmap(bitmap, width, height, true);
            // The source is recycled only when a different bitmap came back, so the result is
            // never recycled by mistake.
            if (scaled != bitmap) {
                BitmapScaler.recycle(bitmap);
            }
            bitmap = scaled;
        }
        return transform(bitmap, 0, rotation);
    }

    /**
     * Writes the bitmap as a buffer file named name in the directory dirName of the app's cache
     * folder. Returns the buffer data ("path" as String, "width" and "height" as Integer), or null
     * when the file cannot be written.
     */
    public static HashMap<Object, Object> saveToBuffer(String dirName, String name, Bitmap bitmap, Context context) {
        File dir = new File(context.getCacheDir(), dirName);
        // exists is checked first because mkdirs returns false for a directory that is already
        // there; mkdirs also creates missing parents.
        if (!dir.exists() && !dir.mkdirs()) {
            AnimatorLog.errorAll(TAG, ": can't create ", dir);
            return null;
        }
        // An existing file with this name is overwritten by saveBitmap.
        String path = new File(dir, name).getAbsolutePath();
        if (!saveBitmap(bitmap, path)) {
            return null;
        }
        HashMap<Object, Object> bufferData = new HashMap<Object, Object>();
        bufferData.put("path", path);
        bufferData.put("width", bitmap.getWidth());
        bufferData.put("height", bitmap.getHeight());
        return bufferData;
    }

    /**
     * Writes the bitmap as a buffer file. Throws a RuntimeException when it cannot be written, so
     * callers that track failures can catch it.
     */
    public static void save(Bitmap bitmap, String path) {
        if (!saveBitmap(bitmap, path)) {
            throw new RuntimeException("Can't write bitmap buffer " + path);
        }
    }

    /**
     * Writes the bitmap as a buffer file. Returns false, after logging, when it cannot be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        Bitmap pixels = bitmap;
        // copyPixelsToBuffer writes in the bitmap's own config, so any other config is first
        // copied to ARGB_8888 to keep 4 bytes per pixel and match what readBuffer expects.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            pixels = BitmapScaler.createCopy(bitmap, false, Bitmap.Config.ARGB_8888);
            if (pixels == null) {
                return false;
            }
        }
        DataOutputStream out = null;
        try {
            // Exactly width * height * 4 bytes, e.g. 1920x1080 needs 8,294,400 bytes; a failed
            // direct allocation is caught as OutOfMemoryError below.
            ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.getWidth() * pixels.getHeight() * 4);
            pixels.copyPixelsToBuffer(buffer);
            ((Buffer) buffer).flip();
            FileOutputStream fileOut = new FileOutputStream(path);
            out = new DataOutputStream(new BufferedOutputStream(fileOut));
            out.writeInt(BUFFER_SIGNATURE);
            out.writeInt(pixels.getWidth());
            out.writeInt(pixels.getHeight());
            // The header sits in the BufferedOutputStream until flushed; without this flush the
            // pixels written straight to the channel would land in the file ahead of it.
            out.flush();
            // A channel write may take only part of the buffer, hence the loop until nothing
            // remains.
            while (buffer.hasRemaining()) {
                fileOut.getChannel().write(buffer);
            }
            // Closing out also closes fileOut through the stream chain; setting out to null keeps
            // the finally block from closing it again.
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            AnimatorLog.errorWithTag(TAG, "Can't write " + path, e);
            return false;
        } catch (OutOfMemoryError e) {
            AnimatorLog.errorAll(TAG, ": out of memory writing ", path);
            return false;
        } finally {
            FileUtils.close(out);
            // Only the temporary ARGB_8888 copy is recycled; the caller's bitmap is left alone.
            if (pixels != bitmap) {
                pixels.recycle();
            }
        }
    }

    /**
     * Compresses the bitmap into dir/name, with "." + extension appended when extension is not
     * null, at quality 100. Returns false, after logging, when the file cannot be written.
     */
    public static boolean saveBitmapWithName(String dir, String name, Bitmap bitmap, String extension, Bitmap.CompressFormat format) {
        // The extension only changes the file name; the encoding comes from format alone.
        String fileName = extension != null ? name + "." + extension : name;
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(dir, fileName)));
            // compress reports an encoding failure by returning false rather than throwing, and
            // that result is returned after the stream is closed; PNG ignores the quality value.
            boolean written = bitmap.compress(format, 100, out);
            out.close();
            out = null;
            return written;
        } catch (IOException e) {
            AnimatorLog.errorWithTag(TAG, "Can't write " + dir + "/" + fileName, e);
            return false;
        } finally {
            FileUtils.close(out);
        }
    }

    /**
     * True when the file starts with the buffer signature. A missing file gives false.
     */
    private static boolean isBuffer(String path) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(path));
            // A file shorter than four bytes throws EOFException, which is an IOException, so it
            // counts as not a buffer.
            return in.readInt() == BUFFER_SIGNATURE;
        } catch (IOException e) {
            return false;
        } finally {
            FileUtils.close(in);
        }
    }

    private static Bitmap readBuffer(String path) {
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(path);
            DataInputStream in = new DataInputStream(fileIn);
            // Checked again here because fromBuffer and loadFromParams call readBuffer without
            // going through isBuffer.
            if (in.readInt() != BUFFER_SIGNATURE) {
                AnimatorLog.errorAll(TAG, ": not a bitmap buffer: ", path);
                return null;
            }
            int width = in.readInt();
            int height = in.readInt();
            // The size comes from the header alone, e.g. 100x50 needs 20,000 pixel bytes after the
            // 12-byte header.
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
            // Nothing is buffered by the DataInputStream, so the channel continues right after
            // the header.
            fileIn.getChannel().position(HEADER_SIZE);
            while (buffer.hasRemaining()) {
                // read returns -1 at end of file, so a file shorter than its header promises is
                // rejected instead of giving a partly filled bitmap.
                if (fileIn.getChannel().read(buffer) < 0) {
                    AnimatorLog.errorAll(TAG, ": truncated bitmap buffer: ", path);
                    return null;
                }
            }
            ((Buffer) buffer).flip();
            // A null result from BitmapScaler.createBitmap is passed on as a failed load.
            Bitmap bitmap = BitmapScaler.createBitmap(width, height, Bitmap.Config.ARGB_8888, TAG);
            if (bitmap != null) {
                // The buffer was flipped, so copying starts at the first pixel, in the byte order
                // that copyPixelsToBuffer used in saveBitmap.
                bitmap.copyPixelsFromBuffer(buffer);
            }
            return bitmap;
        } catch (IOException e) {
            AnimatorLog.errorWithTag(TAG, "Can't read " + path, e);
            return null;
        } catch (OutOfMemoryError e) {
            AnimatorLog.errorAll(TAG, ": out of memory reading ", path);
            return null;
        } finally {
            // Closing fileIn is enough, because the DataInputStream only wraps it.
            FileUtils.close(fileIn);
        }
    }

    /**
     * Decodes a mutable bitmap, subsampled by a power of two while the longer side stays at least
     * maxSize.
     */
    private static Bitmap decodeCompressed(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are decoded.
            BitmapFactory.decodeFile(path, options);
            int longer = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // Doubles while the halved image would still reach maxSize: with maxSize 1000, a
            // longer side of 3000 gives 2 (1500) and 4000 gives 4 (1000). An unreadable file
            // leaves the bounds at -1, so sampleSize stays 1.
            while (longer / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
        }
        // Mutable ARGB_8888, so callers can draw on the result.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapScaler.decodeFile(path, options, TAG);
    }

    /**
     * Scales the bitmap down to maxSize on its longer side (0 for no limit) and turns it
     * clockwise by rotation degrees, into a new mutable bitmap; the source is then recycled.
     * Returns the source itself when nothing changes, and null for a null source.
     */
    private static Bitmap transform(Bitmap bitmap, int maxSize, int rotation) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Example: a 1500x1000 bitmap with maxSize 1000 gives a scale of about 0.667; a bitmap
        // already within the limit keeps scale 1, so the image is never enlarged.
        float scale = maxSize > 0 && longer > maxSize ? (float) maxSize / longer : 1f;
        // rotation % 360 is 0 for -360, 0 and 360, so whole turns skip the copy.
        if (scale == 1f && rotation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // postRotate turns about the origin, so the rotated bounds can lie at negative
        // coordinates.
        matrix.postRotate(rotation);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        // Shifting by the mapped left and top moves the image back to 0,0. Example: 100x50 turned
        // 90 degrees maps to x -50..0 and y 0..100, and a shift right by 50 fits it into a 50x100
        // bitmap.
        matrix.postTranslate(-bounds.left, -bounds.top);
        // Rounded, and at least 1 px per side, so a tiny scale never asks for a zero-size bitmap.
        Bitmap result = BitmapScaler.createBitmap(Math.max(1, Math.round(bounds.width())),
                Math.max(1, Math.round(bounds.height())), Bitmap.Config.ARGB_8888, TAG);
        if (result != null) {
            // Bitmap filtering smooths the scaled and rotated pixels.
            new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        // The source is recycled even when the result could not be created, so a null return here
        // also means the input is gone.
        bitmap.recycle();
        return result;
    }
}
