/*
 * Custom view that shows one layer's frame range: a start handle, then either a strip of thumbnail
 * cells with an end handle for drawing layers, or a tiled sound strip for recording layers. The
 * host supplies data through setResourcePaths, setLayerType and configure (or setStart,
 * setDuration and setScale). setDuration turns the duration into cellIndices via frameIndexAt, and
 * drawCells paints those cells and moves the end handle after the last one. onTouchEvent drags a
 * handle pixel by pixel, reports a provisional value each time another frame-width threshold is
 * crossed, and on release snaps to a frame and reports the settled value with layerIndex.
 */
package com.renlenex.animator.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.project.LayerType;
import com.renlenex.px.R;

import java.util.ArrayList;

/**
 * Used for managing a resource layers frames in a timeline
 */
public class LayerDetailsView extends View
{

    /**
     * The Changed callbacks fire during a drag with a provisional value; the Settled callbacks
     * fire when the finger lifts or when a handle is pushed past its limit and reset, carrying the
     * final value and this view's layerIndex.
     */
    public static interface OnRangeChangeListener
    {
        public abstract void onStartChanged(int pos);
        public abstract void onStartSettled(int pos , int layerIndex);
        public abstract void onDurationChanged(int pos);
        public abstract void onDurationSettled(int pos , int layerIndex);
    }

    /**
     * Source rects for drawBitmap, each covering a whole bitmap; tileBounds is later reused as the
     * square crop of each cell thumbnail.
     */
    private Rect startBounds = new Rect(), endBounds = new Rect(),soundBounds = new Rect(),tileBounds = new Rect();
    /**
     * On-screen destination rects. The end and sound handles are laid out from
     * startHandleRect.right, so moving the start handle shifts them too.
     */
    private RectF endHandleRect = new RectF(),startHandleRect = new RectF() ,soundHandleRect= new RectF();
    private RectF cellRect = new RectF();
    private  RectF clipRect = new RectF();
    private Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bitmapPaint = new Paint();
    /**
     * resourceBitmaps lines up index for index with resourcePaths; cellIndices holds, per visible
     * cell, the resourceBitmaps index chosen by frameIndexAt.
     */
    private ArrayList<Bitmap> resourceBitmaps = new ArrayList<>();
    private ArrayList<Integer> cellIndices = new ArrayList<>();
    private ArrayList<String> resourcePaths = new ArrayList<>();
    private Matrix matrix = new Matrix();
    private boolean draggingStart, draggingEnd;
    /**
     * lastTouchX is the x of the previous move event, dragDelta the last step, and accumulatedDrag
     * the sum of steps since the drag began or last changed direction.
     */
    private float lastTouchX ;
    private float dragDelta   ;
    private float accumulatedDrag = 0;
    private BitmapFactory.Options decodeOptions;


    /**
     * Gap in pixels left empty at the left edge of each cell.
     */
    private int cellSpacing = 2;
    private int duration = 0;
    /**
     * Number of consecutive cells that show the same resource frame; frameIndexAt divides by it.
     */
    private int scale = 1;


    private int startFrame = 0  ;
    /**
     * Number of frame-width thresholds crossed in the current drag; each crossing moves the next
     * threshold one frameWidth further.
     */
    private int dragSteps = 0;


    /**
     * Handle and tile bitmaps are decoded once when the view is created; frameBitmap's width
     * becomes frameWidth.
     */
    private Bitmap startBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_layers_start);
    private Bitmap endBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_layers_end);
    private Bitmap frameBitmap = BitmapFactory.decodeResource(getResources() , R.drawable.btn_frame);
    private Bitmap soundBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_soundre_lines);
    /**
     * Width in pixels of one cell; every conversion between pixels and frame numbers divides or
     * multiplies by it.
     */
    private int frameWidth;
    private Paint framePaint,soundPaint;
    private Shader frameShader,soundShader;



    private OnRangeChangeListener listener;

    private boolean looping;
    private int layerIndex;
    private int maxDuration;

    private com.renlenex.animator.project.LayerType layerType;
    /**
     * Handle positions captured at ACTION_DOWN; snapTo restores the end handle to savedEndRect
     * when a drag ends short of a threshold.
     */
    private RectF savedStartRect;
    private RectF savedEndRect;

    /**
     * Both shaders are translated to the start handle's right edge so the tiled pattern begins
     * exactly where the first cell begins. The frame tile repeats both ways; the sound tile
     * repeats horizontally and clamps vertically.
     */
    @SuppressWarnings("deprecation")
    public LayerDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        cellPaint.setColor(getResources().getColor(R.color.black_10));
        cellPaint.setStyle(Paint.Style.FILL);
        this.frameWidth = frameBitmap.getWidth();
        startBounds.set(0, 0, startBitmap.getWidth(), startBitmap.getHeight());
        endBounds.set(0, 0, endBitmap.getWidth(), endBitmap.getHeight());
        tileBounds.set(0, 0, frameWidth, frameWidth);
        soundBounds.set(0,0,soundBitmap.getWidth(),soundBitmap.getHeight());
        startHandleRect.set(0 ,  0, startBitmap.getWidth(), startBitmap.getHeight());
        soundHandleRect.set(startHandleRect.right,startHandleRect.top,startHandleRect.right + soundBitmap.getWidth(),startHandleRect.bottom);
        endHandleRect.set(startHandleRect.right, startHandleRect.top, startHandleRect.right + endBitmap.getWidth(), startHandleRect.bottom);
        this.framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.soundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frameShader = new BitmapShader(frameBitmap,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
        soundShader = new BitmapShader(soundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        matrix.setTranslate(startHandleRect.right, startHandleRect.top);
        frameShader.setLocalMatrix(matrix);
        soundShader.setLocalMatrix(matrix);
        framePaint.setShader(frameShader);
        soundPaint.setShader(soundShader);
    }


    /**
     * Only passed back in the Settled callbacks, so one listener can tell which layer's row
     * changed.
     */
    public void setIndex(int index) {
        layerIndex = index;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * setLayerType must have been called before the first draw, since equals is called on
     * layerType. Types other than Drawing and Recording get only the start handle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(startBitmap, startBounds, startHandleRect,bitmapPaint);
        if(layerType.equals(com.renlenex.animator.project.LayerType.Drawing))
        {
                // An exception from drawCells is printed and swallowed, so the end handle is still
                // drawn in its last position.
                try {
                    drawCells(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                canvas.drawBitmap(endBitmap, endBounds, endHandleRect, bitmapPaint);
        }
        else if(layerType.equals(com.renlenex.animator.project.LayerType.Recording))
        {
            drawSoundRange(canvas);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onHandler = false;
        float corner = 8;
        switch (event.getAction()) {
            // The touch test gives the handles an 8 px margin: the start handle also tests the
            // point shifted diagonally both ways, the end handle only horizontally. The start
            // handle wins when both match.
            case MotionEvent.ACTION_DOWN:
                savedStartRect = new RectF(startHandleRect);
                savedEndRect = new RectF(endHandleRect);
                lastTouchX = event.getX();
                //add some corner around handlers for touch
                if(startHandleRect.contains(event.getX(),event.getY())||
                        startHandleRect.contains(event.getX() + corner ,event.getY()+corner) ||
                            startHandleRect.contains(event.getX()-corner,event.getY()-corner))
                {
                   draggingStart = true;
                }
                else if (endHandleRect.contains(event.getX(),event.getY()) ||
                             endHandleRect.contains(event.getX() + corner,event.getY()) ||
                                 endHandleRect.contains(event.getX() - corner,event.getY()))
                {

                    draggingEnd  = true;
                }
                break;
            // On release the start handle snaps to the nearest frame and the end handle snaps via
            // snapTo; the counters are then cleared for the next gesture.
            case MotionEvent.ACTION_UP:
                if(draggingStart) {
                    snapToFrame();
                    draggingStart = false;
                }
                if(draggingEnd) {

                    snapTo(dragDelta,accumulatedDrag);
                    draggingEnd = false;

                }
                dragSteps = 0;
                accumulatedDrag = 0;
                dragDelta = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                // Per-event horizontal step; its sign decides the drag direction for this event
                // only.
                dragDelta = event.getX() - lastTouchX;
                lastTouchX = event.getX();
                accumulatedDrag += dragDelta;
                if(draggingStart)
                {
                    if(dragDelta > 0) //dragging right
                    {
                        startHandleRect.offset(dragDelta,0);
                        // Thresholds sit at half a frame, then every full frame after it: with
                        // frameWidth 40, crossings happen at more than 20, 60 and 100 px of total
                        // drag, each reporting one new start index.
                        if(accumulatedDrag > (frameWidth * dragSteps) + (frameWidth/2) )//cell index is increasing
                        {
                           if(listener!= null)
                                listener.onStartChanged((int)Math.ceil(startHandleRect.left/frameWidth));
                            dragSteps++;

                        }
                    }
                    else //dragging left
                    {
                        // Dragging past x 0 puts the handle back at frame 0, ends the drag so
                        // later moves are ignored, and reports the settled start at once.
                        if((startHandleRect.left + dragDelta) < 0 )
                        {
                            //reset starting point
                                startHandleRect.set(0 ,  0, startBitmap.getWidth(), startBitmap.getHeight());
                                draggingStart = false;
                                setStart(0);


                                if(listener != null)
                                    listener.onStartSettled(startFrame,layerIndex);


                        }
                        else
                        {
                            startHandleRect.offset(dragDelta,0);
                            // Mirror of the rightward case: accumulatedDrag must fall below minus
                            // half a frame, then below each further whole frame. The index
                            // reported here is rounded to the nearest frame.
                            if(accumulatedDrag < -(frameWidth * dragSteps) - (frameWidth/2))//cell index is decreasing
                            {
                                if(listener!= null)
                                    listener.onStartChanged(Math.round(startHandleRect.left/frameWidth));

                                dragSteps++;

                            }
                        }
                    }
                    invalidate();
                }else if(draggingEnd)//dragging end marker
                {
                    // If the drag turns right after moving left, the counters restart at zero so
                    // thresholds are measured from the turning point.
                    if(dragDelta > 0) //right
                    {
                        //skip if user is dragging to start point again
                        if(accumulatedDrag < 0)
                        {
                            accumulatedDrag = 0;
                            dragDelta = 0;
                            dragSteps = 0;
                        }

                        endHandleRect.offset(dragDelta,0);
                        if(accumulatedDrag > (frameWidth * dragSteps) + (frameWidth/2))//cell index is increasing
                        {
                            // Each threshold crossing adds one frame; setDuration rebuilds
                            // cellIndices to the new length before the listener hears of it.
                            duration ++;
                            setDuration(duration);
                            listener.onDurationChanged(duration);
                            dragSteps++;
                        }
                    }
                    else //left
                    {
                        //reset ending point
                        if(endHandleRect.left + dragDelta < startHandleRect.right)
                        {
                            // Pulling the end handle left of the start handle puts it back next to
                            // the start handle, ends the drag and settles the duration at 0.
                            endHandleRect.set(startHandleRect.right, startHandleRect.top, startHandleRect.right + endBitmap.getWidth(), startHandleRect.bottom);
                            draggingEnd = false;
                            setDuration(0);
                            listener.onDurationSettled(duration,layerIndex);
                        }
                        else
                        {
                            //skip if user is dragging to right
                            if(accumulatedDrag > 0)
                            {
                                // Same reset for a leftward turn, so the negative thresholds count
                                // from where the direction changed.
                                accumulatedDrag = 0;
                                dragDelta = 0;
                                dragSteps = 0;
                            }
                            //reversing dragging
                            endHandleRect.offset(dragDelta,0);
                            if(accumulatedDrag < -(frameWidth * dragSteps) - (frameWidth/2) )//cell index is decreasing
                            {
                                // Each leftward threshold removes one frame; setDuration raises
                                // any negative value to 0.
                                duration--;
                                setDuration(duration);
                                listener.onDurationChanged(duration);
                                dragSteps++;
                            }
                        }

                    }
                    invalidate();
                }
                break;
        }
        return onHandler;
    }

    /**
     * Reads cellIndices built by setDuration and bitmaps loaded by setResourcePaths; the
     * end-handle position it leaves is what the next ACTION_DOWN hit-tests.
     */
    public void drawCells(Canvas canvas) {
        /**
         * Draws the frame background, then each cell's thumbnail,
         * and repositions the end handle when it is not being dragged.
         */


        this.clipRect.set(startHandleRect.right, startHandleRect.top, startHandleRect.right + frameBitmap.getWidth() * cellIndices.size() , startHandleRect.bottom);
        // The frame background spans one tile width per cell; for example 5 cells of 40 px give a
        // 200 px strip after the start handle.
        canvas.drawRect(clipRect,framePaint);

        // cellRect starts with zero width at the start handle's right edge, so the loop can grow
        // each cell from the previous right edge.
        cellRect.set(startHandleRect.right, startHandleRect.top, startHandleRect.right, startHandleRect.bottom);
        for (int i = 0; i < cellIndices .size() ; i++) {
            // Each cell moves right by frameWidth and is inset on the left by cellSpacing; with
            // the start handle ending at 30 and frameWidth 40, the cells are 32 to 70, then 72 to
            // 110.
            cellRect.set(cellRect.right + cellSpacing    ,cellRect.top , cellRect.right + frameWidth            , cellRect.bottom);
            Bitmap bmp = resourceBitmaps.get(cellIndices.get(i));
            // A null entry, left by a file that failed to decode, is skipped, but the cell is
            // still dimmed or left clear below.
            if(bmp != null) {
                int h = bmp.getHeight(), w = bmp.getWidth();
                // Non-square thumbnails are center-cropped to a square source: a 100 by 60 bitmap
                // uses columns 20 to 80.
                if (w < h)
                    tileBounds.set(0, (h - w) / 2, w, (h + w) / 2);
                else if (w > h)
                    tileBounds.set((w - h) / 2, 0, (w + h) / 2, h);
                canvas.drawBitmap(bmp, tileBounds, cellRect, bitmapPaint);
            }
            // A cell stays undimmed only if it is the first cell of a resource frame within one
            // pass through the frames, and only while duration is non-zero. With 3 paths and scale
            // 2, cells 0, 2 and 4 stay clear and the rest get the translucent overlay.
            if (i < resourcePaths.size() * scale
                    && i % scale == 0
                    && duration != 0)
            {
                // key frames inside the duration stay undimmed
            }
            else {
                canvas.drawRoundRect(cellRect, 4, 4, cellPaint);
            }
        }
        // While the end handle is being dragged, its touch position is left alone; otherwise it
        // sits after the last cell, or next to the start handle when duration is 0.
        if(!draggingEnd)
        {
            //reset the position if they are dragging another cell or zero duration
            if(duration == 0)
            {
                endHandleRect.set(startHandleRect.right,startHandleRect.top,startHandleRect.right + endBitmap.getWidth(),startHandleRect.bottom);
            }
            else
                endHandleRect.set(cellRect.right, cellRect.top, cellRect.right + endBitmap.getWidth(), cellRect.bottom);
        }
    }

    /**
     * draw sound range
     * @param canvas
     */
    private void drawSoundRange(Canvas canvas){

        // The sound strip is one sound tile per frame of duration, for example 4 frames of a 30 px
        // tile give 120 px; duration 0 draws an empty rect.
        soundHandleRect.set(startHandleRect.right,startHandleRect.top,startHandleRect.right + (soundBitmap.getWidth() * duration),startHandleRect.bottom);
        canvas.drawRect(soundHandleRect,soundPaint);
    }


    /**
     * Called on release of the end handle. If the total drag passed the next threshold, the handle
     * is moved to a whole-frame position and one more frame is added; otherwise it returns to
     * where the drag began. The result is then applied through setDuration and reported as
     * settled.
     */
    private void snapTo(float dragDelta, float totalDrag) {
        //dragging right
        if(dragDelta >= 0) {
            if (totalDrag > (frameWidth * dragSteps) + (frameWidth / 2)) {
                endHandleRect.offset(frameWidth - dragDelta, 0);
                duration++;
            } else
                endHandleRect = new RectF(savedEndRect);
        }
        else //dragging left
        {
            if(totalDrag < (frameWidth * dragSteps) - (frameWidth / 2))
            {
                endHandleRect.offset(-(frameWidth + dragDelta), 0);
            }
            else
                endHandleRect = new RectF(savedEndRect);
        }

        setDuration(duration);
        if(listener != null)
            listener.onDurationSettled(duration,layerIndex);
        invalidate();
    }

    /**
     * Rounds the handle's left edge to the nearest frame: with frameWidth 40, a left of 95 gives
     * index 2 and a left of 80. The handle width is kept.
     */
    private void snapToFrame() {
        int index = Math.round(startHandleRect.left/frameWidth);
        startHandleRect.left = (index*frameWidth);
        startHandleRect.right = startHandleRect.left + startBitmap.getWidth();
        // Recomputed from the snapped edge, so it equals the rounded index above.
        index = ((int)startHandleRect.left / frameWidth) ;
        if(listener != null)
            listener.onStartSettled(index, layerIndex);
        invalidate();
    }

    /**
     * Places the handle's left edge at startFrame times frameWidth and keeps its width, for
     * example frame 3 at 40 px starts at 120. It does not invalidate, so the move shows on the
     * next draw.
     */
    public void setStart(int startFrame) {
        this.startFrame = startFrame;

        if ( this.startFrame != 0)
        {
            startHandleRect.right = this.startFrame * frameWidth + startHandleRect.right - startHandleRect.left;
            startHandleRect.left  = this.startFrame * frameWidth        ;
        }
        else
        {
            startHandleRect.set(0 ,  0, startBitmap.getWidth(), startBitmap.getHeight());
        }
    }

    /**
     * Negative values are clamped to 0. removeAll on the list itself empties it. A zero duration
     * fills maxDuration cells so the whole range shows, all dimmed; otherwise there is one cell
     * per frame of duration.
     */
    public void setDuration(int duration) {
        if (duration < 0) duration = 0;
        this.duration = duration;
        cellIndices.removeAll(cellIndices);

        if (duration == 0) {
            for(int i=0; i < maxDuration; i++) {
                cellIndices.add(frameIndexAt(i));
            }
        }
        else {
            for(int i=0; i < duration; i++) {
                cellIndices.add(frameIndexAt(i));
            }
        }
        this.invalidate();
    }

    /**
     * cellIndices depend on scale through frameIndexAt, so they are rebuilt.
     */
    public void setScale(int scale) {
        this.scale = scale;
        setDuration(duration);
    }

    /**
     * Sets every input of frameIndexAt before setDuration rebuilds the cells; resource paths must
     * already be set or every entry becomes -1. The start handle is not moved here; setStart does
     * that.
     */
    public void configure(int startFrame, int scale, boolean looping, int duration, int maxDuration) {
        this.startFrame = startFrame;
        this.scale = scale;
        this.looping = looping;
        this.maxDuration = maxDuration;
        setDuration(duration);

    }

    //realtime represent
    public boolean isDraggingStart()
    {
        return this.draggingStart;
    }

    public boolean isDraggingEnd()
    {
        return this.draggingEnd;
    }

    public void setListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list, not a copy, and decodes each file as RGB_565, which uses 2 bytes
     * per pixel. decodeFile returns null for a file it cannot decode, so resourceBitmaps stays
     * aligned with the paths. Cells are not rebuilt here, so call configure or setDuration
     * afterwards.
     */
    public void setResourcePaths(ArrayList<String> paths) {
        this.resourcePaths = paths    ;
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        resourceBitmaps.clear()         ;
        for(String s : paths)
            resourceBitmaps.add(BitmapFactory.decodeFile(s, decodeOptions));
    }

    /**
     * Maps a cell position to a resource index, or -1 when the position lies beyond a non-zero
     * duration or there are no resources. With 4 frames, scale 2 and looping, one loop is 8 + 8 -
     * 4 = 12 cells: positions 0 to 7 give 0,0,1,1,2,2,3,3, positions 8 to 11 give 2,2,1,1, and
     * position 12 starts again at 0.
     */
    public int frameIndexAt(int projectFrameIndex) {
        if (projectFrameIndex >= duration && duration != 0)
        {
            return -1;
        }
        int frameCount = resourcePaths.size();
        if(frameCount <= 0) {
            return -1;
        }

        int loopLength = frameCount * scale; //length of one loop (all frames in resources)
        // Ping-pong adds the way back without repeating the two end frames, which is why it needs
        // more than 2 frames.
        if (looping && frameCount > 2) loopLength += loopLength - 2 * scale; //ping pong looping
        int loopPos = projectFrameIndex % loopLength; //pos in this particular loop
        int resourceIndex = loopPos / scale;

        if (resourceIndex >= resourcePaths.size()) { //pings (last - resIndex)
            // Reflects an index past the end back down: with 4 frames, index 4 becomes 2 and index
            // 5 becomes 1.
            resourceIndex = resourcePaths.size() * 2 - resourceIndex - 2;
        }
        return resourceIndex;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setLayerType(com.renlenex.animator.project.LayerType type) {
        layerType = type;
    }

    /**
     * Recycles every decoded thumbnail and empties the list; setResourcePaths must be called again
     * before cells can show images.
     */
    public void releaseBitmaps() {
        if(resourceBitmaps != null){
            for(Bitmap bitmap : resourceBitmaps){
                if(bitmap != null)
                    bitmap.recycle();
            }
            resourceBitmaps.clear();
        }
    }
}
