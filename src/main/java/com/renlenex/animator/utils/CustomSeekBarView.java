/*
 * Wraps a SeekBar inflated from a layout and, when the user lets go, snaps it to one of the stops
 * at 0, 25, 50, 75 and 100. It reports an animation duration of 5 to 25 seconds for the chosen
 * stop. Five dot images mark the stops: the dot under the current stop is hidden, and all five
 * reappear while dragging. onStartTrackingTouch records where a drag began, and
 * onStopTrackingTouch compares against that point to pick direction-dependent snap thresholds. It
 * then maps the stop to durationMs and notifies the listener, while setSeekBarProgress positions
 * the bar from seconds without notifying anyone.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renlenex.px.R;

/**
 * Видет себя примерно как сикбар
 * но имеет 5 раздельных дискретных значений
 */

public class CustomSeekBarView extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    Context context;
    LayoutInflater inflater;
    View rootView; // layout над которым производятся действия в методе findViewById
    SeekBar seekBar;
    ImageView dot1, dot2, dot3, dot4, dot5;
    /**
     * Progress when the current drag began, used only to tell a rightward drag from a leftward
     * one.
     */
    int startProgress;
    /**
     * Snap points between neighbouring stops, recomputed on every release.
     */
    double threshold1;
    double threshold2;
    double threshold3;
    double threshold4;

    private OnDurationChangeListener listener;
    /**
     * The default of 5000 matches the initial stop at 0 set in the constructors.
     */
    int durationMs = 5000;
    public CustomSeekBarView(Context context)
    {

        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);

        // inflate the layout into this view
        rootView = inflater.inflate(R.layout.settings_popup, this);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        dot1 = (ImageView) rootView.findViewById(R.id.view1);
        dot2 = (ImageView) rootView.findViewById(R.id.view2);
        dot3 = (ImageView) rootView.findViewById(R.id.view3);
        dot4 = (ImageView) rootView.findViewById(R.id.view4);
        dot5 = (ImageView) rootView.findViewById(R.id.view5);

        // Start at the first stop with its dot hidden, matching the default durationMs of 5000.
        seekBar.setProgress(0);
        dot1.setVisibility(View.INVISIBLE);

        seekBar.setOnSeekBarChangeListener(this);
        listener = null;
    }

    public CustomSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);

        rootView = inflater.inflate(R.layout.settings_popup, this);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        dot1 = (ImageView) rootView.findViewById(R.id.view1);
        dot2 = (ImageView) rootView.findViewById(R.id.view2);
        dot3 = (ImageView) rootView.findViewById(R.id.view3);
        dot4 = (ImageView) rootView.findViewById(R.id.view4);
        dot5 = (ImageView) rootView.findViewById(R.id.view5);

        seekBar.setProgress(0);
        dot1.setVisibility(View.INVISIBLE);

        seekBar.setOnSeekBarChangeListener(this);
        listener = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Showing all five dots brings back the one hidden under the stop the drag left.
        startProgress = seekBar.getProgress();
        dot1.setVisibility(View.VISIBLE);
        dot2.setVisibility(View.VISIBLE);
        dot3.setVisibility(View.VISIBLE);
        dot4.setVisibility(View.VISIBLE);
        dot5.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int endProgress = seekBar.getProgress();

        // Rightward drags snap up once 7.5 past a lower stop, while other drags snap up only after
        // 17.5, so the thumb leans toward the direction of travel. A zero-length drag counts as
        // leftward.
        if(endProgress - startProgress > 0)
        {
            threshold1 = 7.5;
            threshold2 = 32.5;
            threshold3 = 57.5;
            threshold4 = 82.5;
        }
        else
        {
            threshold1 = 17.5;
            threshold2 = 42.5;
            threshold3 = 67.5;
            threshold4 = 92.5;
        }

        // Each block tests the released value, not the already snapped one, and the ranges share
        // their end values, so 25, 50 and 75 enter two blocks. Both blocks pick the same stop: for
        // example, 25 on a rightward drag passes 7.5 here and stays under 32.5 below, giving 25
        // both times. Dragging right from 0 to 10 gives 25, and dragging left from 50 to 10 gives
        // 0.
        if(endProgress>= 0 && endProgress<=25) {
            if(endProgress <= threshold1)
            {
                seekBar.setProgress(0);
                dot1.setVisibility(View.INVISIBLE);
            }
            else {
                seekBar.setProgress(25);
                dot2.setVisibility(View.INVISIBLE);
            }
        }
        if(endProgress >= 25 && endProgress <= 50)
        {
            if(endProgress <= threshold2)
            {
                seekBar.setProgress(25);
                dot2.setVisibility(View.INVISIBLE);
            }
            else
            {
                seekBar.setProgress(50);
                dot3.setVisibility(View.INVISIBLE);
            }
        }
        if(endProgress >=50 && endProgress<=75)
        {
            if(endProgress<=threshold3)
            {
                seekBar.setProgress(50);
                dot3.setVisibility(View.INVISIBLE);
            }
            else
            {
                seekBar.setProgress(75);
                dot4.setVisibility(View.INVISIBLE);
            }
        }
        if(endProgress >=75 && endProgress<=100)
        {
            if(endProgress <= threshold4)
            {
                seekBar.setProgress(75);
                dot4.setVisibility(View.INVISIBLE);
            }
            else
            {
                seekBar.setProgress(100);
                dot5.setVisibility(View.INVISIBLE);
            }
        }

        // For any release from 0 to 100 the progress is now a stop, and each stop is 5 seconds
        // apart. A progress outside that range matches no case and leaves durationMs as it was.
        switch (seekBar.getProgress())
        {
            case 0:
                durationMs = 5000;
                break;
            case 25:
                durationMs = 10000;
                break;
            case 50:
                durationMs = 15000;
                break;
            case 75:
                durationMs = 20000;
                break;
            case 100:
                durationMs = 25000;
                break;
        }
        // The listener is null until setCustomObjectListener is called, and it is notified on
        // every release even if the stop did not change.
        if (listener != null) {
            listener.onDurationChanged(durationMs);
        }
    }

    public void setCustomObjectListener(OnDurationChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Takes seconds, the inverse of the durationMs mapping: 15 selects the middle stop at 50. Any
     * other value leaves all dots visible and the progress unchanged. Unlike a release, this
     * method neither updates durationMs nor notifies the listener.
     */
    public void setSeekBarProgress(int val) {
        dot1.setVisibility(View.VISIBLE);
        dot2.setVisibility(View.VISIBLE);
        dot3.setVisibility(View.VISIBLE);
        dot4.setVisibility(View.VISIBLE);
        dot5.setVisibility(View.VISIBLE);
        switch (val)
        {
            case 5:
                seekBar.setProgress(0);
                dot1.setVisibility(View.INVISIBLE);
                break;
            case 10:
                seekBar.setProgress(25);
                dot2.setVisibility(View.INVISIBLE);
                break;
            case 15:
                seekBar.setProgress(50);
                dot3.setVisibility(View.INVISIBLE);
                break;
            case 20:
                seekBar.setProgress(75);
                dot4.setVisibility(View.INVISIBLE);
                break;
            case 25:
                seekBar.setProgress(100);
                dot5.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Receives the duration in milliseconds, from 5000 to 25000 in steps of 5000.
     */
    public interface OnDurationChangeListener {
        void onDurationChanged(int durationMs);
    }

}
