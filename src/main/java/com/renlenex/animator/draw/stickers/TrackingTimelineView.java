/*
 * Draws a horizontally scrolling frame timeline for one sticker animation layer and lets the user
 * trim it. Frames are cells itemWidth wide, and the canvas is shifted by scrollOffset so that the
 * frame under the fixed centre line is the current one; scrollOffset = viewWidth/2 -
 * itemWidth*index ties the two together. Dragging the start or end handle updates the layer's
 * start and duration through setStart and setEnd. Dragging elsewhere scrolls and reports the frame
 * under the centre to the TimelineListener. An endIndex of 0 stands for the animation's end, so
 * drawing and hit testing use tmpEndIndex, which turns 0 into animationLength.
 */
package com.renlenex.animator.draw.stickers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

public class TrackingTimelineView extends View {

    /**
     * onIndexChanged receives the frame to show, with true only while the start handle is dragged;
     * onDraggingChanged reports on release whether a handle was dragged.
     */
    interface TimelineListener {
        void onTouchDown();

        void onIndexChanged(int index, boolean dragStart);

        void onDraggingChanged(boolean isDragging);
    }

    private TimelineListener listener;

    private int startIndex;
    /**
     * Exclusive end frame of the trimmed range, or 0 for the animation's end.
     */
    private int endIndex;
    private int totalWidth;
    private int itemWidth;
    private float fps;
    private boolean startHandlePressed;
    private boolean endHandlePressed;
    private boolean trackingMode;

    /**
     * Left edges of the handle bitmaps in scrolled timeline coordinates; the start handle sits
     * left of its boundary and the end handle right of it.
     */
    private float startHandleX;
    private float endHandleX;
    /**
     * Difference between a content position and the raw finger x at touch down, so adding the
     * current raw x keeps that content under the finger.
     */
    private float startHandleDragOffset;
    private float endHandleDragOffset;
    private float scrollDragOffset;

    private float scrollOffset;

    /**
     * Field initialisers run after super(context), so getContext() is already available here.
     */
    private final int minItemWidth = AppUtils.dpToPx(getContext(), 6f);
    private final int defaultItemWidth = AppUtils.dpToPx(getContext(), 16f);

    private StickerAnimationLayer simpleStickerView;
    private ValueAnimator animator;
    private int currentIndex;
    /**
     * Seconds between labelled ticks, chosen in setAnimationLength so the labels fit.
     */
    private int tickStep = 1;
    Rect textBounds = new Rect();
    private int viewWidth;
    private int viewHeight;
    private int lineHeight;
    private int barHeight;
    private int tickHeight;
    private int topMargin;
    private int animationLength;
    private Paint backgroundPaint;
    private Paint linePaint;
    private Paint verticalLinePaint;
    private Paint trackedPaint;
    private Paint untrackedPaint;
    private Paint textPaint;
    private Rect textRect;
    private RectF startHandleRect;
    private RectF endHandleRect;
    private Bitmap startHandleBitmap;
    private Bitmap endHandleBitmap;


    /**
     * Leaves paints, bitmaps and the animator unset, though drawing and touch handling use them.
     */
    public TrackingTimelineView(Context context) {
        super(context);
    }

    public TrackingTimelineView(Context context, int width, int height) {
        super(context);

        viewWidth = width;
        viewHeight = height;
        lineHeight = AppUtils.dpToPx(context,60f);
        itemWidth = defaultItemWidth;

        barHeight = AppUtils.dpToPx(context,30f);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.tracking_timeline_background_color));
        // An alpha of 77 out of 255, about 30%, dims the areas outside the trimmed range.
        backgroundPaint.setAlpha(77);


        linePaint = new Paint();
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(getResources().getColor(R.color.tracking_timeline_background_color));
        linePaint.setStrokeWidth(AppUtils.dpToPx(context,1f));

        verticalLinePaint = new Paint();
        verticalLinePaint.setColor(getResources().getColor(R.color.tracking_timeline_vertical_line_color));
        verticalLinePaint.setStrokeWidth(AppUtils.dpToPx(context,2f));
        verticalLinePaint.setStrokeCap(Paint.Cap.ROUND);

        trackedPaint = new Paint();
        trackedPaint.setColor(getResources().getColor(R.color.tracked_timeline_color));
        untrackedPaint = new Paint();
        untrackedPaint.setColor(getResources().getColor(R.color.untracked_timeline_color));

        textPaint = new Paint();
        textPaint.setTextSize(AppUtils.spToPx(context, 10f));
        textPaint.setColor(getResources().getColor(R.color.tracking_timeline_text_color));
        textPaint.setAlpha(180);
        textRect = new Rect();

        topMargin = AppUtils.dpToPx(context, 10f);
        tickHeight = AppUtils.dpToPx(context, 44f);


        startHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_trim_start);
        endHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_trim_end);

        startHandleRect = new RectF();
        endHandleRect = new RectF();

        setupAnimator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed every draw, so the cell width follows the current view width and length.
        updateItemWidth();

        canvas.save();

        int tmpEndIndex = endIndex == 0? animationLength : endIndex;

        canvas.translate(scrollOffset, 0);


        // The bar is barHeight tall and centred half the top margin below mid-height; viewHeight
        // 200, barHeight 90 and topMargin 30 give 70 to 160. This first rect shades the frames
        // before startIndex.
        canvas.drawRect(0,
                (viewHeight - barHeight + topMargin) / 2,
                startIndex * itemWidth,
                (viewHeight + barHeight + topMargin) / 2,
                backgroundPaint);

        canvas.drawRect(itemWidth * tmpEndIndex,
                (viewHeight - barHeight + topMargin) / 2,
                totalWidth,
                (viewHeight + barHeight + topMargin) / 2,
                backgroundPaint);


        // Using <= also draws the closing line after the last frame.
        for (int i = 0; i <= animationLength; i++){
            //bottom lines
            canvas.drawLine(i * itemWidth,
                    (viewHeight - barHeight + topMargin) / 2,
                    i * itemWidth,
                    (viewHeight + barHeight + topMargin) / 2,
                    linePaint);

            // Frames divisible by fps begin a whole second and get a taller tick; at fps 12 those
            // are frames 0, 12 and 24.
            if (i % fps  == 0) {
                //Top line

                canvas.drawLine(i * itemWidth,
                        (viewHeight - tickHeight + topMargin) / 2,
                        i * itemWidth,
                        (viewHeight + tickHeight + topMargin) / 2,
                        linePaint);


                String text = i / (int) fps + "s";
                textPaint.getTextBounds(text, 0, text.length(), textRect);
                // Labels appear only every tickStep seconds, centred on the tick; tickStep 2 at
                // fps 12 labels frames 0, 24 and 48.
                if (i % (tickStep * fps) == 0) {
                    canvas.drawText(text, i * itemWidth - textRect.width() / 2, topMargin, textPaint);
                }
            }
        }

        // The untracked colour fills the whole trimmed range first, and tracked cells are painted
        // over it below.
        canvas.drawRect(startIndex * itemWidth,
                (viewHeight - barHeight + topMargin) / 2,
                 itemWidth * tmpEndIndex,
                (viewHeight + barHeight + topMargin) / 2,
                untrackedPaint);


        // Only keyframes with duration 1 are painted as tracked cells, at start plus offset.
        // Those at or past the end are skipped.
        for (StickerTransform keyframe : simpleStickerView.getKeyframes()) {
            int duration = keyframe.getDuration();
            if( duration == 1) {
                int keyFrameStart = simpleStickerView.getStart();
                int frameIndex = keyframe.getOffset();

                if( keyFrameStart + frameIndex >= tmpEndIndex)
                    continue;

                float keyframeStart = (keyFrameStart + frameIndex) * itemWidth;
                canvas.drawRect(keyframeStart,
                        (viewHeight - barHeight + topMargin) / 2,
                        keyframeStart + itemWidth,
                        (viewHeight + barHeight + topMargin) / 2,
                        trackedPaint);
            }
        }

        // The handles are hidden in tracking mode, and touch handling ignores them there too.
        if(!trackingMode) {
            canvas.drawBitmap(startHandleBitmap, startHandleX, (this.viewHeight - startHandleBitmap.getHeight() + topMargin) / 2, null);
            canvas.drawBitmap(endHandleBitmap, endHandleX, (this.viewHeight - endHandleBitmap.getHeight() + topMargin) / 2, null);
        }

        canvas.restore();
        // Drawn after restore, so the current-frame marker stays at the view centre whatever the
        // scroll.
        canvas.drawLine(viewWidth / 2, viewHeight - lineHeight, viewWidth / 2, viewHeight, verticalLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int tmpEndIndex = endIndex == 0? animationLength : endIndex;

        // getAction is unmasked, so secondary pointer events match no case and only cause a
        // redraw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any scroll animation so it does not fight the finger.
                animator.cancel();
                scrollDragOffset = scrollOffset - event.getRawX();

                listener.onTouchDown();
                // The assignments inside the conditions store each hit result; both tests run, and
                // if both hit, the start handle wins in MOVE.
                if(startHandlePressed = hitTestStart(event.getX(), event.getY()))
                    startHandleDragOffset = startIndex * itemWidth - event.getRawX();
                if(endHandlePressed = hitTestEnd(event.getX(), event.getY()))
                    endHandleDragOffset = tmpEndIndex * itemWidth - event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                if(startHandlePressed && !trackingMode) {
                    startHandleX = event.getRawX() + startHandleDragOffset - startHandleBitmap.getWidth();
                    if(startHandleX <= -startHandleBitmap.getWidth())
                        startHandleX = -startHandleBitmap.getWidth();
                    else if (startHandleX > endHandleX - startHandleBitmap.getWidth())
                        startHandleX = endHandleX - startHandleBitmap.getWidth();
                    // Truncates the boundary x to a frame; a handle right edge at 100 px with 36
                    // px cells gives start 2.
                    setStart((int) ((startHandleX + startHandleBitmap.getWidth())/ itemWidth));
                    listener.onIndexChanged(startIndex, true);
                    currentIndex = startIndex;
                    // With an open end, this keeps the centre line from scrolling past the start
                    // of the last frame.
                    if(endIndex == 0 && scrollOffset < viewWidth / 2 - endHandleX + itemWidth)
                        scrollOffset = viewWidth / 2 - endHandleX + itemWidth;
                }
                else if(endHandlePressed && !trackingMode) {
                    endHandleX = event.getRawX() + endHandleDragOffset;

                    // The end may not pass the timeline's end, and is held at least
                    // getFrameCount() cells plus the end bitmap width after the start handle's x.
                    if(endHandleX > totalWidth)
                        endHandleX = totalWidth;
                    else if (endHandleX <= startHandleX + simpleStickerView.getFrameCount() * itemWidth + endHandleBitmap.getWidth())
                        endHandleX = startHandleX + simpleStickerView.getFrameCount() * itemWidth + endHandleBitmap.getWidth();

                    setEnd((int) (endHandleX / itemWidth));
                    // tmpEndIndex was read when the event arrived, so this reports the last frame
                    // of the range as it stood before this move's setEnd.
                    listener.onIndexChanged(tmpEndIndex == 0? animationLength - 1 : tmpEndIndex - 1, false);
                    currentIndex = tmpEndIndex == 0? animationLength - 1 : tmpEndIndex - 1;
                }
                else {
                    scrollOffset = event.getRawX() + scrollDragOffset;
                    // Tracking mode keeps the centre between the start and end handles; otherwise
                    // the centre stays between frame 0 and the timeline's end.
                    if(trackingMode) {
                        if (scrollOffset > viewWidth / 2 - startHandleX - startHandleBitmap.getWidth())
                            scrollOffset = viewWidth / 2 - startHandleX - startHandleBitmap.getWidth();
                        if (scrollOffset < viewWidth / 2 - endHandleX)
                            scrollOffset = viewWidth / 2 - endHandleX;
                    }
                    else {
                        if (scrollOffset > viewWidth / 2)
                            scrollOffset = viewWidth / 2;
                        if (scrollOffset <= viewWidth / 2 - totalWidth)
                            scrollOffset = viewWidth / 2 - totalWidth;
                    }

                    // Since totalWidth is itemWidth * animationLength, this reduces to the
                    // centre's distance into the timeline divided by itemWidth, truncated; 100 px
                    // at 36 px per frame gives frame 2.
                    currentIndex = (int) ((viewWidth/2 - scrollOffset)* animationLength/ (totalWidth*fps)*fps);
                    // At the far end the centre sits on frame animationLength, which holds no
                    // frame, so that index is not reported.
                    if(currentIndex < animationLength)
                        listener.onIndexChanged(currentIndex, false);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release always reports a valid frame, pulling an index at the far end back to
                // the last frame.
                listener.onIndexChanged(currentIndex < animationLength?
                        currentIndex: animationLength - 1, false);
                listener.onDraggingChanged(startHandlePressed || endHandlePressed);
                startHandlePressed = false;
                endHandlePressed = false;
                break;

        }

        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Rebuilds the handle's on-screen rect from startIndex plus scrollOffset, because touch
     * coordinates are not scrolled.
     */
    private boolean hitTestStart(float x, float y) {
        float left = scrollOffset + startIndex*itemWidth - startHandleBitmap.getWidth();
        float top = (viewHeight - startHandleBitmap.getHeight() + topMargin) / 2;
        startHandleRect.set(left, top, left + startHandleBitmap.getWidth(),
                top + startHandleBitmap.getHeight());
        return startHandleRect.contains(x, y);
    }

    private boolean hitTestEnd(float x, float y) {
        int end = endIndex == 0? animationLength : endIndex;
        float left = end*itemWidth + scrollOffset;
        float top = (viewHeight - endHandleBitmap.getHeight() + topMargin) / 2;
        endHandleRect.set(left, top, left + endHandleBitmap.getWidth(),
                top + endHandleBitmap.getHeight());
        return endHandleRect.contains(x, y);
    }

    public int getStartIndex() {
        return startIndex;
    }

    /**
     * If an explicit end leaves fewer than getFrameCount() frames, the end is pushed out; start
     * 10, end 12 and 5 frames give end 15.
     */
    public void setStart(int startIndex) {
        this.startIndex = startIndex;
        simpleStickerView.setStart(startIndex);
        if(endIndex != 0 && endIndex - startIndex < simpleStickerView.getFrameCount()) {
            endIndex = startIndex + simpleStickerView.getFrameCount();
            setEnd(endIndex);
            endHandleX = endIndex * itemWidth;
        }
    }

    public int getEndIndex() {
        // Maps a full-length end to 0, matching the value setEnd stores.
        return endIndex == animationLength? 0 : endIndex;
    }

    /**
     * animationLength becomes 0 both here and in the value passed to the layer's setDuration, so
     * the layer also sees 0 for an open end.
     */
    public void setEnd(int endIndex) {
        if(endIndex == animationLength)
            endIndex = 0;
        this.endIndex = endIndex;
        int tmpEndIndex = this.endIndex == 0? animationLength : this.endIndex;
        endHandleX = tmpEndIndex * itemWidth;
        simpleStickerView.setDuration(endIndex);
    }

    public void setCurrentIndex(int index) {
        setCurrentIndex(index, true);
    }

    /**
     * Animates only scrollOffset, clamped like the start-handle drag, and redraws on each step.
     */
    private void setupAnimator() {
        animator = new ValueAnimator();
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollOffset = (float) animation.getAnimatedValue();
                if(endIndex == 0 && scrollOffset < viewWidth / 2 - endHandleX + itemWidth)
                    scrollOffset = viewWidth / 2 - endHandleX + itemWidth;
                invalidate();
            }
        });
    }

    public void setCurrentIndex(int index, boolean animate) {
        updateItemWidth();

        int tmpEndIndex = endIndex == 0? animationLength : endIndex;

        currentIndex = index;
        if(animate) {
            animator.cancel();
            animator.setFloatValues(scrollOffset, viewWidth / 2 - itemWidth * index);
            animator.start();
        } else {
            scrollOffset = viewWidth / 2 - itemWidth * index;
        }
        // Handle positions are recomputed because updateItemWidth may have changed the cell width.
        startHandleX = startIndex * itemWidth - startHandleBitmap.getWidth();
        endHandleX = tmpEndIndex * itemWidth;
    }

    public void setFps(float fps) {
        this.fps = fps;
        if(animator != null)
            animator.setDuration((long) (1000f/fps));
    }

    public void setAnimationLength(int animationLength) {
        this.animationLength = animationLength;
        updateItemWidth();

        int tmpEndIndex = endIndex != 0? endIndex : animationLength;
        startHandleX = startIndex * itemWidth - startHandleBitmap.getWidth();
        endHandleX = tmpEndIndex * itemWidth;

        tickStep = 1;
        textPaint.getTextBounds("000s", 0, 4, textBounds);
        // Raises tickStep, using the fps set at call time, until one label interval is as wide as
        // a three-digit seconds label; 6 px cells at fps 4 give 24 px per second, so a 60 px label
        // needs tickStep 3.
        while (itemWidth*fps*tickStep < textBounds.width()){
            tickStep++;
        }
    }


    /**
     * Shrinks cells to fit the view when default-width cells would overflow it, but never below
     * minItemWidth; 30 frames at 48 px exceed a 1080 px view, giving max(min, 36) px cells.
     */
    private void updateItemWidth() {
        if(animationLength * defaultItemWidth > viewWidth)
            itemWidth = Math.max(minItemWidth, viewWidth / animationLength);
        else
            itemWidth = defaultItemWidth;

        totalWidth = itemWidth * animationLength;
    }

    public void setOnTrackingTimelineTouchListener(TimelineListener listener) {
        this.listener = listener;
    }

    public void setSimpleStickerView(StickerAnimationLayer simpleStickerView) {
        this.simpleStickerView = simpleStickerView;

        // The layer's start and duration become the trimmed range, and a duration of 0 means the
        // range runs to the end.
        startIndex = simpleStickerView.getStart();
        endIndex = simpleStickerView.getDuration();

        int tmpEndIndex = endIndex == 0? animationLength : endIndex;
        startHandleX = startIndex * itemWidth - startHandleBitmap.getWidth();
        endHandleX = tmpEndIndex*itemWidth;
    }

    public void setOnTrackingMode(boolean trackingMode) {
        this.trackingMode = trackingMode;
    }

    public StickerAnimationLayer getSimpleStickerView() {
        return simpleStickerView;
    }
}
