/*
 * Stamps a bitmap from the shared bitmap cache at even steps along a stroke. The bitmap is chosen
 * by a key, either set directly or picked by index from a path list set beforehand; a null key or
 * out-of-range index falls back to "default". drawSegment sizes each stamp from thickness, spaces
 * stamps from spacing and grows a dirty rectangle when one is given.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

import junit.framework.Assert;

import garteto.frame.BitmapCache;

public class StickerBrush extends Brush {
	private Bitmap bitmap;
	private String bitmapKey;
	private Params params;
	private Paint paint;
	private Matrix matrix;
	private float[] pos;
	private int frame;
	private String[] stickerPaths;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	private StickerBrush(){
		params = new Params().setSpacing(0.99f);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		matrix = new Matrix();
		pos = new float[2];
	}
	
	private StickerBrush(StickerBrush b) {
		params = new Params().setSpacing(0.99f);
		params.set(b.params);
		paint = new Paint(b.paint);
		paint.setXfermode(b.baseParams.xfermode);
		setBitmapKey(b.bitmapKey);
	}
	
	public static StickerBrush create() {
		StickerBrush b = new StickerBrush();
		return b;
	}
	
	public int getFrame() {
		return frame;
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	public void setStickerPaths(String[] stickerPaths) {
		this.stickerPaths = stickerPaths;
	}
	
	/**
	 * Stamps the sticker at this index of the paths set before. An index the pack does not have
	 * (a pack that is not shipped has no paths) leaves the "default" bitmap.
	 */
	public void setStickerIndex(int stickerIndex) {
		setBitmapKey(stickerIndex < stickerPaths.length ? stickerPaths[stickerIndex] : null);
	}
	
	public void setBitmapKey(String key) {
		this.bitmapKey = (key == null) ? "default" : key;
		// The lookup may return null; drawSegment then retries it and draws nothing until it
		// succeeds.
		bitmap = (Bitmap) BitmapCache.getCache().get(bitmapKey);
	}
	
	@Override
	public void setParams(Params p) {
		params.set(p);
	}

	@Override
	public void getParams(Params p) {
		p.set(params);	
	}

	@Override
	public void draw(Stroke s, Canvas c) {
		drawSegment(s, 0, s.getLength(), c, null);
	}

	public void drawSegment(Stroke s, float start, float end, Canvas c, RectF dirty) {
		Assert.assertNotNull(s);
		Assert.assertNotNull(c);
		paint.setAlpha(params.getAlpha());
		// Reloads a missing or recycled bitmap before stamping, since a recycled bitmap cannot be
		// drawn.
		if(bitmap == null || bitmap.isRecycled())
			bitmap = (Bitmap) BitmapCache.getCache().get(bitmapKey);
		if(bitmap != null) {
			// The copy constructor sets neither matrix nor pos, so they are created here on first
			// use.
			if(matrix == null)
				matrix = new Matrix();
			if(pos == null)
				pos = new float[2];
			// Scales the bitmap so its width equals the scaled thickness; this local shadows the
			// scale field.
			float scale = this.scale * params.getThickness() / bitmap.getWidth();
			float stepSize = this.scale * params.getSpacing() * params.getThickness();
			// The floor keeps the loop finite when thickness or spacing is zero: with scale 1,
			// thickness 40 and spacing 0.99 the step is 39.6.
			if(stepSize < 0.1f) stepSize = 0.1f;
			int num = (int)(start / stepSize);
			if(num * stepSize < start) num++;
			if(dirty != null) {
				s.getPosTan(start, pos, null);
				dirty.set(pos[0], pos[1], pos[0], pos[1]);
			}
			// Stamps strictly before end, so a stamp landing exactly on end falls to the next
			// segment.
			while(num * stepSize < end){
				s.getPosTan(num * stepSize, pos, null);
				matrix.setTranslate(-48.0f, -48.0f);
				matrix.postScale(scale, scale);
				matrix.postTranslate(pos[0], pos[1]);
				c.drawBitmap(bitmap, matrix, paint);
				if(dirty != null)
					dirty.union(pos[0], pos[1]);
				num++;
			}
			if(dirty != null) {
				// Both insets are negative, so the box grows; the vertical term uses the local
				// scale, giving the scaled bitmap height times the factor.
				dirty.inset(-this.scale * params.getThickness() * BrushConstants.INSET_FACTOR, -scale * bitmap.getHeight() * BrushConstants.INSET_FACTOR);
			}
		}
	}
	
	@Override
	public void computeBounds(float start, float end, Stroke s, RectF bounds) {
		// Ignores start and end and pads the whole stroke's bounds by the scaled thickness on
		// every side.
		s.computeBounds(bounds, true);
		float t = -scale * params.getThickness();
		bounds.inset(t, t);
	}
	
	@Override
	public Brush copy() {
		StickerBrush b = new StickerBrush(this);
		// Params copied by the constructor are replaced with baseParams, and the frame number is
		// carried over.
		b.setParams(baseParams);
		b.setFrame(this.frame);
		return b;
	}

	@Override
	public int getType() {
		return 21;
	}
	
	@Override
	public void setXfermode(Xfermode mode) {
		paint.setXfermode(mode);
	}
	
	@Override
	public String toString() {
		return "Sticker brush";
	}
}
