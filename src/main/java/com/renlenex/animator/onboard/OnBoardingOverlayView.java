/*
 * Draws a dimmed full-screen overlay for an onboarding step and leaves registered rectangles
 * uncovered. It can also draw an arrow bitmap beside the first rectangle and a line of hint text.
 * Callers configure it through the setters and addClickArea, and onDraw renders from that shared
 * state. onTouchEvent records the down and up points and calls performClick on release; the
 * listener set in the constructor then forwards the click to the first area containing both
 * points. The return value of onTouchEvent decides whether a touch is consumed here or passed on.
 */
package com.renlenex.animator.onboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import java.util.ArrayList;

public class OnBoardingOverlayView extends View {

    private String text;
    /**
     * Filled by setText and setTextResource, then reused in onDraw for centring and for the
     * background box; it stays empty until text is set.
     */
    private Rect textBounds;
    /**
     * Read only in onTouchEvent, and only while onRecordingMode is true.
     */
    private Rect animationViewRect;
    private Bitmap arrowBitmap;
    private Paint overlayPaint;
    private Paint clearPaint;
    private Paint textPaint;
    private Paint backgroundPaint;
    /**
     * Together with pointingTop, picks one of four arrow orientations in createArrowBitmap and the
     * matching placement in onDraw.
     */
    private boolean pointingLeft;
    private boolean pointingTop;
    private boolean drawTextBackground;
    private boolean alignTextWithArrow;
    /**
     * Pixel offsets from the top and bottom edges used to place the arrow and the text.
     */
    private float marginBottom, marginTop;
    /**
     * innerPadding pads the box behind the text, and padding is the gap between the area, the
     * arrow and the text; both are set from dp in the constructor.
     */
    private float innerPadding, padding;
    private boolean withArrow;
    private boolean onRecordingMode;
    /**
     * Rectangles left uncovered by the overlay, each with its callback, kept in insertion order;
     * the first one anchors the arrow.
     */
    private ArrayList<Pair<Rect, OnClickListener>> clickAreas;
    /**
     * Last down and up touch coordinates in view pixels, truncated to int; the click listener
     * needs both to fall inside the same area.
     */
    private int downX;
    private int downY;
    private int upX;
    private int upY;

    public OnBoardingOverlayView(Context context) {
        this(context, null);
    }

    public OnBoardingOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // software layer, so the CLEAR xfermode and the blur mask filter are applied
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // setup flat color overlay
        overlayPaint = new Paint();
        overlayPaint.setColor(getResources().getColor(R.color.overlay_view_color));
        // the overlay replaces whatever is below it
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(0xFFFFFFFF);
        clearPaint.setAlpha(0);
        // this is the trick - draw clear on already drawn overlay (clear it away)
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // text paint
        textPaint = new Paint();
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textSize_18));
        textPaint.setColor(getResources().getColor(R.color.overlay_view_text_color));
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // text background rectangle paint
        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xFFFFFFFF);
        // A blur radius of 16 softens the edges of the white box drawn behind the text.
        backgroundPaint.setMaskFilter(new BlurMaskFilter(16, BlurMaskFilter.Blur.NORMAL));

        textBounds = new Rect();
        clickAreas = new ArrayList<>();
        // Converted from dp to pixels once, so spacing scales with screen density.
        innerPadding = AppUtils.dpToPx(context, 8);
        padding = AppUtils.dpToPx(context, 4);

        // Decoded once; createArrowBitmap derives each orientation from this source.
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_onboard);

        // on click, pass to the callback of the area containing both the down and the up point
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // should be inside one of the clickable areas
                for (int i = 0; i < clickAreas.size(); i++) {
                    // Both points must lie in one area, so a press that starts inside an area and
                    // ends outside it does nothing. Areas with a null callback are passed over,
                    // and overlapping areas resolve in insertion order.
                    if (clickAreas.get(i).first.contains(downX, downY) &&
                            clickAreas.get(i).first.contains(upX, upY) &&
                            clickAreas.get(i).second != null) {
                        clickAreas.get(i).second.onClick(v);
                        break;
                    }
                }
            }
        });
    }

    //adds clickable area
    public void addClickArea(Rect rect, OnClickListener callback) {
        // The rectangle is stored by reference, so later changes to it move both the cleared hole
        // and the hit test. The first area added is the one the arrow points at.
        clickAreas.add(new Pair<>(rect, callback));
    }

    public void clearClickAreas() {
        clickAreas.clear();
    }

    public void setAnimationViewRect(Rect animationViewRect) {
        this.animationViewRect = animationViewRect;
    }

    public void setText(String text) {
        this.text = text;
        // Measures the text once so onDraw can reuse the bounds; text has to be set before the
        // view draws, because onDraw passes it to drawText.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    public void setTextResource(int stringResId) {
        // Same as setText, but resolves the string resource first.
        this.text = getResources().getString(stringResId);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    public void setPointingLeft(boolean pointingLeft) {
        this.pointingLeft = pointingLeft;
    }

    public void setPointingTop(boolean pointingTop) {
        this.pointingTop = pointingTop;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public void setWithArrow(boolean withArrow) {
        this.withArrow = withArrow;
    }

    public void setOnRecordingMode(boolean onRecordingMode) {
        this.onRecordingMode = onRecordingMode;
    }

    public void setDrawTextBackground(boolean drawTextBackground) {
        this.drawTextBackground = drawTextBackground;
    }

    public void setAlignTextWithArrow(boolean alignTextWithArrow) {
        this.alignTextWithArrow = alignTextWithArrow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw a custom overlay
        canvas.drawPaint(overlayPaint);

        // here we draw the clickable areas on the overlay above
        for (int i = 0; i < clickAreas.size(); i++) {
            // clear the overlay inside the clickable area
            canvas.drawRect(clickAreas.get(i).first, clearPaint);
        }
        // Centres the text by default using integer division, which drops the odd pixel: a width
        // of 1080 and a text width of 301 give 779 / 2 = 389.
        float textX = (canvas.getWidth() - textBounds.width()) / 2;
        // The arrow is drawn only when at least one area exists, and it is placed relative to the
        // first area added.
        if (withArrow && !clickAreas.isEmpty()) {
            Rect clickArea = clickAreas.get(0).first;
            // Pointing left puts the arrow right of the area at clickArea.right + padding, and
            // pointing right puts it left of the area, shifted by the arrow width. Pointing top
            // places it at marginTop; otherwise it sits marginBottom plus its own height above the
            // bottom edge.
            if (pointingLeft && pointingTop) {
                canvas.drawBitmap(createArrowBitmap(), clickArea.right + padding, marginTop, null);
            } else if (pointingLeft) {
                // For example, a height of 1920, a marginBottom of 200 and an arrow 100 high place
                // the arrow's top at y 1620.
                canvas.drawBitmap(createArrowBitmap(), clickArea.right + padding, canvas.getHeight() - marginBottom - arrowBitmap.getHeight(), null);
                if (alignTextWithArrow) {
                    textX = clickArea.right + padding;
                }
            } else if (!pointingTop) {
                canvas.drawBitmap(createArrowBitmap(), clickArea.left - arrowBitmap.getWidth() + padding, canvas.getHeight() - marginBottom - arrowBitmap.getHeight(), null);
                if (alignTextWithArrow) {
                    textX = clickArea.left - arrowBitmap.getWidth() + padding;
                }
            } else {
                canvas.drawBitmap(createArrowBitmap(), clickArea.left - arrowBitmap.getWidth() - padding, marginTop, null);
                if (alignTextWithArrow) {
                    // Here the text ends padding to the left of the area rather than starting at
                    // the arrow: a left of 500, a padding of 4 and a text width of 300 give a
                    // textX of 196.
                    textX = clickArea.left - padding - textBounds.width();
                }
            }
        }
        // In recording mode the text is recentred, ignoring textX, and its baseline is
        // marginBottom minus twice padding, measured from the top of the view.
        if (onRecordingMode) {
            canvas.drawText(text, (canvas.getWidth() - textBounds.width()) / 2, marginBottom - padding * 2, textPaint);
        } else {
            if (pointingTop) {
                // Puts the baseline below the arrow: a marginTop of 100, an arrow 120 high, text
                // 40 high and a padding of 4 give 100 + 120 + 20 + 4 = 244. The box then extends
                // innerPadding beyond the text on every side.
                float y = marginTop + arrowBitmap.getHeight() + textBounds.height() / 2 + padding;
                float x1 = textX - innerPadding;
                float y1 = y - textBounds.height() - innerPadding;
                float x2 = textX + textBounds.width() + innerPadding;
                if (drawTextBackground) {
                    canvas.drawRect(x1, y1, x2, y + innerPadding, backgroundPaint);
                }

                canvas.drawText(text, textX, y, textPaint);
            } else {
                // The baseline sits padding above the arrow's top, which is marginBottom plus the
                // arrow height above the bottom edge.
                canvas.drawText(text, textX, canvas.getHeight() - marginBottom - arrowBitmap.getHeight() - padding, textPaint);
            }
        }
    }

    /**
     * The decoded bitmap is used as is for pointing right and up. The other cases are a horizontal
     * mirror for left and up, a 180-degree rotation for left and down, and a vertical mirror for
     * right and down. Each transformed case allocates a new bitmap, and onDraw calls this on every
     * draw that shows an arrow.
     */
    private Bitmap createArrowBitmap() {
        Matrix matrix = new Matrix();
        if (pointingLeft) {
            if (pointingTop) {
                matrix.postScale(-1, 1);
            } else {
                matrix.postRotate(180);
            }
        } else if (pointingTop) {
            // no need for transformation
            return arrowBitmap;
        } else {
            matrix.postScale(1, -1);
        }

        return Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(),
                matrix, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                upX = (int) event.getX();
                upY = (int) event.getY();
                // Runs the listener set in the constructor, which uses the down and up points just
                // stored.
                performClick();
            }
        }
        // Returns false, leaving the touch to views beneath, only in recording mode when the point
        // lies inside animationViewRect; every other touch is consumed. Returning false on a down
        // event means this view does not receive the rest of that gesture.
        return animationViewRect == null || !onRecordingMode || !animationViewRect.contains((int) event.getX(), (int) event.getY());
    }
}
