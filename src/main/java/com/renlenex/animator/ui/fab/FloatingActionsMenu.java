/*
 * Lays out its children as a vertical stack, measuring them in onMeasure and placing them
 * bottom-up in onLayout, and animates the actions between two states held in the expanded flag.
 * expand and collapse are the only methods that change that flag; each starts the action, add
 * button and shade animations together and then calls the listener. onLayout reads the flag, so a
 * relayout leaves each action where the current state puts it. The collapse end listeners read it
 * too, so an expand started before they fire is not undone.
 */
package com.renlenex.animator.ui.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renlenex.px.R;

import garteto.an.DensityUtils;

/**
 * A column of action buttons stacked above a main add button. The action buttons are the child
 * views declared in the layout; the add button is created here and sits at the bottom. A tap on
 * the add button expands the menu: the actions slide up out of it and fade in, the add button
 * turns by 135 degrees and the optional shade view fades in. Collapsing reverses this, and the
 * collapsed actions stay hidden behind the add button.
 */
public class FloatingActionsMenu extends ViewGroup {

    /**
     * Milliseconds, shared by every expand and animated collapse so the actions, the rotation and
     * the shade finish together.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * Degrees; collapse turns the add button back to 0.
     */
    private static final float EXPANDED_ROTATION = 135f;

    /**
     * Created in the constructor rather than in the layout; it is always the bottom button and the
     * only child that is never hidden.
     */
    private final FloatingActionButton mAddButton;
    private final int buttonSpacing;
    private View fabShadowView;
    private MenuUpdateListener menuUpdateListener;
    /**
     * False at start; read by onLayout and by the collapse end listeners.
     */
    private boolean expanded;

    public interface MenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The gap between stacked actions and between the lowest action and the add button,
        // converted from 16 dp.
        buttonSpacing = (int) DensityUtils.dpToPixels(16, context);

        mAddButton = new FloatingActionButton(context);
        mAddButton.setIcon(R.drawable.ic_fab_add);
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // Added before inflation adds the layout children, so it starts at index 0 until
        // onFinishInflate moves it.
        addView(mAddButton, generateDefaultLayoutParams());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout's children are added after the add button. Bringing it to the front draws it
        // over the collapsed actions, and it gets the touches in the spot they share.
        bringChildToFront(mAddButton);
        // Every layout child starts collapsed. INVISIBLE rather than GONE keeps the children in
        // measurement and layout, so they have positions for the collapse offset while hidden.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mAddButton) {
                child.setAlpha(0f);
                child.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children get this view's specs unchanged; the padding is only added to the totals
        // afterwards.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int width = 0;
        int height = 0;
        int buttonCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            width = Math.max(width, child.getMeasuredWidth());
            height += child.getMeasuredHeight();
            buttonCount++;
        }
        // Gaps go only between visible buttons: three 56 px buttons with a 32 px spacing give 168
        // + 64 = 232 px before padding.
        height += buttonSpacing * (buttonCount - 1);

        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // resolveSize uses the spec size for EXACTLY, the smaller of the two for AT_MOST, and the
        // stack size for UNSPECIFIED.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All buttons are centred on one vertical axis. The add button is at the bottom and the
        // actions are stacked above it, the first one in the layout at the top.
        int centerX = getPaddingLeft() + (r - l - getPaddingLeft() - getPaddingRight()) / 2;

        // Children are placed in this view's own coordinates, hence b - t rather than b.
        int addButtonBottom = b - t - getPaddingBottom();
        int addButtonTop = addButtonBottom - mAddButton.getMeasuredHeight();
        int addButtonLeft = centerX - mAddButton.getMeasuredWidth() / 2;
        mAddButton.layout(addButtonLeft, addButtonTop,
                addButtonLeft + mAddButton.getMeasuredWidth(), addButtonBottom);

        int nextBottom = addButtonTop - buttonSpacing;
        // Walking from the last child to the first puts the last layout child just above the add
        // button and the first at the top. The add button is skipped because bringChildToFront
        // moved it to the end.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == mAddButton || child.getVisibility() == GONE) {
                continue;
            }
            int childTop = nextBottom - child.getMeasuredHeight();
            int childLeft = centerX - child.getMeasuredWidth() / 2;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), nextBottom);
            // Set after layout because getCollapsedTranslation reads the child's new top and
            // height; a relayout while the menu is open clears any offset.
            child.setTranslationY(expanded ? 0f : getCollapsedTranslation(child));
            nextBottom = childTop - buttonSpacing;
        }
    }

    /**
     * The vertical offset that puts the centre of the child on the centre of the add button.
     */
    private float getCollapsedTranslation(View child) {
        // Example: with the add button at 400..456 and an action at 312..368, this gives 428 - 340
        // = 88 px, which moves the action down onto the add button.
        float addButtonCenterY = mAddButton.getTop() + mAddButton.getHeight() / 2f;
        float childCenterY = child.getTop() + child.getHeight() / 2f;
        return addButtonCenterY - childCenterY;
    }

    private void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    private void expand() {
        // Makes repeated calls harmless and keeps onMenuExpanded from firing twice.
        if (expanded) return;
        expanded = true;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mAddButton || child.getVisibility() == GONE) {
                continue;
            }
            // Made visible before the fade-in starts so it can be seen. setListener(null) keeps
            // collapse's hide-on-end listener off this animation.
            child.setVisibility(VISIBLE);
            child.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(null);
        }
        mAddButton.animate().rotation(EXPANDED_ROTATION).setDuration(ANIMATION_DURATION);

        // The shade is optional; it is made visible first so its fade-in shows.
        if (fabShadowView != null) {
            fabShadowView.setVisibility(VISIBLE);
            fabShadowView.animate()
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(null);
        }

        // The listener is called as the animations start, not when they end.
        if (menuUpdateListener != null) {
            menuUpdateListener.onMenuExpanded();
        }
    }

    public void collapse() {
        collapse(true);
    }

    /**
     * Closes the menu, animated or at once. Does nothing when it is already closed.
     */
    public void collapse(boolean animate) {
        // A call while the menu is already closed returns before onMenuCollapsed can fire again.
        if (!expanded) return;
        expanded = false;

        // A zero duration moves the properties straight to their end values, and the end listeners
        // still run to hide the views.
        long duration = animate ? ANIMATION_DURATION : 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child == mAddButton || child.getVisibility() == GONE) {
                continue;
            }
            child.animate()
                    .translationY(getCollapsedTranslation(child))
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Hidden actions take no touches. A new expand may already have begun.
                            if (!expanded) {
                                child.setVisibility(INVISIBLE);
                            }
                        }
                    });
        }
        mAddButton.animate().rotation(0f).setDuration(duration);

        if (fabShadowView != null) {
            fabShadowView.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Same check as for the actions, so a shade that expand has already
                            // shown again stays visible.
                            if (!expanded) {
                                fabShadowView.setVisibility(INVISIBLE);
                            }
                        }
                    });
        }

        if (menuUpdateListener != null) {
            menuUpdateListener.onMenuCollapsed();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Exposes the add button created here. Its click listener is what calls toggle, so setting
     * another listener replaces the built-in expand and collapse.
     */
    public FloatingActionButton getmAddButton() {
        return mAddButton;
    }

    /**
     * Sets the shade shown under the open menu. It is shown and hidden with the menu.
     */
    public void setFabShadowView(View shadowView) {
        // Applies the current state at once without animation, so a shade set while the menu is
        // open shows right away; the view must not be null because setAlpha is called on it
        // immediately.
        fabShadowView = shadowView;
        fabShadowView.setAlpha(expanded ? 1f : 0f);
        fabShadowView.setVisibility(expanded ? VISIBLE : INVISIBLE);
    }

    /**
     * Only one listener is kept; a later call replaces it, and null removes it.
     */
    public void setOnFloatingActionsMenuUpdateListener(MenuUpdateListener listener) {
        menuUpdateListener = listener;
    }
}
