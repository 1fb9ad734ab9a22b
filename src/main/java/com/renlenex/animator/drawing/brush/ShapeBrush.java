/*
 * Stamps an SVG shape, named by shapePath, at regular intervals along a stroke, with per-stamp
 * jitter in hue, size, angle and position taken from seeded ranges looked up by stamp index.
 * setParams resets those ranges from the jitter settings. drawShape builds a transform for each
 * stamp and draws the shape either filled or as an outline through one MarkerBrush shared by every
 * instance. Nothing is drawn until a shape path is set.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.svg.SvgShapes;
import com.renlenex.animator.drawing.util.OpacityCurve;
import com.renlenex.animator.drawing.util.SeededRange;
import com.renlenex.animator.drawing.util.ThicknessCurve;
import com.renlenex.animator.util.GeometryUtils;

import java.util.Random;

import junit.framework.Assert;

public class ShapeBrush extends Brush {
    private Params params = createDefaultParams();
    private SeededRange hueJitterRange = new SeededRange();
    private SeededRange sizeJitterRange = new SeededRange();
    /**
     * The scatter direction is drawn from this 0 to 360 range and passed straight to Math.cos and
     * Math.sin.
     */
    private SeededRange angleRange = new SeededRange(0, 360);
    private SeededRange scatterRange = new SeededRange();
    private SeededRange angleJitterRange = new SeededRange();

    private String shapePath;
    
    /**
     * Hardness 2 makes the shared MarkerBrush drop its blur, so outlines are drawn with hard
     * edges.
     */
    private Params textureParams = new Params().setHardness(2);
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
    
    private Random random = new Random();
    private int index = 0;
    private Matrix matrix = new Matrix();
    private float[] position = new float[2];
    private float[] tangent = new float[2];
    /**
     * Static, so every ShapeBrush reconfigures this same instance before each outlined stamp; its
     * params are whatever the last stamp set.
     */
    private static final MarkerBrush markerBrush = MarkerBrush.create();

    private ShapeBrush() {
    }
    
    /**
     * Shares the source's baseParams object by reference rather than copying it.
     */
    private ShapeBrush(ShapeBrush brush) {
        this.shapePath = brush.shapePath;
        this.setParams(brush.params);
        this.baseParams = brush.baseParams;
    }
    
    public static Params createDefaultParams() {
        Params params = new Params().setColor(0xff000000)
                .setHardness(2)
                .setTextureThickness(6)
                .setTextureStyle(Paint.Style.STROKE)
                .setThickness(76)
                .setAngle(170)
                .setSquish(1)
                .setSpacing(0.71f)
                .setHueJitter(0)
                .setSizeJitter(0.76f)
                .setAngleJitter(97)
                .setScattering(0);
        return params;
    }
    
    public static ShapeBrush create() {
        return new ShapeBrush();
    }
    
    @Override
    public Brush copy() {
        ShapeBrush brush = new ShapeBrush(this);
        brush.setParams(baseParams);
        return brush;
    }
    
    public void setShapePath(String shapePath) {
        this.shapePath = shapePath;
    }
    
    @Override
    public void setParams(Params params) {
        this.params.set(params);
        // Each jitter setting becomes a range: hue jitter h gives -h to h, size jitter 0.76 gives
        // factors 0.24 to 1, scattering s gives distances 0 to s, and angle jitter 97 gives -97 to
        // 97 degrees.
        hueJitterRange.setRange(-params.getHueJitter(), params.getHueJitter());
        sizeJitterRange.setRange(1 - params.getSizeJitter(), 1);
        scatterRange.setRange(0, params.getScattering());
        angleJitterRange.setRange(-params.getAngleJitter(), params.getAngleJitter());
    }
    
    @Override
    public void getParams(Params params) {
        params.set(this.params);
    }
    
    public void drawShape(Stroke stroke, float length0, float length1, Canvas canvas, RectF bounds) {
        Assert.assertNotNull(stroke);
        Assert.assertNotNull(canvas);
        if (shapePath != null) {
            float w = SvgShapes.getWidth(shapePath);
            float h = SvgShapes.getHeight(shapePath);
            // The stamp spacing is a fraction of the scaled shape width, with a floor of 0.5 so
            // the loop always advances. The defaults give 76 * 0.71 = 53.96 at scale 1.
            float step = Math.max(scale * params.getThickness() * params.getSpacing(), 0.5f);
            int i0 = (int)(length0/step);
            if (i0 * step < length0) {
                i0++;
            }
            
            if (bounds != null) {
                stroke.getPosTan(length0, position, null);
                bounds.set(position[0], position[1], position[0], position[1]);
            }
            
            // Stamps at every multiple of step from the first one at or after length0 up to, but
            // not including, length1. The index i0 keys every jitter lookup for that stamp.
            for (float i = i0 * step; i < length1; i0++, i = i0 * step) {
                stroke.getPosTan(i, position, tangent);
                int color = GeometryUtils.shiftHue(params.getColor(), hueJitterRange.valueAt(i0));
                float alpha = params.getAlpha() / 255f;
                // Without opacity variation the alpha byte is simply the params alpha. With it,
                // the curve value is multiplied by the alpha fraction instead of by 255. The
                // result then replaces the top byte of the hue-shifted color.
                int alphaValue = (int) (params.isVaryOpacity() ? alpha * OpacityCurve.valueAt(i, stroke) : alpha * 255);
                color = (color & 0xFFFFFF) | (alphaValue << 24);
                
                // Centering the shape on the origin first means the squish, rotation and scale
                // below act about its center. Each post call applies after the ones before it.
                matrix.setTranslate(-w / 2, -h / 2);
                matrix.postScale(params.getSquish(), 1);
                float angle = params.getAngle() + angleJitterRange.valueAt(i0);
                if (params.isAutoOrient()) {
                    // With auto-orient, the stroke's tangent direction at this point is added, so
                    // shapes turn to follow the path.
                    angle += (float)Math.toDegrees(Math.atan2(tangent[1], tangent[0]));
                }
                matrix.postRotate(angle);
                
                // This local scale shadows the field; this.scale is the brush scale. It maps the
                // shape's width w to the scaled thickness: a 100-wide shape with thickness 76 at
                // scale 1 gets 0.76, which is then multiplied by the optional thickness curve and
                // the size jitter.
                float scale = this.scale * params.getThickness() / w;
                if (params.isVaryThickness()) {
                    float thicknessFactor = ThicknessCurve.valueAt(i, stroke);
                    scale *= thicknessFactor;
                }
                scale *= sizeJitterRange.valueAt(i0);
                
                matrix.postScale(scale, scale);
                
                float theta = angleRange.valueAt(i0);
                float dist = scatterRange.valueAt(i0);
                float dx = (float)Math.cos(theta) * dist;
                float dy = (float)Math.sin(theta) * dist;
                
                // The scatter offset moves the stamp's position itself, so the bounds below also
                // follow the scattered point.
                position[0] += dx;
                position[1] += dy;
                matrix.postTranslate(position[0], position[1]);
                if (params.getTextureStyle() == Paint.Style.FILL) {
                    SvgShapes.drawFilled(shapePath, canvas, matrix, color, baseParams.xfermode);
                } else {
                    // The color, texture thickness and hardness go in first, then baseParams,
                    // before the outline is stroked with the shared MarkerBrush.
                    textureParams.setColor(color);
                    textureParams.setThickness(params.getTextureThickness());
                    markerBrush.setParams(textureParams);
                    markerBrush.setParams(baseParams);
                    SvgShapes.drawStroked(shapePath, canvas, matrix, markerBrush);
                }
                if (bounds != null) {
                    bounds.union(position[0], position[1]);
                    // The rectangle grows by the brush-scaled thickness horizontally and by the
                    // per-stamp scale times h plus the texture thickness vertically, after each
                    // stamp's union.
                    bounds.inset(-this.scale * params.getThickness(), -scale * h - params.getTextureThickness());
                }
            }
        }
    }
    
    public void drawShape(Stroke stroke, Canvas canvas, RectF bounds) {
        drawShape(stroke, 0, stroke.getLength(), canvas, bounds);
    }
    
    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        drawShape(stroke, canvas, null);
    }

    @Override
    public void measureBounds(float length0, float length1, Stroke stroke, RectF bounds) {
    }

    @Override
    public int getType() {
        return 22;
    }
    
    public String getShapePath() {
        return shapePath;
    }
    
    @Override
    public String getShapeName() {
        if (shapePath == null || shapePath.length() <= 0)
            return "";
        // Returns the text between the first "/" and the first ".", so "shapes/star.svg" gives
        // "star".
        return shapePath.substring(shapePath.indexOf("/") + 1, shapePath.indexOf("."));
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
    }
    
    @Override
    public String toString() {
        return "Shape brush";
    }

}
