/*
 * Custom view that draws a horizontal track, a draggable playhead bitmap, and a thin marker at
 * each layer's start frame. Track geometry is computed on first layout; setLayersData converts
 * each layer's start frame into a marker x using track width divided by total frames. Touches are
 * routed three ways: a tap on the track reports a relative position, dragging the playhead moves
 * it within the track and reports position, and a down on a marker reports that layer's index.
 * setTimeLinePointerPosition moves the playhead from outside without calling the listener.
 */
package com.renlenex.animator.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.px.R;

import java.util.ArrayList;

public class LayersTimelineView extends View
{

    /**
     * True from a down on the handle until the next up; only then do move events shift the handle.
     */
    private boolean dragging;
    private float lastX ,dragDelta = 0;
    private RectF trackRect = new RectF();
    private RectF handleRect = new RectF();
    private Rect handleSrcRect = new Rect();
    private ArrayList<RectF> layerRects = new ArrayList<> ();
    private ArrayList<Integer> layerStarts = new ArrayList<> ();
    private Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint startPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Geometry is computed on the first layout only, so later size changes keep the first track
     * and handle rects.
     */
    private boolean laidOut = false;
    /**
     * Pixels per frame: a 400 px track with 100 frames gives 4, so a layer starting at frame 25
     * gets a marker from x 120 to 122.
     */
    private float pixelsPerUnit;
    private int layerCount;
    private int totalFrames;
    private OnTimelineListener listener ;
    private Bitmap handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_timeline);
    private float touchX, touchY, downX;
    private GestureDetector gestureDetector;

    @SuppressWarnings("deprecation")
    public LayersTimelineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        handleSrcRect.set(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight());
        trackPaint.setColor(getResources().getColor(R.color.layersTimeLine));
        trackPaint.setStyle(Paint.Style.FILL);
        startPaint.setColor(getResources().getColor(R.color.layersStart));
        startPaint.setStyle(Paint.Style.FILL);
        // The detector only recognises a single tap, so onTouchEvent can turn a quick tap into a
        // jump to that position.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Markers are drawn last, on top of the track and the handle.
        canvas.drawRoundRect(trackRect, 8, 8, trackPaint);
        canvas.drawBitmap(handleBitmap, handleSrcRect, handleRect, handlePaint);
        drawLayers(canvas);
    }

    private void drawLayers(Canvas canvas) {
        for(RectF rect : layerRects) {
            canvas.drawRect(rect, startPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        touchX = event.getX();
        touchY = event.getY();
        boolean handled = false;
        //add some corner around track view for touch
        if ( trackRect.contains(touchX,touchY)
                || trackRect.contains(touchX, touchY - 10)
                || trackRect.contains(touchX, touchY + 10))
        {
            // A tap within the track, with 10 px vertical slack, ends any drag and reports touchX
            // over track width as the position, for example 220 / 400 gives 0.55; the event then
            // returns false.
            if (this.gestureDetector.onTouchEvent(event) && this.listener != null) {
                dragging = false;
                float position = touchX / trackRect.width();
                this.listener.onPositionChanged(position);
                invalidate();
                return false;
            }
            handled = true;
        }

        switch ( event.getAction() ) {

            case MotionEvent.ACTION_DOWN:
                // Grabbing the handle, with 10 px horizontal slack, claims the gesture by
                // returning true so later moves arrive here.
                lastX = downX = event.getX();
                //add some corner around handler for touch
                if(handleRect.contains(touchX,touchY) || handleRect.contains(touchX + 10, touchY) || handleRect.contains(touchX - 10, touchY))
                {
                    dragging = true;
                    return true;
                }
                else
                {
                    //handle click
                    //search for layers rects for that tap
                    for (int i = 0; i < layerRects.size(); i++) {
                        // Markers are 2 px wide, so a 5 px diagonal slack is tested; every marker
                        // that matches reports its index.
                        if (layerRects.get(i).contains(touchX, touchY) || layerRects.get(i).contains(touchX + 5, touchY + 5) || layerRects.get(i).contains(touchX - 5, touchY - 5))
                            if (this.listener != null) this.listener.onLayerSelected(i);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                dragDelta = touchX - lastX;
                lastX = touchX;

                // The position sent while dragging comes from the finger x, not from the clamped
                // handle rect.
                float position = touchX / trackRect.width();

                if(dragging)
                {///dragging handler to left
                    if (dragDelta < 0 ) {
                        // The handle's left edge is kept at 10 px or more.
                        if(handleRect.left + dragDelta < 10)
                            handleRect.set(10, handleRect.top, handleBitmap.getWidth() + 10, handleRect.bottom);
                        else
                            handleRect.offset(dragDelta,0);
                    }
                    else //dragging to right
                    {
                        // The handle's right edge is kept at or below 10 px past the track's right
                        // edge, so it can reach the end of the track.
                        if ( handleRect.right + dragDelta < trackRect.right +10)
                            handleRect.offset ( dragDelta, 0 );
                        else
                            handleRect.set(
                                    trackRect.right + 10 - handleBitmap.getWidth(),
                                    handleRect.top,
                                    trackRect.right + 10,
                                    handleRect.bottom
                            );
                    }
                    if(listener != null)
                    {
                        listener.onPositionChanged(position);
                    }
                    invalidate();
                    return true;
                }
                break;

        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(!laidOut)
        {
            // The track is inset 20 px on every side; the handle spans the height less 12 px at
            // top and bottom, starting 10 px from the left.
            trackRect.set(
                    20,
                    20,
                    right - left - 20,
                    bottom - top - 20);
            handleRect.set(
                    0 + 10,
                    12,
                    handleBitmap.getWidth() + 10,
                    bottom - top - 12);

            // Layer markers are built here as well as in setLayersData, because data set before
            // the first layout meets an empty track rect.
            pixelsPerUnit = trackRect.width() / totalFrames;

            layerRects.removeAll(layerRects);
            for ( int i = 0; i < layerCount; i ++ ) {
                layerRects.add(new RectF(
                        trackRect.left + layerStarts.get(i)* pixelsPerUnit,
                        trackRect.top ,
                        trackRect.left + layerStarts.get(i)* pixelsPerUnit + 2,
                        trackRect.bottom));
            }
            laidOut = true;
        }
    }

    /**
     * Keeps the caller's list of start frames; it must hold at least layerCount entries, since
     * both rebuilds read one per layer.
     */
    public void setLayersData(int layerCount, int totalFrames , ArrayList<Integer> layerStarts) {

        this.layerCount = layerCount;
        this.layerStarts = layerStarts;
        this.totalFrames = totalFrames;

        rebuildLayerRects(totalFrames);
        this.invalidate();

    }

    /**
     * Recomputes the pixel scale from the current track width and recreates one 2 px marker per
     * layer.
     */
    public void rebuildLayerRects(int totalFrames) {

        layerRects.removeAll(layerRects);
        pixelsPerUnit = trackRect.width() / totalFrames;
        for ( int i = 0; i < layerCount; i ++ ) {
            layerRects.add ( new RectF(
                    trackRect.left + layerStarts.get(i)* pixelsPerUnit,
                    trackRect.top,
                    trackRect.left + layerStarts.get(i)* pixelsPerUnit + 2,
                    trackRect.bottom
            ) );

        }
    }


    /**
     * onPositionChanged receives a fraction of the track width; onLayerSelected receives the index
     * of the tapped marker.
     */
    public static interface OnTimelineListener
    {
        public abstract void onPositionChanged(float position);
        public abstract void onLayerSelected(int index);
    }


    /**
     * Inverse of the touch mapping: position 0.5 on a 400 px track puts the left edge at 210. Near
     * the end the handle is held so its right edge stays at track right plus 10.
     */
    public void setTimeLinePointerPosition(float position) {
        float leftPosition =  10 + trackRect.width() * position ;
        float rightPosition = leftPosition + handleRect.width();
        //visible when reached end position for animation
        if(rightPosition > trackRect.right +10 )
        {
            rightPosition = trackRect.right +10;
            leftPosition = rightPosition - handleRect.width();
        }


        handleRect.set(leftPosition,
                handleRect.top,
                rightPosition,
                handleRect.bottom);
        invalidate();
    }

    /**
     * One listener at a time; setting another replaces it.
     */
    public void setListener(OnTimelineListener listener) {
        this.listener = listener;
    }
}
