/*
 * Loads one-colour SVG shapes from the app's assets on demand and draws their outline paths
 * through a matrix. init must run first to get the asset manager; get then parses each shape on
 * first use and keeps it in the map. drawFilled and drawStroked set up one shared paint and pass
 * it to draw, which maps the shape's path into one shared path. These methods are synchronized on
 * the class so threads do not overwrite the shared paint or path mid-draw.
 */
package com.renlenex.animator.drawing.svg;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.common.svg.SvgBean;

import java.util.HashMap;
import java.util.Map;

/**
 * The shape library: one-colour SVG shapes read from the assets on first use and kept. A shape is
 * named either by its asset path ("shapes/star.svg") or by its bare name ("star"), which stands for
 * "shapes/star.svg". Sizes are the document sizes of the SVG files; the matrices passed in map
 * those coordinates onto the canvas.
 */
public final class SvgShapes {
    private static AssetManager assets;
    private static final Map<String, SvgBean> shapes = new HashMap<String, SvgBean>();
    private static final Path tempPath = new Path();
    private static final Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SvgShapes() {
    }

    /**
     * Must run before any shape is used.
     */
    public static void init(Context context) {
        // Taking the application context's assets means the static field holds no reference to the
        // context passed in.
        assets = context.getApplicationContext().getAssets();
    }

    public static float getWidth(String path) {
        return get(path).getWidth();
    }

    public static float getHeight(String path) {
        return get(path).getHeight();
    }

    /**
     * Fills the shape with one colour (alpha included). A null xfermode paints normally.
     */
    public static synchronized void drawFilled(String path, Canvas canvas, Matrix matrix, int color, Xfermode xfermode) {
        // reset clears whatever the previous call left on the shared paint, so only the settings
        // below apply.
        tempPaint.reset();
        tempPaint.setAntiAlias(true);
        tempPaint.setStyle(Paint.Style.FILL);
        tempPaint.setColor(color);
        tempPaint.setXfermode(xfermode);
        draw(path, canvas, matrix, tempPaint);
    }

    /**
     * Outlines the shape with the brush's colour, thickness (times its scale) and xfermode. The
     * line width is in canvas pixels, so it does not grow with the matrix.
     */
    public static synchronized void drawStroked(String path, Canvas canvas, Matrix matrix, Brush brush) {
        // A fresh Params each time: getParams merges into it, so a reused one would keep values
        // the brush does not set.
        final Brush.Params params = new Brush.Params();
        brush.getParams(params);
        tempPaint.reset();
        tempPaint.setAntiAlias(true);
        tempPaint.setStyle(Paint.Style.STROKE);
        tempPaint.setStrokeCap(Paint.Cap.ROUND);
        tempPaint.setStrokeJoin(Paint.Join.ROUND);
        tempPaint.setColor(params.getColor());
        // The path is transformed before drawPath, so the matrix has already been applied and does
        // not scale this width.
        tempPaint.setStrokeWidth(params.getThickness() * brush.getScale());
        tempPaint.setXfermode(params.xfermode);
        draw(path, canvas, matrix, tempPaint);
    }

    /**
     * Draws the shape's outline path, mapped through the matrix, with the paint as it is (style,
     * colour, width and xfermode all come from the paint).
     */
    public static synchronized void draw(String path, Canvas canvas, Matrix matrix, Paint paint) {
        get(path).getPath().transform(matrix, tempPath);
        canvas.drawPath(tempPath, paint);
    }

    private static synchronized SvgBean get(String path) {
        SvgBean shape = shapes.get(path);
        if (shape == null) {
            // Example: "star" loads shapes/star.svg, while "shapes/star.svg" is used as it is;
            // each spelling is stored under its own key, so the two forms are parsed and kept
            // separately.
            String assetPath = path.endsWith(".svg") ? path : "shapes/" + path + ".svg";
            shape = SvgBean.fromAsset(assets, assetPath);
            shapes.put(path, shape);
        }
        return shape;
    }
}
