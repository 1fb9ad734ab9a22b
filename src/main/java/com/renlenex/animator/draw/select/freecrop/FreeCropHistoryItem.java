/*
 * Records one free-crop stroke: its path, width, erase flag, layer and offsets. It can be saved to
 * a Parcel, copied and replayed onto a canvas. Replaying picks the image paint for layer 0 and the
 * brush paint for any other layer. Erase strokes use the CLEAR mode so they wipe pixels instead of
 * painting black. The given paints are changed and left in their last state.
 */
package com.renlenex.animator.draw.select.freecrop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.animator.utils.ParcelablePath;

public class FreeCropHistoryItem implements Parcelable {
    public boolean erase;
    public float strokeWidth;
    public ParcelablePath path;
    public int layer = 0;

	/**
	 * Offsets are carried through copy and parcelling but are not used by drawing here.
	 */
	public float offsetX, offsetY;

	public FreeCropHistoryItem() {
        this.path = new ParcelablePath();
    }

    /**
     * Reads fields in the same order writeToParcel writes them; both must change together.
     */
    protected FreeCropHistoryItem(Parcel in) {
        path = in.readParcelable(ParcelablePath.class.getClassLoader());
        strokeWidth = in.readFloat();
        erase = in.readByte() != 0;
        layer = in.readInt();
		offsetX = in.readFloat();
		offsetY  = in.readFloat();
    }

    /**
     * Every field read from the blank parcel is overwritten below. The path is copied, so the copy
     * can be changed without affecting this item.
     */
    public FreeCropHistoryItem copy(){
        FreeCropHistoryItem item = new FreeCropHistoryItem(Parcel.obtain());
        item.path = new ParcelablePath(path);
        item.strokeWidth = strokeWidth;
        item.erase = erase;
        item.layer = layer;
		item.offsetX = offsetX;
		item.offsetY = offsetY;
		return item;
    }

    public void draw(Canvas commonEraser, Paint imagePaint, Paint brushPaint) {
        drawScaled(commonEraser,imagePaint,brushPaint,1f);
    }

    /**
     * A scale other than 1 transforms into a new path scaled from the origin, leaving the stored
     * path unchanged. On layer 0 the stroke width is scaled too: width 12 at scale 0.5 gives 6.
     * The brush paint's width is left as the caller set it.
     */
    public void drawScaled(Canvas commonEraser, Paint imagePaint, Paint brushPaint, float scale) {
        Path path = this.path;
        if(scale != 1f) {
            path = new Path();
            Matrix matrix = new Matrix();
            matrix.postScale(scale,scale);
            this.path.transform(matrix ,path);
        }
        if(layer == 0) {
            float scaledStrokeWidth = this.strokeWidth * scale;
            if (erase) {
                // CLEAR ignores the colour and clears the covered pixels.
                imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                imagePaint.setColor(Color.argb(255, 255, 255, 255));
                imagePaint.setStrokeWidth(scaledStrokeWidth);
                commonEraser.drawPath(path,imagePaint);
            } else {
                imagePaint.setColor(Color.BLACK);
                imagePaint.setAlpha(255);
                imagePaint.setXfermode(null);
                imagePaint.setStrokeWidth(scaledStrokeWidth);
                commonEraser.drawPath(path,imagePaint);
            }
        } else {
            if (erase) {
                brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                brushPaint.setColor(Color.argb(255, 255, 255, 255));
                brushPaint.setAlpha(255);
                commonEraser.drawPath(path,brushPaint);
            } else {
                brushPaint.setXfermode(null);
                brushPaint.setColor(Color.BLACK);
                brushPaint.setAlpha(255);
                commonEraser.drawPath(path,brushPaint);
            }
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the parcel format read by the Parcel constructor.
        dest.writeParcelable(path, flags);
        dest.writeFloat(strokeWidth);
        dest.writeByte((byte) (erase ? 1 : 0));
        dest.writeInt(layer);
		dest.writeFloat(offsetX);
		dest.writeFloat(offsetY);
	}

    public static final Parcelable.Creator<FreeCropHistoryItem> CREATOR = new Parcelable.Creator<FreeCropHistoryItem>() {
        @Override
        public FreeCropHistoryItem createFromParcel(Parcel in) {
            return new FreeCropHistoryItem(in);
        }

        @Override
        public FreeCropHistoryItem[] newArray(int size) {
            return new FreeCropHistoryItem[size];
        }
    };

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
