/*
 * Draws a round action button with a plus sign and two open arcs around it. On open, it plays a
 * chained animation that moves the arcs, shrinks one of them and then stretches two horizontal
 * arms toward the view's edges. onLayout computes the center, the box for the arcs and the points
 * where the arms begin. onDraw reads the angle, sweep and arm fields, which the animators rewrite
 * on every frame. open runs three animators in turn: a 300 ms rotation of both arcs, a 300 ms
 * phase that shrinks the second arc and moves both arcs further, and a 1000 ms arm extension
 * launched when the second phase starts.
 */
package com.renlenex.animator.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.animator.util.Geom;
import com.renlenex.px.R;
import garteto.recycler.AnimatorEndListener;

public class AnimatedFAB extends View {
    /**
     * Sizes are fixed pixels rather than dp; plusHalfLength is a quarter of this radius, so the
     * plus is 50 px across for a radius of 100.
     */
    private float radius = 100;
    private float centerY;
    private float centerX;
    private int labelColor = getResources().getColor(R.color.main_btn_label);
    private int backgroundColor = Color.WHITE;
    private int strokeColor = getResources().getColor(R.color.main_btn_label);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float plusHalfLength = radius/4 ;
    private float iconStrokeWidth = 8;
    private float strokeWidth = 8;
    private float padding = 20;

    private RectF iconRect = new RectF();
    private boolean showArms;
    private float leftArmStartX;
    private float rightArmEndX;
    private float rightArmStartX;
    private float leftArmEndX;
    private float displayRight;
    private boolean opened;
    /**
     * Android angles run clockwise from three o'clock, so -22.5 lies just above the right side.
     * Before opening, the first arc spans -22.5 to 116.5 degrees and the second spans 157.5 to
     * 292.5.
     */
    private float firstArcStartAngle = -22.5f;
    private float secondArcStartAngle = 157.5f;
    private float firstArcTargetAngle = 67.5f;
    private float secondArcTargetAngle = 202.5f;

    /**
     * Angle above the horizontal, in radians (22.5 degrees), of the point on the disc where the
     * arms are anchored.
     */
    private double armAngle = Math.PI/8;
    private float armY;
    private float firstArcSweep = 139;
    private float secondArcSweep = 135;

    /**
     * Target for the left arm's outer end; 0 is the view's left edge.
     */
    private float armStartOffset;

    public AnimatedFAB(Context context) {
        super(context);
    }

    public AnimatedFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(labelColor);

        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(backgroundColor);
        iconPaint.setStrokeWidth(iconStrokeWidth);

        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        armStartOffset = 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Integer division, as both bounds are ints.
        centerX = (right - left) / 2;
        centerY = (bottom - top) / 2;

        // The arcs run padding outside the disc: a radius of 100 plus padding of 20 puts them 120
        // px from the center.
        iconRect.set(centerX - radius - padding, centerY - radius - padding, centerX + radius + padding, centerY + radius + padding);
        // Each arm starts at the disc's point 22.5 degrees above horizontal, pushed out by
        // padding. cos(π/8)·100 ≈ 92.4, so each arm starts about 112.4 px left or right of center,
        // and armY sits sin(π/8)·100 ≈ 38.3 px above the center.
        leftArmStartX = (float) (centerX - radius * Math.cos(armAngle)) - padding;
        rightArmStartX = (float) (centerX + radius * Math.cos(armAngle)) + padding;
        armY = (float) (centerY - radius * Math.sin(armAngle));


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        // iconPaint is a fill paint, but drawLine still uses its 8 px stroke width, so these two
        // lines form the plus in the background color.
        canvas.drawLine(centerX - plusHalfLength, centerY, centerX + plusHalfLength, centerY, iconPaint);
        canvas.drawLine(centerX, centerY - plusHalfLength, centerX, centerY + plusHalfLength,  iconPaint);
        canvas.drawArc(iconRect, firstArcStartAngle, firstArcSweep, false, strokePaint);
        canvas.drawArc(iconRect, secondArcStartAngle, secondArcSweep, false, strokePaint);

        // Arms appear only once the second open phase has started, because their end coordinates
        // are only set by the arm animator.
        if (showArms) {
            canvas.drawLine(leftArmStartX, armY, leftArmEndX, armY, strokePaint);
            canvas.drawLine(rightArmStartX, armY, rightArmEndX, armY, strokePaint);
        }
    }


    public void onClick(final OnFabOpenedListener listener) {
        // displayRight is 0 until setDisplayRight is called, and the cast drops its fraction.
        getLayoutParams().width = (int) displayRight;
        if (!opened) {
            open(listener);
        } else {
            giClose();
        }
    }

    public void giClose() {
    }

    public void open(final OnFabOpenedListener listener) {
        // A null listener makes open return before setting opened or starting any animator.
        if (listener == null) {
            return;
        }

        // Set before the animators start, so a click during the animation goes to the close
        // branch.
        opened = true;

        ValueAnimator fabInitAnimator = ValueAnimator.ofFloat(0, 1);
        fabInitAnimator.setDuration(300);
        fabInitAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    // These copies are taken when open builds the listener, so phase one moves
                    // from the angles current at that moment to the stored targets.
                    float firstStart = firstArcStartAngle;
                    float firstTarget = firstArcTargetAngle;
                    float secondStart = secondArcStartAngle;
                    float secondTarget = secondArcTargetAngle;
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float fraction = animation.getAnimatedFraction();
                        float firstAngle = Geom.lerp(firstStart, firstTarget, fraction);
                        float secondAngle = Geom.lerp(secondStart, secondTarget, fraction);
                        firstArcStartAngle = firstAngle;
                        secondArcStartAngle = secondAngle;
                        invalidate();
                    }
                }
        );
        // Phase two is built only when phase one ends, so its listener below captures the arc
        // angles that phase one left behind.
        fabInitAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ValueAnimator secondArcAnimator = ValueAnimator.ofFloat(0, 1);
                secondArcAnimator.setDuration(300);

                // Four degrees before the second arc's start as phase one left it; the first arc's
                // start is moved there.
                final float adjustedSecondStart = secondArcStartAngle - 4;

                secondArcAnimator.addUpdateListener(
                        new ValueAnimator.AnimatorUpdateListener() {
                            float secondSweepStart = secondArcSweep;
                            float secondSweepEnd = 4;

                            float firstTargetStart = firstArcTargetAngle;
                            float firstTargetEnd = adjustedSecondStart;

                            float secondTargetStart = secondArcTargetAngle;
                            // 337.5 is the first arc's original start angle of -22.5 taken a full
                            // turn on, while the second arc's sweep shrinks to 4 degrees.
                            float secondTargetEnd = 337.5f;
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float fraction = animation.getAnimatedFraction();
                                float secondSweep = Geom.lerp(secondSweepStart, secondSweepEnd, fraction);

                                float firstAngle = Geom.lerp(firstTargetStart, firstTargetEnd, fraction);
                                float secondAngle = Geom.lerp(secondTargetStart, secondTargetEnd, fraction);

                                // Targets are overwritten along with the starts, so after opening
                                // both pairs of fields hold the final angles.
                                firstArcTargetAngle = firstArcStartAngle = firstAngle;
                                secondArcTargetAngle = secondArcStartAngle = secondAngle;
                                secondArcSweep = secondSweep;

                                invalidate();
                            }
                        }
                );
                secondArcAnimator.addListener(new AnimatorEndListener() {
                    // The arms start with phase two rather than after it, so they grow while the
                    // arcs are still moving.
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        showArms = true;
                        ValueAnimator armAnimator = ValueAnimator.ofFloat(0, 1);
                        armAnimator.setDuration(1000);
                        armAnimator.addUpdateListener(
                                new ValueAnimator.AnimatorUpdateListener() {
                                    // Captured when phase two starts: the left arm runs from its
                                    // anchor to armStartOffset and the right arm to displayRight,
                                    // both in this view's coordinates.
                                    float leftStart = leftArmStartX;
                                    float leftEnd = armStartOffset;

                                    float rightStart = rightArmStartX;
                                    float rightEnd = displayRight;
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        float fraction = animation.getAnimatedFraction();
                                        float left = Geom.lerp(leftStart, leftEnd, fraction);
                                        float right = Geom.lerp(rightStart, rightEnd, fraction);
                                        rightArmEndX = right;
                                        leftArmEndX = left;
                                        invalidate();
                                    }
                                }
                        );

                        armAnimator.start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Fires when the 300 ms phase two ends, while the 1000 ms arm animation is
                        // still running.
                        listener.onOpened();
                    }
                });

                secondArcAnimator.start();
            }
        });
        fabInitAnimator.start();
    }

    /**
     * Lets the owner reset the flag set by open, which decides the branch taken in onClick.
     */
    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * Right end for the right arm, in this view's pixels; onClick also uses it as the layout
     * width.
     */
    public void setDisplayRight(float displayRight) {
        this.displayRight = displayRight;
    }

    /**
     * Called when the second phase of the open sequence finishes.
     */
    public interface OnFabOpenedListener {
        void onOpened();
    }
}
