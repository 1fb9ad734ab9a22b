/*
 * Shows the chosen colour as a filled square with a rounded outer stroke. Until a colour is set,
 * it shows a bitmap icon scaled to the view with a square stroke. The icon is decoded in the
 * constructor, recycled when the view is detached, and decoded again on reattach if it was
 * recycled, so drawing relies on attach following detach. The colour and whether one was set
 * survive instance-state saves through SavedState.
 */
package com.renlenex.animator.draw.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.px.R;

public class ColorPickerPreview extends View {

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Bitmap icon;

	private final Rect bounds = new Rect();
	private final RectF outerFrame = new RectF();
	private final Rect innerFrame = new Rect();

	private final int outerFrameWidth;
	private final int innerFrameWidth;

	private int color;
	/**
	 * False until setColor is first called; chooses between the colour fill and the icon in
	 * onDraw.
	 */
	private boolean hasColor;

	public ColorPickerPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_color);

		outerFrameWidth = getResources().getDimensionPixelSize(R.dimen.color_picker_preview_outer_frame_width);
		innerFrameWidth = getResources().getDimensionPixelSize(R.dimen.color_picker_preview_inner_frame_width);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(getResources().getColor(R.color.preview_text));
		strokePaint.setStrokeWidth(outerFrameWidth);

		fillPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Wraps the superclass state so onRestoreInstanceState can unwrap it with getSuperState.
		SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.savedColor = color;
		ss.savedHasColor = hasColor;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Parcelable produced by onSaveInstanceState; any other type fails this cast.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		color = ss.savedColor;
		hasColor = ss.savedHasColor;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bounds.set(0, 0, w, h);

		outerFrame.set(bounds);
		// A stroke is centred on its path, so insetting by half the stroke width keeps the whole
		// stroke inside the view; width 4 insets by 2 and covers pixels 0 to 4, while an odd width
		// such as 3 insets by 1 through integer division.
		outerFrame.inset(outerFrameWidth / 2, outerFrameWidth / 2);

		innerFrame.set(bounds);
		innerFrame.inset(outerFrameWidth, outerFrameWidth);
		innerFrame.inset(innerFrameWidth / 2, innerFrameWidth / 2);
	}

	public final void setColor(int c) {
		color = c;
		hasColor = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (hasColor) {
			fillPaint.setColor(color);
			canvas.drawRect(bounds, fillPaint);
			// Corner radius is a fixed 2 pixels, not a dimension resource.
			canvas.drawRoundRect(outerFrame, 2, 2, strokePaint);
		} else {
			// A null source rect draws the whole bitmap, scaled to fill bounds.
			canvas.drawBitmap(icon, null, bounds, bitmapPaint);
			canvas.drawRect(outerFrame, strokePaint);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The icon was recycled in onDetachedFromWindow, so it must be decoded again before the
		// next draw.
		if (icon.isRecycled()) {
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		icon.recycle();
	}

	static public class SavedState extends BaseSavedState {
		private int savedColor;
		private boolean savedHasColor;

		public SavedState(Parcel source) {
			super(source);
			savedColor = source.readInt();
			// hasColor is stored as an int, 1 for true and 0 for false, read in the same order
			// writeToParcel wrote it.
			savedHasColor = source.readInt() == 1;
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// The field order here must match the order the Parcel constructor reads: colour
			// first, then the flag.
			dest.writeInt(savedColor);
			dest.writeInt(savedHasColor ? 1 : 0);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
