/*
 * Keeps one static cache of decoded bitmaps keyed by a string, which is constructed with a size of
 * 2. A missing entry is decoded on demand in create, and an entry is recycled when the cache
 * removes it.
 */
package garteto.frame;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.renlenex.animator.common.RenlenexContext;
import com.renlenex.animator.drawing.util.ObjectCache;
import com.renlenex.animator.util.BitmapScaler;

public class BitmapCache {

    private static Resources resources;
    private static final String LOG_TAG = BitmapCache.class.getSimpleName();
    private static int cacheSize = 2;

    private static final ObjectCache<String, Bitmap> cache = new ObjectCache<String, Bitmap>(cacheSize) {

        @Override
        public void onEntryRemoved(String path, Bitmap bitmap) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        @Override
        public Bitmap create(String path) {
            Bitmap bitmap;
            // The key "default" is decoded from a bundled drawable, with the resources of the
            // context the editor gives RenlenexContext. Any other key is treated as a file path.
            if (path.equals("default")) {
                // The resources are fetched again each time the default entry is created, and are
                // kept in the static field.
                resources = RenlenexContext.getContext().getResources();
                bitmap = BitmapScaler.decodeResource(resources, garteto.res.R.drawable.sticker_1, null, LOG_TAG);
            } else {
                bitmap = BitmapScaler.decodeFile(path, null, LOG_TAG);
            }
            if (bitmap == null) {
                bitmap = BitmapScaler.decodeFile(path, null, LOG_TAG);
            }
            return bitmap;
        }
    };

    /**
     * Every caller shares this single static cache instance.
     */
    public static ObjectCache<String, Bitmap> getCache() {
        return cache;
    }
}
