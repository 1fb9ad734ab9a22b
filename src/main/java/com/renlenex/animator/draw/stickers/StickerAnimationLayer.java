/*
 * Draws one animated sticker layer onto a canvas and passes touches to two gesture detectors. The
 * secondary detector holds the outer placement (position, scale, rotation, flip) and the primary
 * detector holds the inner content rect and its own rotation. The constructor loads every bitmap,
 * turns stored keyframes into pixel bounds, builds both detectors and applies the keyframe for
 * frame 0. draw composes the secondary transform and then the primary rotation; hitTest,
 * updateHandles and getTransformedBounds rebuild parts of that same chain in screen space. The
 * keyframe list is shared state: insertKeyframe rewrites it and findKeyframe reads it.
 */
package com.renlenex.animator.draw.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.project.CachedImageFile;
import com.renlenex.animator.project.StickerLayer;
import com.renlenex.animator.project.Transformation;

import java.util.ArrayList;

public class StickerAnimationLayer {

    /**
     * Ordered by offset, which is counted from start; each duration is the frame gap to the next
     * keyframe, and a keyframe just inserted gets 0.
     */
    private ArrayList<StickerTransform> keyframes;
    private int start, duration;
    /**
     * Reused by draw and updateHandles, so each of them resets it before use.
     */
    private Matrix matrix;
    /**
     * Backing store for computeScaledRect's result, overwritten on every call.
     */
    private RectF scratchRect;
    private AnimationView animationView;
    /**
     * Sized from the first bitmap only, so every frame is sampled through that region.
     */
    private Rect sourceRect = new Rect();
    private boolean touchEnabled = true;
    private boolean flipped;
    private StickerGestureDetector primaryDetector, secondaryDetector;
    private ArrayList<Bitmap> frames = new ArrayList<>();
    private Bitmap topLeftIcon, bottomRightIcon;
    private Paint borderPaint, alphaPaint;
    private StickerGestureDetector.TransformListener listener;
    private boolean handleVisible;
    private boolean frameVisible;
    private boolean selected;
    private int currentFrame;
    /**
     * rotatedRect is both the return value of getTransformedBounds and hitTest's working rect, so
     * a caller must copy it before the next hitTest.
     */
    private RectF rotatedRect, baseRect, bottomRightHandle, topLeftHandle;
    private Matrix transformMatrix;
    private float[] centerPoints;

    /**
     * Needs at least one item and one transformation, because frames.get(0) and keyframes.get(0)
     * are read below.
     */
    StickerAnimationLayer(StickerLayer layer, AnimationView animationView, Bitmap bottomRightIcon, Bitmap topLeftIcon, int borderWidth, int primaryColor) {
        keyframes = new ArrayList<>();
        this.animationView = animationView;
        alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        start = layer.getStart();
        duration = layer.getDuration();
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(primaryColor);
        rotatedRect = new RectF();
        bottomRightHandle = new RectF();
        topLeftHandle = new RectF();
        baseRect = new RectF();
        scratchRect = new RectF();
        transformMatrix = new Matrix();
        centerPoints = new float[2];
        for (CachedImageFile item : layer.getItems()) {
            frames.add(item.loadBitmap());
        }
        RectF frameRect = animationView.getFrameRect();
        int frameWidth = (int) frameRect.width();
        int frameHeight = (int) frameRect.height();
        for (Transformation keyframe : layer.getTransformations()) {
            StickerTransform transform = new StickerTransform();
            transform.setOffset(keyframe.getOffset());
            transform.setDuration(keyframe.getDuration());
            transform.setRotation(keyframe.getRotation());

            // When the original size is not positive, the keyframe keeps only offset, duration and
            // rotation, with no bounds or position.
            int w = layer.getOriginalWidth();
            int h = layer.getOriginalHeight();
            if (w > 0 && h > 0) {
                float aspectRatio = (float) w / h;
                int stickerWidth, stickerHeight;
                float screenAspectRatio = (float) frameWidth / frameHeight;
                // The sticker is sized against whichever frame side limits it: for a 1000x500
                // frame (ratio 2) and a square sticker (ratio 1) with factor 0.4, height is 200
                // and width is 200.
                if (screenAspectRatio > aspectRatio) {
                    stickerHeight = (int) (frameHeight * keyframe.getFactor());
                    stickerWidth = (int) (stickerHeight * aspectRatio);
                } else {
                    stickerWidth = (int) (frameWidth * keyframe.getFactor());
                    stickerHeight = (int) (stickerWidth / aspectRatio);
                }
                float stickerLeft, stickerTop;
                // Both formats give the same left for a centred sticker: old x=0.5 gives
                // 0.5*(1000-200)=400, and new x=0.5 gives centre 500 minus 100 = 400; stickerWidth
                // / 2 uses integer division.
                if (layer.isOldTransformation()) {
                    stickerLeft = keyframe.getX() * (frameWidth - stickerWidth);
                    stickerTop = keyframe.getY() * (frameHeight - stickerHeight);
                } else {
                    float centerX = keyframe.getX() * frameWidth;
                    float centerY = keyframe.getY() * frameHeight;
                    stickerLeft = centerX - stickerWidth / 2;
                    stickerTop = centerY - stickerHeight / 2;
                }
                transform.setBounds(new RectF(stickerLeft, stickerTop, stickerLeft + stickerWidth, stickerTop + stickerHeight));
                transform.setPosition(new PointF(stickerLeft, stickerTop));
            }
            keyframes.add(transform);
        }
        this.bottomRightIcon = bottomRightIcon;
        this.topLeftIcon = topLeftIcon;
        matrix = new Matrix();
        sourceRect.set(0, 0, frames.get(0).getWidth(), frames.get(0).getHeight());

        // The primary rect is in frame-local coordinates (no frameRect.left/top added) and takes
        // its size from the first keyframe's bounds.
        float primaryX = frameRect.width() * layer.getX();
        float primaryY = frameRect.height() * layer.getY();
        float primaryWidth = keyframes.get(0).getBounds().width();
        float primaryHeight = keyframes.get(0).getBounds().height();
        primaryDetector = new StickerGestureDetector(bottomRightIcon, primaryX, primaryY, primaryWidth, primaryHeight);
        primaryDetector.setListener(new StickerGestureDetector.TransformListener() {
            @Override
            public void onTransformChanged() {
                if (listener != null) {
                    listener.onTransformChanged();
                }
            }
        });
        // The secondary rect is in view coordinates. Scaling it by 1/scale about its centre makes
        // it frame-wide: with a 1000 px frame and layer width 0.5, scale is 0.5 and the 500 px
        // rect becomes 1000 px, which setScale(0.5) then shrinks back.
        float secondaryX = frameRect.width() * layer.getX() + frameRect.left;
        float secondaryY = frameRect.height() * layer.getY() + frameRect.top;
        float secondaryWidth = frameRect.width() * layer.getWidth();
        float secondaryHeight = frameRect.height() * layer.getHeight();
        RectF secondaryRect = new RectF(secondaryX, secondaryY, secondaryX + secondaryWidth, secondaryY + secondaryHeight);
        float scale = secondaryRect.width() / frameRect.width();
        Matrix inverseCropMatrix = new Matrix();
        inverseCropMatrix.postScale(1.0f / scale, 1.0f / scale, secondaryRect.centerX(), secondaryRect.centerY());
        inverseCropMatrix.mapRect(secondaryRect);
        flipped = layer.isFlipped();
        primaryDetector.setFlipped(flipped);
        secondaryDetector = new StickerGestureDetector(bottomRightIcon, secondaryRect.left, secondaryRect.top, secondaryRect.width(), secondaryRect.height());
        secondaryDetector.setScale(scale);
        secondaryDetector.setRotation(layer.getRotation());
        secondaryDetector.setFlipped(flipped);
        secondaryDetector.setListener(new StickerGestureDetector.TransformListener() {
            @Override
            public void onTransformChanged() {
                if (listener != null) {
                    listener.onTransformChanged();
                }
            }
        });
        // currentFrame is still 0, so with non-negative durations findKeyframe returns the first
        // keyframe.
        StickerTransform keyframeTransform = findKeyframe(currentFrame);
        if (keyframeTransform != null) {
            applyKeyframe(keyframeTransform);
        }
    }

    public void setListener(StickerGestureDetector.TransformListener listener) {
        this.listener = listener;
    }

    public void attachContext(Context context) {
        primaryDetector.setContext(context);
        secondaryDetector.setContext(context);
    }

    public RectF getPrimaryBounds() {
        return primaryDetector.getContentRect();
    }

    public void setPrimaryBounds(RectF bounds) {
        primaryDetector.setContentRect(bounds);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public float getPrimaryRotation() {
        return primaryDetector.getRotation();
    }

    public void setPrimaryRotation(float rotation) {
        primaryDetector.setRotation(rotation);
    }

    public PointF getPosition() {
        return primaryDetector.getPosition();
    }

    public void setPosition(PointF position) {
        primaryDetector.setPosition(position);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        setFrameVisible(selected);
    }

    public void setHandleVisible(boolean visible) {
        handleVisible = visible;
    }

    public void setFrameVisible(boolean visible) {
        frameVisible = visible;
    }

    /**
     * 153 of 255 draws the sticker at about 60% opacity.
     */
    public void setDimmed(boolean dimmed) {
        alphaPaint.setAlpha(dimmed ? 153 : 255);
    }

    /**
     * Rotates the content rect by the primary rotation about its own centre, then applies the
     * secondary translate, scale and rotation; each mapRect keeps only the axis-aligned bounding
     * box.
     */
    public RectF getTransformedBounds() {
        rotatedRect.set(primaryDetector.getContentRect());
        transformMatrix.reset();
        transformMatrix.postRotate(primaryDetector.getRotation(), rotatedRect.centerX(), rotatedRect.centerY());
        transformMatrix.mapRect(rotatedRect);
        transformMatrix.reset();
        transformMatrix.postTranslate(secondaryDetector.getPosition().x, secondaryDetector.getPosition().y);
        transformMatrix.postScale(secondaryDetector.getScale(), secondaryDetector.getScale(), secondaryDetector.getContentRect().centerX(), secondaryDetector.getContentRect().centerY());
        transformMatrix.postRotate(secondaryDetector.getRotation(), secondaryDetector.getContentRect().centerX(), secondaryDetector.getContentRect().centerY());
        transformMatrix.mapRect(rotatedRect);
        return rotatedRect;
    }

    public boolean isFlipped() {
        return secondaryDetector.isFlipped();
    }

    /**
     * The inner save, undone after drawBitmap, drops the clip and the flip, so the border and
     * handles that follow are neither clipped to the frame nor mirrored; the outer save is
     * balanced by the final restore.
     */
    public void draw(Canvas canvas, int frame) {
        canvas.save();
        canvas.save();

        canvas.clipRect(animationView.getFrameRect());
        // Stored for reference only; draw does not read it back.
        currentFrame = frame;
        matrix.reset();
        matrix.postTranslate(secondaryDetector.getPosition().x, secondaryDetector.getPosition().y);
        matrix.postScale(secondaryDetector.getScale(), secondaryDetector.getScale(), secondaryDetector.getContentRect().centerX(), secondaryDetector.getContentRect().centerY());
        matrix.postRotate(secondaryDetector.getRotation(), secondaryDetector.getContentRect().centerX(), secondaryDetector.getContentRect().centerY());
        canvas.concat(matrix);
        canvas.rotate(primaryDetector.getRotation(), primaryDetector.getContentRect().centerX(), primaryDetector.getContentRect().centerY());
        // The frame index wraps with modulo, so a sticker with fewer bitmaps than the timeline
        // loops. When flipped, it is drawn mirrored about the middle of its rect.
        if (secondaryDetector.isFlipped()) {
            canvas.scale(-1, 1, primaryDetector.getContentRect().centerX(), primaryDetector.getContentRect().centerY());
        }
        // frame % frames.size() needs a non-negative frame.
        canvas.drawBitmap(frames.get(frame % frames.size()), sourceRect, primaryDetector.getContentRect(), alphaPaint);
        canvas.restore();
        canvas.concat(matrix);
        canvas.rotate(primaryDetector.getRotation(), primaryDetector.getContentRect().centerX(), primaryDetector.getContentRect().centerY());
        RectF rF = primaryDetector.getContentRect();
        if (frameVisible) {
            canvas.save();
            // Scaling by 1/scale about the content's bottom-right corner cancels the secondary
            // scale, so stroke width and icon size stay constant on screen. computeScaledRect
            // grows the rect by scale from that same corner: a 100 px wide rect at scale 0.5
            // becomes 50 px, which shows as 50 px, matching the content drawn at 0.5.
            canvas.scale(1.0f / secondaryDetector.getScale(), 1.0f / secondaryDetector.getScale(), primaryDetector.getContentRect().right, primaryDetector.getContentRect().bottom);
            rF = computeScaledRect(rF, secondaryDetector.getScale());
            canvas.drawRect(rF, borderPaint);
            canvas.restore();
        }
        // Handles show only for a selected sticker while playback is stopped, or always when there
        // is a single keyframe.
        if (selected && (!animationView.isTrackingPlaying() || keyframes.size() == 1)) {
            canvas.save();
            canvas.scale(1.0f / secondaryDetector.getScale(), 1.0f / secondaryDetector.getScale(), primaryDetector.getContentRect().right, primaryDetector.getContentRect().bottom);
            canvas.drawBitmap(bottomRightIcon, primaryDetector.getContentRect().right - bottomRightIcon.getWidth() / 2, primaryDetector.getContentRect().bottom - bottomRightIcon.getHeight() / 2, alphaPaint);
            if (handleVisible) {
                // rF is the corrected rect only when frameVisible is set (setSelected sets it
                // along with selected); otherwise it is still the raw content rect.
                canvas.drawBitmap(topLeftIcon, rF.left - topLeftIcon.getWidth() / 2, rF.top - topLeftIcon.getHeight() / 2, alphaPaint);
            }
            canvas.restore();
            // Runs after the matrix has been concatenated above, because updateHandles overwrites
            // the shared matrix.
            updateHandles();
        }
        canvas.restore();
    }

    /**
     * Keeps the right and bottom edges fixed and multiplies width and height by scale; returns the
     * shared scratchRect rather than a new rect.
     */
    private RectF computeScaledRect(RectF source, float scale) {
        scratchRect.bottom = source.bottom;
        scratchRect.right = source.right;
        scratchRect.left = source.right - source.width() * scale;
        scratchRect.top = source.bottom - source.height() * scale;
        return scratchRect;
    }

    /**
     * Handle rects are checked first in screen space, using what the last updateHandles stored.
     */
    public boolean hitTest(float x, float y) {
        if (bottomRightHandle.contains(x, y) || topLeftHandle.contains(x, y)) {
            return true;
        }
        // The content rect is moved and scaled but left unrotated, then its centre is carried
        // through the secondary rotation to find the pivot for undoing the primary rotation.
        transformMatrix.reset();
        transformMatrix.postTranslate(secondaryDetector.getPosition().x, secondaryDetector.getPosition().y);
        transformMatrix.postScale(secondaryDetector.getScale(), secondaryDetector.getScale(), secondaryDetector.getContentRect().centerX(), secondaryDetector.getContentRect().centerY());
        rotatedRect.set(primaryDetector.getContentRect());
        transformMatrix.mapRect(rotatedRect);
        transformMatrix.reset();
        transformMatrix.postRotate(secondaryDetector.getRotation(), secondaryDetector.getContentRect().centerX(), secondaryDetector.getContentRect().centerY());
        float[] points = {rotatedRect.centerX(), rotatedRect.centerY()};
        transformMatrix.mapPoints(points);
        transformMatrix.reset();
        // Undo both rotations so the touch point can be tested against the unrotated bounds
        transformMatrix.postRotate(-primaryDetector.getRotation(), points[0], points[1]);
        transformMatrix.postRotate(-secondaryDetector.getRotation(), secondaryDetector.getContentRect().centerX(), secondaryDetector.getContentRect().centerY());
        points[0] = x;
        points[1] = y;
        transformMatrix.mapPoints(points);
        // Overwrites rotatedRect, so a rect held from getTransformedBounds changes too.
        return rotatedRect.contains(points[0], points[1]);
    }

    /**
     * Places icon-sized squares centred on the translated and scaled content corners. It then
     * rotates them by the secondary rotation about the secondary centre and by the primary
     * rotation about the moved content centre. mapRect keeps the axis-aligned bounds of each
     * rotated square, so the touch area can be larger than the icon.
     */
    public void updateHandles() {
        baseRect.set(primaryDetector.getContentRect());
        matrix.reset();
        matrix.postTranslate(secondaryDetector.getPosition().x, secondaryDetector.getPosition().y);
        matrix.postScale(secondaryDetector.getScale(), secondaryDetector.getScale(), secondaryDetector.getContentRect().centerX(), secondaryDetector.getContentRect().centerY());
        matrix.mapRect(baseRect);
        bottomRightHandle.set(baseRect.right - bottomRightIcon.getWidth() / 2, baseRect.bottom - bottomRightIcon.getHeight() / 2, baseRect.right + bottomRightIcon.getWidth() / 2, baseRect.bottom + bottomRightIcon.getHeight() / 2);
        topLeftHandle.set(baseRect.left - topLeftIcon.getWidth() / 2, baseRect.top - topLeftIcon.getHeight() / 2, baseRect.left + topLeftIcon.getWidth() / 2, baseRect.top + topLeftIcon.getHeight() / 2);
        matrix.reset();
        matrix.postRotate(secondaryDetector.getRotation(), secondaryDetector.getContentRect().centerX(), secondaryDetector.getContentRect().centerY());
        centerPoints[0] = baseRect.centerX();
        centerPoints[1] = baseRect.centerY();
        matrix.mapPoints(centerPoints);
        matrix.postRotate(primaryDetector.getRotation(), centerPoints[0], centerPoints[1]);
        matrix.mapRect(bottomRightHandle);
        matrix.mapRect(topLeftHandle);
        // Both detectors get the same handle rects, whichever one receives the touch.
        secondaryDetector.setScaleHandleRect(bottomRightHandle);
        primaryDetector.setScaleHandleRect(bottomRightHandle);
        secondaryDetector.setFlipRect(topLeftHandle);
        primaryDetector.setFlipRect(topLeftHandle);
    }

    /**
     * With touch enabled, the raw event goes to the secondary detector and moves the whole
     * placement. Otherwise, only when preTransformed is set, playback stops, the event is mapped
     * into the secondary's local space in place (the caller's MotionEvent is changed), and the
     * primary detector handles it with flipping turned off.
     */
    public void dispatchTouch(MotionEvent motionEvent, boolean preTransformed) {
        if (touchEnabled) {
            // Scaling is allowed only for a selected sticker, and not during playback of a
            // multi-keyframe track.
            secondaryDetector.setScaleEnabled(selected && !(animationView.isTrackingPlaying() && keyframes.size() != 1));
            secondaryDetector.handleTouch(motionEvent);
        } else if (preTransformed) {
            animationView.setTrackingPlaying(false);
            motionEvent.transform(secondaryDetector.createInverseMatrix());
            primaryDetector.setScaleEnabled(selected && !(animationView.isTrackingPlaying() && keyframes.size() != 1));
            primaryDetector.setFlipEnabled(false);
            primaryDetector.handleTouch(motionEvent);
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    public StickerGestureDetector getSecondaryDetector() {
        return secondaryDetector;
    }

    /**
     * Keeps leading keyframes whose offset is below the new one and stops at the first that is
     * not. All later ones are dropped, including one at the same offset, which is replaced. For
     * example, with start 10 and keyframes at offsets 0 (duration 5) and 5, inserting at frame 13
     * keeps offset 0, sets its duration to 3 and adds a new keyframe at offset 3 with duration 0.
     */
    public void insertKeyframe(int frame) {
        ArrayList<StickerTransform> previousKeyframes = keyframes;
        keyframes = new ArrayList<>();
        for (int j = 0; j < previousKeyframes.size(); j++) {
            if (previousKeyframes.get(j).getOffset() < frame - start) {
                keyframes.add(previousKeyframes.get(j));
            } else {
                break;
            }
        }
        // The new keyframe captures the primary detector's current rotation, bounds and position,
        // so it records the sticker as it is now.
        StickerTransform newLayerTransform = new StickerTransform();
        newLayerTransform.setRotation(getPrimaryRotation());
        newLayerTransform.setBounds(getPrimaryBounds());
        newLayerTransform.setPosition(getPosition());
        if (keyframes.size() == 0) {
            newLayerTransform.setOffset(frame - start);
            newLayerTransform.setDuration(0);
        } else {
            int length = (frame - start) - keyframes.get(keyframes.size() - 1).getOffset();
            keyframes.get(keyframes.size() - 1).setDuration(length);
            newLayerTransform.setOffset(frame - start);
            newLayerTransform.setDuration(0);
        }
        keyframes.add(newLayerTransform);
        // Tells the view to redraw its timeline after the list has been replaced.
        animationView.refreshTimeline();
    }

    /**
     * An index past the end is ignored and leaves the detector unchanged.
     */
    public void applyKeyframeAt(int index) {
        if (keyframes.size() > index) {
            setPrimaryRotation(keyframes.get(index).getRotation());
            setPosition(keyframes.get(index).getPosition());
            setPrimaryBounds(keyframes.get(index).getBounds());
        }
    }

    public void applyKeyframe(StickerTransform keyframe) {
        setPrimaryRotation(keyframe.getRotation());
        setPosition(keyframe.getPosition());
        setPrimaryBounds(keyframe.getBounds());
    }

    // Returns the first keyframe whose accumulated length reaches the frame, or one with no length
    public StickerTransform findKeyframe(int frame) {
        // Durations 5, 3, 0 give: frame 7 passes the first (5 < 7) and returns the second (8 >=
        // 7), while frame 20 returns the third because its duration is 0. Null comes back only
        // when every duration is positive and their sum is below the frame.
        int elapsed = 0;
        for (int j = 0; j < keyframes.size(); j++) {
            elapsed += keyframes.get(j).getDuration();
            if (elapsed >= frame || keyframes.get(j).getDuration() == 0) {
                return keyframes.get(j);
            }
        }
        return null;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns the live list; insertKeyframe swaps in a new list, so a reference held from before
     * it goes stale.
     */
    public ArrayList<StickerTransform> getKeyframes() {
        return keyframes;
    }
}
