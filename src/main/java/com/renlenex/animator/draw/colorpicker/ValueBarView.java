/*
 * Provides a horizontal slider that edits the value (brightness) of a ColorData. The bar shows a
 * gradient from value 0 to 1 at the current hue and saturation, and a white circular handle marks
 * the current value. Dragging writes the new value into ColorData. Once setColorData has
 * registered the view, every change rebuilds the gradient and moves the handle. Until then the
 * view edits its own default ColorData.
 */
package com.renlenex.animator.draw.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.px.R;

public class ValueBarView extends View implements ColorData.ColorChangeListener {
    private ColorData colorData;
    private Paint gradientPaint;
    private Paint thumbPaint;
    private RectF barBounds;
    private Shader shader;
    private float cornerRadius;
    private float handleRadius;
    private float handleCenterX;

    public ValueBarView(Context context) {
        this(context, null);
    }

    public ValueBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * colorData has no initializer, so each instance starts with a private default that
     * setColorData later replaces.
     */
    public ValueBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (colorData == null) {
            colorData = new ColorData();
        }

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setShader(shader);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);

    }

    public void setColorData(ColorData data) {
        this.colorData = data;
        colorData.addListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.bars_roundness);
        // Uses integer half-height as the handle radius and insets the bar by it at both ends, so
        // the handle circle fits inside the view at value 0 and value 1.
        handleRadius = h / 2;
        barBounds = new RectF(
                getPaddingLeft() + handleRadius,
                getPaddingTop(),
                w - handleRadius - getPaddingRight(),
                h - getPaddingBottom());

        // Both helpers need barBounds, which exists only after the first size change.
        updateGradient();
        updateHandlePosition();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(barBounds, cornerRadius, cornerRadius, gradientPaint);
        canvas.drawCircle(handleCenterX, barBounds.centerY(), handleRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        // Only DOWN and MOVE change the value; returning true keeps the rest of the gesture coming
        // to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN ||
                event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setPositionFromX(x);
        }
        return true;
    }

    /**
     * Maps x to value = (x - left) / width, so left 20, width 200 and x 70 give 0.25. A touch left
     * of the bar sits just past left, and setValue raises 0 or below to 0.01.
     */
    private void setPositionFromX(float x) {
        if (x > barBounds.right) {
            x = barBounds.right;
        } else if (x < barBounds.left) {
            x = barBounds.left + 0.01f;
        }
        handleCenterX = x;
        // setValue notifies listeners. If this view is registered, onColorDataChanged then resets
        // the handle from the rounded value.
        colorData.setValue((x - barBounds.left) / barBounds.width());
        invalidate();
    }

    @Override
    public void onColorDataChanged() {
        // Skips updates that arrive before layout, when there are no bounds yet.
        if (barBounds != null) {
            updateGradient();
            updateHandlePosition();
            invalidate();
        }
    }

    private void updateGradient() {
        float[] valueLow = new float[] {colorData.getHue(), colorData.getSaturation(), 0f};
        float[] valueHigh = new float[] {colorData.getHue(), colorData.getSaturation(), 1f};
        // Spans barBounds corner to corner; CLAMP keeps the end colors outside it.
        shader = new LinearGradient(barBounds.left, barBounds.top,
                barBounds.right, barBounds.bottom,
                Color.HSVToColor(valueLow), Color.HSVToColor(valueHigh), Shader.TileMode.CLAMP);
        gradientPaint.setShader(shader);
    }

    private void updateHandlePosition() {
        // Value 0.25 on a bar with left 20 and width 200 places the handle at x 70.
        handleCenterX = barBounds.width() * colorData.getValue() + barBounds.left;
        if (handleCenterX == 0)
            handleCenterX = barBounds.left + 0.01f;
    }

}
