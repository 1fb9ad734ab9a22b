/*
 * Shows a text bubble with an arrow in a PopupWindow, on one side of an anchor view or at a fixed
 * point. The constructor copies settings from a TooltipBuilder, and buildView creates the content.
 * show() registers layoutListener, then posts the actual show to the anchor's message queue. After
 * the first layout, layoutListener works out the final origin, moves the window there and chains
 * arrowLayoutListener, which places the arrow along the bubble edge after the next layout. The
 * popup closes through dismiss(), an outside or up touch when enabled, or the anchor being
 * detached; the popup's dismiss listener then unregisters the attach listener and calls the user
 * listener.
 */
package com.renlenex.common.tooltip;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garteto.al.ResourceIds;

public final class Tooltip {

    @NonNull
    private final PopupWindow popupWindow;

    @NonNull
    private RelativeLayout container;

    @NonNull
    private final View anchor;

    @NonNull
    private ImageView arrowView;

    /**
     * The side of the anchor the bubble goes on; TOP puts it above the anchor, with the arrow in
     * the bottom slot of the layout.
     */
    private final int gravity;

    /**
     * Gap in pixels between the anchor's edge and the bubble, taken from builder.margin.
     */
    private final float offset;

    private final float pointX;
    private final float pointY;

    /**
     * When true, the bubble is placed at pointX/pointY instead of beside the anchor's bounds, and
     * the arrow is centered rather than aimed at the anchor.
     */
    private final boolean atAbsolutePosition;

    /**
     * Added to the centered arrow position; -1 means "no shift", so a shift of exactly -1 px
     * cannot be requested.
     */
    private final float arrowShift;

    private final boolean outsideTouchDismiss;

    private final boolean touchUpDismiss;
    @Nullable
    private PopupWindow.OnDismissListener userDismissListener;
    @Nullable
    private View.OnClickListener userClickListener;

    @Nullable
    private View.OnLongClickListener userLongClickListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (userClickListener != null) {
                userClickListener.onClick(v);
            }
        }
    };

    /**
     * Returns false when no user listener is set, so the long press is not consumed.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return userLongClickListener != null && userLongClickListener.onLongClick(v);
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_OUTSIDE only arrives because the popup is made outside-touchable when
            // cancelable is set. Returning true consumes the touch that closed the tooltip.
            if ((outsideTouchDismiss && event.getAction() == MotionEvent.ACTION_OUTSIDE) ||
                    (touchUpDismiss && event.getAction() == MotionEvent.ACTION_UP)) {
                dismiss();
                return true;
            }
            return false;
        }
    };

    /**
     * Runs after the content's first layout, once its real size is known. It removes itself first,
     * so the update below cannot run it again, then hands the following layout pass to
     * arrowLayoutListener.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            removeLayoutListener(container, this);
            container.getViewTreeObserver().addOnGlobalLayoutListener(arrowLayoutListener);

            final PointF origin;
            origin = computePopupOrigin();
            // Clipping stays off from construction until now, when the window is moved to its
            // computed origin.
            popupWindow.setClippingEnabled(true);
            popupWindow.update((int) origin.x, (int) origin.y, popupWindow.getWidth(), popupWindow.getHeight());
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener arrowLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            removeLayoutListener(container, this);
            if (!atAbsolutePosition) {
                positionArrow();
            } else {
                positionArrowCentered();
            }
        }


    };

    /**
     * Closes the popup when the anchor leaves its window.
     */
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            dismiss();
        }
    };

    /**
     * Fields must be set before buildView runs, because buildView reads gravity to choose the
     * arrow slot and the margins.
     */
    Tooltip(@NonNull TooltipBuilder builder) {
        outsideTouchDismiss = builder.cancelable;
        touchUpDismiss = builder.dismissOnClick;
        gravity = builder.gravity;
        offset = builder.margin;
        anchor = builder.anchorView;
        userClickListener = builder.clickListener;
        userLongClickListener = builder.longClickListener;
        userDismissListener = builder.dismissListener;
        atAbsolutePosition = builder.customPosition;
        pointX = builder.positionX;
        pointY = builder.positionY;
        arrowShift = builder.arrowPositionFromCenter;
        popupWindow = new PopupWindow(builder.context);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setClippingEnabled(false);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(buildView(builder));
        popupWindow.setOutsideTouchable(builder.cancelable);
        // Runs on every dismissal path and removes the attach listener that show() added.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.removeOnAttachStateChangeListener(attachListener);
                if (userDismissListener != null) {
                    userDismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Builds a TextView with a GradientDrawable background, and an ImageView for the arrow. It
     * inflates a container whose slots are named top, bottom, left and right, and puts the arrow
     * in the slot opposite the bubble's side. That slot is brought to the front so the arrow
     * overlaps the bubble's border. Click, long-click and, if needed, touch listeners are attached
     * to the container.
     */
    @NonNull
    private View buildView(@NonNull TooltipBuilder builder) {
        final GradientDrawable mDrawable = new GradientDrawable();
        mDrawable.setColor(builder.backgroundColor);
        mDrawable.setStroke((int) builder.borderWidth, builder.borderColor);
        mDrawable.setCornerRadius(builder.cornerRadius);
        final int padding = (int) builder.padding;
        final TextView textView = new TextView(builder.context);
        TextViewCompat.setTextAppearance(textView, builder.textAppearance);
        textView.setText(builder.text);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLineSpacing(builder.lineSpacingExtra, builder.lineSpacingMultiplier);
        textView.setTypeface(builder.typeface, builder.textStyle);
        // A negative textSize keeps the size from the text appearance; otherwise the value is
        // taken as raw pixels.
        if (builder.textSize >= 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, builder.textSize);
        }
        if (builder.textColor != null) {
            textView.setTextColor(builder.textColor);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackground(mDrawable);
        } else {
            textView.setBackgroundDrawable(mDrawable);
        }

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        params.gravity = Gravity.CENTER;
        textView.setLayoutParams(params);
        textView.setPadding(padding, padding, padding, padding);
        textView.setMinimumWidth((int) builder.minWidth);
        textView.setGravity(Gravity.CENTER);


        arrowView = new ImageView(builder.context);
        arrowView.setImageDrawable(builder.arrowDrawable);
        final LinearLayout.LayoutParams arrowParams;

        // arrowWidth always runs along the bubble edge, so for START and END the two sizes are
        // swapped: a 20x10 arrow becomes a 10-wide, 20-tall view.
        if (gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
            arrowParams = new LinearLayout.LayoutParams((int) builder.arrowWidth, (int) builder.arrowHeight, 0.0f);
        } else {
            arrowParams = new LinearLayout.LayoutParams((int) builder.arrowHeight, (int) builder.arrowWidth, 0.0f);
        }
        arrowView.setLayoutParams(arrowParams);
        container = (RelativeLayout) LayoutInflater.from(builder.context).inflate(ResourceIds.Layout.tootltip_base_view, null);
        ((RelativeLayout) container.findViewById(ResourceIds.Id.text_view_layout)).addView(textView);

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The margins pull the text box toward the arrow: -1 dp at the bottom for TOP and -10 dp
        // on the right for START. For END the text box gets a 4 dp left margin. The text layout's
        // padding is also removed on the arrow side.
        switch (gravity) {
            case Gravity.TOP: {
                ((RelativeLayout) container.findViewById(ResourceIds.Id.bottom)).addView(arrowView);
                container.findViewById(ResourceIds.Id.bottom).bringToFront();
                container.findViewById(ResourceIds.Id.text_view_layout)
                        .setPadding(padding, 0, padding, 0);
                lp.setMargins(0, 0, 0, (int) dpToPx(-1));

                break;
            }

            case Gravity.BOTTOM: {
                ((RelativeLayout) container.findViewById(ResourceIds.Id.top)).addView(arrowView);
                container.findViewById(ResourceIds.Id.text_view_layout)
                        .setPadding(padding, 0, padding, 0);
                container.findViewById(ResourceIds.Id.top).bringToFront();

                break;
            }
            case Gravity.START: {
                ((RelativeLayout) container.findViewById(ResourceIds.Id.right)).addView(arrowView);
                container.findViewById(ResourceIds.Id.text_view_layout)
                        .setPadding(0, 0, padding, 0);
                container.findViewById(ResourceIds.Id.right).bringToFront();
                lp.setMargins(0, 0, (int) dpToPx(-10), 0);
                container.findViewById(ResourceIds.Id.text_view_layout).setLayoutParams(lp);
                break;
            }
            case Gravity.END: {
                ((RelativeLayout) container.findViewById(ResourceIds.Id.left)).addView(arrowView);
                container.findViewById(ResourceIds.Id.left).bringToFront();
                container.findViewById(ResourceIds.Id.text_view_layout)
                        .setPadding(padding, 0, 0, 0);
                lp.setMargins((int) dpToPx(4), 0, 0, 0);
                container.findViewById(ResourceIds.Id.text_view_layout).setLayoutParams(lp);
                break;
            }

        }

        // BOTTOM keeps the layout params from the inflated layout, so its margin-free lp is never
        // used.
        if (gravity != Gravity.BOTTOM) {
            container.findViewById(ResourceIds.Id.text_view_layout).setLayoutParams(lp);
        }
        container.setOnClickListener(clickListener);
        container.setOnLongClickListener(longClickListener);
        // The touch listener is added only when one of the two touch-dismiss modes is on.
        if (builder.cancelable || builder.dismissOnClick) {
            container.setOnTouchListener(touchListener);
        }
        return container;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Does nothing while already showing. The layout listener is registered before the popup
     * appears, so it catches the content's first layout.
     */
    public void show() {
        if (!isShowing()) {
            container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            anchor.addOnAttachStateChangeListener(attachListener);
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    // If the anchor has no window yet when the posted task runs, nothing is shown.
                    if (anchor.getWindowToken() != null) {
                        if (!atAbsolutePosition) {
                            popupWindow.showAsDropDown(anchor);
                        } else
                            popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, (int) pointX, (int) pointY);
                    }
                }
            });
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Aims the arrow at the anchor's center using screen rectangles. For a 200 px wide content box
     * at screen x 100 (center 200), an anchor centered at 150 and a 20 px arrow, left = 100 - 10 -
     * 50 = 40. That value is then clamped between startPadding and width - arrow - startPadding.
     */
    private void positionArrow() {
        final RectF anchorRect = getViewRectOnScreen(anchor);
        final RectF contentViewRect = getViewRectOnScreen(container);
        float left;
        float top;
        if (gravity == Gravity.BOTTOM || gravity == Gravity.TOP) {
            float startPadding = container.getPaddingLeft() + dpToPx(2);
            left = contentViewRect.width() / 2 - arrowView.getWidth() / 2.0f -
                    (contentViewRect.centerX() - anchorRect.centerX());
            if (left > startPadding) {
                if (left + arrowView.getWidth() + startPadding > contentViewRect.width()) {
                    left = contentViewRect.width() - arrowView.getWidth() - startPadding;
                }
            } else {
                left = startPadding;
            }

            // Shifts the arrow 1 px from its laid-out edge: up for TOP and down for BOTTOM, or
            // left for START and right for END in the branch below.
            top = arrowView.getTop() + ((gravity == Gravity.TOP) ? -1 : 1);


        } else {
            float topPadding = container.getPaddingTop() + dpToPx(2);
            top = contentViewRect.height() / 2 - arrowView.getHeight() / 2.0f -
                    (contentViewRect.centerY() - anchorRect.centerY());
            if (top > topPadding) {
                if (top + arrowView.getHeight() + topPadding > contentViewRect.height()) {
                    top = contentViewRect.height() - arrowView.getHeight() - topPadding;
                }
            } else {
                top = topPadding;
            }
            left = arrowView.getLeft() + ((gravity == Gravity.START) ? -1 : 1);
        }
        arrowView.setX(left);
        arrowView.setY(top);
    }

    /**
     * Centers the arrow on the bubble's edge and then applies arrowShift. The halves use integer
     * division, so a 201 px container and a 15 px arrow give 100 - 7 = 93.
     */
    private void positionArrowCentered() {
        float left;
        float top;

        if (gravity == Gravity.BOTTOM || gravity == Gravity.TOP) {
            left = container.getWidth() / 2 - arrowView.getWidth() / 2;
            if (arrowShift != -1) {
                left = left + arrowShift;
            }
            top = arrowView.getTop() + ((gravity == Gravity.TOP) ? -1 : 1);
        } else {
            top = container.getHeight() / 2 - arrowView.getHeight() / 2;
            if (arrowShift != -1) {
                top = top + arrowShift;
            }
            left = arrowView.getLeft() + ((gravity == Gravity.START) ? -1 : 1);
        }

        arrowView.setX(left);
        arrowView.setY(top);
    }

    /**
     * Works in window coordinates. A fixed point is treated as a 2x2 px rect around it. For
     * BOTTOM, an anchor spanning x 50 to 150 with bottom 300, a 200 px wide container and an
     * offset of 8 give the origin (0, 308).
     */
    @NonNull
    private PointF computePopupOrigin() {
        final PointF origin = new PointF();

        RectF anchorRect;
        PointF anchorPoint;
        if (!atAbsolutePosition) {
            anchorRect = getViewRectInWindow(anchor);
            anchorPoint = new PointF(anchorRect.centerX(), anchorRect.centerY());
        } else {
            anchorRect = new RectF(pointX - 1, pointY - 1, pointX + 1, pointY + 1);
            anchorPoint = new PointF(pointX, pointY);
        }

        switch (gravity) {
            case Gravity.BOTTOM:
                origin.x = anchorPoint.x - (container.getWidth() / 2.0f);
                origin.y = anchorRect.bottom + offset;
                break;

            case Gravity.TOP:
                origin.x = anchorPoint.x - (container.getWidth() / 2.0f);
                origin.y = anchorRect.top - container.getHeight() - offset;
                break;

            case Gravity.START:
                origin.x = anchorRect.left - container.getWidth() - offset;
                origin.y = anchorPoint.y - (container.getHeight() / 2.0f);
                break;

            case Gravity.END:
                origin.x = anchorRect.right + offset;
                origin.y = anchorPoint.y - (container.getHeight() / 2.0f);
                break;
        }

        return origin;
    }

    /**
     * Calls the JELLY_BEAN-and-later removal method, or the older one it replaced on earlier
     * versions.
     */
    public static void removeLayoutListener(@NonNull View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Uses the system resources' density, not a context's; at density 3.0, 2 dp becomes 6 px.
     */
    public static float dpToPx(float dp) {
        final float density = Resources.getSystem().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Builds the rect from the on-screen location plus the measured size, so it is only meaningful
     * after the view has been measured.
     */
    public static RectF getViewRectOnScreen(@NonNull View view) {
        final int[] coordinates = new int[2];
        view.getLocationOnScreen(coordinates);
        return new RectF(coordinates[0], coordinates[1],
                coordinates[0] + view.getMeasuredWidth(), coordinates[1] + view.getMeasuredHeight());
    }

    /**
     * Same as getViewRectOnScreen, but relative to the view's window; computePopupOrigin uses this
     * one.
     */
    public static RectF getViewRectInWindow(@NonNull View view) {
        final int[] coordinates = new int[2];
        view.getLocationInWindow(coordinates);
        return new RectF(coordinates[0], coordinates[1],
                coordinates[0] + view.getMeasuredWidth(), coordinates[1] + view.getMeasuredHeight());
    }
}
