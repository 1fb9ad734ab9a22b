/*
 * Keeps an ordered list of free-crop edits (strokes, erase paths, translations and alpha
 * inversions) and replays it onto bitmaps. renderPreview replays it at image size with view
 * coordinates scaled up, and renderMask replays it unscaled into a mask. applyMaskAndCrop and
 * cropToHistoryBounds use such replays to cut an image down to its painted region. Order matters:
 * each translation moves everything drawn before it into a fresh bitmap, and later items are drawn
 * at their own coordinates on top. An allocation failure is reported as a null result plus the
 * allocFailed flag, and the last crop bounds are kept in two shared rectangles.
 */
package com.renlenex.animator.draw.select.freecrop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import com.renlenex.animator.common.ImageOpCommon;
import com.renlenex.animator.draw.select.SelectionFragment;
import com.renlenex.animator.draw.select.SelectionBrush;
import com.renlenex.animator.util.BitmapScaler;
import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.utils.ParcelablePath;
import com.renlenex.px.R;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FreeCropHistory {

    /**
     * Edits in the order made; item.layer picks the kind: 0 stroke, 1 erase path, 2 translation, 3
     * alpha inversion. The render methods read it front to back.
     */
    private ArrayList<FreeCropHistoryItem> history = new ArrayList<FreeCropHistoryItem>();
    /**
     * Flipped by each added or popped inversion item, so across adds and pops it follows the
     * parity of inversion items; setHistory and takeHistory leave it as it is.
     */
    private boolean invertedAlpha = false;
    /**
     * Cleared at the start of renderMask, applyMaskAndCrop and cropToHistoryBounds, and set when a
     * bitmap cannot be allocated or applyMaskAndCrop gets a null mask. Callers use it to tell a
     * failure from an empty result, since both return null.
     */
    private boolean allocFailed = false;
    /**
     * Last crop from applyMaskAndCrop as fractions of the source image size, e.g. left 10 on a
     * 100-wide image is 0.1.
     */
    private RectF normalizedCropRect = new RectF();
    /**
     * Last crop from applyMaskAndCrop in source pixels, with right and bottom exclusive; both
     * rectangles keep their old values when a crop fails.
     */
    private RectF cropRect = new RectF();

    /**
     * Layer 0 item: a path with its own stroke width; paths with erase set are left out of the
     * bounds in cropToHistoryBounds.
     */
    public void addStroke(ParcelablePath path, float strokeWidth, boolean erase) {
        FreeCropHistoryItem item = new FreeCropHistoryItem();
        item.path = path;
        item.strokeWidth = strokeWidth;
        item.erase = erase;
        item.layer = 0;
        history.add(item);
    }

    /**
     * Layer 1 item: a path for which no stroke width is set.
     */
    public void addErasePath(ParcelablePath path, boolean erase) {
        FreeCropHistoryItem item = new FreeCropHistoryItem();
        item.path = path;
        item.erase = erase;
        item.layer = 1;
        history.add(item);
    }

    /**
     * Layer 2 item; the offsets are scaled by renderPreview, so there they are in view pixels, and
     * the other render methods use them as mask or image pixels.
     */
    public void addTranslation(float offsetX, float offsetY) {
        FreeCropHistoryItem item = new FreeCropHistoryItem();
        item.layer = 2;
        item.offsetX = offsetX;
        item.offsetY = offsetY;
        history.add(item);
    }

    /**
     * Records an inversion and flips invertedAlpha at once; popHistoryItem flips it back when this
     * item is undone.
     */
    public void addAlphaInversion() {
        FreeCropHistoryItem item = new FreeCropHistoryItem();
        item.layer = 3;
        history.add(item);
        invertedAlpha = !invertedAlpha;
    }

    public ArrayList<FreeCropHistoryItem> getHistory() {
        return history;
    }

    public void setHistory(ArrayList<FreeCropHistoryItem> history) {
        this.history = history;
    }

    /**
     * Hands the list to the caller and starts an empty one, so later adds do not change what was
     * returned; invertedAlpha is not reset.
     */
    public ArrayList<FreeCropHistoryItem> takeHistory() {
        ArrayList<FreeCropHistoryItem> ret = this.history;
        this.history = new ArrayList<FreeCropHistoryItem>();
        return ret;
    }

    public boolean hasHistory() {
        return history.size() > 0;
    }

    /**
     * Removes the newest item, or returns null when there is none; undoing an inversion flips
     * invertedAlpha so it stays in step with the list.
     */
    public FreeCropHistoryItem popHistoryItem() {
        FreeCropHistoryItem item = null;
        if (history != null && history.size() > 0) {
            item = history.remove(history.size() - 1);
            if (item.layer == 3) {
                invertedAlpha = !invertedAlpha;
            }
        }
        return item;
    }

    /**
     * Replays the history onto a transparent image-sized bitmap. Items are scaled by factor =
     * imageWidth / viewWidth, e.g. 2000 / 1000 = 2, so a 15 px view offset moves content 30 px;
     * heights are scaled by the same factor. Inversion items have no case here and are not shown.
     * Returns null if an allocation fails, after recycling the current bitmap; the caller owns the
     * result.
     */
    public FreeCropResult renderPreview(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        Bitmap last = BitmapScaler.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
        if (last == null) return null;
        last.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(last);
        Paint strokePaint = createStrokePaint();
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setFilterBitmap(true);
        Paint shaderPaint = SelectionBrush.createFilterPaint();
        float factor = (float) imageWidth / viewWidth;
        for (int i = 0; i < history.size(); i++) {
            FreeCropHistoryItem item = history.get(i);
            switch (item.layer) {
                case 0:
                case 1: {
                    item.drawScaled(canvas, strokePaint, fillPaint, factor);
                    break;
                }
                // Copies everything drawn so far into a new bitmap shifted by the scaled offset,
                // then frees the old one; canvas is swapped too, so later items and the final tint
                // land on the new bitmap.
                case 2: {
                    Bitmap nextLast = BitmapScaler.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
                    if (nextLast == null) {
                        BitmapScaler.recycleBitmap(last);
                        return null;
                    }
                    canvas = new Canvas(nextLast);
                    nextLast.eraseColor(Color.TRANSPARENT);
                    float dx = item.offsetX * factor;
                    float dy = item.offsetY * factor;
                    canvas.save();
                    canvas.translate(dx, dy);
                    canvas.drawBitmap(last, 0, 0, shaderPaint);
                    canvas.restore();
                    BitmapScaler.recycleBitmap(last);
                    last = nextLast;
                    break;
                }
            }
        }
        // Paints red over the whole bitmap with SelectionBrush's src-atop paint; the returned
        // canvas draws on the returned bitmap, so callers can keep drawing on it.
        Paint srcAtopPaint = SelectionBrush.createSrcAtopPaint();
        srcAtopPaint.setColor(Color.RED);
        canvas.drawRect(new Rect(0, 0, imageWidth, imageHeight), srcAtopPaint);
        FreeCropResult result = new FreeCropResult();
        result.canvas = canvas;
        result.bitmap = last;
        result.hasItems = history.size() > 0;
        return result;
    }

    public RectF getCropRect() {
        return cropRect;
    }

    public boolean isAllocFailed() {
        return allocFailed;
    }

    public RectF getNormalizedCropRect() {
        return normalizedCropRect;
    }

    /**
     * Replays the history unscaled into a mask of maskSize, so paths and offsets must already be
     * in mask pixels. Unlike renderPreview it also applies inversions. Returns null with
     * allocFailed set if any bitmap cannot be made.
     */
    public Bitmap renderMask(Point maskSize) {
        allocFailed = false;
        int width = maskSize.x;
        int height = maskSize.y;
        Bitmap last = BitmapScaler.createBitmap(width, height, Config.ARGB_8888);
        if (last == null) {
            allocFailed = true;
            return null;
        }
        Canvas canvas = new Canvas(last);
        Paint clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setFilterBitmap(true);
        // CLEAR zeroes every pixel, giving a fully transparent start.
        clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
        canvas.drawPaint(clearPaint);
        Paint strokePaint = createStrokePaint();
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setFilterBitmap(true);
        Paint shaderPaint = SelectionBrush.createFilterPaint();
        for (int i = 0; i < history.size(); i++) {
            FreeCropHistoryItem item = history.get(i);
            switch (item.layer) {
                case 0:
                case 1: {
                    item.draw(canvas, strokePaint, fillPaint);
                    break;
                }
                case 2: {
                    Bitmap nextLast = BitmapScaler.createBitmap(width, height, Config.ARGB_8888);
                    if (nextLast == null) {
                        BitmapScaler.recycleBitmap(last);
                        allocFailed = true;
                        return null;
                    }
                    canvas = new Canvas(nextLast);
                    nextLast.eraseColor(Color.TRANSPARENT);
                    float dx = item.offsetX * 1f;
                    float dy = item.offsetY * 1f;
                    canvas.save();
                    canvas.translate(dx, dy);
                    canvas.drawBitmap(last, 0, 0, shaderPaint);
                    canvas.restore();
                    BitmapScaler.recycleBitmap(last);
                    last = nextLast;
                    break;
                }
                // Inverts alpha in place: pixels go out to a pooled buffer of width*height*4 bytes
                // (four per ARGB_8888 pixel, e.g. 100x50 gives 20000), are changed, and come back.
                // position(0) before each copy is needed because copyPixelsToBuffer advances the
                // position.
                case 3: {
                    ByteBuffer lastBuffer = SelectionFragment.obtainBuffer(width * height * 4);
                    ((Buffer) lastBuffer).position(0);
                    last.copyPixelsToBuffer(lastBuffer);
                    ImageOpCommon.invertAlphaChannel(lastBuffer, width, height);
                    ((Buffer) lastBuffer).position(0);
                    last.copyPixelsFromBuffer(lastBuffer);
                    SelectionFragment.releaseBuffer(lastBuffer);
                }
            }
        }
        return last;
    }

    /**
     * Cuts image to the painted part of mask. The mask is drawn at the origin unscaled, so it must
     * match the image size. Returns null with allocFailed false when nothing remains, or with it
     * set when the mask is null or an allocation fails; on success it also updates cropRect and
     * normalizedCropRect.
     */
    public Bitmap applyMaskAndCrop(Bitmap image, Bitmap mask) {
        allocFailed = false;
        if (mask == null) {
            allocFailed = true;
            return null;
        }
        Bitmap last = BitmapScaler.createBitmap(image.getWidth(), image.getHeight(), Config.ARGB_8888);
        if (last == null) {
            allocFailed = true;
            return null;
        }
        last.eraseColor(Color.TRANSPARENT);
        Paint maskPaint = createFillPaint();
        Canvas canvas = new Canvas(last);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        // Covers the drawn mask in opaque black via SelectionBrush's src-atop paint, then SRC_IN
        // draws the image only where last already has alpha, weighted by that alpha.
        Paint bwPaint = SelectionBrush.createSrcAtopPaint();
        bwPaint.setColor(0xFF000000);
        canvas.drawPaint(bwPaint);
        Paint imgPaint = new Paint();
        imgPaint.setFilterBitmap(true);
        imgPaint.setAntiAlias(true);
        imgPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(image, 0, 0, imgPaint);
        ByteBuffer buffer = SelectionFragment.obtainBuffer(last.getWidth() * 4 * last.getHeight());
        int[] rect = new int[4];
        ((Buffer) buffer).position(0);
        last.copyPixelsToBuffer(buffer);
        ((Buffer) buffer).position(0);
        // rect comes back as left, top, right, bottom, and right and bottom are treated as
        // inclusive below; left past right is taken as an empty result.
        ImageOpCommon.getCropRect(buffer, last.getWidth(), last.getHeight(), rect);
        SelectionFragment.releaseBuffer(buffer);
        if (rect[0] > rect[2] || rect[1] > rect[3]) {
            BitmapScaler.recycleBitmap(last);
            return null;
        }
        Rect r = new Rect(rect[0], rect[1], rect[2], rect[3]);
        // Rect width is right minus left, so content one pixel wide or high also ends here with
        // null.
        if (r.width() <= 0 || r.height() <= 0) {
            BitmapScaler.recycleBitmap(last);
            return null;
        }
        int dx = rect[0];
        int dy = rect[1];
        int bmpW = rect[2] - rect[0];
        int bmpH = rect[3] - rect[1];
        if (bmpW <= 0 || bmpH <= 0) {
            BitmapScaler.recycleBitmap(last);
            return null;
        }
        // Turns inclusive bounds into a size: rect {10, 20, 19, 29} gives a 10x10 bitmap, cropRect
        // (10, 20, 20, 30) and, for a 100x100 image, normalizedCropRect (0.1, 0.2, 0.2, 0.3).
        bmpW++;
        bmpH++;
        if (bmpW <= 0 || bmpH <= 0) {
            allocFailed = true;
            return null;
        }
        Bitmap cropped = BitmapScaler.createBitmap(bmpW, bmpH, Config.ARGB_8888);
        if (cropped == null) {
            allocFailed = true;
            return null;
        }
        cropRect.left = dx;
        cropRect.top = dy;
        cropRect.right = (dx + bmpW);
        cropRect.bottom = (dy + bmpH);
        normalizedCropRect.left = (float) dx / image.getWidth();
        normalizedCropRect.top = (float) dy / image.getHeight();
        normalizedCropRect.right = (float) (dx + bmpW) / image.getWidth();
        normalizedCropRect.bottom = (float) (dy + bmpH) / image.getHeight();
        canvas = new Canvas(cropped);
        // Negative offsets put the crop's top-left at the new bitmap's origin; the full-size
        // working bitmap is then freed.
        canvas.drawBitmap(last, -dx, -dy, maskPaint);
        BitmapScaler.recycleBitmap(last);
        return cropped;
    }

    /**
     * Keeps only the parts of image covered by the history and trims to them. Items are drawn as a
     * mask, the image goes in with SRC_IN, the result is cut to the bounds of the non-erase paths
     * plus a margin, then trimmed again with ImageOpCommon.getCropRect. Offsets are used unscaled,
     * in image pixels.
     */
    public Bitmap cropToHistoryBounds(Bitmap image) {
        allocFailed = false;
        int width = image.getWidth();
        int height = image.getHeight();
        RectF rect = new RectF();
        Bitmap clean = null;
        Path cropBoundsPath = new Path();
        Bitmap temp = BitmapScaler.createBitmap(width, height, Config.ARGB_8888);
        if (temp == null) {
            allocFailed = true;
            return null;
        }
        Canvas tempCanvas = new Canvas(temp);
        Paint clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setFilterBitmap(true);
        clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
        tempCanvas.drawPaint(clearPaint);
        tempCanvas.save();
        Paint strokePaint = createStrokePaint();
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setFilterBitmap(true);
        float halfStrokeMax = 0;
        for (int i = 0; i < history.size(); i++) {
            FreeCropHistoryItem item = history.get(i);
            // A translation moves both the pixels drawn so far and the collected bounds path, so
            // earlier paths follow the shift and later ones keep their own coordinates.
            if (item.layer == 2) {
                Bitmap nextTemp = BitmapScaler.createBitmap(width, height, Config.ARGB_8888);
                if (nextTemp == null) {
                    BitmapScaler.recycleBitmap(temp);
                    allocFailed = true;
                    return null;
                }
                nextTemp.eraseColor(Color.TRANSPARENT);
                tempCanvas = new Canvas(nextTemp);
                tempCanvas.drawBitmap(temp, item.offsetX, item.offsetY, SelectionBrush.createFilterPaint());
                tempCanvas.save();
                BitmapScaler.recycleBitmap(temp);
                temp = nextTemp;
                cropBoundsPath.offset(item.offsetX, item.offsetY);
                continue;
            }
            item.draw(tempCanvas, strokePaint, fillPaint);
            // The widest stroke width seen becomes the margin below; erase items count here
            // although their paths stay out of the bounds.
            halfStrokeMax = Math.max(halfStrokeMax, item.strokeWidth);
            if (!item.erase) {
                cropBoundsPath.addPath(item.path);
            }
        }
        // Margin around the selected paths: the widest stroke, at least 30px.
        halfStrokeMax = Math.max(30, halfStrokeMax);
        Paint shaderPaint = new Paint();
        shaderPaint.setFilterBitmap(true);
        shaderPaint.setAntiAlias(true);
        shaderPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        // SRC_IN keeps image pixels only where the replayed items left alpha; restore pairs with
        // the save on the current canvas.
        tempCanvas.drawBitmap(image, 0, 0, shaderPaint);
        tempCanvas.restore();

        // With no non-erase path the bounds sit at the origin, so only the margin sets the region.
        // Example: bounds 100..200 with a 30 px margin become 70..230, then are clamped to the
        // bitmap; pw and ph are right and bottom edges, not sizes.
        cropBoundsPath.computeBounds(rect, true);
        float px = rect.left - halfStrokeMax;
        float py = rect.top - halfStrokeMax;
        float pw = rect.right + halfStrokeMax;
        float ph = rect.bottom + halfStrokeMax;
        rect.set(px < 0 ? 0 : px, py < 0 ? 0 : py, pw > temp.getWidth() ? temp.getWidth() : pw,
                ph > temp.getHeight() ? temp.getHeight() : ph);
        // The int cast truncates, so a region under one pixel wide or high yields null.
        if ((int) rect.width() <= 0 || (int) rect.height() <= 0) {
            return null;
        }
        clean = BitmapScaler.createBitmap((int) rect.width(), (int) rect.height(), Config.ARGB_8888);
        if (clean == null) {
            allocFailed = true;
            return null;
        }
        Paint cropPaint = createFillPaint();
        Canvas canvas = new Canvas(clean);
        canvas.drawBitmap(temp, -rect.left, -rect.top, cropPaint);
        temp.recycle();
        // This buffer comes from ImageOpCommon's native allocator rather than the
        // SelectionFragment pool, and is freed right after the bounds are read.
        ByteBuffer tempBuf = ImageOpCommon.allocNativeBuffer(clean.getWidth() * 4 * clean.getHeight());
        int[] cropRect = new int[4];
        ((Buffer) tempBuf).position(0);
        clean.copyPixelsToBuffer(tempBuf);
        ((Buffer) tempBuf).position(0);
        ImageOpCommon.getCropRect(tempBuf, clean.getWidth(), clean.getHeight(), cropRect);
        ImageOpCommon.freeNativeBuffer(tempBuf);
        if (cropRect[0] > cropRect[2] || cropRect[1] > cropRect[3]) {
            clean.recycle();
            return null;
        }
        Rect r = new Rect(cropRect[0], cropRect[1], cropRect[2], cropRect[3]);
        if (r.width() <= 0 || r.height() <= 0) {
            if (clean != null && !clean.isRecycled()) {
                clean.recycle();
            }
            return null;
        }
        int dx = cropRect[0];
        int dy = cropRect[1];
        // The bounds are inclusive, as in applyMaskAndCrop.
        int bmpW = cropRect[2] - cropRect[0] + 1;
        int bmpH = cropRect[3] - cropRect[1] + 1;
        if (bmpW <= 0 || bmpH <= 0) {
            if (clean != null && !clean.isRecycled()) {
                clean.recycle();
            }
            return null;
        }

        Bitmap cropped = BitmapScaler.createBitmap(bmpW, bmpH, Config.ARGB_8888);
        if (cropped == null) {
            if (clean != null && !clean.isRecycled()) {
                clean.recycle();
            }
            allocFailed = true;
            return null;
        }

        canvas = new Canvas(cropped);
        canvas.drawBitmap(clean, -dx, -dy, cropPaint);
        clean.recycle();
        return cropped;
    }

    /**
     * Builds external storage / image_dir / tmp_dir_common / threadId / and creates the root, then
     * the thread folder, if missing. On the first mkdirs failure it shows a message naming the
     * root and returns null; otherwise the path ends in a slash so file names can be appended
     * directly.
     */
    public static String getTempDirectory(Activity act, long threadId) {
        String rootPath = Environment.getExternalStorageDirectory() + "/" + act.getString(R.string.image_dir) + "/";
        String path = rootPath + act.getString(R.string.tmp_dir_common) + "/" + threadId + "/";
        File dirs[] = new File[] { new File(rootPath), new File(path) };
        for (File dir : dirs) {
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    DensityUtils.showMessage(act, act.getString(R.string.msg_cant_create_dir) + "  " + rootPath);
                    path = null;
                    break;
                }
            }
        }
        return path;
    }

    public static String buildSelectionFilePath(Activity act, String tempPath) {
        // The name holds the current time in milliseconds; tempPath must end with a separator, as
        // getTempDirectory's result does.
        String fileName = "selection_" + System.currentTimeMillis() + ".png";
        return tempPath + fileName;
    }

    /**
     * Stroke paint with round joins and caps; no width or color is set here.
     */
    public static Paint createStrokePaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setFilterBitmap(true);
        return paint;
    }

    /**
     * Paint with dithering, used to draw the mask and to copy bitmaps when cropping.
     */
    public static Paint createFillPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        return paint;
    }

    /**
     * Returned by renderPreview: the bitmap, the canvas that draws on it, and whether the history
     * had any items at all.
     */
    public class FreeCropResult {
        public Bitmap bitmap;
        public Canvas canvas;
        public boolean hasItems;
    }
}
