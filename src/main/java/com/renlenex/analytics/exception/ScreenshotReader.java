/*
 * Loads a screenshot stored as text in the app's cache directory and returns its contents as one
 * string. The file is found under Analytics/Screens in the cache directory and named screenshot_
 * plus the given id plus .txt. It is read line by line through a buffered reader, and the streams
 * are closed in a finally block.
 */
package com.renlenex.analytics.exception;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import garteto.analytics.AnalyticsUtils;

public class ScreenshotReader {

    private static final String logTag = ScreenshotReader.class.getSimpleName();

    public static String readScreenshot(Context applicationContext, String sessionId) {
        File screenshotFile = new File(applicationContext.getCacheDir().getAbsolutePath() + "/Analytics/Screens", "screenshot_" + sessionId + ".txt");

        String line;
        StringBuilder content = new StringBuilder();

        BufferedReader buffreader = null;
        InputStreamReader inputBuffer = null;
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(screenshotFile);
            inputBuffer = new InputStreamReader(inputStream);
            buffreader = new BufferedReader(inputBuffer);

            // readLine strips line terminators and the lines are joined with no separator, so a
            // file holding "ab", a line break and "cd" comes back as "abcd".
            while ((line = buffreader.readLine()) != null) {
                content.append(line);
            }
            return content.toString();

        } catch (IOException e) {
            // A missing or unreadable file is logged, and the method then falls through to return
            // null.
            AnalyticsUtils.log(logTag, e.toString());
        } finally {
            try {
                if (buffreader != null)
                    buffreader.close();
                if (inputBuffer != null)
                    inputStream.close();
                if (inputStream != null)
                    inputStream.close();

            } catch (IOException e) {
                AnalyticsUtils.log(logTag, e.toString());
            }
        }
        return null;
    }
}
