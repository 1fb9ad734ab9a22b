package com.renlenex.animator.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Adds an exported file to the MediaStore so that gallery apps list it. The work is done by the
 * constructor.
 */
public class GalleryInserter {

    /**
     * @param mimeType "video/*" files go to the video collection, anything else to the images. The
     *                 stored type is the exact one for the file's extension when one is known.
     */
    public GalleryInserter(Context context, String filePath, String mimeType) {
        File file = new File(filePath);
        long now = System.currentTimeMillis();

        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String exactType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, exactType != null ? exactType : mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);

        Uri collection;
        if (mimeType.startsWith("video")) {
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, now);
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        // A file exported again under the same path replaces its earlier entry.
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        resolver.insert(collection, values);
    }
}
