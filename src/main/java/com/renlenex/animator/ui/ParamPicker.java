/*
 * Compound control of a label, a value text, a FloatSeekBar and increment and decrement buttons,
 * inflated from param_layout into this layout. The buttons step the seek bar by delta, and the
 * seek bar's callbacks disable a button when its bound is reached before forwarding every event to
 * the listener set from outside.
 */
package com.renlenex.animator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenex.commonsui.seek_bar.FloatSeekBar;
import com.renlenex.px.R;

public class ParamPicker extends LinearLayout
{
    /**
     * Public so callers can read or set the bar and texts directly; the value text is not updated
     * by this class.
     */
    public FloatSeekBar seekBar;
    public TextView valueView;
    public TextView labelView;
    private float minValue, maxValue;
    private View incButton, decButton;

    /**
     * Step applied by each button press, 1 unless setDelta changes it.
     */
    private float delta = 1f;
    private FloatSeekBar.OnValueChangedListener valueChangedListener;

    public ParamPicker(Context context)
    {
        super(context);
        setupViews(context);
    }

    public ParamPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupViews(context);
    }


    /**
     * Inflation must come first, since every findViewById below looks inside the inflated layout.
     */
    private void  setupViews(Context context)
    {
        LayoutInflater li = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.param_layout, this, true);
        labelView = (TextView)findViewById(R.id.label_tv);
        valueView = (TextView)findViewById(R.id.value_tv);
        incButton = findViewById(R.id.btn_inc);
        decButton = findViewById(R.id.btn_dec);
        decButton.setEnabled(true);
        incButton.setEnabled(true);
        incButton.setOnClickListener(createStepListener(R.id.btn_inc));
        decButton.setOnClickListener(createStepListener(R.id.btn_dec));
        seekBar = (FloatSeekBar)findViewById(R.id.param_seek_bar);
        seekBar.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener()
        {
            @Override
            public  void onValueChanged(FloatSeekBar seekBar, float val, boolean fromUser)
            {
                // A button is enabled unless the value is exactly equal to its bound, using the
                // bounds from setValueInterval.
                decButton.setEnabled( val!= minValue);
                incButton.setEnabled( val != maxValue);
                //redirect event
                if(valueChangedListener !=null)
                    valueChangedListener.onValueChanged(seekBar,val,fromUser);
            }

            @Override
            public  void onValueChangeStarted(FloatSeekBar s)
            {
                if  (valueChangedListener!=null)
                    valueChangedListener.onValueChangeStarted(s);
            }

            @Override
            public  void onValueChangeStopped(FloatSeekBar s)
            {
                if(valueChangedListener!=null)
                    valueChangedListener.onValueChangeStopped(s);
            }
        });
    }


    /**
     * Picks the step direction by button id; any other id returns null.
     */
    OnClickListener createStepListener(int direction)
    {
        OnClickListener result = null;
        if ( direction == R.id.btn_inc )
            result = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    float val = seekBar.getValue();
                    seekBar.setValue(val + ParamPicker.this.delta);
                }
            };
        if ( direction == R.id.btn_dec )
            result = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    float val = seekBar.getValue();
                    seekBar.setValue( val - ParamPicker.this.delta );
                }
            };
        return result;
    }

    /**
     * Keeps its own copy of the bounds for the button checks and passes them to the seek bar.
     */
    public void setValueInterval(float minVal, float maxVal)
    {
        this.minValue = minVal;
        this.maxValue = maxVal;
        seekBar.setValueInterval(minVal, maxVal);
    }
    public void setLabel( String label )
    {
        labelView.setText(label);
    }
    public void setDelta(float delta)
    {
        this.delta = delta;
    }

    /**
     * Receives the same change, start and stop events as the seek bar, after the buttons are
     * updated.
     */
    public void setOnValueChangedListener(FloatSeekBar.OnValueChangedListener listener)
    {
        this.valueChangedListener = listener;
    }
}
