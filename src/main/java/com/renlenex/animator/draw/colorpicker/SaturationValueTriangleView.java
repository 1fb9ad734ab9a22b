/*
 * Draws an equilateral triangle for picking saturation and value, and moves a round pointer inside
 * it as the user drags. The triangle lives in its own coordinate space with (0,0) at its top-left
 * corner. matrix translates that space into the view for drawing, and inverseMatrix maps touches
 * back. Touches turn the pointer position into saturation and value on the shared ColorData.
 * ColorData changes turn back into a pointer position and a shader for the current hue.
 * setColorData must be called before the first layout, since the shader and pointer code read
 * colorData and this view creates no default.
 */
package com.renlenex.animator.draw.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.px.R;

public class SaturationValueTriangleView extends View implements ColorData.ColorChangeListener {
    private Path trianglePath;
    private Paint trianglePaint;
    /**
     * Corners in triangle space are origin (0,0), bottom (0,size) and apex (size·√3/2, size/2):
     * the left edge is vertical and the apex points right. The top-left corner means value 1 at
     * saturation 0, the bottom corner means value 0, and the apex means full saturation and value.
     */
    private Point originCorner;
    private Point bottomCorner;
    private Point apexCorner;

    private Point touchPoint;
    private float pointerRadius;
    private Paint pointerPaint;
    /**
     * Pointer center in triangle coordinates, not view pixels. It starts at the apex.
     */
    private float[] pointer;

    private float value;
    private float saturation;

    private float strokeWidth;
    private Paint strokePaint;

    /**
     * Holds only a translation from triangle space to the view; the inverse maps touch points the
     * other way.
     */
    private Matrix matrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();

    private float size;
    private ColorData colorData;

    public SaturationValueTriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // When an attribute is absent, the view uses a 15 px pointer radius, a 2 px stroke and an
        // 800 px side.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SaturationValueTriangleView, 0, 0);
        try {
            pointerRadius = array.getDimensionPixelSize(R.styleable.SaturationValueTriangleView_svtPointerRadius, 15);
            strokeWidth = array.getDimensionPixelSize(R.styleable.SaturationValueTriangleView_svtStrokeWidth, 2);
            size = array.getDimensionPixelSize(R.styleable.SaturationValueTriangleView_svtTriangleSide, 800);
        } finally {
            array.recycle();
        }

        pointer = new float[2];

        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(0xFF0000FF);
        trianglePaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setStyle(Paint.Style.FILL);

        originCorner = new Point(0, 0);
        bottomCorner = new Point(0, (int) size);
        // With an 800 px side, the int casts put the apex at (692, 400).
        apexCorner = new Point((int) (size * Math.sqrt(3) / 2), (int) size / 2);

        pointer[0] = apexCorner.x;
        pointer[1] = apexCorner.y;
    }

    public SaturationValueTriangleView(Context context) {
        this(context, null);
    }

    public SaturationValueTriangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setColorData(ColorData colorData) {
        this.colorData = colorData;
        colorData.addListener(this);
        pointerPaint.setColor(colorData.toColor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Replaces the canvas transform with the triangle-to-view translation, so everything after
        // this is drawn in triangle coordinates.
        canvas.setMatrix(matrix);
        drawTriangle(canvas, size, trianglePaint);

        // Fills a disc with the current color, then draws a white ring of strokeWidth around it.
        canvas.drawCircle(pointer[0], pointer[1], pointerRadius, pointerPaint);
        canvas.drawCircle(pointer[0], pointer[1], pointerRadius, strokePaint);
    }


    /**
     * Rebuilds the outline on each draw from the three corners, in the order origin, bottom, apex,
     * origin.
     */
    private void drawTriangle(Canvas canvas, float size, Paint paint) {
        trianglePath = new Path();
        trianglePath.moveTo(originCorner.x, originCorner.y);
        trianglePath.lineTo(bottomCorner.x, bottomCorner.y);
        trianglePath.lineTo(apexCorner.x, apexCorner.y);
        trianglePath.lineTo(originCorner.x, originCorner.y);
        trianglePath.close();
        canvas.drawPath(trianglePath, trianglePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Centers the bounding box vertically below the top padding. Horizontally, the added
        // size/(4√3) is one sixth of the triangle's width, which puts its centroid at the view's
        // middle. For an 800 px side the width is about 692.8, so the extra shift is about 115.5.
        matrix.setTranslate(((float) getWidth() - (float) (size * Math.sqrt(3) / 2)) / 2 + (float) (size / (Math.sqrt(3) * 4)), (getHeight() - size) / 2 + getPaddingTop());
        // Touch mapping depends on this inverse, so it must be rebuilt whenever matrix changes.
        matrix.invert(inverseMatrix);
        setNewShader();
        updatePointerFromColor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        pointer[0] = e.getX();
        pointer[1] = e.getY();

        // Converts the touch in place into triangle coordinates, so the inside tests and the color
        // math work in the same space as the corners.
        inverseMatrix.mapPoints(pointer);

        touchPoint = new Point((int) pointer[0], (int) pointer[1]);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the triangle returns false, so the view does not take the
                // gesture. A press inside doubles the pointer radius until UP or CANCEL halves it
                // again.
                if (isInsideTriangle(touchPoint, originCorner, bottomCorner, apexCorner)) {
                    pointerRadius *= 2.0;
                    updateColorFromPointer();
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerRadius /= 2.0;
                invalidate();
                // Notifies listeners once more when the finger lifts, after the drag has already
                // changed the color.
                colorData.notifyListeners();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isInsideTriangle(touchPoint, originCorner, bottomCorner, apexCorner)) {
                    updateColorFromPointer();
                } else {
                    // A drag outside the triangle pulls the pointer back. Left of the vertical
                    // edge it moves onto x = 0. Below the apex row it is projected onto the
                    // bottom-to-apex edge, and above it onto the origin-to-apex edge. A projection
                    // at or beyond the apex x does not update the color.
                    if (pointer[0] < originCorner.x) {
                        pointer[0] = originCorner.x;
                        updateColorFromPointer();
                    } else if (pointer[1] > apexCorner.y) {
                        projectOntoEdge(bottomCorner.x, bottomCorner.y, apexCorner.x, apexCorner.y, pointer[0], pointer[1]);
                        if (pointer[0] < apexCorner.x) {
                            updateColorFromPointer();
                        }
                    } else if (pointer[1] < apexCorner.y) {
                        projectOntoEdge(originCorner.x, originCorner.y, apexCorner.x, apexCorner.y, pointer[0], pointer[1]);
                        if (pointer[0] < apexCorner.x) {
                            updateColorFromPointer();
                        }
                    }
                }

        }
        return true;
    }

    /**
     * Computes the cross product (p1 - p3) × (p2 - p3), whose sign tells which side of the line
     * through p2 and p3 the point p1 lies on.
     */
    float crossSign(Point p1, Point p2, Point p3) {
        return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
    }

    /**
     * The point counts as inside when all three edge tests give the same sign, meaning it lies on
     * the same side of every edge.
     */
    boolean isInsideTriangle(Point touchPoint,
                             Point triangleOriginCorner,
                             Point triangleBottomCorner,
                             Point triangleApexCorner) {

        boolean b1, b2, b3;

        b1 = crossSign(touchPoint, triangleOriginCorner, triangleBottomCorner) < 0.0f;
        b2 = crossSign(touchPoint, triangleBottomCorner, triangleApexCorner) < 0.0f;
        b3 = crossSign(touchPoint, triangleApexCorner, triangleOriginCorner) < 0.0f;

        return ((b1 == b2) && (b2 == b3));
    }


    // Moves the pointer onto the edge running from (bottomX, bottomY) to (apexX, apexY).
    private void projectOntoEdge(float bottomX, float bottomY, float apexX, float apexY, float touchX, float touchY) {
        float intercept, lengthSquared;
        // intercept is the y of the edge line at x = touchX, found by linear interpolation between
        // the two endpoints.
        intercept = ((apexX - touchX) * bottomY + (touchX - bottomX) * apexY) / (apexX - bottomX);
        lengthSquared = ((apexX - touchX) * (apexX - touchX) + (apexY - intercept) * (apexY - intercept));
        // Together with the next line, computes the perpendicular foot of the touch on the edge
        // line. It uses the segment from (touchX, intercept) to the apex, which lies along that
        // line; lengthSquared is that segment's squared length.
        pointer[1] = ((apexY - intercept) * touchY * (apexY - intercept) + (apexX - touchX) * intercept * (apexX - touchX)) / lengthSquared;
        pointer[0] = (apexX - touchX) * (pointer[1] - intercept) / (apexY - intercept) + touchX;
    }


    /**
     * Inverts updatePointerFromColor. When x ≠ 0, s = 2x / (√3·size − √3·y + x) and v = 2x /
     * (√3·size·s); at the apex (size·√3/2, size/2) both come out as 1. On the left edge, x = 0
     * gives s = 0 and v = 1 − y/size, so y = 200 on an 800 side gives 0.75.
     */
    private void updateColorFromPointer() {
        if (pointer[0] != 0) {
            saturation = (float) (2 * pointer[0] / (Math.sqrt(3) * size - Math.sqrt(3) * pointer[1] + pointer[0]));
            value = (float) ((2 * pointer[0] / (Math.sqrt(3) * size * saturation)));
        } else {
            value = 1 - (pointer[1] / size);
            saturation = 0f;
        }

        // ColorData clamps both values and rounds them to two decimals, and each setter already
        // notifies, so listeners hear this update three times. This view's own onColorDataChanged
        // then moves the pointer to match the rounded values.
        colorData.setValue(value);
        colorData.setSaturation(saturation);
        colorData.notifyListeners();
        pointerPaint.setColor(colorData.toColor());
        invalidate();
    }



    public void setNewShader() {
        if (isInEditMode())
        {
            return;
        }
        // brightness runs white to black from the midpoint of the origin-to-apex edge to the
        // bottom corner. darkness runs from the midpoint of the left edge to the apex, white to
        // the current hue at full saturation and value. MULTIPLY combines the two.
        LinearGradient brightness =
                new LinearGradient((int) (originCorner.x +  Math.sqrt(3) * size / 4), originCorner.y + (size / 4),
                        bottomCorner.x, bottomCorner.y, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
        LinearGradient darkness = new LinearGradient(originCorner.x, originCorner.y + (size / 2), apexCorner.x, apexCorner.y, 0xffffffff,
                Color.HSVToColor(new float[]{colorData.getHue(), 1f, 1f}), Shader.TileMode.CLAMP);
        ComposeShader shader = new ComposeShader(brightness, darkness, PorterDuff.Mode.MULTIPLY);
        trianglePaint.setShader(shader);
    }

    @Override
    public void onColorDataChanged() {
        // Also runs after this view's own edits, because it registers itself in setColorData.
        setNewShader();
        updatePointerFromColor();
        pointerPaint.setColor(colorData.toColor());
        invalidate();
    }

    /**
     * Maps ColorData to triangle space with edge = size/2·v, y = size − edge·(2 − s) and x =
     * v·s·size·√3/2. With size 800, v = 1 and s = 0 give (0, 0), the top-left corner, and v = 0
     * gives (0, 800), the bottom corner.
     */
    private void updatePointerFromColor() {
        if (isInEditMode())
        {
            return;
        }
        float edge = (size / 2) * colorData.getValue();
        float innerEdge = edge - (edge * colorData.getSaturation());
        pointer[1] = size - innerEdge - edge;
        pointer[0] = colorData.getValue() * (float) (size * Math.sqrt(3) / 2) * colorData.getSaturation();
    }
}
