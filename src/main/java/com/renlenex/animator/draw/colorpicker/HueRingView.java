/*
 * Draws the ring as one thick stroked circle whose SweepGradient shader is rebuilt on each size
 * change, and puts an indicator dot on it at the angle of the current hue. Touches become hues by
 * their angle and go straight into the ColorData. Listeners are notified when the finger lifts,
 * and changes made elsewhere come back through onColorDataChanged, which redraws.
 */
package com.renlenex.animator.draw.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Ring of all hues around the view's centre, for picking the hue of a shared ColorData. Hue 0
 * (red) is at 3 o'clock and hues grow clockwise, so the ring shows each hue at its angle. The
 * ring fills the padded area; its width is a fraction of the radius. Touches that start off the
 * ring are not taken, so a view inside it (the saturation/value triangle) gets them.
 */
public class HueRingView extends View implements ColorData.ColorChangeListener {

    /**
     * Ring width as a fraction of the outer radius.
     */
    private static final float RING_FRACTION = 0.14f;

    private Paint ringPaint;
    private Paint indicatorPaint;
    private Paint indicatorStrokePaint;

    private float centerX;
    private float centerY;
    private float outerRadius;
    private float ringWidth;

    private ColorData colorData;

    public HueRingView(Context context) {
        this(context, null);
    }

    public HueRingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HueRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A ColorData of its own until setColorData runs, so onDraw always has a hue to read.
        colorData = new ColorData();

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setStyle(Paint.Style.FILL);

        indicatorStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorStrokePaint.setStyle(Paint.Style.STROKE);
        indicatorStrokePaint.setColor(Color.WHITE);
    }

    public void setColorData(ColorData data) {
        colorData = data;
        // Registers for changes, so the ring redraws when the hue is set elsewhere.
        colorData.addListener(this);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = w - left - getPaddingRight();
        int height = h - top - getPaddingBottom();
        centerX = left + width / 2f;
        centerY = top + height / 2f;
        // The radius fits the smaller padded side: a 300 by 200 area gives a radius of 100 and a
        // ring 14 px wide.
        outerRadius = Math.min(width, height) / 2f;
        ringWidth = outerRadius * RING_FRACTION;

        // One stop per 60 degrees and red again at the end closes the circle.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60 % 360, 1f, 1f});
        }
        // Null positions spread the seven stops evenly, at 0, 60, ..., 300 and 0 degrees.
        // SweepGradient starts at 3 o'clock and runs clockwise on screen, so it matches the angles
        // used in onDraw and selectAt.
        ringPaint.setShader(new SweepGradient(centerX, centerY, hues, null));
        ringPaint.setStrokeWidth(ringWidth);
        // The indicator's white outline is one eighth of the ring width.
        indicatorStrokePaint.setStrokeWidth(ringWidth / 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its radius, so half the width is taken off: with radius 100 and
        // width 14 the ring is drawn at 93 and covers 86 to 100.
        float ringRadius = outerRadius - ringWidth / 2;
        canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);

        float hue = colorData.getHue();
        double angle = Math.toRadians(hue);
        // Screen y grows downward, so cos and sin of the hue place the dot clockwise from 3
        // o'clock, as in the gradient: hue 180 lands at 9 o'clock.
        float x = centerX + (float) (ringRadius * Math.cos(angle));
        float y = centerY + (float) (ringRadius * Math.sin(angle));
        // The % 360 turns a hue of 360 into 0; both are red.
        indicatorPaint.setColor(Color.HSVToColor(new float[]{hue % 360, 1f, 1f}));
        // Drawn twice at the same size: first the fill in the hue, then the white outline over it.
        canvas.drawCircle(x, y, ringWidth * 0.6f, indicatorPaint);
        canvas.drawCircle(x, y, ringWidth * 0.6f, indicatorStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                // Only a touch-down on the ring band is taken; with radius 100 and width 14 that
                // is a distance from 86 to 100. Returning false here means this view gets no more
                // events of that gesture.
                if (distance < outerRadius - ringWidth || distance > outerRadius) {
                    return false;
                }
                selectAt(dx, dy);
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture started on the ring, moves count anywhere, so the finger can
                // slide off the ring and still steer the hue.
                selectAt(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Listeners are notified once, when the finger lifts or the gesture is cancelled.
                colorData.notifyListeners();
                break;
        }
        // True keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void onColorDataChanged() {
        invalidate();
    }

    /**
     * The hue is the touch angle around the centre, clockwise from 3 o'clock: a touch straight
     * below the centre gives 90.
     */
    private void selectAt(float dx, float dy) {
        // atan2 gives -180 to 180 degrees, and negatives are shifted into 0 to 360: a touch
        // straight above the centre gives -90, which becomes 270.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360;
        }
        colorData.setHue(hue);
    }
}
