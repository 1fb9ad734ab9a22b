/*
 * Acts as a menu item's action view: a clickable, long-clickable frame showing the item's icon, or
 * its title if it has no icon. Clicks go to a listener registered with setOnMenuItemClick. A long
 * press shows a toast with the title near the view. setMenuItem fills the views only when the
 * item's action view is this instance.
 */
package com.renlenex.common.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenex.common.util.ToastUtils;
import garteto.al.ResourceIds;

public class TooltipActionView extends FrameLayout {

	private TextView titleView;
	private ImageView iconView;
	private MenuItem menuItem;
	private MenuItem.OnMenuItemClickListener clickListener;

	public TooltipActionView(Context context) {
		this(context, null);
	}

	public TooltipActionView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.actionButtonStyle);
	}

	public TooltipActionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setClickable(true);
		setLongClickable(true);

		final int minWidth = getResources().getDimensionPixelSize(ResourceIds.Dimen.tooltip_default_action_button_width);
		final int padding = getResources().getDimensionPixelSize(ResourceIds.Dimen.tooltip_default_action_button_padding);
		// Title and icon share one params object, with width equal to the min width minus the
		// padding, centered; only the view that setMenuItem fills shows anything.
		final LayoutParams params = new LayoutParams(minWidth - padding, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		titleView = new TextView(context);
		iconView = new ImageView(context);

		// The children copy the frame's pressed and other states, so their drawables react to the
		// frame's touches.
		titleView.setDuplicateParentStateEnabled(true);
		iconView.setDuplicateParentStateEnabled(true);

		addView(titleView, params);
		addView(iconView, params);
	}

	@Override
	public boolean performClick() {
		// The listener's return value is ignored, and it receives null if no menu item has been
		// set.
		if (clickListener != null)
			clickListener.onMenuItemClick(menuItem);

		return super.performClick();
	}

	@Override
	public boolean performLongClick() {
		if (menuItem != null) {
			final CharSequence title = menuItem.getTitle();
			if (!TextUtils.isEmpty(title)) {
				final int[] location = new int[2];
				final Rect frame = new Rect();
				getLocationOnScreen(location);
				getWindowVisibleDisplayFrame(frame);

				final Context context = getContext();
				final int width = getWidth();
				final int height = getHeight();
				final int screenY = location[1] + height / 2;
				final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
				final Toast cheatSheet = ToastUtils.makeToast(menuItem.getTitle().toString(), context, Toast.LENGTH_SHORT);
				// If the view's vertical center lies within the visible frame's height, the toast
				// goes at top-end, offset so its right edge sits at the view's center. For a 1080
				// px screen, location x 900 and width 100, the x offset is 130, so the edge falls
				// at 950. Otherwise the toast is centered at the bottom.
				if (screenY < frame.height()) {
					cheatSheet.setGravity(Gravity.END | Gravity.TOP, screenWidth - location[0] - width / 2, height);
				} else {
					cheatSheet.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, height);
				}
				cheatSheet.show();
			}
		}

		return super.performLongClick();
	}

	/**
	 * menuItem must not be null when it differs from the current item. The icon takes priority,
	 * and the title is used only when there is no icon.
	 */
	public void setMenuItem(MenuItem menuItem) {
		if (this.menuItem != menuItem) {
			this.menuItem = menuItem;
			final View view = menuItem.getActionView();
			if (view != null && view.equals(this)) {
				if (menuItem.getIcon() != null) {
					iconView.setImageDrawable(menuItem.getIcon());
				} else if (menuItem.getTitle() != null) {
					titleView.setText(menuItem.getTitle());
				}
			}
		}
	}

	public void setOnMenuItemClick(MenuItem.OnMenuItemClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
