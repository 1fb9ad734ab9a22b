/*
 * Collects tooltip settings for an anchor view: first from a style resource read through the
 * Tooltip styleable, then from chained setters. Dimensions that were not styled are held as -1.
 * build() checks the gravity, swaps any -1 still present for a default dimension resource, creates
 * an arrow drawable if none was styled, and passes this builder to the Tooltip constructor.
 * Because defaults are filled only inside build(), setter calls made after it are not covered by
 * that step. show() is build() followed by showing the result.
 */
package com.renlenex.common.tooltip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import garteto.common.R;

public final class TooltipBuilder {

    /**
     * Taken from the anchor view and used to resolve resources in initialize, the resource setters
     * and build().
     */
    public Context context;
    View anchorView;

    // Tooltip Style attributes
    boolean cancelable;
    boolean customPosition;
    boolean dismissOnClick;
    int backgroundColor;
    int borderColor;
    float cornerRadius;
    /**
     * For this and the other dimensions read with a -1 default, -1 means unset; build() replaces
     * it for arrow size, border width, margin, padding and min width.
     */
    float arrowHeight;
    float arrowWidth;
    float borderWidth;
    float positionX;
    float positionY;
    float arrowPositionFromCenter;
    float margin;
    int textAppearance;
    float padding;
    float minWidth;

    // Text View attributes
    int gravity;
    CharSequence text;
    float textSize;
    ColorStateList textColor;
    int textStyle;
    /**
     * initialize overwrites this with resolveTypeface's result, which can be null.
     */
    Typeface typeface = Typeface.DEFAULT;
    float lineSpacingExtra;
    /**
     * Field initializers run before the constructor body, so this 1 becomes the fallback passed to
     * getFloat in initialize.
     */
    float lineSpacingMultiplier = 1;

    View.OnClickListener clickListener;
    View.OnLongClickListener longClickListener;
    PopupWindow.OnDismissListener dismissListener;
    Drawable arrowDrawable;

    public TooltipBuilder(View anchorView) {
        this(anchorView, 0);
    }

    public TooltipBuilder(View anchorView, int style) {
        initialize(anchorView.getContext(), anchorView, style);
    }

    private void initialize(Context context, View anchorView, int styleResId) {
        this.context = context;
        this.anchorView = anchorView;

        // The TypedArray must be recycled after reading, so everything that reads it, including
        // the typeface lookup, happens before the recycle call.
        TypedArray styleArray = context.obtainStyledAttributes(styleResId, R.styleable.Tooltip);
        cancelable = styleArray.getBoolean(R.styleable.Tooltip_tooltipCancelable, false);
        customPosition = styleArray.getBoolean(R.styleable.Tooltip_tooltipCustomPosition, false);
        dismissOnClick = styleArray.getBoolean(R.styleable.Tooltip_tooltipDismissOnClick, false);
        backgroundColor = styleArray.getColor(R.styleable.Tooltip_tooltipBackgroundColor, Color.GRAY);
        borderColor = styleArray.getColor(R.styleable.Tooltip_tooltipBorderColor, Color.BLACK);
        cornerRadius = styleArray.getDimension(R.styleable.Tooltip_tooltipCornerRadius, 0);
        arrowHeight = styleArray.getDimension(R.styleable.Tooltip_tooltipArrowHeight, -1);
        arrowWidth = styleArray.getDimension(R.styleable.Tooltip_tooltipArrowWidth, -1);
        borderWidth = styleArray.getDimension(R.styleable.Tooltip_tooltipBorderWidth, -1);
        positionX = styleArray.getDimension(R.styleable.Tooltip_tooltipPositionX, -1);
        positionY = styleArray.getDimension(R.styleable.Tooltip_tooltipPositionY, -1);
        arrowPositionFromCenter = styleArray.getDimension(R.styleable.Tooltip_tooltipArrowPositionFromCenter, -1);
        arrowDrawable = styleArray.getDrawable(R.styleable.Tooltip_tooltipArrowDrawable);
        margin = styleArray.getDimension(R.styleable.Tooltip_tooltipMargin, -1);
        textAppearance = styleArray.getResourceId(R.styleable.Tooltip_tooltipTextAppearance, -1);
        padding = styleArray.getDimension(R.styleable.Tooltip_android_padding, -1);
        minWidth = styleArray.getDimension(R.styleable.Tooltip_tooltipMinWidth, -1);
        // Read as a raw integer without going through setGravity, so a styled LEFT or RIGHT is
        // stored as is.
        gravity = styleArray.getInteger(R.styleable.Tooltip_android_gravity, Gravity.BOTTOM);
        text = styleArray.getString(R.styleable.Tooltip_android_text);
        textSize = styleArray.getDimension(R.styleable.Tooltip_android_textSize, -1);
        textColor = styleArray.getColorStateList(R.styleable.Tooltip_android_textColor);
        // -1 when unset; this value is also passed as the style to Typeface.create in
        // resolveTypeface.
        textStyle = styleArray.getInteger(R.styleable.Tooltip_android_textStyle, -1);
        // getDimensionPixelSize rounds to whole pixels before the value is stored as a float.
        lineSpacingExtra = styleArray.getDimensionPixelSize(R.styleable.Tooltip_android_lineSpacingExtra, 0);
        lineSpacingMultiplier = styleArray.getFloat(R.styleable.Tooltip_android_lineSpacingMultiplier, lineSpacingMultiplier);

        typeface = resolveTypeface(
                styleArray.getString(R.styleable.Tooltip_android_fontFamily),
                styleArray.getInt(R.styleable.Tooltip_android_typeface, -1),
                textStyle);
        styleArray.recycle();

    }

    // ---------------------
    // TOOLTIP STYLE SETTERS
    // ---------------------

    public TooltipBuilder setDismissOnClick(boolean dismissOnClick) {
        // Like every setter here, stores the value and returns this builder so calls can be
        // chained.
        this.dismissOnClick = dismissOnClick;
        return this;
    }

    public TooltipBuilder setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public TooltipBuilder setBorderColor(int color) {
        this.borderColor = color;
        return this;
    }

    public TooltipBuilder setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public TooltipBuilder setMargin(float margin) {
        // Any value other than -1 is kept by build(); passing -1 makes build() apply the default
        // margin.
        this.margin = margin;
        return this;
    }

    // ---------------------
    // TOOLTIP TEXT SETTERS
    // ---------------------

    public TooltipBuilder setGravity(int gravity) {
        // Map absolute LEFT/RIGHT to relative START/END
        if (Gravity.LEFT == gravity) {
            gravity = Gravity.START;
        } else if (Gravity.RIGHT == gravity) {
            gravity = Gravity.END;
        }
        // Only exact LEFT or RIGHT are remapped, so a combined value such as LEFT|TOP is stored
        // unchanged.
        this.gravity = gravity;
        return this;
    }

    public TooltipBuilder setTextResource(int resid) {
        // The string resource is resolved right away, so the stored text does not follow later
        // configuration changes.
        return setText(context.getString(resid));
    }

    public TooltipBuilder setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public TooltipBuilder setTextSizeResource(int resid) {
        this.textSize = context.getResources().getDimension(resid);
        return this;
    }

    public TooltipBuilder setTextColor(int color) {
        // Wraps a single color, used for every view state.
        this.textColor = ColorStateList.valueOf(color);
        return this;
    }

    public TooltipBuilder setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public Tooltip build() {
        final boolean isGravityHorizontal = Gravity.isHorizontal(gravity);
        final boolean isGravityVertical = Gravity.isVertical(gravity);
        // Gravity needs a horizontal or vertical part; for example Gravity.NO_GRAVITY (0) fails
        // both checks and throws here.
        if (!isGravityHorizontal && !isGravityVertical) {
            throw new IllegalArgumentException("Gravity must have be START, END, TOP or BOTTOM.");
        }
        // The check is an exact match, so a styled dimension of exactly -1 is also treated as
        // unset.
        if (arrowHeight == -1) {
            arrowHeight = context.getResources().getDimension(R.dimen.tooltip_default_arrow_height);
        }
        if (arrowWidth == -1) {
            arrowWidth = context.getResources().getDimension(R.dimen.tooltip_default_arrow_width);
        }
        if (borderWidth == -1) {
            borderWidth = context.getResources().getDimension(R.dimen.tooltip_default_border_width);
        }
        if (arrowDrawable == null) {
            // Runs after the border width default is applied, so the drawable gets a resolved
            // width, truncated to whole pixels by the cast, along with the colors and gravity set
            // at build time.
            arrowDrawable = new ArrowDrawable(backgroundColor, borderColor, gravity, ((int) borderWidth));
        }
        if (margin == -1) {
            margin = context.getResources().getDimension(R.dimen.tooltip_default_margin);
        }
        if (padding == -1) {
            padding = context.getResources().getDimension(R.dimen.tooltip_default_padding);
        }
        if (minWidth == -1) {
            minWidth = context.getResources().getDimension(R.dimen.tooltip_default_min_width);
        }
        // Passes the builder itself, so the Tooltip is created from these fields as they stand
        // after defaulting.
        return new Tooltip(this);
    }

    public Tooltip show() {
        Tooltip tooltip = build();
        tooltip.show();
        return tooltip;
    }

    private Typeface resolveTypeface(String familyName, int style, int appearanceStyle) {
        // Stays null and is returned as null when no family resolves and style is not 1, 2 or 3.
        Typeface typeface = null;
        if (familyName != null) {
            // A named family takes precedence; only if create returns null does the style switch
            // below apply.
            typeface = Typeface.create(familyName, appearanceStyle);
            if (typeface != null) {
                return typeface;
            }
        }
        // Values 1, 2 and 3 map to sans serif, serif and monospace; an unset style (-1) or 0
        // leaves the result null.
        switch (style) {
            case 1:
                typeface = Typeface.SANS_SERIF;
                break;
            case 2:
                typeface = Typeface.SERIF;
                break;
            case 3:
                typeface = Typeface.MONOSPACE;
                break;
        }
        return typeface;
    }

}
