/*
 * Keeps the last loaded or saved bitmap in memory, so repeated loads skip the disk and saves write
 * through to the file.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;

public class CachedImageFile extends ImageFile {

	public Bitmap bitmap;

	public CachedImageFile(String path) {
		super(path);
	}

	@Override
	public Bitmap loadBitmap() {
		if (bitmap == null) {
			bitmap = super.loadBitmap();
		}
		return bitmap;
	}

	@Override
	public void save(Bitmap bitmap) {
		this.bitmap = bitmap;
		super.save(bitmap);
	}
}
