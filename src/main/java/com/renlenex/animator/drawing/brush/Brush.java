/*
 * Ties every brush to one set of shared rules. A brush id goes through create, which builds the
 * subclass and then applies that id's defaults with every field marked set. Settings move in and
 * out only through Params merges, where the set-field mask decides what is overwritten. The base
 * params hold what the editor imposes, currently the transfer mode from setDrawingMode. Each
 * subclass's copy merges them back over the copy, so the mode survives copying. Bounds code reads
 * the thickness through getParams and the shared scale to size dirty areas around a stroke.
 */
package com.renlenex.animator.drawing.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.px.R;

import java.io.Serializable;

/**
 * Base of every brush. A brush paints a Stroke onto a canvas with its own Params. The base params
 * carry what the editor imposes on every brush (the drawing mode's transfer mode) and are merged
 * back over the params of each copy.
 *
 * Brush ids (as stored in BrushHistory and passed to create) are: 0 marker, 1 pen, 2 emboss,
 * 4 dashes, 5 smoke, 6 smoke 2, 7 neon, 8 nightmare, 21 sticker, 22 shape, 28 to 30 dots (round,
 * square, triangle). getType() gives the drawing behaviour, which equals the id except for dots,
 * whose type is always 28.
 */
public abstract class Brush implements Cloneable {
    /**
     * Factor applied to sizes while drawing, usually 1 or the inverse of the zoom.
     */
    protected float scale = 1;
    /**
     * Starts with no fields set, so merging it changes nothing until setDrawingMode stores a
     * transfer mode in it.
     */
    protected Params baseParams = new Params();
    protected Bitmap texture;

    /**
     * Builds the brush for a brush id with its default params, or returns null for an unknown id.
     * The context may be null.
     */
    public static Brush create(Context context, int id) {
        Brush brush;
        switch (id) {
            case 0:
                brush = MarkerBrush.create();
                break;
            case 1:
                brush = SegmentBrush.create();
                break;
            case 2:
                brush = EmbossBrush.create();
                break;
            case 4:
                brush = DashBrush.create();
                break;
            case 5:
                brush = SmokeBrush.create();
                break;
            case 6:
                brush = Smoke2Brush.newInstance();
                break;
            case 7:
                brush = NeonBrush.create();
                break;
            case 8:
                brush = NightmareBrush.create();
                break;
            case 21:
                brush = StickerBrush.create();
                break;
            case 22:
                brush = ShapeBrush.create();
                break;
            case 28:
            case 29:
            case 30:
                // The id is passed on as the sub type, which chooses the stamped shape.
                brush = DottedBrush.create(id);
                break;
            default:
                // Returns before setParams is reached, so callers must handle null for ids such as
                // 3 or 23.
                return null;
        }
        // Every field of the defaults is marked set, so this overwrites all settings the subclass
        // built, not just the ones its defaults name.
        brush.setParams(createDefaultParams(id));
        return brush;
    }

    /**
     * Default params of a brush id with every field set, so applying them replaces all the
     * settings of a brush. Fields the brush does not choose keep the Params defaults.
     */
    static Params createDefaultParams(int id) {
        Params params = new Params();
        // Marks all 13 fields before the merge. The set() call adds only the brush's own flags,
        // but the mask is already full. For sticker id 21, thickness 80 and spacing 0.99 come from
        // the brush defaults. Colour 0x000000, alpha 255, hardness 2 and the other Params defaults
        // are still marked set. Applying the result therefore resets them too.
        params.setFields = Params.ALL_FIELDS;
        params.set(createBrushDefaultParams(id));
        return params;
    }

    private static Params createBrushDefaultParams(int id) {
        switch (id) {
            case 0:
                return MarkerBrush.createDefaultParams();
            case 1:
                return SegmentBrush.createDefaultParams();
            case 2:
                return EmbossBrush.createDefaultParams();
            case 4:
                return DashBrush.createDefaultParams();
            case 5:
                return SmokeBrush.defaultParams();
            case 6:
                return Smoke2Brush.newDefaultParams();
            case 7:
                return NeonBrush.createDefaultParams();
            case 8:
                return NightmareBrush.createDefaultParams();
            case 21:
                // The sticker defaults are written here rather than taken from StickerBrush.
                return new Params().setThickness(80).setSpacing(0.99f);
            case 22:
                return ShapeBrush.createDefaultParams();
            case 28:
            case 29:
            case 30:
                return DottedBrush.createDefaultParams();
            default:
                // Unknown ids get plain Params; createDefaultParams still marks every field, so
                // they amount to the Params defaults.
                return new Params();
        }
    }

    /**
     * Icon shown for a brush id in the brush list, or 0 for an unknown id.
     */
    public static int getIconResId(int id) {
        switch (id) {
            case 0:
                return R.drawable.ic_brush_marker;
            case 1:
                return R.drawable.ic_brush_pen;
            case 2:
                return R.drawable.ic_brush_emboss;
            case 4:
                return R.drawable.ic_brush_dashes;
            case 5:
                return R.drawable.ic_brush_smoke;
            case 6:
                return R.drawable.ic_brush_smoke2;
            case 7:
                return R.drawable.ic_brush_neon;
            case 8:
                return R.drawable.ic_brush_nightmare;
            case 21:
                return R.drawable.ic_brush_sticker;
            case 22:
                return R.drawable.ic_brush_shape;
            case 28:
                return R.drawable.ic_brush_dots_round;
            case 29:
                return R.drawable.ic_brush_dots_square;
            case 30:
                return R.drawable.ic_brush_dots_triangle;
            default:
                return 0;
        }
    }

    /**
     * Merges the fields set in params into the brush params.
     */
    public abstract void setParams(Params params);

    /**
     * Merges the brush params into params.
     */
    public abstract void getParams(Params params);

    public abstract Brush copy();

    public abstract void draw(Stroke stroke, Canvas canvas);

    public abstract int getType();

    public abstract void setXfermode(Xfermode xfermode);

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Goes through the subclass's copy instead of Object.clone, so base params are merged in
        // exactly as copy does it.
        return copy();
    }

    /**
     * Same as setParams.
     */
    public void applyParams(Params params) {
        setParams(params);
    }

    /**
     * Only stored; draw and the bounds methods multiply thickness by it on their next call.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Stores the mode's transfer mode in the base params, so copies keep it, and applies it to
     * the brush paint.
     */
    public void setDrawingMode(DrawingView.DrawingMode mode) {
        // Kept in the base params because each subclass's copy re-applies them with setParams.
        // Without this, a copied brush would lose the mode.
        baseParams.xfermode = mode.xfermode;
        // Params.set copies the transfer mode only when this flag is true, so without it the mode
        // would not reach copies.
        baseParams.xfermodeSet = true;
        // Applied to the live paint at once, so strokes drawn from now on use the new mode.
        setXfermode(mode.xfermode);
    }

    public void setTexture(Bitmap texture) {
        this.texture = texture;
    }

    /**
     * Fills bounds with the area painted by the part of the stroke between the two lengths: the
     * stroke points there, grown by half the scaled thickness plus 1 px.
     */
    public void measureBounds(float length0, float length1, Stroke stroke, RectF bounds) {
        // A fresh Params starts with the Params defaults, so a brush whose params lack a thickness
        // flag would report the default 12.
        Params params = new Params();
        getParams(params);
        stroke.computeBounds(length0, length1, bounds);
        // A negative inset grows the rect. For thickness 12 and scale 0.5, the inset is -12 * 0.5
        // / 2 - 1 = -4, adding 4 px on every side.
        float inset = -params.getThickness() * scale / 2 - 1;
        bounds.inset(inset, inset);
    }

    /**
     * Same as measureBounds.
     */
    public void computeBounds(float length0, float length1, Stroke stroke, RectF bounds) {
        measureBounds(length0, length1, stroke, bounds);
    }

    /**
     * Called while a stroke grows for brushes that are painted whole when it ends. It only fills
     * dirty with the area of the new part of the stroke.
     */
    public void updateSegment(float length0, float length1, Stroke stroke, RectF dirty) {
        measureBounds(length0, length1, stroke, dirty);
    }

    /**
     * Name of the shape a shape brush stamps, or "" for brushes without one.
     */
    public String getShapeName() {
        return "";
    }

    /**
     * Display name, used to key usage times.
     */
    public String getName() {
        return toString();
    }

    /**
     * Brush settings. Each setter marks its field as set, and set(Params) copies only the fields
     * marked in the other params, so applying partial params (such as the base params, which hold
     * only the transfer mode) leaves the other fields as they are. Colour RGB and alpha are kept
     * apart: getColor() joins them.
     */
    public static class Params implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * One bit per field in setFields, from 1 up to 1 << 12.
         */
        private static final int THICKNESS = 1;
        private static final int SPACING = 1 << 1;
        private static final int COLOR_RGB = 1 << 2;
        private static final int ALPHA = 1 << 3;
        private static final int HARDNESS = 1 << 4;
        private static final int TEXTURE_THICKNESS = 1 << 5;
        private static final int TEXTURE_STYLE = 1 << 6;
        private static final int ANGLE = 1 << 7;
        private static final int SQUISH = 1 << 8;
        private static final int HUE_JITTER = 1 << 9;
        private static final int SIZE_JITTER = 1 << 10;
        private static final int ANGLE_JITTER = 1 << 11;
        private static final int SCATTERING = 1 << 12;
        /**
         * (1 << 13) - 1 sets the low 13 bits, one for each field flag above.
         */
        private static final int ALL_FIELDS = (1 << 13) - 1;

        /**
         * Transfer mode of the drawing mode. It is not serializable, so it is transient, and so is
         * the flag telling whether it was set: a restored Params never overwrites a brush's mode.
         */
        public transient Xfermode xfermode;
        /**
         * After deserializing, this is false and xfermode is null. Merging a restored Params
         * therefore leaves the target's transfer mode as it was.
         */
        transient boolean xfermodeSet;

        /**
         * Bit mask of the fields given a value by a setter or a merge. Only these fields are
         * copied when this Params is merged into another.
         */
        private int setFields;
        private float thickness = 12;
        private float spacing = 1;
        /**
         * Stored without alpha, so colour and alpha can be set and merged on their own.
         */
        private int colorRGB = 0x000000;
        private int alpha = 255;
        private float hardness = 2;
        private float textureThickness = 1;
        private Paint.Style textureStyle = Paint.Style.STROKE;
        private float angle = 0;
        private float squish = 1;
        private float hueJitter = 0;
        private float sizeJitter = 0;
        private float angleJitter = 0;
        private float scattering = 0;
        /**
         * Not covered by setFields, so set(Params) does not copy these three flags.
         */
        private boolean varyOpacity;
        private boolean varyThickness;
        private boolean autoOrient;

        public Params() {
        }

        /**
         * Copies only the fields set in params. Fields it lacks keep the defaults and stay unset
         * in the new Params.
         */
        public Params(Params params) {
            set(params);
        }

        /**
         * Copies the fields that are set in params, and marks them set here.
         */
        public void set(Params params) {
            int fields = params.setFields;
            if ((fields & THICKNESS) != 0) thickness = params.thickness;
            if ((fields & SPACING) != 0) spacing = params.spacing;
            if ((fields & COLOR_RGB) != 0) colorRGB = params.colorRGB;
            if ((fields & ALPHA) != 0) alpha = params.alpha;
            if ((fields & HARDNESS) != 0) hardness = params.hardness;
            if ((fields & TEXTURE_THICKNESS) != 0) textureThickness = params.textureThickness;
            if ((fields & TEXTURE_STYLE) != 0) textureStyle = params.textureStyle;
            if ((fields & ANGLE) != 0) angle = params.angle;
            if ((fields & SQUISH) != 0) squish = params.squish;
            if ((fields & HUE_JITTER) != 0) hueJitter = params.hueJitter;
            if ((fields & SIZE_JITTER) != 0) sizeJitter = params.sizeJitter;
            if ((fields & ANGLE_JITTER) != 0) angleJitter = params.angleJitter;
            if ((fields & SCATTERING) != 0) scattering = params.scattering;
            // Marks the copied fields as set here too, so passing this Params on carries them one
            // step further.
            setFields |= fields;
            // The transfer mode is copied whenever its flag is set, even when it is null.
            if (params.xfermodeSet) {
                xfermode = params.xfermode;
                xfermodeSet = true;
            }
        }

        public Params setThickness(float thickness) {
            this.thickness = thickness;
            setFields |= THICKNESS;
            return this;
        }

        public float getThickness() {
            return thickness;
        }

        public Params setSpacing(float spacing) {
            this.spacing = spacing;
            setFields |= SPACING;
            return this;
        }

        public float getSpacing() {
            return spacing;
        }

        /**
         * Sets RGB and alpha from an ARGB colour.
         */
        public Params setColor(int color) {
            // Masking drops the alpha byte: 0x80FF0000 becomes RGB 0xFF0000 with alpha 0x80, and
            // both flags are set.
            this.colorRGB = color & 0xFFFFFF;
            this.alpha = Color.alpha(color);
            setFields |= COLOR_RGB | ALPHA;
            return this;
        }

        /**
         * Sets RGB only and keeps the alpha.
         */
        public Params setColorRGB(int color) {
            this.colorRGB = color & 0xFFFFFF;
            setFields |= COLOR_RGB;
            return this;
        }

        /**
         * ARGB colour: the alpha joined with the RGB.
         */
        public int getColor() {
            // Shifts alpha into the top byte: alpha 128 with RGB 0xFF0000 gives 0x80FF0000.
            return (alpha << 24) | colorRGB;
        }

        /**
         * Alpha from 0 to 255.
         */
        public Params setAlpha(int alpha) {
            this.alpha = alpha;
            setFields |= ALPHA;
            return this;
        }

        public int getAlpha() {
            return alpha;
        }

        /**
         * Hardness from 0 (soft) to 2 (hard).
         */
        public Params setHardness(float hardness) {
            this.hardness = hardness;
            setFields |= HARDNESS;
            return this;
        }

        public float getHardness() {
            return hardness;
        }

        public Params setTextureThickness(float textureThickness) {
            this.textureThickness = textureThickness;
            setFields |= TEXTURE_THICKNESS;
            return this;
        }

        public float getTextureThickness() {
            return textureThickness;
        }

        public Params setTextureStyle(Paint.Style textureStyle) {
            this.textureStyle = textureStyle;
            setFields |= TEXTURE_STYLE;
            return this;
        }

        public Paint.Style getTextureStyle() {
            return textureStyle;
        }

        /**
         * Angle in degrees.
         */
        public Params setAngle(float angle) {
            this.angle = angle;
            setFields |= ANGLE;
            return this;
        }

        public float getAngle() {
            return angle;
        }

        /**
         * Horizontal scale of a stamp, up to 1.
         */
        public Params setSquish(float squish) {
            this.squish = squish;
            setFields |= SQUISH;
            return this;
        }

        public float getSquish() {
            return squish;
        }

        /**
         * Largest hue shift in degrees, below 360.
         */
        public Params setHueJitter(float hueJitter) {
            this.hueJitter = hueJitter;
            setFields |= HUE_JITTER;
            return this;
        }

        public float getHueJitter() {
            return hueJitter;
        }

        /**
         * Largest size reduction, from 0 to 1.
         */
        public Params setSizeJitter(float sizeJitter) {
            this.sizeJitter = sizeJitter;
            setFields |= SIZE_JITTER;
            return this;
        }

        public float getSizeJitter() {
            return sizeJitter;
        }

        /**
         * Largest angle change in degrees.
         */
        public Params setAngleJitter(float angleJitter) {
            this.angleJitter = angleJitter;
            setFields |= ANGLE_JITTER;
            return this;
        }

        public float getAngleJitter() {
            return angleJitter;
        }

        /**
         * Largest offset of a stamp from the stroke, in px.
         */
        public Params setScattering(float scattering) {
            this.scattering = scattering;
            setFields |= SCATTERING;
            return this;
        }

        public float getScattering() {
            return scattering;
        }

        public boolean isVaryOpacity() {
            return varyOpacity;
        }

        public boolean isVaryThickness() {
            return varyThickness;
        }

        public boolean isAutoOrient() {
            return autoOrient;
        }
    }
}
