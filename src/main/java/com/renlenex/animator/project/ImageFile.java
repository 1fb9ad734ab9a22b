/*
 * Holds an image file path, saves and loads its bitmap through BitmapLoader, and records in failed
 * whether the last save worked.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;

import com.renlenex.animator.util.BitmapLoader;

import java.io.File;

public class ImageFile {

	protected String path;
	protected boolean writeEnabled = true;
	protected boolean failed = false;

	public ImageFile(String path) {
		this.path = path;
	}

	public void save(Bitmap bitmap) {
		// Writes only while writeEnabled; the project is marked dirty whether or not the write
		// happened.
		if (writeEnabled) {
			if (path != null) {
				try {
					BitmapLoader.save(bitmap, path);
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

	public Bitmap loadBitmap() {
		Bitmap bitmap;
		try {
			bitmap = BitmapLoader.load(path);
		} catch (NullPointerException e) {
			bitmap = Bitmap.createBitmap(
				ProjectManager.getInstance().projectFile.frameWidth,
				ProjectManager.getInstance().projectFile.frameHeight,
				Bitmap.Config.ARGB_8888
			);
		}

		return bitmap;
	}

	public String getRelativePath() {
		return path.split("res/")[1];
	}

	public void resetFailure() {
		if (failed) {
			failed = false;
		}
	}

	public void deleteFile() {
		// Retries up to three times, but only when an exception is thrown.
		for (int i = 0; i < 3; i++) {
			try {
				File f = new File(path);
				f.delete();
			} catch (Exception e) {
				continue;
			}
			break;
		}
	}
}
