/*
 * Composites a project's draw layers into frame bitmaps and keeps the composites for layers above
 * the bottom one as image files in a temp directory, so a frame can later be fetched by path.
 * getFramePath and hasFrames look in pathCache and fall back to cacheFrame or cacheFrames. Both
 * render through the same layer loop as renderFrame and record each saved file under
 * pathCache[layer][frame]. The bottom layer needs no cached file because its own image path is
 * returned directly, and its loaded bitmap is kept in firstLayer for reuse by every render method.
 * clearCache drops entries from a layer upward and moves them into mapPool, and a background task
 * drains the pool and deletes the files.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Pair;

import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.transform.TransformHandle;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.utils.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FrameCache {

	private static FrameCache instance;
	/**
	 * Path and bitmap of the bottom layer last loaded by any render method; reused while that path
	 * is unchanged, and recycled when replaced or when clearCache covers layer 0.
	 */
	private Pair<String, Bitmap> firstLayer;

	private ProjectManager projectManager = ProjectManager.getInstance();
	/**
	 * Maps a layer to a map from frame to the temp file of its composite, keyed by the layer as
	 * requested rather than the clamped index.
	 */
	private volatile Map<Integer, Map<Integer, String>> pathCache;
	/**
	 * Frame maps removed by clearCache whose files still need deleting; filled and drained only
	 * through exchangeMap.
	 */
	private ArrayList<Map<Integer, String>> mapPool;

	private Matrix matrix = new Matrix();
	/**
	 * True while a deletion task runs, so clearCache does not start a second one.
	 */
	private boolean clearing = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);


	private FrameCache() {
		pathCache = new HashMap<Integer, Map<Integer, String>>();
		mapPool = new ArrayList<Map<Integer, String>>();
	}

	public static FrameCache getInstance() {
		// The second null check inside the lock stops two threads that both saw null from creating
		// separate instances.
		if (instance == null) {
			synchronized (FrameCache.class) {
				if (instance == null) {
					instance = new FrameCache();
				}
			}
		}
		return instance;
	}

	public String getFramePath(int layer, int frame, boolean drawWatermark) {
		// Clamps to the top layer; e.g. with 3 layers, layer 5 composites layers 0 to 2.
		int layerIndex = Math.min(layer, projectManager.projectFile.getDrawLayersCount() - 1);

		// The bottom layer alone needs no composite, so its own image file is returned.
		if (layerIndex == 0) {
			DrawLayer l = projectManager.projectFile.getDrawLayer(0);
			return l != null ? l.getImagePath(frame) : null;

		} else {
			// Looked up by the unclamped layer, the same key cacheFrame stores under.
			Map<Integer, String> framesMap = pathCache.get(layer);
			if (framesMap != null) {
				String path = framesMap.get(frame);
				if (path != null) {
					return path;
				} else if (cacheFrame(layer, frame, drawWatermark)) {
					return framesMap.get(frame);
				}
			} else if (cacheFrame(layer, frame, drawWatermark) && (framesMap = pathCache.get(layer)) != null) {
				return framesMap.get(frame);
			}
		}
		return null;
	}

	public Bitmap renderFrame(int layer, int frame, boolean drawWatermark) {
		Bitmap bitmap = null;
		int layerIndex = Math.min(layer, projectManager.projectFile.getDrawLayersCount() - 1);
		Canvas canvas = new Canvas();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

		// Layers are drawn bottom to top, each over the previous one; missing layers, hidden
		// layers and layers with no image for this frame are skipped.
		for (int i = 0; i <= layerIndex; i++) {
			DrawLayer l = projectManager.projectFile.getDrawLayer(i);
			if (l == null || l.isHidden()) {
				continue;
			}

			String drawPath = l.getImagePath(frame);
			if (drawPath == null) {
				continue;
			}

			Bitmap b;

			// the bottom layer's bitmap is kept for reuse
			if (i == 0) {
				if (firstLayer != null) {
					// A different path replaces and recycles the old bitmap, so no caller may keep
					// holding it.
					if (drawPath.equals(firstLayer.first)) {
						b = firstLayer.second;
					} else {
						b = BitmapLoader.load(drawPath);
						if (firstLayer.second != null) {
							firstLayer.second.recycle();
						}
						firstLayer = new Pair<String, Bitmap>(drawPath, b);
					}
				} else {
					b = BitmapLoader.load(drawPath);
					firstLayer = new Pair<String, Bitmap>(drawPath, b);
				}
			} else {
				b = BitmapLoader.load(drawPath);
			}

			if (b != null) {
				// The output is created only once some layer has loaded, so null comes back when
				// no layer contributes.
				if (bitmap == null) {
					bitmap = Bitmap.createBitmap(projectManager.projectFile.frameWidth, projectManager.projectFile.frameHeight,
						Bitmap.Config.ARGB_8888);
					canvas.setBitmap(bitmap);
				}

				// Opacity is a fraction from 0 to 1; e.g. 0.5 gives alpha 127.
				paint.setAlpha((int) (l.getOpacity() * 255));

				float translationX = l.getX();
				float translationY = l.getY();
				float factorWidth = l.getWidth();
				float factorHeight = l.getHeight();
				// Layer rotation is stored in radians, while Canvas.rotate takes degrees.
				float rotation = (float) Math.toDegrees(l.getRotation());

				RectF rect = new RectF(translationX, translationY, translationX + factorWidth, translationY + factorHeight);
				Rect imageRect = new Rect(0, 0, projectManager.projectFile.frameWidth, projectManager.projectFile.frameHeight);
				// The layer's box is mapped against the full frame rectangle, and the whole source
				// image is then drawn into that mapped box.
				RectF mapRect = TransformHandle.mapRect(rect, new RectF(imageRect));

				canvas.save();
				canvas.rotate(rotation, mapRect.centerX(), mapRect.centerY());
				canvas.drawBitmap(b, imageRect, mapRect, paint);
				canvas.restore();
			}
		}

		// Drawn last, so the watermark lies above every layer.
		if (drawWatermark) {
			drawWatermark(4, canvas, projectManager.projectFile.getWatermark().getWatermarkName(),
				projectManager.projectFile.getWatermark().getScale().floatValue());
		}

		return bitmap;
	}

	public Bitmap renderFrameWithStickers(int layer, int frame, boolean drawWatermark) {
		// Layers are rendered without the watermark, which is added after the stickers so it stays
		// on top.
		Bitmap bitmap = renderFrame(layer, frame, false);
		// With no layer content, stickers go onto a blank frame-sized bitmap.
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(projectManager.projectFile.frameWidth, projectManager.projectFile.frameHeight,
				Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);

		for (int i = 0; i < projectManager.projectFile.getStickerLayersCount(); i++) {
			StickerLayer stickerLayer = projectManager.projectFile.getStickerLayer(i);
			// A sticker shows from its start frame while the frame is below its duration value, or
			// indefinitely from its start when the duration is 0.
			if ((stickerLayer.getStart() <= frame && frame < stickerLayer.getDuration())
				|| (stickerLayer.getStart() <= frame && stickerLayer.getDuration() == 0)) {
				matrix.reset();
				// Pixel centre of the sticker box: (2x + w) * W / 2 equals (x + w / 2) * W; e.g. x
				// 0.1, w 0.5 and W 1000 give 350.
				float centerX = (2.0f * stickerLayer.getX() + stickerLayer.getWidth()) * canvas.getWidth() / 2;
				float centerY = (2.0f * stickerLayer.getY() + stickerLayer.getHeight()) * canvas.getHeight() / 2;
				// Translate to the box corner, scale by the box size about that corner, then
				// rotate about the box centre; positions and sizes are fractions of the canvas.
				matrix.postTranslate(stickerLayer.getX() * canvas.getWidth(), stickerLayer.getY() * canvas.getHeight());
				matrix.postScale(stickerLayer.getWidth(), stickerLayer.getHeight(), stickerLayer.getX() * canvas.getWidth(),
					stickerLayer.getY() * canvas.getHeight());
				matrix.postRotate(stickerLayer.getRotation(), centerX, centerY);
				canvas.save();
				canvas.concat(matrix);
				// The frame passed on counts from the sticker's start.
				drawSticker(canvas, frame - stickerLayer.getStart(), stickerLayer);
				canvas.restore();
			}
		}

		if (drawWatermark) {
			drawWatermark(4, canvas, projectManager.projectFile.getWatermark().getWatermarkName(),
				projectManager.projectFile.getWatermark().getScale().floatValue());
		}
		return bitmap;
	}

	private void drawSticker(Canvas canvas, int frame, StickerLayer stickerLayer) {
		Transformation currentTransformation = stickerLayer.getCurrentTransformation(frame);
		if (currentTransformation != null) {
			// Items cycle with the frame; e.g. with 3 items, relative frame 7 shows item 1.
			final Bitmap stickerBitmap = stickerLayer.getItem(frame % stickerLayer.getItems().size());

			RectF rect;
			int drawWidth = stickerLayer.getOriginalWidth();
			int drawHeight = stickerLayer.getOriginalHeight();
			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();
			// Fits the original aspect ratio to the limiting canvas side, scaled by the factor;
			// e.g. 200x100 on a 1000x1000 canvas with factor 0.5 gives 500x250.
			if (drawWidth > 0 && drawHeight > 0) {
				float ratio = (float) drawWidth / drawHeight;
				float canvasRatio = (float) canvasWidth / canvasHeight;

				if (canvasRatio > ratio) {
					drawHeight = (int) (canvasHeight * currentTransformation.getFactor());
					drawWidth = (int) (drawHeight * ratio);
				} else {
					drawWidth = (int) (canvasWidth * currentTransformation.getFactor());
					drawHeight = (int) (drawWidth / ratio);
				}
			}

			// The transformation's x and y are canvas fractions giving the sticker centre, and the
			// box is offset from there by half its size.
			float translationX = canvasWidth * currentTransformation.getX();
			float translationY = canvasHeight * currentTransformation.getY();
			float factorWidth = drawWidth;
			float factorHeight = drawHeight;

			float dxv = translationX - drawWidth / 2;
			float dyv = translationY - drawHeight / 2;
			rect = new RectF(dxv, dyv, dxv + factorWidth, dyv + factorHeight);
			float rotation = (float) currentTransformation.getRotation();
			// The rotation and flip are not undone here; the caller's save and restore around this
			// call reverse them.
			canvas.rotate(rotation, rect.centerX(), rect.centerY());

			if (stickerLayer.isFlipped()) {
				canvas.scale(-1, 1, rect.centerX(), rect.centerY());
			}

			canvas.drawBitmap(stickerBitmap, null, rect, paint);
		}
	}

	// renders the visible draw layers above the given layer
	public Bitmap renderLayersAbove(int layer, int frame) {
		Bitmap bitmap = null;
		// Returns null when the layer is already the top one or no layer above it contributes.
		if (layer < projectManager.projectFile.getDrawLayersCount() - 1) {
			// Only a layer below 0 starts at the bottom layer, so only then does the reuse branch
			// for layer 0 run.
			int minLayer = Math.max(0, layer + 1);
			Canvas canvas = new Canvas();
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			for (int i = minLayer; i < projectManager.projectFile.getDrawLayersCount(); i++) {
				DrawLayer l = projectManager.projectFile.getDrawLayer(i);
				if (l == null || l.isHidden()) {
					continue;
				}

				String drawPath = l.getImagePath(frame);
				if (drawPath == null) {
					continue;
				}

				Bitmap b;

				if (i == 0) {
					if (firstLayer != null) {
						if (drawPath.equals(firstLayer.first)) {
							b = firstLayer.second;
						} else {
							b = BitmapLoader.load(drawPath);
							if (firstLayer.second != null) {
								firstLayer.second.recycle();
							}
							firstLayer = new Pair<String, Bitmap>(drawPath, b);
						}
					} else {
						b = BitmapLoader.load(drawPath);
						firstLayer = new Pair<String, Bitmap>(drawPath, b);
					}
				} else {
					b = BitmapLoader.load(drawPath);
				}

				if (b != null) {
					if (bitmap == null) {
						bitmap = Bitmap.createBitmap(projectManager.projectFile.frameWidth, projectManager.projectFile.frameHeight,
							Bitmap.Config.ARGB_8888);
						canvas.setBitmap(bitmap);
					}

					paint.setAlpha((int) (l.getOpacity() * 255));

					float translationX = l.getX();
					float translationY = l.getY();
					float factorWidth = l.getWidth();
					float factorHeight = l.getHeight();
					float rotation = (float) Math.toDegrees(l.getRotation());

					RectF rect = new RectF(translationX, translationY, translationX
						+ factorWidth, translationY + factorHeight);
					Rect imageRect = new Rect(0, 0, projectManager.projectFile.frameWidth, projectManager.projectFile.frameHeight);
					RectF mapRect = TransformHandle.mapRect(rect, new RectF(imageRect));

					canvas.save();
					canvas.rotate(rotation, mapRect.centerX(), mapRect.centerY());
					canvas.drawBitmap(b, imageRect, mapRect, paint);
					canvas.restore();
				}
			}
		}

		return bitmap;
	}

	public boolean cacheFrame(int layer, int frame, boolean drawWatermark) {
		int layerIndex = Math.min(layer, projectManager.projectFile.getDrawLayersCount() - 1);
		// An index clamped to 0 counts as success, since getFramePath serves the bottom layer's
		// own file.
		if (layerIndex >= 1) {
			File file = new File(AnimatorConstants.tempBackgroundsDir);
			// Fails only when the temp directory is missing and cannot be created.
			if (file.exists() || file.mkdir()) {
				Bitmap bitmap = renderFrame(layer, frame, drawWatermark);
				if (bitmap != null) {
					// Files are named by the current time in milliseconds.
					String framePath = AnimatorConstants.tempBackgroundsDir + "/" + createFileName();
					BitmapLoader.save(bitmap, framePath);

					Map<Integer, String> framesMap = pathCache.get(layer);
					if (framesMap == null) {
						framesMap = new HashMap<Integer, String>();
						framesMap.put(frame, framePath);
						pathCache.put(layer, framesMap);
					} else {
						framesMap.put(frame, framePath);
					}

					// Only the saved file is kept; the rendered bitmap is recycled after writing.
					bitmap.recycle();

					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	private void drawWatermark(int margin, Canvas canvas, String watermarkID, final float scale) {
		// A missing or undecodable asset leaves the frame without a watermark.
		String assetName = "images/watermark/" + watermarkID + ".png";
		InputStream bitmapStream = AppUtils.openAssetStream(AnimatorApplication.getAppContext().getResources(),
			assetName);
		if (bitmapStream == null) {
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream);
		if (bitmap == null) {
			return;
		}

		// Width is the scale fraction of the frame width, and height keeps the asset's aspect;
		// e.g. frame width 1000, scale 0.2 and a 400x100 asset give 200x50.
		final int scaledWidth = (int) (projectManager.projectFile.frameWidth * scale);
		final int scaledHeight = (int) ((scaledWidth / (float) bitmap.getWidth()) * bitmap.getHeight());
		bitmap = scaleBitmap(bitmap, scaledWidth, scaledHeight);

		// With that example and margin 4, x is the watermark's x fraction times 796.
		final float x = projectManager.projectFile.getWatermark().getX()
			* (projectManager.projectFile.frameWidth - scaledWidth - margin * 2 + 4);

		final float y = projectManager.projectFile.getWatermark().getY()
			* (projectManager.projectFile.frameHeight - scaledHeight - margin * 2 + 4);

		Rect ir = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF or = new RectF(x, y, x + scaledWidth, y + scaledHeight);
		Paint p = new Paint();
		p.setAntiAlias(false);
		p.setFilterBitmap(false);
		canvas.drawBitmap(bitmap, ir, or, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

	}

	public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
		// Stretches each axis independently to the wanted size; the source bitmap is not recycled.
		Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
		float wantedRatio = (float) wantedWidth / bitmap.getWidth();
		float height = (float) wantedHeight / bitmap.getHeight();

		Matrix m = new Matrix();
		m.setScale(wantedRatio, height, 0, 0);
		Canvas canvas = new Canvas(output);
		canvas.setMatrix(m);
		canvas.drawBitmap(bitmap, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
		return output;
	}

	public boolean cacheFrames(int layer, int firstFrame, int lastFrame) {
		int layerIndex = Math.min(layer, projectManager.projectFile.getDrawLayersCount() - 1);
		if (layerIndex < 1) {
			return true;
		}
		File file = new File(AnimatorConstants.tempBackgroundsDir);
		if (!file.exists() && !file.mkdir()) {
			return false;
		}
		// One output bitmap and one canvas serve every frame in the range, which stops before
		// lastFrame.
		Bitmap bitmap = null;
		String framePath;
		Bitmap b;
		Canvas canvas = new Canvas();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		for (int frame = firstFrame; frame < lastFrame; frame++) {
			for (int i = 0; i <= layerIndex; i++) {
				DrawLayer l = projectManager.projectFile.getDrawLayer(i);
				if (l == null || l.isHidden()) {
					continue;
				}

				String drawPath = l.getImagePath(frame);
				if (drawPath == null) {
					continue;
				}

				if (i == 0) {
					if (firstLayer != null) {
						if (drawPath.equals(firstLayer.first)) {
							b = firstLayer.second;
						} else {
							b = BitmapLoader.load(drawPath);
							if (firstLayer.second != null) {
								firstLayer.second.recycle();
							}
							firstLayer = new Pair<String, Bitmap>(drawPath, b);
						}
					} else {
						b = BitmapLoader.load(drawPath);
						firstLayer = new Pair<String, Bitmap>(drawPath, b);
					}
				} else {
					b = BitmapLoader.load(drawPath);
				}
				if (b != null) {
					if (bitmap == null) {
						bitmap = Bitmap.createBitmap(projectManager.projectFile.frameWidth, projectManager.projectFile.frameHeight,
							Bitmap.Config.ARGB_8888);
						canvas.setBitmap(bitmap);
					}

					paint.setAlpha((int) (l.getOpacity() * 255));

					float translationX = l.getX();
					float translationY = l.getY();
					float factorWidth = l.getWidth();
					float factorHeight = l.getHeight();
					float rotation = (float) Math.toDegrees(l.getRotation());

					RectF rect = new RectF(translationX, translationY, translationX + factorWidth, translationY + factorHeight);
					Rect imageRect = new Rect(0, 0, projectManager.projectFile.frameWidth, projectManager.projectFile.frameHeight);
					RectF mapRect = TransformHandle.mapRect(rect, new RectF(imageRect));

					canvas.save();
					canvas.rotate(rotation, mapRect.centerX(), mapRect.centerY());
					canvas.drawBitmap(b, imageRect, mapRect, paint);
					canvas.restore();
				}
			}

			// Once the shared bitmap exists, a later frame with no contributing layer is still
			// saved as the cleared, transparent image, so false can only come from the first
			// frame.
			if (bitmap != null) {
				framePath = AnimatorConstants.tempBackgroundsDir + "/" + createFileName();
				BitmapLoader.save(bitmap, framePath);

				Map<Integer, String> framesMap = pathCache.get(layer);
				if (framesMap == null) {
					framesMap = new HashMap<Integer, String>();
					framesMap.put(frame, framePath);
					pathCache.put(layer, framesMap);
				} else {
					framesMap.put(frame, framePath);
				}

				// clear the shared bitmap before rendering the next frame
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			} else {
				return false;
			}
		}
		// Unlike cacheFrame, the output is recycled once after the whole range; an empty range
		// returns true with nothing rendered.
		if (bitmap != null) {
			bitmap.recycle();
		}
		return true;
	}

	/**
	 * With nothing cached for the layer and no watermark, the whole range is rendered in bulk. Otherwise only
	 * missing frames are rendered one by one.
	 */
	public boolean hasFrames(int layer, int firstFrame, int lastFrame, boolean drawWatermark) {
		Map<Integer, String> map = pathCache.get(layer);
		if (!drawWatermark && (map == null || map.isEmpty())) {
			return cacheFrames(layer, firstFrame, lastFrame);
		}

		// Frames already present are kept, and the first frame that fails to render ends the loop
		// with false.
		for (int i = firstFrame; i < lastFrame; i++) {
			if (map == null || map.get(i) == null) {
				if (!cacheFrame(layer, i, drawWatermark)) {
					return false;
				}
			}
		}

		return true;
	}

	private String createFileName() {
		return String.valueOf(System.currentTimeMillis());
	}

	public synchronized void clearCache(int fromLayer) {
		// Covers layers from fromLayer through the layer count inclusive; layer 0 also recycles
		// and drops the kept bottom-layer bitmap.
		int to = projectManager.projectFile.getDrawLayersCount();
		for (int i = fromLayer; i <= to; i++) {
			if (i == 0) {
				if (firstLayer != null) {
					if (firstLayer.second != null) {
						firstLayer.second.recycle();
					}
				}
				firstLayer = null;
			}

			// Removed maps go into the pool so their files are deleted off the calling thread.
			Map<Integer, String> map = pathCache.remove(i);
			if (map != null) {
				exchangeMap(map);
			}
		}

		// A running task keeps taking maps until it finds the pool empty, so maps pooled before
		// then are handled by that same task.
		if (!clearing) {
			deleteCachedFiles();
		}
	}

	/**
	 * A non-empty map is pushed and null returned; with null, the most recently pooled map is
	 * popped, or null if none is left; empty maps are dropped. Synchronized because the deletion
	 * task and clearCache share the pool.
	 */
	private synchronized Map<Integer, String> exchangeMap(Map<Integer, String> map) {
		if (map != null) {
			if (!map.isEmpty()) {
				if (mapPool == null) {
					mapPool = new ArrayList<Map<Integer, String>>();
				}
				mapPool.add(map);
			}

		} else {
			if (mapPool != null && !mapPool.isEmpty()) {
				return mapPool.remove(mapPool.size() - 1);
			}
		}
		return null;
	}

	private void deleteCachedFiles() {
		clearing = true;
		// Runs on the shared thread pool and deletes files map by map until exchangeMap yields
		// null, then clears the flag so a later clearCache can start another task.
		AsyncTask<Void, Void, Void> delete = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (Map<Integer, String> map = exchangeMap(null); map != null; map = exchangeMap(null)) {
					Set<Integer> keySet = map.keySet();
					for (Integer frame : keySet) {
						String path = map.get(frame);
						if (path != null) {
							File file = new File(path);
							if (file.exists()) {
								file.delete();
							}
						}
					}
				}
				clearing = false;
				return null;
			}
		};

		delete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
	}
}
