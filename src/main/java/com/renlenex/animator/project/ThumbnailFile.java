/*
 * Extends the image file with a downscaled thumbnail saved through the project file, keeping its
 * path in thumbPath. Saving the image also refreshes the thumbnail, and after a failed save
 * resetFailure rebuilds the thumbnail from the stored image.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;

import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.px.R;

import java.io.File;

public class ThumbnailFile extends ImageFile {

	private String thumbPath;

	public ThumbnailFile(String path) {
		super(path);
	}

	@Override
	public void save(Bitmap bitmap) {
		if (writeEnabled) {
			if (path != null) {
				try {
					BitmapLoader.save(bitmap, path);
					// The thumbnail is refreshed only after the full image is written, so a write
					// that throws leaves it unchanged.
					updateThumb(bitmap);
					failed = false;
				} catch (Exception e) {
					failed = true;
				}
			} else {
				failed = true;
			}
		}
		ProjectManager.getInstance()
			.markDirty();
	}

	public boolean saveThumb(Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		int thumbSize = (int) AnimatorApplication.getAppContext().getResources()
			.getDimension(R.dimen.frames_list_wrapper_size);
		// The target size is made even, and the shorter side is then scaled to it with the aspect
		// kept; e.g. 1000x500 with size 100 gives 200x100.
		if (thumbSize % 2 != 0) {
			thumbSize = thumbSize + 1;
		}
		AnimatorApplication.getAppContext();
		float scale = (float) Math.min(bitmap.getWidth(), bitmap.getHeight()) / (float) thumbSize;
		bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
			(int) (bitmap.getHeight() / scale), false);

		thumbPath = ProjectManager.getInstance().projectFile.saveThumb(bitmap);
		if (thumbPath == null) {
			return false;
		}
		return true;
	}

	public String getThumbRelativePath() {
		String path = null;
		if (thumbPath != null) {
			path = thumbPath.split("res/")[1];
		} else {
			// With no thumbnail yet, one is made from the stored image; if that fails, the path
			// stays null.
			saveThumb(loadBitmap());
			try {
				path = thumbPath.split("res/")[1];
			} catch (NullPointerException e) {
				path = null;
			}
		}
		return path;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public void updateThumb(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		int thumbSize = (int) AnimatorApplication.getAppContext().getResources()
			.getDimension(R.dimen.frames_list_wrapper_size);
		if (thumbSize % 2 != 0) {
			thumbSize = thumbSize + 1;
		}
		float scale = (float) Math.min(bitmap.getWidth(), bitmap.getHeight()) / (float) thumbSize;
		bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
			(int) (bitmap.getHeight() / scale), false);
		ProjectManager.getInstance().projectFile.updateThumb(bitmap, thumbPath);
	}

	@Override
	public void resetFailure() {
		if (failed) {
			// After a failed save, a thumbnail is rebuilt from the file on disk before the flag
			// clears.
			saveThumb(loadBitmap());
		}
		super.resetFailure();
	}

	@Override
	public void deleteFile() {
		// Deletes the image first, then the thumbnail under the same three-try rule.
		super.deleteFile();
		for (int i = 0; i < 3; i++) {
			try {
				File f = new File(thumbPath);
				f.delete();
			} catch (Exception e) {
				continue;
			}
			break;
		}
	}
}
