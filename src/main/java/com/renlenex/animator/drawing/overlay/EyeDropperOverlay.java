/*
 * Draws the loupe as two concentric circles: a translucent dark ring one edge wider on each side,
 * then the opaque picked colour on top, which leaves the dark edges showing. Sizes come from the
 * density in the constructor and are multiplied by the transform's sx at draw time.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.renlenex.animator.drawing.view.DrawingView;

/**
 * The eyedropper loupe, in view coordinates: a ring in the picked colour around the transform
 * position, wide enough to be seen around the finger, with thin dark edges so it stands out on
 * any colour. The transform scale shrinks it; at 0 nothing is drawn.
 */
public class EyeDropperOverlay extends Overlay {
    private static final float RING_RADIUS_DP = 48f;
    private static final float RING_WIDTH_DP = 20f;
    private static final float EDGE_WIDTH_DP = 1f;

    private final float ringRadius;
    private final float ringWidth;
    private final float edgeWidth;
    private int color;
    private transient Paint paint;

    public EyeDropperOverlay(DrawingView view) {
        final float density = view.getResources().getDisplayMetrics().density;
        ringRadius = RING_RADIUS_DP * density;
        ringWidth = RING_WIDTH_DP * density;
        edgeWidth = EDGE_WIDTH_DP * density;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public float getOrigWidth() {
        // Outer reach of the dark ring; at density 2 this is 2 * (96 + 20 + 2) = 236 px.
        return 2 * (ringRadius + ringWidth / 2f + edgeWidth);
    }

    @Override
    public float getOrigHeight() {
        return getOrigWidth();
    }

    @Override
    public void draw(Canvas canvas) {
        final float scale = getTransform().getSx();
        if (scale <= 0) {
            return;
        }
        // The paint is transient, so it is created lazily, which also covers a deserialized
        // overlay.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
        }
        final float cx = getTransform().getCx();
        final float cy = getTransform().getCy();

        paint.setColor(0x80000000);
        paint.setStrokeWidth((ringWidth + 2 * edgeWidth) * scale);
        canvas.drawCircle(cx, cy, ringRadius * scale, paint);

        // Alpha is forced to full so a translucent pick still shows as a solid ring.
        paint.setColor(color | 0xFF000000);
        paint.setStrokeWidth(ringWidth * scale);
        canvas.drawCircle(cx, cy, ringRadius * scale, paint);
    }
}
