/*
 * Places stamps at fixed steps of stroke length. Every per-stamp random value is looked up by
 * stamp index in a seeded range. Redrawing, drawing in stretches, or drawing with a copy that
 * keeps the seed therefore repeats the same stamps. Each params change recomputes the range
 * limits. Drawing the whole stroke is one stretch from 0 to its full length. Growing strokes are
 * drawn in consecutive stretches that also report the area they touched.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.util.SeededRange;
import com.renlenex.animator.util.GeometryUtils;

import java.util.Random;

/**
 * Stamps small filled shapes along the stroke. The sub type, which is the brush id, picks the
 * shape: 28 round, 29 square, 30 triangle. Each stamp has its own size, angle, offset and hue
 * jitter, taken from seeded sources by stamp index, so drawing the stroke again (also with a copy
 * of the brush) gives the same stamps.
 */
public class DottedBrush extends Brush {
    /**
     * Shared by all instances and only read when drawing.
     */
    private static final Path TRIANGLE = new Path();

    static {
        // Equilateral triangle in the unit circle, pointing up.
        TRIANGLE.moveTo(0, -1);
        // Vertices lie 120 degrees apart on the unit circle, so the triangle fits the same unit
        // radius as the circle and the square.
        TRIANGLE.lineTo(0.866f, 0.5f);
        TRIANGLE.lineTo(-0.866f, 0.5f);
        TRIANGLE.close();
    }

    private final int subType;
    private Paint paint;
    private Params params;
    /**
     * Kept so a copy can rebuild identical ranges.
     */
    private int seed;
    private SeededRange sizeRange = new SeededRange();
    private SeededRange angleJitterRange = new SeededRange();
    private SeededRange hueJitterRange = new SeededRange();
    private SeededRange scatterAngleRange = new SeededRange(0, 360);
    private SeededRange scatterRange = new SeededRange();
    private float[] pos = new float[2];

    private DottedBrush(int subType, int seed) {
        this.subType = subType;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        params = createDefaultParams();
        this.seed = seed;
        // Each range takes its own seed from the one brush seed, so copies rebuild all five
        // identically.
        sizeRange.setSeed(seed);
        angleJitterRange.setSeed(seed + 1);
        hueJitterRange.setSeed(seed + 2);
        scatterAngleRange.setSeed(seed + 3);
        scatterRange.setSeed(seed + 4);
        // Ranges need their limits from the params before the first draw.
        updateRanges();
    }

    public static Params createDefaultParams() {
        return new Params().setThickness(16)
                .setSpacing(1.5f)
                .setAngle(0)
                .setSquish(1)
                .setHueJitter(0)
                .setSizeJitter(0)
                .setAngleJitter(0)
                .setScattering(0);
    }

    /**
     * subType is the brush id, 28 to 30.
     */
    public static DottedBrush create(int subType) {
        // Each new brush gets a random seed, so two fresh dotted brushes scatter differently.
        return new DottedBrush(subType, new Random().nextInt());
    }

    public int getSubType() {
        return subType;
    }

    @Override
    public void setParams(Params params) {
        this.params.set(params);
        // Without this, jitter would keep the old limits after a params change.
        updateRanges();
    }

    @Override
    public void getParams(Params params) {
        params.set(this.params);
    }

    private void updateRanges() {
        // The size factor lies in [1 - sizeJitter, 1].
        sizeRange.setRange(1 - params.getSizeJitter(), 1);
        angleJitterRange.setRange(-params.getAngleJitter(), params.getAngleJitter());
        hueJitterRange.setRange(-params.getHueJitter(), params.getHueJitter());
        // Stored in unscaled px; drawSegment multiplies it by the brush scale.
        scatterRange.setRange(0, params.getScattering());
    }

    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        drawSegment(stroke, 0, stroke.getLength(), canvas, null);
    }

    /**
     * Draws the stamps that fall between the two lengths and, when dirty is given, sets it to the
     * area they cover. Stamps lie at whole multiples of the step. A stretch starting at 0 includes
     * the stamp at 0; any other stretch starts after its start length, so consecutive stretches
     * draw each stamp once.
     */
    public void drawSegment(Stroke stroke, float length0, float length1, Canvas canvas, RectF dirty) {
        float size = params.getThickness() * scale;
        // Spacing 1 puts stamps one size apart. The floor keeps the loop finite.
        float step = Math.max(size * params.getSpacing(), 0.5f);
        // With thickness 16, scale 1 and spacing 1.5, step is 24. From 0 to 100 this gives stamps
        // 0 to 4, at 0, 24, 48, 72 and 96. From 100 to 150, first is (int)(100 / 24) + 1 = 5 and
        // last is 6, giving 120 and 144. A stretch starting at 96 skips index 4, which the
        // previous stretch drew.
        int first = length0 == 0 ? 0 : (int) (length0 / step) + 1;
        int last = (int) (length1 / step);

        if (dirty != null) {
            // Starting from the stroke point at length0 gives a valid rect even when the stretch
            // holds no stamp.
            stroke.getPosTan(length0, pos, null);
            dirty.set(pos[0], pos[1], pos[0], pos[1]);
        }
        for (int i = first; i <= last; i++) {
            stroke.getPosTan(i * step, pos, null);
            // Size jitter scales the diameter, so radius is at most half the size.
            float radius = size * sizeRange.valueAt(i) / 2;
            double theta = Math.toRadians(scatterAngleRange.valueAt(i));
            // Scattering follows the brush scale, like thickness.
            float distance = scale * scatterRange.valueAt(i);
            float x = pos[0] + (float) Math.cos(theta) * distance;
            float y = pos[1] + (float) Math.sin(theta) * distance;

            // Hue jitter is per stamp; the shape reads the paint colour set here.
            paint.setColor(GeometryUtils.shiftHue(params.getColor(), hueJitterRange.valueAt(i)));
            canvas.save();
            canvas.translate(x, y);
            // The canvas applies scale before rotation to what is drawn, so squish narrows the
            // stamp along its own axis before it is turned.
            canvas.rotate(params.getAngle() + angleJitterRange.valueAt(i));
            // The unit shape becomes an ellipse of radius * squish by radius, with squish up to 1.
            canvas.scale(radius * params.getSquish(), radius);
            drawShape(canvas);
            canvas.restore();

            if (dirty != null) {
                // A square of the radius around the centre holds the stamp at any angle, since
                // squish up to 1 keeps it inside its circle.
                dirty.union(x - radius, y - radius);
                dirty.union(x + radius, y + radius);
            }
        }
        if (dirty != null) {
            // One extra pixel on each side covers the anti-aliased edge.
            dirty.inset(-1, -1);
        }
    }

    /**
     * Draws the sub type's shape filling the unit circle.
     */
    private void drawShape(Canvas canvas) {
        switch (subType) {
            case 29:
                // 0.707 is 1 / sqrt(2), so the square's corners lie on the unit circle.
                canvas.drawRect(-0.707f, -0.707f, 0.707f, 0.707f, paint);
                break;
            case 30:
                canvas.drawPath(TRIANGLE, paint);
                break;
            default:
                canvas.drawCircle(0, 0, 1, paint);
                break;
        }
    }

    @Override
    public Brush copy() {
        DottedBrush brush = new DottedBrush(subType, seed);
        brush.paint.set(this.paint);
        brush.params.set(this.params);
        brush.setParams(baseParams);
        return brush;
    }

    @Override
    public int getType() {
        // All three sub types report 28, so callers group them as one drawing behaviour and use
        // getSubType for the shape.
        return 28;
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
        paint.setXfermode(xfermode);
    }

    @Override
    public String toString() {
        switch (subType) {
            case 29:
                return "Square dots";
            case 30:
                return "Triangle dots";
            default:
                return "Round dots";
        }
    }
}
