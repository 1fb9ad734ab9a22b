/*
 * Builds a GIF stream in the order the format requires: the header from start(); then, for each
 * frame, a palette, an index per pixel, the descriptor blocks and LZW image data; and the trailer
 * from finish(). buildPalette and addFrame share the histogram arrays, and writeImageData shares
 * the hash arrays and bit buffer with its helpers; all are reset at the start of each use and
 * reused for the next frame. firstFrame decides whether addFrame writes the screen descriptor,
 * global table and loop block, so start() must come before the first addFrame.
 */
package com.renlenex.animator.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF (GIF89a) frame by frame: start(), addFrame() for each frame, finish().
 *
 * Each frame gets its own palette of at most 256 colors, found by median cut over a 15-bit color
 * histogram. The first frame's palette is the global color table, later frames carry a local one.
 * Pixels are LZW-compressed with variable code sizes up to 12 bits. Alpha is ignored, so frames
 * are written opaque.
 */
public class GifEncoder {

    /**
     * Caps the number of median-cut boxes, and so the palette size, at the largest table GIF
     * allows.
     */
    private static final int MAX_COLORS = 256;
    /**
     * Colors are counted in buckets of 5 bits per channel, 32768 buckets in all.
     */
    private static final int BUCKET_COUNT = 1 << 15;
    /**
     * Twelve-bit codes give 4096 table entries, the GIF limit; reaching it sends a clear code.
     */
    private static final int MAX_CODE = 4096;
    /**
     * A prime above twice the LZW table size keeps the probe chains short.
     */
    private static final int HASH_SIZE = 8209;

    private OutputStream out;
    private boolean firstFrame;
    /**
     * Frame delay in hundredths of a second.
     */
    private int delay = 0;
    /**
     * -1 writes no loop block (play once), 0 loops forever, n loops n times.
     */
    private int repeat = -1;

    // per-frame color histogram, reused between frames
    private final int[] bucketCounts = new int[BUCKET_COUNT];
    /**
     * The channel sums are long because one bucket can hold more than about 8.4 million pixels of
     * value 255, which would overflow an int.
     */
    private final long[] bucketRed = new long[BUCKET_COUNT];
    private final long[] bucketGreen = new long[BUCKET_COUNT];
    private final long[] bucketBlue = new long[BUCKET_COUNT];
    /**
     * Maps each used bucket to its palette entry. Only the current frame's buckets are rewritten,
     * and addFrame reads only those.
     */
    private final int[] bucketIndex = new int[BUCKET_COUNT];

    // LZW state
    private final int[] hashKeys = new int[HASH_SIZE];
    /**
     * Paired with hashKeys: a slot holds the key prefix << 8 | pixel and the code assigned to that
     * string, and -1 marks an empty slot.
     */
    private final int[] hashCodes = new int[HASH_SIZE];
    /**
     * Holds bits not yet written out as bytes; bitCount of them are valid, always fewer than 8
     * between writeCode calls.
     */
    private int bitBuffer;
    private int bitCount;
    /**
     * GIF image data goes out in sub-blocks of at most 255 bytes, each preceded by its length.
     */
    private final byte[] block = new byte[255];
    private int blockLength;

    /**
     * Sets the delay of the frames added after this call, in milliseconds. GIF stores hundredths
     * of a second, so 125 ms becomes 13.
     */
    public void setDelay(int ms) {
        // 40 ms gives 4; 5 ms rounds up to 1; 4 ms gives 0.
        delay = Math.round(ms / 10.0f);
    }

    /**
     * 0 loops forever, n loops n times. Must be set before the first frame.
     */
    public void setRepeat(int iterations) {
        repeat = iterations;
    }

    public void start(OutputStream os) throws IOException {
        out = os;
        firstFrame = true;
        // Only the six-byte signature is written here; the screen descriptor waits for the first
        // frame, because it needs that frame's size and palette.
        writeString("GIF89a");
    }

    /**
     * Quantizes and writes the frame at once; the bitmap is not used after this returns. The first
     * frame sets the size of the animation.
     */
    public void addFrame(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // buildPalette also fills bucketIndex, so the mapping loop below must run after it and
        // before the next frame's palette is built.
        int[] palette = buildPalette(pixels);
        // The smallest power of two that holds the palette, at least 1: one or two colors give 1,
        // three give 2, 256 give 8.
        int tableBits = 1;
        while ((1 << tableBits) < palette.length) {
            tableBits++;
        }
        byte[] indexedPixels = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Each pixel gets the palette entry of its 15-bit bucket, so all pixels in one bucket
            // share a color.
            indexedPixels[i] = (byte) bucketIndex[bucketOf(pixels[i])];
        }

        if (firstFrame) {
            // The screen takes the first frame's size; every frame is placed at 0,0 with its own
            // size.
            writeScreenDescriptor(width, height, tableBits);
            writeColorTable(palette, tableBits);
            if (repeat >= 0) {
                writeLoopExtension();
            }
        }
        writeGraphicControlExtension();
        // For later frames 0x80 sets the local-table flag and the low bits give the table size as
        // tableBits - 1. The first frame uses the global table, so its packed byte is 0.
        writeImageDescriptor(width, height, firstFrame ? 0 : 0x80 | (tableBits - 1));
        if (!firstFrame) {
            writeColorTable(palette, tableBits);
        }
        // LZW needs a minimum code size of 2 even for two-color tables.
        writeImageData(indexedPixels, Math.max(2, tableBits));
        firstFrame = false;
    }

    /**
     * Writes the trailer. Nothing may be added afterwards.
     */
    public void finish() throws IOException {
        // Writes the trailer byte and flushes; the stream is left open for the caller.
        out.write(0x3B);
        out.flush();
    }

    // ---------------------
    // PALETTE
    // ---------------------

    private static int bucketOf(int color) {
        // Keeps the top five bits of each channel and drops alpha: red goes to bits 14-10, green
        // to 9-5, blue to 4-0. Example: 0xFF336699 gives 6, 12 and 19, which is bucket 6547.
        return ((color >> 9) & 0x7C00) | ((color >> 6) & 0x03E0) | ((color >> 3) & 0x001F);
    }

    private static int channelOf(int bucket, int channel) {
        // Channel 0 is red, 1 is green and 2 is blue; this reads back the five-bit value that
        // bucketOf stored.
        return (bucket >> (10 - 5 * channel)) & 0x1F;
    }

    /**
     * Fills bucketIndex for every color of the frame and returns the palette as RGB values.
     */
    private int[] buildPalette(int[] pixels) {
        // The arrays persist across frames, so they are zeroed before counting.
        Arrays.fill(bucketCounts, 0);
        Arrays.fill(bucketRed, 0);
        Arrays.fill(bucketGreen, 0);
        Arrays.fill(bucketBlue, 0);
        for (int color : pixels) {
            int bucket = bucketOf(color);
            bucketCounts[bucket]++;
            bucketRed[bucket] += (color >> 16) & 0xFF;
            bucketGreen[bucket] += (color >> 8) & 0xFF;
            bucketBlue[bucket] += color & 0xFF;
        }

        // Two passes: the first sizes the array, the second fills it with the used bucket numbers
        // in ascending order.
        int used = 0;
        for (int bucket = 0; bucket < BUCKET_COUNT; bucket++) {
            if (bucketCounts[bucket] > 0) {
                used++;
            }
        }
        int[] buckets = new int[used];
        used = 0;
        for (int bucket = 0; bucket < BUCKET_COUNT; bucket++) {
            if (bucketCounts[bucket] > 0) {
                buckets[used++] = bucket;
            }
        }

        // Median cut: boxes are ranges of the buckets array. The box with the largest
        // (widest channel range x pixel count) is split at the pixel median of that channel
        // until there are MAX_COLORS boxes or no box holds more than one bucket.
        int[] boxStart = new int[MAX_COLORS];
        int[] boxEnd = new int[MAX_COLORS];
        int[] boxChannel = new int[MAX_COLORS];
        long[] boxScore = new long[MAX_COLORS];
        int boxCount = 1;
        boxStart[0] = 0;
        boxEnd[0] = buckets.length;
        measureBox(buckets, boxStart, boxEnd, boxChannel, boxScore, 0);

        while (boxCount < MAX_COLORS) {
            int split = -1;
            for (int k = 0; k < boxCount; k++) {
                if (boxScore[k] > 0 && (split == -1 || boxScore[k] > boxScore[split])) {
                    split = k;
                }
            }
            // No box can be split because each holds one bucket, so the palette has one entry per
            // used bucket.
            if (split == -1) {
                break;
            }
            int start = boxStart[split];
            int end = boxEnd[split];
            int channel = boxChannel[split];
            // Sorts the box by the channel: the channel value goes above the 15 bucket bits for
            // the sort and is masked off afterwards.
            for (int i = start; i < end; i++) {
                // The channel value is at most 31 and fits in bits 15-19, so the sort orders by
                // that channel and breaks ties by bucket number.
                buckets[i] |= channelOf(buckets[i], channel) << 15;
            }
            Arrays.sort(buckets, start, end);
            long population = 0;
            for (int i = start; i < end; i++) {
                buckets[i] &= 0x7FFF;
                population += bucketCounts[buckets[i]];
            }
            long half = population / 2;
            long count = 0;
            int middle = start;
            // middle stops at end - 1 at the latest, so the second half keeps at least one bucket,
            // and the first always gets one. Example: counts 1, 1 and 10 give half 6; the count
            // never reaches it, so middle stops at start + 2 and the split is two buckets against
            // one.
            while (middle < end - 1) {
                count += bucketCounts[buckets[middle]];
                middle++;
                if (count >= half) {
                    break;
                }
            }
            // The first half keeps slot split; the second half becomes the new last box.
            boxEnd[split] = middle;
            boxStart[boxCount] = middle;
            boxEnd[boxCount] = end;
            measureBox(buckets, boxStart, boxEnd, boxChannel, boxScore, split);
            measureBox(buckets, boxStart, boxEnd, boxChannel, boxScore, boxCount);
            boxCount++;
        }

        // Each palette entry is the pixel-weighted average color of its box.
        int[] palette = new int[boxCount];
        for (int k = 0; k < boxCount; k++) {
            long red = 0, green = 0, blue = 0, population = 0;
            for (int i = boxStart[k]; i < boxEnd[k]; i++) {
                int bucket = buckets[i];
                red += bucketRed[bucket];
                green += bucketGreen[bucket];
                blue += bucketBlue[bucket];
                population += bucketCounts[bucket];
                bucketIndex[bucket] = k;
            }
            // Averages come from the exact 8-bit sums rather than bucket centers, so each palette
            // color lies among the colors the frame actually has.
            palette[k] = (int) (red / population) << 16 | (int) (green / population) << 8 | (int) (blue / population);
        }
        return palette;
    }

    /**
     * Stores the widest channel of box k and its split score; a box of one bucket scores 0.
     */
    private void measureBox(int[] buckets, int[] boxStart, int[] boxEnd, int[] boxChannel, long[] boxScore, int k) {
        // min starts at the largest five-bit value and max at the smallest, so the first bucket
        // sets both.
        int[] min = {31, 31, 31};
        int[] max = {0, 0, 0};
        long population = 0;
        for (int i = boxStart[k]; i < boxEnd[k]; i++) {
            for (int channel = 0; channel < 3; channel++) {
                int value = channelOf(buckets[i], channel);
                min[channel] = Math.min(min[channel], value);
                max[channel] = Math.max(max[channel], value);
            }
            population += bucketCounts[buckets[i]];
        }
        int widest = 0;
        // Ties go to the earlier channel: red before green, green before blue.
        for (int channel = 1; channel < 3; channel++) {
            if (max[channel] - min[channel] > max[widest] - min[widest]) {
                widest = channel;
            }
        }
        boxChannel[k] = widest;
        // Two distinct buckets differ in at least one channel, and every used bucket counts at
        // least one pixel, so any box of two or more buckets scores above 0.
        boxScore[k] = boxEnd[k] - boxStart[k] > 1 ? (long) (max[widest] - min[widest]) * population : 0;
    }

    // ---------------------
    // BLOCKS
    // ---------------------

    private void writeScreenDescriptor(int width, int height, int tableBits) throws IOException {
        writeShort(width);
        writeShort(height);
        // global color table, 8 bits per primary color, table size
        out.write(0x80 | 0x70 | (tableBits - 1));
        // background color index
        out.write(0);
        // pixel aspect ratio not given
        out.write(0);
    }

    private void writeColorTable(int[] palette, int tableBits) throws IOException {
        int size = 1 << tableBits;
        for (int i = 0; i < size; i++) {
            // Entries past the palette are padded with black, so the table has exactly 2^tableBits
            // entries, as the size field states.
            int color = i < palette.length ? palette[i] : 0;
            out.write((color >> 16) & 0xFF);
            out.write((color >> 8) & 0xFF);
            out.write(color & 0xFF);
        }
    }

    private void writeLoopExtension() throws IOException {
        out.write(0x21);
        out.write(0xFF);
        // 11 is the length of the application identifier. The next sub-block, 3 bytes long, holds
        // sub-block id 1 and the little-endian loop count.
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    private void writeGraphicControlExtension() throws IOException {
        out.write(0x21);
        out.write(0xF9);
        // 4 is the size of the fields that follow, before the 0 terminator.
        out.write(4);
        // no disposal, no user input, no transparency
        out.write(0);
        // Uses the delay in force when the frame is added, so calling setDelay between frames
        // gives each frame its own delay.
        writeShort(delay);
        // transparent color index, unused
        out.write(0);
        out.write(0);
    }

    private void writeImageDescriptor(int width, int height, int packed) throws IOException {
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(packed);
    }

    // ---------------------
    // LZW
    // ---------------------

    /**
     * Variable-length LZW as GIF decoders read it: codes start at minCodeSize + 1 bits and grow
     * one bit each time the next free code no longer fits, up to 12 bits. When all 4096 codes are
     * used a clear code restarts the table.
     */
    private void writeImageData(byte[] pixels, int minCodeSize) throws IOException {
        // minCodeSize comes first so the decoder knows where the clear and end codes sit: for 2,
        // clear is 4, end is 5 and the first free code is 6.
        out.write(minCodeSize);
        bitBuffer = 0;
        bitCount = 0;
        blockLength = 0;

        final int clearCode = 1 << minCodeSize;
        final int endCode = clearCode + 1;
        int codeSize = minCodeSize + 1;
        int nextCode = clearCode + 2;
        Arrays.fill(hashKeys, -1);

        // A leading clear code makes the decoder start from an empty table.
        writeCode(clearCode, codeSize);
        // The first pixel starts the current string. Each later pixel either extends it, when
        // prefix plus pixel is already in the table, or ends it.
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int pixel = pixels[i] & 0xFF;
            int key = (prefix << 8) | pixel;
            // prefix is below 4096, so key stays below 2^20, is never negative, and the modulo
            // gives a valid slot.
            int slot = key % HASH_SIZE;
            // Linear probing. The table never holds more than 4096 entries in 8209 slots, so an
            // empty slot is always found.
            while (hashKeys[slot] != -1 && hashKeys[slot] != key) {
                slot = slot + 1 == HASH_SIZE ? 0 : slot + 1;
            }
            if (hashKeys[slot] == key) {
                prefix = hashCodes[slot];
                continue;
            }
            // The string cannot grow any further: its code is written, and prefix plus pixel gets
            // the next free code.
            writeCode(prefix, codeSize);
            if (nextCode < MAX_CODE) {
                hashKeys[slot] = key;
                hashCodes[slot] = nextCode++;
                // The width grows one code later than the power of two because the decoder adds
                // each entry one code after the encoder does. Example with codeSize 3: assigning
                // code 8 makes nextCode 9 and the width 4, and the decoder reaches 8 entries on
                // reading that same code, so it widens too.
                if (nextCode > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                // Written at 12 bits; after it the decoder drops back to minCodeSize + 1 bits, as
                // the encoder does here.
                writeCode(clearCode, codeSize);
                Arrays.fill(hashKeys, -1);
                codeSize = minCodeSize + 1;
                nextCode = clearCode + 2;
            }
            // The pixel that ended the string starts the next one.
            prefix = pixel;
        }
        // The last string is still pending after the loop and is written here.
        writeCode(prefix, codeSize);
        // The decoder adds one more entry after the last code, which may widen the end code.
        if (nextCode == (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        writeCode(endCode, codeSize);

        if (bitCount > 0) {
            // The final partial byte is padded with zero bits.
            writeDataByte(bitBuffer & 0xFF);
        }
        if (blockLength > 0) {
            // Sends the final short sub-block; full ones have already gone out through
            // writeDataByte.
            out.write(blockLength);
            out.write(block, 0, blockLength);
        }
        // block terminator
        out.write(0);
    }

    /**
     * Packs codes least significant bit first into data sub-blocks of up to 255 bytes.
     */
    private void writeCode(int code, int codeSize) throws IOException {
        // bitCount is below 8 on entry and codes are at most 12 bits, so the buffer never holds
        // more than 19 bits.
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeDataByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeDataByte(int value) throws IOException {
        block[blockLength++] = (byte) value;
        // A sub-block goes out as soon as it fills, so block never holds more than 255 bytes.
        if (blockLength == block.length) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        // GIF numbers are 16-bit little-endian: 300 is written as 0x2C, then 0x01.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Each char is written as its low byte, which is exact for the ASCII strings passed
            // here.
            out.write((byte) s.charAt(i));
        }
    }
}
