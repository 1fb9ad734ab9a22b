/*
 * Holds the crop in two forms: cropRect in view pixels for drawing and touch, and normalizedCrop
 * in fractions of the image for layout changes and cropping. updateImageRect maps the fractions to
 * pixels whenever the image or the size changes, and saveNormalizedCrop maps the pixels back after
 * every touch move or set proportion, so each change must end with the matching call. A drag
 * snapshots the rectangle at ACTION_DOWN and recomputes it on each move from that snapshot and the
 * total finger offset, so rounding does not build up. getCropper copies the fractions, which can
 * then be applied to a bitmap of any size.
 */
package com.renlenex.animator.draw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.util.DensityUtils;

/**
 * Shows an image fitted into the padded area with a crop rectangle over it. The area outside the
 * rectangle is dimmed. Dragging inside moves the rectangle, and dragging an edge or a corner
 * resizes it. With the proportion locked, resizing keeps the rectangle's height / width ratio.
 * The view is as wide as its parent allows and as high as the fitted image, but not higher than
 * the screen rect.
 */
public class CropEditorView extends View {

    /**
     * Bit flags: edge flags combine for a corner, while MOVE is only ever used alone.
     */
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;
    private static final int MOVE = 16;

    private Bitmap image;
    private RectF screenRect;
    /**
     * The image as fitted into the padded area, in view pixels; moving and resizing keep cropRect
     * inside it.
     */
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    /**
     * The crop rectangle in fractions of the image, so it survives a change of the view size.
     */
    private final RectF normalizedCrop = new RectF(0, 0, 1, 1);
    /**
     * cropRect as it was at ACTION_DOWN; moveCrop and resizeCrop start from it on every move.
     */
    private final RectF startRect = new RectF();
    private final Matrix imageMatrix = new Matrix();

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Touch reach around the edges, handle dot radius and smallest crop side, all in pixels
     * converted from dp.
     */
    private final float touchRadius;
    private final float handleRadius;
    private final float minSize;

    private boolean interacting;
    private boolean locked;
    /**
     * Height / width of the crop rectangle while the proportion is locked.
     */
    private float lockedRatio = 1f;
    /**
     * 0 while nothing is dragged; otherwise the flags chosen at ACTION_DOWN, kept for the whole
     * gesture.
     */
    private int dragFlags;
    private float startX;
    private float startY;

    public CropEditorView(Context context) {
        super(context);
        touchRadius = DensityUtils.dpToPx(24, context);
        handleRadius = DensityUtils.dpToPx(6, context);
        minSize = DensityUtils.dpToPx(48, context);

        dimPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(1, context));
        handlePaint.setColor(Color.WHITE);
    }

    /**
     * Starts with the whole image selected and the proportion unlocked.
     */
    public void setImage(Bitmap image) {
        this.image = image;
        normalizedCrop.set(0, 0, 1, 1);
        locked = false;
        requestLayout();
        // Maps the full crop at once if the view already has a size; when the size stays the same,
        // onSizeChanged does not run, so this call is what resets imageRect and cropRect then.
        // With a zero size it does nothing, and onSizeChanged does it later.
        updateImageRect(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Lays the view out again only for a new size: the picker passes the screen on every layout
     * pass.
     */
    public void setScreenRectF(RectF screenRect) {
        if (!screenRect.equals(this.screenRect)) {
            this.screenRect = screenRect;
            requestLayout();
        }
    }

    public void setDimColor(int color) {
        dimPaint.setColor(color);
        invalidate();
    }

    /**
     * Makes the crop rectangle the largest one of the given height / width ratio that fits in
     * bounds (the image when bounds is null), centred where the current one is, and locks that
     * proportion.
     */
    public void setSelectionProportion(float proportion, RectF bounds) {
        RectF area = bounds != null ? bounds : imageRect;
        float width = area.width();
        // Example: an image rect of 400x300 and proportion 1 give width 400 and height 400, which
        // is too tall, so the size becomes 300x300; centred at (100, 150) it spans -50 to 250, and
        // the offset below moves it 50 right, to 0..300.
        float height = width * proportion;
        if (height > area.height()) {
            height = area.height();
            width = height / proportion;
        }
        float cx = cropRect.centerX();
        float cy = cropRect.centerY();
        cropRect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
        // Shifts the rectangle back into the area where it sticks out.
        cropRect.offset(Math.max(0, area.left - cropRect.left) + Math.min(0, area.right - cropRect.right),
                Math.max(0, area.top - cropRect.top) + Math.min(0, area.bottom - cropRect.bottom));
        lockedRatio = proportion;
        locked = true;
        // Saved against imageRect even when bounds is another area, since the fractions are always
        // of the image.
        saveNormalizedCrop();
        invalidate();
    }

    /**
     * Keeps the current height / width ratio while resizing.
     */
    public void lockProportion() {
        // Only the ratio is taken; the rectangle stays as it is and nothing is saved, since it has
        // not changed.
        lockedRatio = cropRect.height() / cropRect.width();
        locked = true;
    }

    public void unlockProportion() {
        locked = false;
    }

    /**
     * True from the touch that grabs the rectangle until it is released.
     */
    public boolean isInteracting() {
        return interacting;
    }

    /**
     * A cropper for the rectangle as it is now; later changes in the view do not affect it, so it
     * can be used on another thread.
     */
    public Cropper getCropper() {
        return new Cropper(normalizedCrop);
    }

    public static class Cropper {
        private final RectF crop;

        Cropper(RectF normalizedCrop) {
            crop = new RectF(normalizedCrop);
        }

        /**
         * Cuts the rectangle out of source, which should be the image the editor shows (any
         * size of it). Returns null when there is not enough memory.
         */
        public Bitmap crop(Bitmap source) {
            // The clamps keep at least one pixel each way inside source: fractions 0.25..0.75 on a
            // 200x100 source give left 50, top 25 and a 100x50 bitmap, and fractions that collapse
            // to one value still give a cut one pixel wide.
            int left = clamp(Math.round(crop.left * source.getWidth()), 0, source.getWidth() - 1);
            int top = clamp(Math.round(crop.top * source.getHeight()), 0, source.getHeight() - 1);
            int right = clamp(Math.round(crop.right * source.getWidth()), left + 1, source.getWidth());
            int bottom = clamp(Math.round(crop.bottom * source.getHeight()), top + 1, source.getHeight());
            try {
                return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always taken from the spec; the height follows the image's aspect at that
        // content width, so 1080 wide with no padding and a 2000x1000 image gives 540.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int paddingV = getPaddingTop() + getPaddingBottom();
        int height = paddingV;
        if (image != null) {
            int contentWidth = width - getPaddingLeft() - getPaddingRight();
            height += Math.round((float) contentWidth * image.getHeight() / image.getWidth());
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An exact height is used as it is, even above the screen rect; otherwise the AT_MOST size
        // and the screen rect height can only lower it.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            if (screenRect != null) {
                height = Math.min(height, Math.round(screenRect.height()));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageRect(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        canvas.drawBitmap(image, imageMatrix, imagePaint);

        // Four bands around cropRect, full width above and below it and only between its top and
        // bottom at the sides, so they never overlap and the dimming is even.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);

        canvas.drawRect(cropRect, borderPaint);
        canvas.drawCircle(cropRect.left, cropRect.top, handleRadius, handlePaint);
        canvas.drawCircle(cropRect.right, cropRect.top, handleRadius, handlePaint);
        canvas.drawCircle(cropRect.left, cropRect.bottom, handleRadius, handlePaint);
        canvas.drawCircle(cropRect.right, cropRect.bottom, handleRadius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFlags = findDragFlags(x, y);
                if (dragFlags == 0) {
                    // Missing the rectangle returns false, so the rest of the gesture goes to
                    // other views and no moves arrive while dragFlags is 0.
                    return false;
                }
                interacting = true;
                startX = x;
                startY = y;
                startRect.set(cropRect);
                // Stops a scrolling parent from taking over the drag once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragFlags == MOVE) {
                    // Both get the total offset since ACTION_DOWN, not the step since the last
                    // move.
                    moveCrop(x - startX, y - startY);
                } else {
                    resizeCrop(x - startX, y - startY);
                }
                // Every move updates the fractions, so a layout or a getCropper call during the
                // drag sees the latest rectangle.
                saveNormalizedCrop();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                interacting = false;
                dragFlags = 0;
                break;
        }
        return true;
    }

    /**
     * Edges within the touch radius of the point, or MOVE inside the rectangle, or 0 when the
     * rectangle is not touched. A corner gives the flags of both its edges.
     */
    private int findDragFlags(float x, float y) {
        boolean withinX = x >= cropRect.left - touchRadius && x <= cropRect.right + touchRadius;
        boolean withinY = y >= cropRect.top - touchRadius && y <= cropRect.bottom + touchRadius;
        if (!withinX || !withinY) {
            return 0;
        }
        int flags = 0;
        // When the rectangle is narrower than two touch radii, both edges are in reach and the
        // left one wins; top likewise wins over bottom.
        if (Math.abs(x - cropRect.left) <= touchRadius) {
            flags |= LEFT;
        } else if (Math.abs(x - cropRect.right) <= touchRadius) {
            flags |= RIGHT;
        }
        if (Math.abs(y - cropRect.top) <= touchRadius) {
            flags |= TOP;
        } else if (Math.abs(y - cropRect.bottom) <= touchRadius) {
            flags |= BOTTOM;
        }
        // MOVE only when no edge is in reach, so a touch inside the rectangle but near an edge
        // resizes instead of moving.
        if (flags == 0 && cropRect.contains(x, y)) {
            flags = MOVE;
        }
        return flags;
    }

    private void moveCrop(float dx, float dy) {
        // dx is limited so that startRect moved by it stays in the image: with startRect.left 20
        // and imageRect.left 0, dx is never below -20.
        dx = Math.max(imageRect.left - startRect.left, Math.min(imageRect.right - startRect.right, dx));
        dy = Math.max(imageRect.top - startRect.top, Math.min(imageRect.bottom - startRect.bottom, dy));
        cropRect.set(startRect);
        cropRect.offset(dx, dy);
    }

    /**
     * The dragged edges follow the finger and the opposite edges stay; an axis with no dragged
     * edge keeps its centre. The size is kept between the minimum and what fits in the image.
     */
    private void resizeCrop(float dx, float dy) {
        boolean horizontal = (dragFlags & (LEFT | RIGHT)) != 0;
        boolean vertical = (dragFlags & (TOP | BOTTOM)) != 0;
        float width = startRect.width() + ((dragFlags & LEFT) != 0 ? -dx : (dragFlags & RIGHT) != 0 ? dx : 0);
        float height = startRect.height() + ((dragFlags & TOP) != 0 ? -dy : (dragFlags & BOTTOM) != 0 ? dy : 0);

        // With an edge dragged the opposite one is fixed, so the limit is the room from it to the
        // image's far side; with neither dragged the rectangle grows about its centre, and the
        // limit is twice the room to the nearer side.
        float maxWidth = (dragFlags & LEFT) != 0 ? startRect.right - imageRect.left
                : (dragFlags & RIGHT) != 0 ? imageRect.right - startRect.left
                : 2 * Math.min(startRect.centerX() - imageRect.left, imageRect.right - startRect.centerX());
        float maxHeight = (dragFlags & TOP) != 0 ? startRect.bottom - imageRect.top
                : (dragFlags & BOTTOM) != 0 ? imageRect.bottom - startRect.top
                : 2 * Math.min(startRect.centerY() - imageRect.top, imageRect.bottom - startRect.centerY());
        // Capped by the image size, so an image smaller than minSize still allows a valid size.
        float minWidth = Math.min(minSize, imageRect.width());
        float minHeight = Math.min(minSize, imageRect.height());

        if (locked) {
            // A corner follows whichever side the finger pulls further; an edge drives the other
            // side through the ratio.
            if (horizontal && (!vertical || width * lockedRatio >= height)) {
                height = width * lockedRatio;
            } else {
                width = height / lockedRatio;
            }
            // Shrinks to fit first, then grows towards the minimum only if the grown size still
            // fits, so fitting wins over the minimum. Example: ratio 2 with only the right edge
            // dragged to width 100 gives height 200; a maxHeight of 150 shrinks both by 0.75, to
            // 75x150.
            float shrink = Math.min(1f, Math.min(maxWidth / width, maxHeight / height));
            width *= shrink;
            height *= shrink;
            float grow = Math.max(1f, Math.max(minWidth / width, minHeight / height));
            if (width * grow <= maxWidth && height * grow <= maxHeight) {
                width *= grow;
                height *= grow;
            }
        } else {
            width = Math.max(minWidth, Math.min(maxWidth, width));
            height = Math.max(minHeight, Math.min(maxHeight, height));
        }

        float left = (dragFlags & LEFT) != 0 ? startRect.right - width
                : (dragFlags & RIGHT) != 0 ? startRect.left : startRect.centerX() - width / 2;
        float top = (dragFlags & TOP) != 0 ? startRect.bottom - height
                : (dragFlags & BOTTOM) != 0 ? startRect.top : startRect.centerY() - height / 2;
        cropRect.set(left, top, left + width, top + height);
    }

    private void updateImageRect(int w, int h) {
        if (image == null || w == 0 || h == 0) {
            return;
        }
        // Example: a 1080x540 content area and a 2000x1000 image scale by 0.54 to fill it exactly,
        // so a normalized left of 0.25 becomes x 270.
        RectF content = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        imageMatrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), content, Matrix.ScaleToFit.CENTER);
        imageRect.set(0, 0, image.getWidth(), image.getHeight());
        imageMatrix.mapRect(imageRect);
        cropRect.set(imageRect.left + normalizedCrop.left * imageRect.width(),
                imageRect.top + normalizedCrop.top * imageRect.height(),
                imageRect.left + normalizedCrop.right * imageRect.width(),
                imageRect.top + normalizedCrop.bottom * imageRect.height());
    }

    private void saveNormalizedCrop() {
        // The inverse of the mapping in updateImageRect; it needs imageRect set by a layout first,
        // since it divides by its width and height.
        normalizedCrop.set((cropRect.left - imageRect.left) / imageRect.width(),
                (cropRect.top - imageRect.top) / imageRect.height(),
                (cropRect.right - imageRect.left) / imageRect.width(),
                (cropRect.bottom - imageRect.top) / imageRect.height());
    }
}
