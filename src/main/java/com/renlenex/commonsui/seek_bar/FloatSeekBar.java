package com.renlenex.commonsui.seek_bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import junit.framework.Assert;

import garteto.commonsui.R;

/**
 * A SeekBar which supports float values.
 * <p>
 * Provides two attributes <b>{@code min_value}</b> and
 * <b>{@code max_value}</b>, which specify the value interval shown in the
 * SeekBar. The progress we get from {@link SeekBar} after dragging the thumb
 * is scaled to match the [{@code minValue}&#044 {@code maxValue}] interval.
 * So every time we change the progress of the SeekBar, we also change the
 * actual float value it represents.
 *
 * Usage:
 * <pre>
 * &lt;com.renlenex.commonsui.seek_bar.FloatSeekBar
 *          android:layout_width="match_parent"
 *          android:layout_height="wrap_content"
 *          app:max_value="2.0"
 *          app:min_value="0.5"/&gt;
 * </pre>
 */
public class FloatSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = FloatSeekBar.class.getSimpleName();

    private float minValue, maxValue;

    public interface OnValueChangedListener {
        void onValueChangeStarted(FloatSeekBar source);
        void onValueChanged(FloatSeekBar source, float newValue, boolean userGenerated);
        void onValueChangeStopped(FloatSeekBar source);
    }

    private OnValueChangedListener valueChangedListener;

    /**
     * Clamps {@code value} on {@code [min, max]} interval
     */
    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }
        return  value;
    }

    public FloatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This goes through super because the override below throws. Progress events are forwarded
        // to OnValueChangedListener instead.
        super.setOnSeekBarChangeListener(this);

        // Max progress of the seekbar is 1000
        setMax(1000);

        // Extract the interval we want to show our value from
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FloatSeekBar, defStyleAttr, R.style.Widget_Renlenex_SeekBar_Float);
        int numAttrs = typedArray.getIndexCount();

        // These defaults apply when an attribute is absent. With [0, 1], one progress step equals
        // 0.001.
        float min = 0f, max = 1f;
        for (int i = 0; i<numAttrs; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.FloatSeekBar_min_value) {
                min = typedArray.getFloat(i, 0f);
            } else if (attr == R.styleable.FloatSeekBar_max_value) {
                max = typedArray.getFloat(i, 1f);
            }
        }
        typedArray.recycle();

        setValueInterval(min, max);
    }

    public FloatSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public FloatSeekBar(Context context) {
        this(context, null);
    }

    /**
     * Specifies the value interval we want our value to be inside
     */
    public void setValueInterval(float minValue, float maxValue) {
        // The bounds must be strictly ordered. Equal bounds would make toProgress divide by zero.
        Assert.assertTrue(minValue < maxValue);

        // Progress is not moved here. The current thumb position now maps to a value in the new
        // interval.
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Converts the given {@code value} to progress level
     * depending on the interval set with {@link #setValueInterval(float, float)}
     */
    private int toProgress(float value) {
        // The factor 1000 here and in toValue must match setMax(1000). Example: on [0.5, 2.0],
        // value 1.25 gives round(1000 * 0.75 / 1.5) = 500.
        return Math.round(1000 * (value - minValue) / (maxValue - minValue));
    }

    private float toValue(int progress) {
        // This is the inverse of toProgress: on [0.5, 2.0], progress 500 gives 0.5 + 0.5 * 1.5 =
        // 1.25. A round trip can shift a value by up to half a step, which is 0.00075 here.
        return minValue + (progress) / 1000f * (maxValue - minValue);
    }

    /**
     * Changes the value of the SeekBar.
     * @param value value to be set. If the value is not in the range of
     *              [{@link #minValue}&#044 {@link #maxValue}] interval
     *              nearest value in that interval will be selected.
     */
    public void setValue(float value) {
        // Clamping first keeps progress within 0..1000.
        setProgress(toProgress(clamp(value, minValue, maxValue)));
    }

    /**
     * Returns the value the current progress represents in the interval.
     */
    public float getValue() {
        return toValue(getProgress());
    }

    /**
     * Not supported, use {@link #setOnValueChangedListener(OnValueChangedListener)} instead.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // This view is its own SeekBar listener, so replacing that listener would silence every
        // value callback.
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the callback to be invoked when the value of the SeekBar changes
     */
    public void setOnValueChangedListener(OnValueChangedListener l) {
        this.valueChangedListener = l;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (valueChangedListener != null) {
            // fromUser is false when the change comes from setValue or setProgress.
            valueChangedListener.onValueChanged(this, toValue(progress), fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (valueChangedListener != null) {
            valueChangedListener.onValueChangeStarted(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (valueChangedListener != null) {
            valueChangedListener.onValueChangeStopped(this);
        }
    }
}
