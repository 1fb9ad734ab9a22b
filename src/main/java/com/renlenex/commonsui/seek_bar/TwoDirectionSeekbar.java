/*
 * Seek bar that draws its own thin background track, a centre marker bitmap, and a fill running
 * from the centre toward the current progress, then lets the default drawing paint on top.
 * Progress 500 is treated as the centre and the fill arithmetic divides by 1000 and 500, so it
 * assumes a max of 1000; the constructors do not set it, so it must come from the layout or the
 * caller.
 */
package com.renlenex.commonsui.seek_bar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import garteto.commonsui.R;

public class TwoDirectionSeekbar extends SeekBar {

    private Paint trackPaint;
    private Rect trackRect;
    /**
     * With integer division the background track uses 6/4 = 1 px on each side of the middle (2 px
     * tall), while the fill uses 6/2 = 3 px on each side (6 px tall).
     */
    private int trackHeight;
    private Context context;
    /**
     * Decoded separately by each constructor and drawn unscaled at the view centre.
     */
    private Bitmap centerBitmap;

    public TwoDirectionSeekbar(Context context) {
        super(context);
        this.context = context;
        trackRect = new Rect();
        trackPaint = new Paint();
        trackHeight = 6;
        centerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.seekbar_center);
    }

    public TwoDirectionSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        trackRect = new Rect();
        trackPaint = new Paint();
        trackHeight = 6;
        centerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.seekbar_center);
    }

    public TwoDirectionSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        trackRect = new Rect();
        trackPaint = new Paint();
        trackHeight = 6;
        centerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.seekbar_center);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Horizontally the background track is inset by the thumb offset on both sides, so it
        // spans the range the thumb can travel.
        trackRect.set(getThumbOffset(), getHeight() / 2 - trackHeight / 4, getWidth() - getThumbOffset(), getHeight() / 2 + trackHeight / 4);
        trackPaint.setColor(context.getResources().getColor(R.color.colorSeekBarTrack));
        canvas.drawRect(trackRect, trackPaint);

        int bitmapWidth = getWidth();
        int bitmapHeight = getHeight();

        canvas.drawBitmap(centerBitmap, bitmapWidth / 2 - centerBitmap.getWidth() / 2, bitmapHeight / 2 - centerBitmap.getHeight() / 2, null);

        if (getProgress() > 500) {
            // Right fill from the centre. Example: width 1000, thumb offset 20, progress 750 gives
            // right = 500 + 250 - 10 = 740; at progress 1000 it is 980, the inset end of the
            // track.
            trackRect.set(getWidth() / 2, getHeight() / 2 - trackHeight / 2, getWidth() / 2 + getWidth() * (getProgress() - 500) / 1000 - (getProgress() - 500) * (getThumbOffset()) / 500, getHeight() / 2 + trackHeight / 2);
            trackPaint.setColor(context.getResources().getColor(R.color.colorSeekBarFill));
            canvas.drawRect(trackRect, trackPaint);
        }

        if (getProgress() < 500) {
            // Mirror of the right fill: progress 0 with width 1000 and thumb offset 20 gives left
            // = 500 - 500 + 20 = 20, the inset start of the track.
            trackRect.set(getWidth() / 2 - getWidth() * (500 - getProgress()) / 1000 + (500 - getProgress()) * (getThumbOffset()) / 500, getHeight() / 2 - trackHeight / 2, getWidth() / 2, getHeight() / 2 + trackHeight / 2);
            trackPaint.setColor(context.getResources().getColor(R.color.colorSeekBarFill));
            canvas.drawRect(trackRect, trackPaint);
        }

        // Called last, so the default drawing, including the thumb, is painted over the custom
        // track and fill.
        super.onDraw(canvas);
    }
}
