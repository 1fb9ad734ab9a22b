/*
 * Holds the app's storage locations as strings built from the external storage root when the class
 * is first loaded, plus two extra key strings and the picker-type enum. Only animatorProjectDir
 * ends with a slash, so callers add "/" before a file name for every other path.
 */
package com.renlenex.animator;

import android.os.Environment;

public class AnimatorConstants {

    // Project directories
    public static final String animatorProjectDir = Environment.getExternalStorageDirectory() + "/.AnimatorProject/";
    /**
     * Adding a File to a String uses File.toString, which gives the same text as getPath, so both
     * forms used here start from the same root.
     */
    public static final String animatorDir = Environment.getExternalStorageDirectory().getPath() + "/.Animator";
    public static final String animatorDataDir = Environment.getExternalStorageDirectory().getPath() + "/.AnimatorData";

    public static final String projectsDir = Environment.getExternalStorageDirectory().getPath() + "/.AnimatorData/projects";
    public static final String stickersDir = Environment.getExternalStorageDirectory().getPath() + "/.AnimatorData/stickers";
    /**
     * Example: with a storage root of /sdcard this becomes /sdcard/.AnimatorData/.tempBackgrounds.
     */
    public static final String tempBackgroundsDir = animatorDataDir + "/.tempBackgrounds";
    public static final String tempDir = animatorDataDir + "/.tempdir";
    
    public static final String backgroundsDir = animatorDataDir + "/.backgrounds";
    /**
     * This is a different folder from stickersDir: here it is the hidden .stickers folder, while
     * stickersDir is the plain stickers folder under the same data directory.
     */
    public static final String dataStickersDir = animatorDataDir + "/.stickers";
    public static final String croppedBitmapPath = animatorDataDir + "/croppedBitmap.png";
    public static final String tempResDir = Environment.getExternalStorageDirectory() + "/.tempRes";
    
    
    public static final String animatorPublicDir = Environment.getExternalStorageDirectory().getPath() + "/Animator";

    /**
     * These two keys are not final, so any code can reassign them at runtime.
     */
    public static String extraBgProportionKey = "extra_bg_proportion";
    public static String extraBgColorKey = "extra_bg_color";

    public static final String cartoonAnimatorDir = Environment.getExternalStorageDirectory() + "/CartoonAnimator";

    public enum PICKER_TYPE {
        BRUSH,
        SHAPE
    }
}
