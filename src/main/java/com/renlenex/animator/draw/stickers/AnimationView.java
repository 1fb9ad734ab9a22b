/*
 * Shows the project's background frame with sticker layers over it, lets the user select and move
 * stickers by touch, and records a sticker's motion as per-frame keyframes. A shared currentFrame
 * drives everything: the trackingUpdater loop advances it for a looping preview, playbackRunnable
 * advances it while a finger records in tracking mode, and the attached TrackingTimelineView both
 * follows and sets it. updateFrame applies each sticker's keyframe for that frame, and onDraw
 * paints the stickers visible at it. On touch up outside tracking mode the active sticker's
 * transform is written back to its project layer, and applyTrackingTrim and saveTrackingData store
 * the recorded keyframes and trimmed range. Listeners such as showTrackingTimeLayoutListener,
 * stickerListChangedListener and deleteStickerListener are called without a null check, so they
 * must be set before layout and touch.
 */
package com.renlenex.animator.draw.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.StickerLayer;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.privateapi.model.Settings;
import com.renlenex.px.R;
import garteto.recycler.OnCompleteListener;
import garteto.an.DensityUtils;

import java.util.ArrayList;

public class AnimationView extends View {

    private ProjectManager project;
    /**
     * View-side sticker objects, built in the same order as the project's sticker layers so an
     * index names the same layer in both; later entries draw on top.
     */
    private ArrayList<StickerAnimationLayer> stickers;
    private int width;
    private int height;
    private TrackingTimelineView trackingTimeline;

    /**
     * Absolute frame index shared by drawing, keyframe lookup and the timeline; a sticker's local
     * frame is currentFrame minus its start.
     */
    private int currentFrame = 0;
    /**
     * Index into stickers of the sticker that touch, recording and the timeline act on; callers
     * assume it is valid whenever stickers is non-empty.
     */
    private int activeStickerIndex = 0;
    /**
     * Milliseconds between ticks of both loops, kept equal to 1000 / speed; 125 ms matches the
     * default speed of 8.
     */
    private int frameDelay = 125;
    /**
     * Frames per second of the loops; a float, but the constructor and setFps store whole values
     * in it.
     */
    private float speed = 8;
    /**
     * Whether the trackingUpdater preview loop keeps running; startTrackingUpdates and
     * stopTrackingUpdates reschedule the loop without changing this flag.
     */
    private boolean playing;
    private Handler trackingHandler;
    private IndexChangeListener indexChangeListener;
    private OnPreviewEndListener previewEndListener;
    /**
     * Preview wraps left in tracking mode before onPreviewEnd fires; taken from settings, or 2
     * when settings are missing.
     */
    private int onBoardingPlayCount;
    /**
     * When true, a touch in tracking mode neither starts nor stops recording.
     */
    private boolean trackingPaused = false;
    private OnTrackingTouchListener touchListener = null;
    /**
     * Passed to the active sticker with each touch; cleared when recording finds the frame past
     * the sticker's end.
     */
    private boolean canDrag = true;
    private DeleteStickerListener deleteStickerListener = null;
    private StickerListChangedListener stickerListChangedListener;
    private ShowTrackingTimeLayoutListener showTrackingTimeLayoutListener = null;
    private boolean stickerSettingOpen;
    private boolean showTrackingOnBoarding;
    private Path trackingPath;
    private PathMeasure pathMeasure;
    private Paint pathPaint;
    private Bitmap handBitmap;
    /**
     * True from ACTION_DOWN until ACTION_UP; the onboarding hand is hidden meanwhile.
     */
    private boolean touching;
    private boolean drawBackgroundWithOpacity;
    private Paint bitmapPaint;
    /**
     * Set once the recorded sticker's centre passes the view centre during onboarding; it gates
     * onBoardingTrackingEnd on touch up.
     */
    private boolean trackingReachedCenter;

    private OnBoardingTrackingEndListener onBoardingTrackingEndListener;
    private Handler animationHandler;
    private TimelinePausedListener timelinePausedListener;

    /**
     * Loads the handle icons, derives timing from the project speed and adds a
     * TrackingTimelineView to parent; stickers themselves are only built once the view is laid
     * out.
     */
    public AnimationView(Context context, int timelineWidth, FrameLayout parent, OnCompleteListener onTapEndListener)
    {
        super(context);

        stickerTapListener = onTapEndListener;
        viewRect = new Rect();
        stickers = new ArrayList<>();
        resizeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_resize);
        flipIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_flip);
        project = ProjectManager.getInstance();
        // The project speed is inverted and truncated to an int: 0.125 gives 8, and then
        // frameDelay is 1000 / 8 = 125 ms.
        speed = (int) (1 / project.projectFile.getSpeed());
        frameDelay = (int) (1000 / speed);
        trackingTimeline = new TrackingTimelineView(context, timelineWidth, AppUtils.dpToPx(context, 74));
        trackingTimeline.setFps(project.projectFile.getFPS());
        parent.addView(trackingTimeline);

        bitmapPaint = new Paint();
        // Alpha 50 of 255 draws the background at about a fifth of full opacity when
        // drawBackgroundWithOpacity is set.
        bitmapPaint.setAlpha(50);

        Settings settings = ((AnimatorApplication) context.getApplicationContext()).getApplicationInstance().getSettings();
        if (settings != null) {
            onBoardingPlayCount = settings.getOnBoardingPlayCount();
        } else {
            onBoardingPlayCount = 2;
        }

        trackingTimeline.setOnTrackingTimelineTouchListener(new TrackingTimelineView.TimelineListener() {
            @Override
            public void onIndexChanged(int index, boolean isDragging) {
                // Scrubbing sets the shared frame and reports elapsed and total time in whole
                // steps of speed frames: frame 20 of 40 at speed 8 gives 2 of 5.
                currentFrame = index;
                int TotalSteps = (int) (getTotalAnimationLength() / speed);
                int currentStep = (int) (currentFrame / speed);
                showTrackingTimeLayoutListener.onTrackingTimeChanged(currentStep, TotalSteps);

                // Dragging a trim handle can move the active sticker's end, so the timeline's
                // length is refreshed.
                if (isDragging) {
                    trackingTimeline.setAnimationLength(getTotalAnimationLength());
                }
                // checkStickerStart true applies the active sticker's keyframe relative to the
                // timeline's start, so a trim in progress is previewed.
                updateFrame(false, true);
                invalidate();
            }

            @Override
            public void onTouchDown() {
                // Pauses only the preview loop's scheduling; playing stays true so
                // onDraggingChanged can resume it.
                if (playing) {
                    stopTrackingUpdates();
                }
            }

            @Override
            public void onDraggingChanged(boolean isDragging) {
                // Resumes the loop paused in onTouchDown, then resyncs the timeline's length and
                // position.
                if (playing) {
                    startTrackingUpdates();
                }
                trackingTimeline.setAnimationLength(getTotalAnimationLength());

                trackingTimeline.setCurrentIndex(currentFrame);
                trackingTimeline.invalidate();

                if (isDragging) {
                    AnalyticsLogger.logStickerTrimmed(project.projectFile.getProjectRealName());
                }
            }
        });
    }

    public ArrayList<StickerAnimationLayer> getStickers() {
        return stickers;
    }

    /**
     * Fills frameRect from the project's frame size when nothing has been drawn yet and the view
     * has a size; onDraw otherwise recomputes it from the background bitmap.
     */
    public RectF getFrameRect() {
        if ((frameRect.width() == 0 || frameRect.height() == 0) && width > 0 && height > 0) {
            frameRect = AppUtils.computeCropRect(viewRect, project.projectFile.frameWidth, project.projectFile.frameHeight);
        }
        return frameRect;
    }

    public void refreshTimeline() {
        trackingTimeline.invalidate();
    }
    /**
     * Total length in frames: the project animation or the active sticker's end, whichever is
     * later.
     */
    private int getTotalAnimationLength () {
        return Math.max(project.projectFile.getAllAnimationLength(),getActiveStickerEnd());
    }

    /**
     * End frame of the active sticker: a non-zero duration is taken as the end frame itself, while
     * duration 0 means start plus the sticker's own frame count, and the last keyframe can push it
     * further. Returns 0 with no stickers and needs at least one keyframe on the active layer.
     */
    public int getActiveStickerEnd() {
        int stickerEnd = 0;
        if (!stickers.isEmpty()) {
            StickerAnimationLayer layer = stickers.get(activeStickerIndex);
            if (layer.getDuration() == 0) {
                stickerEnd = layer.getStart() + layer.getFrameCount();
            } else {
                stickerEnd = layer.getDuration();
            }
            stickerEnd = stickerEnd > 0 ? stickerEnd : 0;
            // the last keyframe may reach beyond the sticker's own end
            int keysEnd = 0;
            StickerTransform stickerTransform = layer.getKeyframes().get(layer.getKeyframes().size() - 1);
            if (layer.getDuration() == 0) {
                // Example: start 10 and a last keyframe at offset 30 with duration 0 give 10 + 30
                // + 1 = 41.
                keysEnd = layer.getStart() + (stickerTransform.getOffset() + Math.max(1, stickerTransform.getDuration()));
            } else {
                keysEnd = layer.getDuration();
            }
            stickerEnd = Math.max(stickerEnd, keysEnd);
        }
        return stickerEnd;
    }

    /**
     * Starts or stops the recording loop on animationHandler and needs a non-empty sticker list;
     * the active sticker is set touch-disabled while recording and re-enabled on stop.
     */
    public void setPlaying(boolean animate) {
        if(animationHandler== null){
            animationHandler = new Handler();
        }
        if (animate) {
            animationHandler.post(playbackRunnable);
            stickers.get(activeStickerIndex).setTouchEnabled(false);
        } else {
            stickers.get(activeStickerIndex).setTouchEnabled(true);
            animationHandler.removeCallbacks(playbackRunnable);
        }
    }

    /**
     * Sets the preview flag and restarts or stops trackingUpdater; removing before posting keeps a
     * second copy of the loop from running at double rate.
     */
    public void setTrackingPlaying(boolean animate) {
        playing = animate;
        if(trackingHandler== null){
            trackingHandler = new Handler();
        }
        if (animate) {
            trackingHandler.removeCallbacks(trackingUpdater);
            trackingHandler.post(trackingUpdater);
        } else {
            trackingHandler.removeCallbacks(trackingUpdater);
        }
        invalidate();
    }

    /**
     * Reschedules the preview loop without touching playing; if playing is false the posted run
     * does nothing and the loop ends there.
     */
    public void startTrackingUpdates() {
        if (trackingHandler== null) {
            trackingHandler = new Handler();
        }
        trackingHandler.removeCallbacks(trackingUpdater);
        trackingHandler.post(trackingUpdater);
        invalidate();
    }

    /**
     * Unschedules the loop but leaves playing set, so startTrackingUpdates can resume it.
     */
    public void stopTrackingUpdates() {
        if (trackingHandler== null) {
            trackingHandler = new Handler();
        }
        trackingHandler.removeCallbacks(trackingUpdater);
        invalidate();
    }

    public boolean isTrackingPlaying() {
        return playing;
    }

    /**
     * Preview tick: advances and wraps the frame, applies keyframes, notifies the index listener
     * and reposts itself every frameDelay ms while playing.
     */
    private Runnable trackingUpdater = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                updateFrame(true, true);
                invalidate();
                if (indexChangeListener != null) {
                    indexChangeListener.onIndexChanged(currentFrame);
                }
                trackingHandler.postDelayed(trackingUpdater, frameDelay);
                if (stickerSettingOpen) {
                    // The timeline follows the preview only while sticker settings are open.
                    trackingTimeline.setCurrentIndex(currentFrame);
                }
                int TotalSteps = (int) (getTotalAnimationLength() / speed);
                // Uses currentFrame + 1, so frame 7 at speed 8 already reports step 1.
                int currentStep = (int) ((currentFrame + 1) / speed);
                showTrackingTimeLayoutListener.onTrackingTimeChanged(currentStep, TotalSteps);
            }
        }
    };


    /**
     * Recording tick: inside the selected layer's range, or always when its duration is 0, it
     * advances one frame, replays the other stickers' keyframes and stores the active sticker's
     * current transform as a keyframe at the new frame.
     */
    private Runnable playbackRunnable = new Runnable() {
        @Override
        public void run() {
            if ((project.getSelectedStickerLayer().getStart() <= currentFrame && currentFrame < project.getSelectedStickerLayer().getDuration()) || project.getSelectedStickerLayer().getDuration() == 0) {
                currentFrame++;
                // checkStickerStart false skips the active sticker, so its stored keyframes do not
                // overwrite the transform being recorded.
                updateFrame(false, false);
                canDrag = true;
                stickers.get(activeStickerIndex).insertKeyframe(currentFrame);
                trackingTimeline.setAnimationLength(getTotalAnimationLength());
                trackingTimeline.setCurrentIndex(currentFrame, false);
                // Onboarding counts as done once the sticker's centre reaches the view's
                // horizontal centre.
                if (showTrackingOnBoarding && !trackingReachedCenter
                        && stickers.get(activeStickerIndex).getTransformedBounds().centerX() >= viewRect.centerX()) {
                    trackingReachedCenter = true;
                }
            }
            // Only when the frame already lies beyond a non-zero end is it clamped to that end,
            // dragging stopped and the loop not reposted; otherwise the loop keeps running even on
            // ticks where it does not advance.
            if (currentFrame > project.getSelectedStickerLayer().getDuration() && project.getSelectedStickerLayer().getDuration() != 0) {
                currentFrame = project.getSelectedStickerLayer().getDuration();
                canDrag = false;
            } else {
                // Time in seconds from the layer start, truncated: 48 frames past the start at 12
                // fps gives 4.
                int TotalSteps = (int) ((getTotalAnimationLength() - project.getSelectedStickerLayer().getStart()) / project.projectFile.getFPS());
                int currentStep = (int) ((currentFrame - project.getSelectedStickerLayer().getStart()) / project.projectFile.getFPS());
                showTrackingTimeLayoutListener.onTrackingTimeChanged(currentStep, TotalSteps);
                animationHandler.postDelayed(playbackRunnable, frameDelay);
            }
            invalidate();
        }
    };


    /**
     * Takes frames per second directly: 8 gives a 125 ms delay. Unlike setFps it leaves the
     * timeline unchanged.
     */
    public void setSpeed(float sp) {
        frameDelay = (int) (1000f / sp);
        speed = sp;
    }

    /**
     * Pushes the active sticker, its range, the position and fps into the timeline, then applies
     * the current keyframes.
     */
    public void updateTimeline() {
        // The stickers are built in onLayout, after NewEditorActivity's onCreate first calls this.
        if (stickers.isEmpty()) {
            return;
        }
        trackingTimeline.setSimpleStickerView(stickers.get(activeStickerIndex));
        trackingTimeline.setStart(project.getSelectedStickerLayer().getStart());
        trackingTimeline.setEnd(project.getSelectedStickerLayer().getDuration());
        trackingTimeline.setCurrentIndex(currentFrame);
        trackingTimeline.setFps(speed);
        trackingTimeline.setAnimationLength(getTotalAnimationLength());
        invalidate();
        updateFrame(false, true);
        trackingTimeline.invalidate();
    }

    /**
     * Shows the sticker at index as selected with handles; activeStickerIndex is left unchanged.
     */
    public void focusSticker(int index) {
        stickers.get(index).setSelected(true);
        stickers.get(index).setHandleVisible(true);
    }

    /**
     * Takes the inverted form used by the constructor and truncates: 0.3 gives speed 3 (1 / 0.3 ≈
     * 3.33) and a 333 ms delay. The timeline is updated only once stickers exist.
     */
    public void setFps(float sp) {
        speed = (int) (1f / sp);
        frameDelay = (int) (1000f / speed);
        if (!stickers.isEmpty()) {
            trackingTimeline.setFps(speed);
        }
    }

    /**
     * Builds the dashed onboarding path: from a point derived from the selected layer's x and y,
     * it curves 25 dp up to the view's middle and 25 dp down to its right edge, both at the
     * layer's height. viewRect must already be laid out; the paint, path and hand bitmap are
     * created once and reused.
     */
    public void setShowTrackingOnBoarding(boolean show) {
        showTrackingOnBoarding = show;
        if (show) {
            if (trackingPath == null || pathPaint == null || handBitmap == null) {
                pathPaint = new Paint();
                pathPaint.setColor(getResources().getColor(R.color.overlay_view_text_color));
                pathPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 2));
                pathPaint.setStyle(Paint.Style.STROKE);
                pathPaint.setPathEffect(new DashPathEffect(new float[]{AppUtils.dpToPx(getContext(), 10), AppUtils.dpToPx(getContext(), 10)}, 0));
                trackingPath = new Path();
                handBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hand);
            }
            trackingPath.reset();
            trackingPath.moveTo((project.getSelectedStickerLayer().getX() + 0.5f) * viewRect.width(), (project.getSelectedStickerLayer().getY() + 0.5f) * viewRect.height());
            trackingPath.quadTo(viewRect.width() / 4, (project.getSelectedStickerLayer().getY() + 0.5f) * viewRect.height() - DensityUtils.dpToPixels(25, getContext()),
                    viewRect.width() / 2, (project.getSelectedStickerLayer().getY() + 0.5f) * viewRect.height());
            trackingPath.quadTo(viewRect.width() * 3 / 4, (project.getSelectedStickerLayer().getY() + 0.5f) * viewRect.height() + DensityUtils.dpToPixels(25, getContext()),
                    viewRect.width(), (project.getSelectedStickerLayer().getY() + 0.5f) * viewRect.height());
            // The measure gives onDraw the hand's position along the path.
            pathMeasure = new PathMeasure(trackingPath, false);
        }
    }

    public void setIndexChangeListener(IndexChangeListener listener) {
        indexChangeListener = listener;
    }

    public void setOnPreviewEndListener(OnPreviewEndListener listener) {
        previewEndListener = listener;
    }

    /**
     * Removes the sticker from the view list only, then makes the last remaining one active and
     * selected; the listener is told whether the list is empty even when index was out of range.
     */
    public void deleteSticker(int index) {

        if (stickers.size() > index) {
            stickers.remove(index);
            activeStickerIndex = stickers.size() - 1;
            project.selectStickerLayer(project.projectFile.getStickerLayer(activeStickerIndex));
            invalidate();
            if (!stickers.isEmpty()) {
                stickers.get(activeStickerIndex).setSelected(true);
                stickers.get(activeStickerIndex).setHandleVisible(true);
            }
        }
        stickerListChangedListener.onStickerListChanged(stickers.isEmpty());
    }


    /**
     * Draws the last draw layer's frame as background, then the onboarding path, then visible
     * stickers in list order, then the hand.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Bitmap backgroundImage = FrameCache.getInstance().renderFrame(project.projectFile.getDrawLayersCount() - 1, currentFrame, false);

        if (backgroundImage != null) {

            // frameRect follows the background bitmap's aspect inside viewRect, and touch-up
            // positions are normalized against it.
            frameRect = AppUtils.computeCropRect(viewRect, backgroundImage.getWidth(), backgroundImage.getHeight());
            if (drawBackgroundWithOpacity) {
                canvas.drawBitmap(backgroundImage, null, frameRect, bitmapPaint);
            } else {
                canvas.drawBitmap(backgroundImage, null, frameRect, null);
            }
        }
        if (showTrackingOnBoarding) {
            canvas.drawPath(trackingPath, pathPaint);
        }

        for (int i = 0; i < stickers.size(); i++) {
            // Other stickers show while start ≤ frame < duration, or from start onward when
            // duration is 0, and get a frame local to their start.
            if (i != activeStickerIndex) {
                if (stickers.get(i).getStart() <= currentFrame && stickers.get(i).getDuration() > currentFrame
                        || (stickers.get(i).getStart() <= currentFrame && stickers.get(i).getDuration() == 0)) {

                    stickers.get(i).draw(canvas, currentFrame - stickers.get(i).getStart());
                }
            } else {
                // The active sticker uses the timeline's start and end instead of its layer's, so
                // an unapplied trim is previewed.
                if (trackingTimeline.getStartIndex() <= currentFrame && trackingTimeline.getEndIndex() > currentFrame
                        || (trackingTimeline.getStartIndex() <= currentFrame && trackingTimeline.getEndIndex() == 0)) {

                    stickers.get(activeStickerIndex).draw(canvas, currentFrame - trackingTimeline.getStartIndex());
                }
            }
        }


        // moves the hand along the onboarding path in 100 steps, then starts over
        if (showTrackingOnBoarding && !touching) {
            // handAnimationStep runs 0 through 100, which is 101 positions, and one frame draws no
            // hand while it resets. Each draw invalidates, so the hand animates continuously while
            // shown and untouched, with the bitmap's top-left on the path point.
            float step = pathMeasure.getLength() / 100;
            float[] coords = {0, 0};
            if (handAnimationStep <= 100) {
                pathMeasure.getPosTan(step * handAnimationStep, coords, null);
                canvas.drawBitmap(handBitmap, coords[0], coords[1], null);
                handAnimationStep++;
                invalidate();
            } else {
                handAnimationStep = 0;
                invalidate();
            }
        }
    }

    /**
     * Position of the onboarding hand along the path, from 0 to 101.
     */
    int handAnimationStep = 0;

    /**
     * Re-reads the selected layer's start and duration into the timeline.
     */
    public void updateTimelineRange() {
        trackingTimeline.setStart(project.getSelectedStickerLayer().getStart());
        trackingTimeline.setEnd(project.getSelectedStickerLayer().getDuration());
        invalidate();
    }

    /**
     * Rebuilds the active sticker from its project layer at the same index and hands it to the
     * timeline.
     */
    public void reloadActiveSticker() {
        replaceSticker(activeStickerIndex);
        trackingTimeline.setSimpleStickerView(stickers.get(activeStickerIndex));
        invalidate();
    }

    /**
     * viewRect takes the bounds in parent coordinates; stickers are rebuilt only when the size
     * changes, because they are placed relative to it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int prevWidth = width, prevHeight = height;
        width = right - left;
        height = bottom - top;
        viewRect.set(left, top, right, bottom);
        if (prevWidth != width || prevHeight != height) {
            rebuildStickers();
        }
    }

    private boolean trackingMode;

    public boolean isTrackingMode() {
        return trackingMode;
    }

    /**
     * Entering tracking mode points the timeline at the active sticker and jumps currentFrame to
     * the layer's start; this needs a non-empty sticker list.
     */
    public void setOnTrackingMode(boolean trackingMode) {
        this.trackingMode = trackingMode;
        trackingTimeline.setOnTrackingMode(trackingMode);

        if (trackingMode) {
            trackingTimeline.setSimpleStickerView(stickers.get(activeStickerIndex));
            trackingTimeline.setFps(speed);
            trackingTimeline.setStart(project.getSelectedStickerLayer().getStart());
            trackingTimeline.setEnd(project.getSelectedStickerLayer().getDuration());
            this.currentFrame = project.getSelectedStickerLayer().getStart();
            trackingTimeline.setCurrentIndex(project.getSelectedStickerLayer().getStart());
            trackingTimeline.setAnimationLength(getTotalAnimationLength());
            invalidate();
            updateFrame(false, true);
            trackingTimeline.invalidate();
        }
    }

    private float touchDownX;
    private float touchDownY;
    private long touchDownTime;

    /**
     * Returns true for every event so the whole gesture arrives here; outside tracking mode each
     * event goes to deleteStickerListener first.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (!trackingMode) {
            deleteStickerListener.onStickerTouch(ev, activeStickerIndex);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!stickers.isEmpty()) {
                stickers.get(activeStickerIndex).updateHandles();
            }
            touchDownX = ev.getX();
            touchDownY = ev.getY();
            // In tracking mode a finger down starts recording unless tracking is paused.
            if (trackingMode && !trackingPaused) {
                showTrackingTimeLayoutListener.onTrackingStart();
                setPlaying(true);
            }
            if (trackingMode && touchListener != null) {
                touchListener.onTrackingTouchDown();
            }
            canDrag = true;
            touchDownTime = System.currentTimeMillis();
            // Selecting on down lets the sticker under the finger be dragged at once; this is
            // skipped while settings are open.
            if (!trackingMode && !stickerSettingOpen) {
                selectStickerAt(ev);
            }
            touching = true;
        }
        if (stickers.size() > 0) {
            // Every event reaches the active sticker, with canDrag false once recording has run
            // past its end.
            stickers.get(activeStickerIndex).dispatchTouch(ev, canDrag);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float x = ev.getX();
            float y = ev.getY();
            // Tap test: up within 200 ms and less than 10 dp from the down point; down at
            // (100,100) and up at (103,104) is 5 px apart.
            double distance = Math.sqrt(Math.pow((x - touchDownX), 2) + Math.pow((y - touchDownY), 2));
            // a short tap without movement selects a sticker or closes the sticker settings
            if (System.currentTimeMillis() - touchDownTime <= 200 && distance < AppUtils.dpToPx(getContext(), 10)
                    && !trackingMode && !stickers.isEmpty()) {

                if (selectStickerAt(ev)) {
                    stickerTapListener.onComplete();
                    // Dims every sticker except the tapped one.
                    for (StickerAnimationLayer layer : stickers) {
                        layer.setDimmed(true);
                    }
                    stickers.get(activeStickerIndex).setDimmed(false);
                } else if (stickerSettingOpen) {
                    // A tap on empty space with settings open commits the trim and closes them
                    // through outsideTapListener.
                    applyTrackingTrim();
                    outsideTapListener.onOutsideTap();
                }
            }
            if (trackingMode) {
                // Lifting the finger stops recording.
                showTrackingTimeLayoutListener.onTrackingStop();
                if (!trackingPaused) {
                    setPlaying(false);
                }
            }
            if (trackingMode && touchListener != null) {
                touchListener.onTrackingTouchUp();
            }
            if (showTrackingOnBoarding && trackingReachedCenter && onBoardingTrackingEndListener != null) {
                onBoardingTrackingEndListener.onBoardingTrackingEnd();
            }
            // Writes the active sticker's transform back to its layer, with position and size as
            // fractions of frameRect: left 250 in a frame starting at 0 and 1000 wide gives x
            // 0.25.
            if (!stickers.isEmpty() && !trackingMode) {
                RectF stickerRect = stickers.get(activeStickerIndex).getSecondaryDetector().getContentRect();
                project.projectFile.getStickerLayer(activeStickerIndex).setX((stickerRect.left - frameRect.left) / frameRect.width());
                project.projectFile.getStickerLayer(activeStickerIndex).setY((stickerRect.top - frameRect.top) / frameRect.height());
                project.projectFile.getStickerLayer(activeStickerIndex).setRotation(getActiveStickerRotation());
                project.projectFile.getStickerLayer(activeStickerIndex).setWidth(stickerRect.width() / getFrameRect().width());
                project.projectFile.getStickerLayer(activeStickerIndex).setHeight(stickerRect.height() / getFrameRect().height());
                project.projectFile.getStickerLayer(activeStickerIndex).setFlipped(stickers.get(activeStickerIndex).isFlipped());
                project.projectFile.save();
                project.markDirty();
            }
            touching = false;
        }
        return true;
    }

    /**
     * Hit-tests from the end of the list, so the top-most drawn sticker wins, among those visible
     * at currentFrame (start ≤ frame ≤ duration, or duration 0). A hit makes it active, clears
     * every selection, shows handles only while settings are open, and returns true.
     */
    private boolean selectStickerAt(MotionEvent ev) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).getStart() <= currentFrame && stickers.get(i).getDuration() >= currentFrame
                    || (stickers.get(i).getStart() <= currentFrame && stickers.get(i).getDuration() == 0)) {

                if (stickers.get(i).hitTest(ev.getX(), ev.getY())) {

                    activeStickerIndex = i;
                    project.selectStickerLayer(project.projectFile.getStickerLayer(i));
                    for (int j = 0; j < stickers.size(); j++) {
                        stickers.get(j).setSelected(false);
                        stickers.get(j).setHandleVisible(false);
                    }
                    if (stickerSettingOpen) {
                        stickers.get(activeStickerIndex).setSelected(true);
                        stickers.get(activeStickerIndex).setHandleVisible(true);
                    }
                    trackingTimeline.setSimpleStickerView(stickers.get(i));
                    trackingTimeline.invalidate();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The detector's rotation, truncated to an int.
     */
    public int getActiveStickerRotation() {
        return (int) stickers.get(activeStickerIndex).getSecondaryDetector().getRotation();
    }

    /**
     * Seeks to index and reports time with the same + 1 as the preview loop.
     */
    public void setCurrentBitmapIndex(int index) {
        currentFrame = index;
        int TotalSteps = (int) (getTotalAnimationLength() / speed);
        int currentStep = (int) ((currentFrame + 1) / speed);
        showTrackingTimeLayoutListener.onTrackingTimeChanged(currentStep, TotalSteps);
        updateFrame(false, true);
        invalidate();
    }


    /**
     * Where the background is drawn inside viewRect; empty until the first draw or getFrameRect.
     */
    private RectF frameRect = new RectF();
    /**
     * This view's laid-out bounds, set in onLayout.
     */
    private Rect viewRect;
    private Bitmap resizeIcon;
    private Bitmap flipIcon;
    private OnCompleteListener stickerTapListener;

    public void setDrawBackgroundWithOpacity(boolean withOpacity) {
        drawBackgroundWithOpacity = withOpacity;
    }

    /**
     * Builds a StickerAnimationLayer for project layer idx and inserts it at idx, clamped to the
     * list's end; project layer idx must exist. The new sticker becomes active, redraws on every
     * transform change and is loaded into the timeline.
     */
    public void addSticker(int idx) {
        if (stickers == null) {
            stickers = new ArrayList<>();
        }
        if (stickers.size() < idx) {
            idx = stickers.size();
        }

        StickerLayer layer = project.projectFile.getStickerLayers().get(idx);
        StickerAnimationLayer stickerLayer = new StickerAnimationLayer(
                layer, this, resizeIcon, flipIcon, AppUtils.dpToPx(getContext(), 1),
                getResources().getColor(R.color.main_btn_label));

        stickers.add(idx, stickerLayer);
        stickers.get(idx).attachContext(getContext());
        activeStickerIndex = idx;
        stickers.get(activeStickerIndex).setListener(new StickerGestureDetector.TransformListener() {
            @Override
            public void onTransformChanged() {
                invalidate();
            }
        });
        trackingTimeline.setSimpleStickerView(stickers.get(activeStickerIndex));
        trackingTimeline.setStart((stickers.get(activeStickerIndex).getStart()));
        trackingTimeline.setEnd(stickers.get(activeStickerIndex).getDuration());

        stickerListChangedListener.onStickerListChanged(stickers.isEmpty());
    }

    /**
     * Removes only the view-side sticker; an out-of-range index is ignored.
     */
    public void removeSticker(int idx) {
        if (stickers.size() > idx) {
            stickers.remove(idx);
        }
        stickerListChangedListener.onStickerListChanged(stickers.isEmpty());
    }

    /**
     * Rebuilds the sticker at idx from its project layer; an index past the end is clamped by
     * addSticker.
     */
    public void replaceSticker(int idx) {
        removeSticker(idx);
        addSticker(idx);
        stickerListChangedListener.onStickerListChanged(stickers.isEmpty());
    }

    /**
     * Stops the preview loop, recreates every sticker from the project in order once the view has
     * a size, then restarts the loop with playing true; the last sticker added ends up active.
     */
    public void rebuildStickers() {

        setTrackingPlaying(false);
        stickers = new ArrayList<>();

        if (project != null && !(width == 0 && height == 0)) {
            for (int i = 0; i < project.projectFile.getStickerLayersCount(); i++) {
                addSticker(i);
            }
        }
        setTrackingPlaying(true);
        stickerListChangedListener.onStickerListChanged(stickers.isEmpty());
    }

    public void setOnOnBoardingTrackingEndListener(OnBoardingTrackingEndListener listener) {
        onBoardingTrackingEndListener = listener;
    }

    public interface OnBoardingTrackingEndListener {
        void onBoardingTrackingEnd();
    }


    public void setOnDeleteStickerListener(DeleteStickerListener deleteStickerListener) {
        this.deleteStickerListener = deleteStickerListener;
    }

    public void setOnShowTrackingTimeLayoutListener(ShowTrackingTimeLayoutListener l) {
        this.showTrackingTimeLayoutListener = l;
    }


    public void setOnStickerListChangedListener(StickerListChangedListener l) {
        stickerListChangedListener = l;
    }

    public int getActiveStickerIndex() {
        return activeStickerIndex;
    }

    public void setActiveStickerIndex(int activeStickerIndex) {
        this.activeStickerIndex = activeStickerIndex;
    }

    /**
     * With playing it advances one frame and wraps to 0 at the total length. In tracking mode with
     * a preview listener each wrap counts down onBoardingPlayCount, and once it is 0 or below
     * onPreviewEnd fires on every advance: a count of 2 fires from the first tick after the second
     * wrap.
     */
    public void updateFrame(boolean playing, boolean checkStickerStart) {
        if (playing) {
            currentFrame++;
            if (trackingMode && previewEndListener != null && onBoardingPlayCount <= 0) {
                previewEndListener.onPreviewEnd();
            }
            if (currentFrame >= getTotalAnimationLength()) {
                currentFrame = 0;

                if (trackingMode && previewEndListener != null) {
                    onBoardingPlayCount--;
                }
            }

        }
        // apply the keyframe that belongs to the current frame of each sticker
        for (int j = 0; j < stickers.size(); j++) {
            int start = stickers.get(j).getStart();
            int checkStart;
            // Example: start 10 at frame 14 applies the keyframe with offset 4; for the active
            // sticker with checkStickerStart, the timeline's start replaces 10.
            if (checkStickerStart && j == activeStickerIndex) {
                checkStart = trackingTimeline.getStartIndex();
            } else {
                checkStart = start;
            }
            // With checkStickerStart false the active sticker is skipped and keeps its live
            // transform; only the first keyframe whose offset matches is applied.
            if (checkStickerStart || j != activeStickerIndex)
                for (int i = 0; i < stickers.get(j).getKeyframes().size(); i++) {
                    if (stickers.get(j).getKeyframes().get(i).getOffset() == (currentFrame - checkStart)) {
                        stickers.get(j).applyKeyframeAt(i);
                        break;
                    }
                }
        }
    }

    /**
     * Receives recording start and stop, and elapsed and total time as they change.
     */
    public interface ShowTrackingTimeLayoutListener {
        void onTrackingStart();

        void onTrackingStop();

        void onTrackingTimeChanged(int trackingTime, int totalTrackingTime);
    }

    public interface IndexChangeListener {
        void onIndexChanged(int index);
    }

    /**
     * Requires a TimelinePausedListener to be set.
     */
    public void notifyTimelinePaused() {
        timelinePausedListener.onTimelinePaused();
    }

    /**
     * Clears every pending message on the preview handler only; callbacks on animationHandler stay
     * queued.
     */
    public void cancelPendingUpdates() {
        if (trackingHandler != null)
            trackingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Needs a non-empty sticker list.
     */
    public void deselectActiveSticker() {
        stickers.get(activeStickerIndex).setSelected(false);
        stickers.get(activeStickerIndex).setHandleVisible(false);
        invalidate();
    }

    public void selectActiveSticker() {
        stickers.get(activeStickerIndex).setSelected(true);
        stickers.get(activeStickerIndex).setHandleVisible(true);
        invalidate();
    }

    /**
     * While open, taps on empty space commit the trim, selection shows handles and the preview
     * moves the timeline.
     */
    public void setStickerSettingIsOpen(boolean settingOpen) {
        this.stickerSettingOpen = settingOpen;
    }

    public void setOnTimelinePausedListener(TimelinePausedListener timelinePausedListener) {
        this.timelinePausedListener = timelinePausedListener;
    }

    public void setOnOutsideTapListener(OutsideTapListener l) {
        this.outsideTapListener = l;
    }

    private OutsideTapListener outsideTapListener;

    public interface OutsideTapListener {
        void onOutsideTap();
    }

    public interface OnPreviewEndListener {
        void onPreviewEnd();
    }

    public interface TimelinePausedListener {
        void onTimelinePaused();
    }

    public interface OnTrackingTouchListener {
        void onTrackingTouchDown();

        void onTrackingTouchUp();
    }

    public interface StickerListChangedListener {
        void onStickerListChanged(boolean empty);
    }

    /**
     * Commits the timeline's trim to the selected layer: drops keyframes at or past the end, saves
     * the keyframes, then stores start and end. An end of 0 means no end, so the total length is
     * used for the cut while 0 is what gets stored.
     */
    public void applyTrackingTrim() {
        int endIndex = trackingTimeline.getEndIndex() != 0 ? trackingTimeline.getEndIndex() : getTotalAnimationLength();
        ArrayList<StickerTransform> keyframes = trackingTimeline.getSimpleStickerView().getKeyframes();

        // drop the trailing keyframes that lie past the trimmed end; the first stays, a sticker needs one
        for (int i = keyframes.size() - 1; i > 0 && keyframes.get(i).getOffset() + trackingTimeline.getStartIndex() >= endIndex; i--) {
            keyframes.remove(i);
        }
        saveTrackingData();
        project.getSelectedStickerLayer().setStart(trackingTimeline.getStartIndex());
        project.getSelectedStickerLayer().setDuration(trackingTimeline.getEndIndex());
        project.projectFile.save();
        project.markDirty();
    }

    public interface DeleteStickerListener {
        void onStickerTouch(MotionEvent ev, int stickerIndex);
    }

    /**
     * Stores the timeline sticker's keyframes on the selected layer together with the current
     * frame rect, then saves the project file and marks it dirty.
     */
    public void saveTrackingData() {
        project.getSelectedStickerLayer().setTrackingData(trackingTimeline.getSimpleStickerView().getKeyframes(), getFrameRect());
        project.projectFile.save();
        project.markDirty();
    }
}
