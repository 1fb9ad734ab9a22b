/*
 * Starts an asynchronous media scan of one file and keeps no reference to it, so the constructor
 * returns before the entry exists.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Adds an exported file to the MediaStore so that gallery apps list it. The work is done by the
 * constructor: the media scanner reads the file and makes its entry, replacing an earlier entry of
 * the same path. Media stores from API 30 refuse entries that name an existing file's path
 * themselves, so the scanner is asked on every version.
 */
public class GalleryInserter {

    /**
     * @param mimeType "image/*" or "video/*"; the scanner takes the exact type from the file.
     */
    public GalleryInserter(Context context, String filePath, String mimeType) {
        // Passing null as the callback means nothing is told when the scan ends.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{filePath}, new String[]{mimeType}, null);
    }
}
