package com.renlenex.animator.utils;

/**
 * Progress of a background download.
 */
public interface Listener {

    /**
     * @param progress share done, from 0 to 1
     */
    void setProgress(float progress);

    /**
     * The download is complete and ready to use.
     */
    void onDownloaded();

    /**
     * The download failed.
     */
    void onFailed();
}
