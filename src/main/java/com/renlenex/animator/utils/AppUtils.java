/*
 * Static helpers for the animation app. They read JSON, text and bitmaps from the APK assets,
 * decode device photos upright and within size limits, and save bitmaps. They also copy, unzip,
 * delete and measure files, convert dp and sp to pixels, and check connectivity and installed
 * packages. Other helpers snap a horizontal picker, start camera capture, draw face landmarks and
 * show a tutorial overlay. The class has no fields, so there is no shared state; calls between
 * methods form the only paths: asset JSON loaders go through readStreamToString, both unzip entry
 * points hand their stream to extractZipStream, which checks every entry with
 * getSafeCanonicalPath, drawFaceLandmarks passes each landmark group to a private path helper, and
 * showTutorialOverlay loads its GIF through loadGifInto. Many I/O helpers catch their exceptions,
 * print them and return null or a partial result instead of throwing.
 */
package com.renlenex.animator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.draw.shape.SelectShapeFragment;
import com.renlenex.animator.items.LabelItem;
import com.renlenex.animator.items.ProjectFiles;
import com.renlenex.animator.onboard.TutorialEnum;
import com.renlenex.common.svg.Svg;
import com.renlenex.animator.ui.activity.SelectClipartActivity;
import com.renlenex.animator.util.BitmapScaler;
import com.renlenex.animator.util.GeometryUtils;
import com.renlenex.pitools.facedetection.PFace;
import com.renlenex.px.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import garteto.brushpicker.BrushParamsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Queries MediaStore for the file path of every external image, ordered by _ID ascending, and
     * keeps only paths whose file still exists on disk. The list is then reversed so the largest
     * _ID comes first. Any exception ends the scan, and the images gathered so far are still
     * reversed and returned.
     */
    public static ArrayList<LabelItem> queryDeviceImages(Activity activity) {
        ArrayList<LabelItem> images = new ArrayList<LabelItem>();
        try {
            final String[] columns = {MediaStore.Images.Media.DATA,
                                      MediaStore.Images.Media._ID};
            final String orderBy = MediaStore.Images.Media._ID;

            // managedQuery ties the cursor's lifecycle to the activity, which is why the cursor is
            // never closed in this method.
            Cursor cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
                    null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int path = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // Rows whose DATA column names a file that no longer exists are skipped. A
                    // null DATA value makes new File throw, and the catch then ends the whole
                    // scan.
                    if (new File(cursor.getString(path)).exists())
                        images.add(new LabelItem(cursor.getString(path)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reversal happens after the try block, so it also applies to a list cut short by an
        // exception.
        Collections.reverse(images);
        return images;
    }

    /**
     * Reads the stream line by line with the platform default charset and appends "\n" after every
     * line. Line endings therefore become "\n", and a non-empty result always ends with one;
     * "a\r\nb" becomes "a\nb\n". The stream is closed in every case, and a read error returns the
     * text collected before it.
     */
    public static String readStreamToString(InputStream stream) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Expects the asset <fileName>.json to hold an array of category objects, each with a "name"
     * and an "images" array of objects with their own "name". For each category it builds three
     * parallel lists indexed by image: the asset path, the bare name and a cache path. The
     * category thumbnail is images/cliparts/<cat>.jpg. A read or parse error stops the loop and
     * returns the categories completed before it.
     */
    public static ArrayList<ProjectFiles> loadClipartCategories(Resources resources, String fileName) {
        ArrayList<ProjectFiles> categoryList = new ArrayList<ProjectFiles>();
        try {
            // The asset stream opened here is closed inside readStreamToString.
            JSONArray categoryArray = new JSONArray(readStreamToString(resources.getAssets().open(fileName + ".json")));
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject category = categoryArray.getJSONObject(i);
                String catName = category.getString("name");
                // The trailing "/" lets the image name be appended directly; category "animals"
                // with image "cat.png" gives iconCacheDir + "/animals/cat.png".
                String baseDir = SelectClipartActivity.iconCacheDir + "/" + catName + "/";

                JSONArray imagesArray = category.getJSONArray("images");
                ArrayList<String> assetPathList = new ArrayList<String>();
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> imagePathList = new ArrayList<String>();
                for (int j = 0; j < imagesArray.length(); j++) {
                    assetPathList.add(AppUtils.buildClipartImagePath(imagesArray, j, catName));
                    nameList.add(AppUtils.getJsonString(imagesArray, j, "name"));
                    imagePathList.add(baseDir + AppUtils.getJsonString(imagesArray, j, "name"));
                }

                categoryList.add(new ProjectFiles(catName,
                                                  assetPathList, nameList, imagePathList,
                                                  "images/cliparts/" + catName + ".jpg"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categoryList;
    }

    /**
     * Parses <fileName>.json from assets as a top-level JSON object and returns the array under
     * key. Returns null if the asset is missing, the JSON is malformed, or the key is absent or
     * not an array.
     */
    public static JSONArray loadJsonArray(Resources res, String fileName, String key) {
        JSONArray jsonArray = null;
        InputStream inputStream = null;
        try {
            inputStream = res.getAssets().open(fileName + ".json");
            JSONObject jsonObject = new JSONObject(readStreamToString(inputStream));
            jsonArray = jsonObject.getJSONArray(key);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * Reads the array under key from the object in <fileName>.json. Each element becomes a pair of
     * its firstName string and its secondName number. On an error the pairs parsed before it are
     * returned.
     */
    public static ArrayList<Pair<String, Float>> loadPairsFromJson(Resources res, String fileName,
                                                                   String firstName, String key, String secondName) {
        InputStream inputStream = null;
        ArrayList<Pair<String, Float>> list = new ArrayList<Pair<String, Float>>();
        try {
            inputStream = res.getAssets().open(fileName + ".json");
            JSONArray jsonArray = new JSONObject(readStreamToString(inputStream)).getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(new Pair<String, Float>(
                        jsonArray.getJSONObject(i).getString(firstName),
                        BigDecimal.valueOf(jsonArray.getJSONObject(i).getDouble(secondName)).floatValue()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Returns null when element i is not an object or has no string under name; the exception is
     * only printed.
     */
    public static String getJsonString(JSONArray array, int i, String name) {
        String result = null;
        try {
            result = array.getJSONObject(i).getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the asset cannot be opened. Otherwise the caller owns the returned stream
     * and has to close it.
     */
    public static InputStream openAssetStream(Resources resources, String path) {
        InputStream stream = null;
        try {
            stream = resources.getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call. Returns null if the
     * asset cannot be opened or read.
     */
    public static byte[] readAssetBytes(Resources resources, String filePath) {
        byte[] data = null;
        try {
            InputStream is = resources.getAssets().open(filePath);
            int size = is.available();
            data = new byte[size];
            is.read(data);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /* working with assets folder directories */
    public static String buildImagePath(String catName, String imageName) {
        // Paths are relative to the assets root; ("animals", "cat.png") gives
        // images/animals/cat.png.
        return "images/" + catName + "/" + imageName;
    }

    /**
     * Looks up the same value as getJsonString(array, i, "name") but prefixes it with
     * images/cliparts/<catName>/. When the lookup fails, the last path segment is the text "null".
     */
    public static String buildClipartImagePath(JSONArray array, int i, String catName) {
        String result = null;
        try {
            result = array.getJSONObject(i).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "images/cliparts/" + catName + "/" + result;
    }

    public static Bitmap renderSvgToBitmap(Svg svg, int width, int height, Bitmap.Config config) {
        // The bitmap is filled white before drawing, so areas the Svg leaves uncovered come out
        // white instead of transparent. The Svg then draws with 255 and black as its second and
        // third arguments.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        svg.draw(canvas, 255, Color.BLACK, true, true, null);
        return bitmap;
    }

    /**
     * Decodes the file at full size and rotates it by its EXIF orientation: 90, 180 or 270 degrees
     * for the matching tags. Every other value gives 0, including the mirrored tags and unreadable
     * EXIF. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeRotatedBitmap(String path) {
        Bitmap result = null;
        BitmapFactory.Options bfo = new BitmapFactory.Options();;
        bfo.inJustDecodeBounds = false;
        Bitmap rawBitmap = BitmapFactory.decodeFile(path, bfo);

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (exif != null) {
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
        }
        int angle = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
        }
        // The rotation is about the origin, but createBitmap sizes its result to the rotated
        // bounds, so a 4000x3000 photo tagged ROTATE_90 comes out 3000x4000.
        Matrix mat = new Matrix();
        mat.preRotate(angle);
        if (rawBitmap != null) {
            result = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), mat, false);
        }
        return result;
    }

    /**
     * Rotates like decodeRotatedBitmap, then shrinks the upright bitmap to fit inside width x
     * requiredHeight while keeping its aspect ratio. An image already within both bounds is
     * returned as it is and is never enlarged. Both limits must be positive, otherwise it throws
     * before reading the file.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int requiredHeight) {
        BitmapFactory.Options bfo = new BitmapFactory.Options();;

        if (width <= 0 || requiredHeight <= 0) {
            throw new IllegalArgumentException("Width and height must be > 0");
        }
        bfo.inJustDecodeBounds = false;
        bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap rawBitmap = BitmapFactory.decodeFile(path, bfo);
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (exif != null) {
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        int angle = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
        }
        Matrix mat = new Matrix();
        mat.preRotate(angle);
        Bitmap rotatedBitmap = null, resultBitmap = null;
        if (rawBitmap != null) {
            rotatedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), mat, false);
            int sourceWidth = rotatedBitmap.getWidth();
            int sourceHeight = rotatedBitmap.getHeight();

            if (sourceWidth > width || sourceHeight > requiredHeight) {
                // The larger of the two overshoot ratios is used so that both sides end up within
                // bounds. A 3000x4000 image into 1080x1920 gives ratios 2.78 and 2.08, so it is
                // divided by 2.78 to give 1080x1440.
                float ratio = Math.max(((float) sourceWidth) / width, ((float) sourceHeight) / requiredHeight);

                resultBitmap = Bitmap.createScaledBitmap(rotatedBitmap, (int) (((float) sourceWidth) / ratio),
                                                         (int) (((float) sourceHeight) / ratio), true);
                // The intermediate rotated copy is recycled once the scaled copy exists. In the
                // else branch that copy is itself the result, so it is not recycled there.
                rotatedBitmap.recycle();
            } else {
                resultBitmap = rotatedBitmap;
            }
        }
        return resultBitmap;
    }

    /**
     * Saves the Bitmap in the given directory, with given name, format and quality
     */
    public static String saveBitmapInDir(Bitmap image, Bitmap.CompressFormat format, int quality, String name, String path) {
        // Only the last level of path is created, with mkdir. The method returns the absolute path
        // of path/name, or null if the file could not be opened or written.
        String filePathName = null;
        File dbDir = new File(path);
        if (!dbDir.exists()) {
            dbDir.mkdir();
        }
        File file = new File(dbDir, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            image.compress(format, quality, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return filePathName;
        } catch (IOException e) {
            e.printStackTrace();
            return filePathName;
        }
        filePathName = file.getAbsolutePath();
        return filePathName;
    }

    /**
     * Each entry is created with a single mkdir, so a nested directory must come after its parent
     * in the array.
     */
    public static void createDirectories(String[] dirs) {
        for (String dirPath : dirs) {
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
        }
    }

    /**
     * Copies in 1 KB chunks and overwrites dst. Any I/O failure is passed on to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Decodes the asset as UTF-8 from a buffer sized by available() and filled by one read.
     * Returns null on any I/O error.
     */
    public static String readAssetText(Context context, String fileName) {
        String text = null;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            text = new String(buffer, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Works like readAssetText but reads fileName inside directory path on the file system.
     * Returns null when the file is missing or cannot be read.
     */
    public static String readFileText(String path, String fileName) {
        String text = null;

        File file = new File(path, fileName);
        try {
            InputStream is = new FileInputStream(file);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            text = new String(buffer, "UTF-8");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * applyDimension multiplies by the display density, and the cast truncates; 3 dp at density
     * 1.5 gives 4.5, which returns 4.
     */
    public static int dpToPx(Context context, float dpSize) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, dm);
    }

    /**
     * Same conversion for sp, which also applies the user's font scale, so the result changes with
     * the system text-size setting.
     */
    public static int spToPx(Context context, float spSize) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spSize, dm);
    }

    /**
     * Formats whole seconds as mm:ss with each part padded to two digits; 125 gives "02:05".
     * Minutes never roll over into hours, so 3725 gives "62:05".
     */
    public static String formatDuration(int seconds) {
        int minutes = seconds / 60;
        String result;
        if (minutes >= 10)
            result = String.valueOf(minutes) + ":";
        else
            result = "0" + String.valueOf(minutes) + ":";
        int sec = seconds % 60;
        if (sec >= 10)
            return result += String.valueOf(sec);
        else
            return result += "0" + String.valueOf(sec);
    }

    public static void loadGifInto(Context context, Uri uri, ImageView imageView,
                                   RequestOptions options, RequestListener<GifDrawable> listener) {
        // The listener may be null, as showTutorialOverlay passes. withNoTransition makes the GIF
        // appear without a cross-fade.
        Glide.with(context)
                .asGif()
                .load(uri)
                .listener(listener)
                .transition(GenericTransitionOptions.withNoTransition())
                // Callers pass RequestOptions.noAnimation(), which in this Glide also disables the
                // GIF decoder an asGif() load needs; the GIF decoder is turned back on here.
                .apply(options.set(GifOptions.DISABLE_ANIMATION, false))
                .into(imageView);
    }

    /**
     * Overwrites the first two bytes of the file with the ASCII letters PK, which begin a ZIP
     * local file header signature. The rest of the file and its length stay unchanged. The "rw"
     * mode creates the file if it does not exist, which leaves a two-byte file.
     */
    public static void fixZipHeader(String zipPath) throws IOException {
        RandomAccessFile randomAccessFile = null;
        File zippedFile = new File(zipPath);
        randomAccessFile = new RandomAccessFile(zippedFile, "rw");
        byte[] headerValue = "PK".getBytes("US-ASCII");
        randomAccessFile.seek(0);
        randomAccessFile.write(headerValue);
        randomAccessFile.close();
    }

    /**
     * Resolves the entry name against the canonical target directory. Canonicalisation removes "."
     * and ".." segments and follows symlinks. Any result that is neither the directory itself nor
     * inside it is rejected.
     */
    private static String getSafeCanonicalPath(String entryName, String extractionTargetDir) throws IOException {
        final String canonicalDestinationPath = new File(extractionTargetDir).getCanonicalPath();
        final String canonicalPath = new File(canonicalDestinationPath, entryName).getCanonicalPath();
        // The separator is appended before the prefix test so that a sibling such as /data/out2
        // does not pass for /data/out. Entry "../x" with target /data/out resolves to /data/x and
        // throws IllegalStateException.
        final String destinationPrefix = canonicalDestinationPath.endsWith(File.separator)
                ? canonicalDestinationPath : canonicalDestinationPath + File.separator;

        if (!canonicalPath.equals(canonicalDestinationPath) && !canonicalPath.startsWith(destinationPrefix)) {
            throw new IllegalStateException("File is outside extraction target directory.");
        } else {
            return canonicalPath;
        }
    }

    /**
     * Extracts a ZIP stored in assets into dirPath. Unlike unzipFile it does not create dirPath,
     * so that directory must already exist.
     */
    public static void unzipAsset(Context context, String zipPath, String dirPath) throws IOException {
        ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(context.getAssets().open(zipPath)));
        extractZipStream(zis, dirPath);
    }

    /**
     * Creates dirPath with all missing parents, then extracts the ZIP file at zipPath into it.
     */
    public static void unzipFile(String zipPath, String dirPath) throws IOException {
        File dir = new File(dirPath);
        // Create target Directory if don't exists
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));

        extractZipStream(zis, dirPath);
    }

    /**
     * Writes each entry to the path returned by getSafeCanonicalPath and creates directory entries
     * with mkdir. A file entry needs its parent directory to exist already, for example from an
     * earlier directory entry. The finally block closes the stream whether or not an exception is
     * thrown.
     */
    private static void extractZipStream(ZipInputStream zis, String dirPath) throws IOException {
        try {
            ZipEntry ze;
            int size;
            long total = 0, fileTotal = 0;
            // The byte budget is 100 MiB (104,857,600 bytes). BUF_LIMIT caps the number of file
            // entries at 1024; directory entries skip the count.
            final long ZIP_TOTAL_LIMIT = 100 * 1024 * 1024;
            final int BUF_SIZE = 512, BUF_LIMIT = 1024;
            byte[] buffer = new byte[BUF_SIZE];
            int count = 0;
            while ((ze = zis.getNextEntry()) != null) {
                String entryPath = getSafeCanonicalPath(ze.getName(), dirPath);

                if (ze.isDirectory()) {
                    File folder = new File(entryPath);
                    folder.mkdir();
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(entryPath);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout, BUF_SIZE);
                /* reading and writing */
                while (fileTotal + BUF_SIZE <= ZIP_TOTAL_LIMIT && (size = zis.read(buffer, 0, BUF_SIZE)) != -1) {
                    bufferedOutputStream.write(buffer, 0, size);
                    total += size;
                    fileTotal += size;
                }
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                zis.closeEntry();
                // limit checks for number of files and file size
                int fileCount = ++count;
                if (fileCount > BUF_LIMIT) {
                    throw new IllegalStateException("Too many files to unzip.");
                }
                if (total > ZIP_TOTAL_LIMIT) {
                    throw new IllegalStateException("File being unzipped is too big.");
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * renameTo's boolean result is not returned, so callers cannot tell whether the move happened;
     * renameTo commonly fails across file systems.
     */
    public static void renameFile(String oldPath, String newPath) {
        File from = new File(oldPath),
                to = new File(newPath);

        from.renameTo(to);
    }

    /**
     * Recursively copies a directory tree, creating each missing destination directory with mkdir
     * before its children, or copies a single file. Existing destination files are overwritten.
     */
    public static void copyFileOrDirectory(File src, File dst) throws IOException {
        if (src.isDirectory()) {

            if (!dst.exists()) {
                dst.mkdir();
            }
            String files[] = src.list();
            int filesLength = src.listFiles().length;
            for(int i = 0; i < filesLength ; i++) {
                File src1 = new File(src, files[i]);
                File dst1 = new File(dst, files[i]);
                copyFileOrDirectory(src1, dst1);
            }
        } else {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            // Transfer bytes from in to out
            File file = Environment.getDataDirectory();
            StatFs stat = new StatFs(file.getPath());
            long blockSize;
            // getBlockSizeLong exists only from API 18, so older devices use the int getter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
            } else {
                blockSize = stat.getBlockSize();
            }
            // The copy buffer is twice the block size of the data partition, for example 8192
            // bytes for 4096-byte blocks, whatever volume src and dst are on.
            final int safeBufSize = (int) (2 * blockSize);
            byte[] buf = new byte[safeBufSize];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Returns an empty list for null. Otherwise elements are added as stored, as JSONObject,
     * JSONArray, String, Number, Boolean or JSONObject.NULL, and an element that cannot be read is
     * printed and skipped.
     */
    public static ArrayList<Object> jsonArrayToList(JSONArray jsonArray) {
        ArrayList<Object> list = new ArrayList<Object>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    list.add(jsonArray.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Deletes children depth-first before the directory itself, because File.delete removes only
     * empty directories. Delete results are ignored, so a child that cannot be removed also leaves
     * its parent directories in place.
     */
    public static void deleteRecursively(File f) {
        if (f.exists() && f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children)
                    deleteRecursively(child);
            }
        }
        f.delete();
    }

    public static boolean isNetworkAvailable(Context context) {
        // Gives the same result as hasActiveNetwork.
        return hasActiveNetwork(context);
    }

    /**
     * Returns true only for a non-null context whose ConnectivityManager reports an active network
     * that is both available and connected. Every other case returns false.
     */
    public static boolean hasActiveNetwork(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
            }
        }
        return false;
    }

    public static String getImageTempDir(Context context) {
        // Builds <external storage>/<image_dir>/<tmp_dir_common> from string resources. mkdirs
        // creates every missing level, and the path is returned even if creation fails.
        String path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.image_dir) + "/" + context.getString(R.string.tmp_dir_common);
        new File(path).mkdirs();
        return path;
    }

    /**
     * Opens device's app settings screen.
     */
    public static void openAppSettings(Activity activity) {
        // A null activity makes this method do nothing. Otherwise it opens the details page for
        // this app's own package.
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS open the settings screen in its own
            // task. Once the user leaves that screen it is not kept in the back stack or in recent
            // apps.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns the largest rectangle with the bitmap's aspect ratio that fits inside the container,
     * centred along the axis with free space. A 1000x500 container with a 400x400 bitmap has
     * ratios 1 and 2, so it takes the else branch: height 500, width 0.5 x 1000 = 500, x = 250,
     * giving (250, 0, 750, 500).
     */
    public static RectF computeFitRect(int containerWidth, int containerHeight, final Bitmap bmp) {
        float width, height, x, y;
        float bitmapRatio = ((float) bmp.getWidth()) / bmp.getHeight();
        final float containerRatio = ((float) containerWidth) / containerHeight;
        if (bitmapRatio > containerRatio) {
            width = containerWidth;
            height = (containerRatio / bitmapRatio) * containerHeight;
            x = 0;
            y = (containerHeight - height) / 2f;
        } else {
            height = containerHeight;
            width = (bitmapRatio / containerRatio) * containerWidth;
            y = 0;
            x = (containerWidth - width) / 2f;
        }
        return new RectF(x, y, width + x, height + y);
    }

    /**
     * Multiplies free blocks by block size on external storage. The pre-18 getters return int, but
     * the values are stored in long locals first, so the product is computed in long and does not
     * wrap on large volumes.
     */
    public static long getAvailableStorageBytes() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long availableBlocksLong = statFs.getAvailableBlocksLong();
            long blockSizeLong = statFs.getBlockSizeLong();
            bytesAvailable = availableBlocksLong * blockSizeLong;
        } else {
            long availableBlocks = statFs.getAvailableBlocks();
            long blockSize = statFs.getBlockSize();
            bytesAvailable = availableBlocks * blockSize;
        }
        return bytesAvailable;
    }

    /**
     * Walks the tree breadth-first with a queue instead of recursion and sums File.length of every
     * entry, directories included. A null or missing argument gives 0, and a plain file gives its
     * own length.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        if (dir == null || !dir.exists()) {
            return size;
        }
        if (!dir.isDirectory()) {
            return dir.length();
        }
        List<File> dirs = new LinkedList<File>();
        dirs.add(dir);
        while (!dirs.isEmpty()) {
            File dirFromList = dirs.remove(0);
            if (!dirFromList.exists()) {
                continue;
            }
            File[] fileArray = dirFromList.listFiles();
            if (fileArray == null || fileArray.length == 0) {
                continue;
            }
            for (File f : fileArray) {
                size += f.length();
                if (f.isDirectory()) {
                    dirs.add(f);
                }
            }
        }
        return size;
    }

    /**
     * Returns null if the asset cannot be opened or if BitmapFactory cannot decode it.
     */
    public static Bitmap decodeAssetBitmap(Resources resources, String filePath) {
        Bitmap sticker = null;
        try {
            sticker = BitmapFactory.decodeStream(resources.getAssets().open(filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sticker;
    }

    /**
     * Looks up this app's own package with no extra flags. Returns null and logs the error if the
     * lookup throws.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(AppUtils.class.getSimpleName(), e.toString());
        }
        return pi;
    }

    /**
     * Works only as an existence check: NameNotFoundException means false. The activity list asked
     * for by GET_ACTIVITIES is discarded.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Finds the picker item nearest the horizontal centre of the RecyclerView and smooth-scrolls
     * so that item is centred. It then tells the fragment which index is selected and returns it.
     * dx is the last scroll direction and decides which neighbour to try and which way to snap.
     * fragment must be a BrushParamsFragment when type is BRUSH and a SelectShapeFragment
     * otherwise, or the cast throws.
     */
    public static int centerPickerItem(AnimatorConstants.PICKER_TYPE type, Fragment fragment, RecyclerView recyclerView, int dx,
                                       int containerSize, int halfItemGap, int mItemSize) {
        int i, shapeIndex = 0, location[] = new int[2];
        // Probes at the centre x and at y = recyclerView.getY() + 30. A probe can land in a gap
        // between items, hence the fallbacks: first shift by halfItemGap in the scroll direction,
        // then by a whole item size.
        View view = recyclerView.findChildViewUnder(containerSize / 2, recyclerView.getY() + 30);
        if (view != null) {
            shapeIndex = recyclerView.getChildAdapterPosition(view);
            view.getLocationOnScreen(location);
        } else {
            if (dx > 0)
                view = recyclerView.findChildViewUnder(containerSize / 2 + halfItemGap, recyclerView.getY() + 30);
            else
                view = recyclerView.findChildViewUnder(containerSize / 2 - halfItemGap, recyclerView.getY() + 30);
            if (view == null) {
                view = recyclerView.findChildViewUnder(containerSize / 2 + mItemSize, recyclerView.getY() + 30);
                // If the probe one item to the right lands on adapter position 0, the probe one
                // item to the left is used instead.
                if (recyclerView.getChildAdapterPosition(view) == 0) {
                    view = recyclerView.findChildViewUnder(containerSize / 2 - mItemSize, recyclerView.getY() + 30);
                }
            }
            if (view == null) {
                return shapeIndex;
            }
            shapeIndex = recyclerView.getChildAdapterPosition(view);
            view.getLocationOnScreen(location);
        }
        // i is the distance from the item's on-screen left edge to the left edge of a centred
        // item. With containerSize 1000 and mItemSize 200 a centred item starts at 400, so an item
        // at 380 gives i = 20.
        i = (containerSize - mItemSize) / 2 - location[0];
        if (i != 0) {
            // When scrolling left, a positive i scrolls back by i to centre this item, and a
            // negative i moves one item further by mItemSize + halfItemGap. When scrolling right,
            // a negative i scrolls by -i, and a positive i scrolls forward by mItemSize +
            // halfItemGap - i; with i = 20, size 200 and gap 10 that is 190.
            if (dx < 0) {
                if (i < 0) {
                    recyclerView.smoothScrollBy(-(i + mItemSize + halfItemGap), 0);
                } else {
                    recyclerView.smoothScrollBy(-i, 0);
                }
            } else {
                if (i < 0) {
                    recyclerView.smoothScrollBy(-i, 0);
                } else {
                    recyclerView.smoothScrollBy(mItemSize + halfItemGap - i, 0);
                }
            }
        }
        // getChildAdapterPosition returns a negative value for a view with no adapter position, so
        // that case is clamped to index 0.
        if (shapeIndex < 0) shapeIndex = 0;
        if (type == AnimatorConstants.PICKER_TYPE.BRUSH)
            ((BrushParamsFragment) fragment).selectBrush(shapeIndex);
        else
            ((SelectShapeFragment) fragment).selectShape(shapeIndex);

        return shapeIndex;
    }

    /**
     * If the old root exists, it is renamed to the new data directory. Otherwise animatorDataDir
     * and then projectsDir are created, in that order, each with a single mkdir.
     */
    public static void migrateStorageDirs() {
        File oldRoot = new File(AnimatorConstants.animatorDir);
        if (oldRoot.exists()) {
            oldRoot.renameTo(new File(AnimatorConstants.animatorDataDir));
        } else {
            String[] dirsArr = {AnimatorConstants.animatorDataDir, AnimatorConstants.projectsDir};
            AppUtils.createDirectories(dirsArr);
        }
    }

    /**
     * Scales the bitmap to fit the provided width and height, keeping its aspect ratio
     *
     * @return the scaled bitmap, or null on failure
     */
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int targetSetWidth, int targetSetHeight) {
        // The smaller of the two scale factors keeps both sides within the target: 800x600 into
        // 400x400 gives 0.5 and 0.667, so the result is 400x300. A scale above 1 enlarges, so
        // 200x100 into 400x400 gives 400x200. Any exception, such as a null bitmap, is logged and
        // returns null.
        Bitmap scaledBitmap = null;

        try {
            int orgWidth = bitmap.getWidth();
            int orgHeight = bitmap.getHeight();
            float wscale = (float) targetSetWidth / orgWidth;
            float hscale = (float) targetSetHeight / orgHeight;

            float scale = Math.min(wscale, hscale);

            int targetWidth = (int) (orgWidth * scale);
            int targetHeight = (int) (orgHeight * scale);
            Log.d(AnimatorLog.TAG, "getScaledDrawableFromPath - scale:" + scale
                    + "  w from:" + bitmap.getWidth() + " to:" + targetWidth
                    + " h from:" + bitmap.getHeight() + " to:" + targetHeight);
            scaledBitmap = BitmapScaler.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

        } catch (Exception e) {
            AnimatorLog.errorWithTag(AnimatorLog.TAG, "getScaledBitmapFromPath", e);
        }
        return scaledBitmap;
    }

    /**
     * Saves specific Bitmap with given filepath and name, format and quality
     */
    public static String saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String filePath) {

        // Unlike saveBitmapInDir, this creates no directories and returns the absolute path even
        // when opening or writing failed, so the returned path does not prove that the file was
        // written.
        File file = new File(filePath);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Computes the largest centred rectangle with the aspect ratio scaledWidth:scaledHeight that
     * fits inside faceRect's own size. Coordinates start at 0,0, not at faceRect.left and top. For
     * a 200x100 rect (ratio 2) and a 300x300 output (ratio 1), the else branch gives w = 0.5 x 200
     * = 100, h = 100, x = 50, that is (50, 0, 150, 100).
     */
    public static RectF computeCropRect(Rect faceRect, int scaledWidth, int scaledHeight) {
        RectF rectF = new RectF();
        // compute ratio of output ratio and drawn rect ratio
        final double imageRatio = (double) scaledWidth / scaledHeight;
        final double rectRatio = (double) faceRect.width() / faceRect.height();

        // calc values for imageRect
        double x, y, w, h;

        if (imageRatio > rectRatio) {
            // image ratio is bigger
            x = 0;
            h = rectRatio / imageRatio * faceRect.height();
            w = faceRect.width();
            y = (faceRect.height() - h) / 2;
        } else {
            // rect ratio is bigger
            y = 0;
            w = imageRatio / rectRatio * faceRect.width();
            h = faceRect.height();
            x = (faceRect.width() - w) / 2;
        }
        rectF.set((float) x, (float) y, (float) (w + x), (float) (h + y));
        return rectF;
    }

    /**
     * Starts the camera app with request code 0, asking it to write into a new temp file, and
     * returns that file's path for the caller to read when the result arrives. Returns null if no
     * camera app resolves the intent or if the file cannot be created.
     */
    public static String captureImageFromCamera(Activity activity) {
        String currentPhotoPath = null;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageTempFile();
                currentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
                currentPhotoPath = null;
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    photoURI = Uri.fromFile(photoFile);
                } else {
                    photoURI = FileProvider.getUriForFile(activity,
                                                          activity.getPackageName() + ".provider",
                                                          photoFile);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, 0);
            }
        }
        return currentPhotoPath;
    }

    /**
     * Creates an empty file in the public Pictures directory named
     * JPEG_<yyyyMMdd_HHmmss>_<generated digits>.jpg. createTempFile adds the digits, so two calls
     * in the same second get different files. Locale.US keeps the timestamp in ASCII digits. The
     * method throws if the directory is missing or cannot be written.
     */
    public static File createImageTempFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Draws face landmarks on to given bitmap
     *
     * @param bitmap bitmap to draw on
     * @param face a face object with landmarks
     */
    public static void drawFaceLandmarks(Bitmap bitmap, PFace face) {
        // Each landmark group goes to a helper that reads fixed indices: eyebrows need at least 5
        // points, eyes 6, the nose 9, and the mouth, inner mouth and jawline at least 1. Strokes
        // use each helper's own 3 px Paint in the default black. The Canvas draws straight into
        // bitmap, so bitmap must be mutable.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);

        face.getLandmarks();

        Canvas canvas = new Canvas(bitmap);

        //plotting left eyebrow
        List<Point> eyebrowPoints = face.getLeftEyebrow();
        drawUpperArc(canvas, eyebrowPoints);

        //plotting right eyebrow
        eyebrowPoints = face.getRightEyebrow();
        // The right eyebrow uses drawLowerArc, which takes points 2 and 3 as controls instead of
        // points 1 and 2.
        drawLowerArc(canvas, eyebrowPoints);

        //plotting left eye
        List<Point> eyePoints = face.getLeftEye();
        drawEyeContour(canvas, eyePoints);

        //plotting right eye
        eyePoints = face.getRightEye();
        drawEyeContour(canvas, eyePoints);

        //plotting nose
        List<Point> nosePoints = face.getNose();
        drawEyebrowStrokes(canvas, nosePoints);

        //plotting mouth outer mouth
        List<Point> outerMouthPoints = face.getMouth();
        drawPolyline(canvas, outerMouthPoints);

        //plotting mouth inner mouth
        List<Point> innerMouthPoints = face.getInnerMouth();
        drawPolyline(canvas, innerMouthPoints);

        //plotting jawline
        List<Point> morePoints = face.getJawline();
        drawPolyline(canvas, morePoints);
    }

    /**
     * Draws one cubic Bézier from point 0 to point 4 with points 1 and 2 as control points; point
     * 3 is never read.
     */
    private static void drawUpperArc(Canvas canvas, List<Point> eyebrowPoints) {
        Paint paint;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        Path path = new Path();
        path.moveTo((float) eyebrowPoints.get(0).x, eyebrowPoints.get(0).y);
        path.cubicTo((float) eyebrowPoints.get(1).x, eyebrowPoints.get(1).y,
                     eyebrowPoints.get(2).x, eyebrowPoints.get(2).y,
                     eyebrowPoints.get(4).x, eyebrowPoints.get(4).y);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws a cubic Bézier from point 0 to point 4 with points 2 and 3 as controls; point 1 is
     * never read.
     */
    private static void drawLowerArc(Canvas canvas, List<Point> eyebrowPoints) {
        Paint paint;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        Path path = new Path();
        path.moveTo((float) eyebrowPoints.get(0).x, eyebrowPoints.get(0).y);
        path.cubicTo((float) eyebrowPoints.get(2).x, eyebrowPoints.get(2).y,
                     eyebrowPoints.get(3).x, eyebrowPoints.get(3).y,
                     eyebrowPoints.get(4).x, eyebrowPoints.get(4).y);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws the eye as two quadratic curves, from point 0 to point 3 and back. The upper control
     * is at the x midpoint of points 1 and 2 and at y = 2·y1 − y0. A quadratic's midpoint height
     * is 0.25·y0 + 0.5·control + 0.25·y3, so y0 = 100, y1 = 80, y3 = 100 gives control 60 and a
     * curve peaking at 80. The lower curve uses points 4, 5 and y5 the same way.
     */
    private static void drawEyeContour(Canvas canvas, List<Point> eyePoints) {
        int class1Line0Pivot0Right = eyePoints.get(1).x;
        int class1Line0Pivot2Right = eyePoints.get(2).x;
        int class1Line1Pivot0Right = (class1Line0Pivot0Right + class1Line0Pivot2Right);
        int class1Line0TopRight = eyePoints.get(1).y;
        int class1Line1PivotRight = (class1Line0TopRight + class1Line0TopRight);
        int class1Line2PivotRight = eyePoints.get(0).y;
        int class1Line3TopRight = (class1Line1PivotRight - class1Line2PivotRight);
        int class1Line2Pivot0Right = eyePoints.get(4).x;
        int class1Line3Pivot2Right = eyePoints.get(5).x;
        int class1Line4Pivot0Right = (class1Line2Pivot0Right + class1Line3Pivot2Right);
        int class1Line3PivotRight = eyePoints.get(5).y;
        int class1Line4PivotRight = (class1Line3PivotRight + class1Line3PivotRight);
        int class1Line5PivotRight = eyePoints.get(0).y;
        int class1Line4BottomRight = (class1Line4PivotRight - class1Line5PivotRight);
        int class1Line5Pivot0Right = eyePoints.get(1).x;
        int class1Line6Pivot2Right = eyePoints.get(2).x;
        int class1Line6Pivot0Right = (class1Line5Pivot0Right + class1Line6Pivot2Right);
        int class1Line5BottomRight = eyePoints.get(1).y;
        int class1Line6BottomRight = eyePoints.get(5).y;
        int class1Line7PivotRight = (class1Line5BottomRight + class1Line6BottomRight);

        Paint paint;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        Path path = new Path();
        path.moveTo(eyePoints.get(0).x, eyePoints.get(0).y);
        path.quadTo(class1Line1Pivot0Right / 2, class1Line3TopRight,
                    eyePoints.get(3).x, eyePoints.get(3).y);
        path.quadTo(class1Line4Pivot0Right / 2, class1Line4BottomRight,
                    eyePoints.get(0).x, eyePoints.get(0).y);
        canvas.drawPath(path, paint);
        // The dot sits at the x midpoint of points 1 and 2 and the y midpoint of points 1 and 5.
        // Halving uses integer division.
        canvas.drawPoint(class1Line6Pivot0Right / 2, class1Line7PivotRight / 2, paint);
    }

    /**
     * First draws a line between the midpoints of points 0–1 and 2–3. It then draws two quadratic
     * strokes: each starts where GeometryUtils.pointAtFraction puts fraction 0.7 between point 1
     * and point 4 (or 8), uses point 4 (or 8) as the control point, and ends at point 5 (or 7).
     * Midpoints use integer division.
     */
    private static void drawEyebrowStrokes(Canvas canvas, List<Point> nosePoints) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        Path path = new Path();
        path.moveTo((nosePoints.get(0).x + nosePoints.get(1).x) / 2,
                    (nosePoints.get(0).y + nosePoints.get(1).y) / 2);

        path.lineTo((nosePoints.get(2).x + nosePoints.get(3).x) / 2,
                    (nosePoints.get(2).y + nosePoints.get(3).y) / 2);

        PointF firstStart = new PointF();

        GeometryUtils.pointAtFraction(nosePoints.get(1).x, nosePoints.get(1).y, nosePoints.get(4).x, nosePoints.get(4).y, 0.7f, firstStart);
        PointF secondStart = new PointF();

        GeometryUtils.pointAtFraction(nosePoints.get(1).x, nosePoints.get(1).y, nosePoints.get(8).x, nosePoints.get(8).y, 0.7f, secondStart);
        path.moveTo(firstStart.x, firstStart.y);
        path.quadTo(nosePoints.get(4).x, nosePoints.get(4).y,
                    nosePoints.get(5).x, nosePoints.get(5).y);
        path.moveTo(secondStart.x, secondStart.y);
        path.quadTo(nosePoints.get(8).x, nosePoints.get(8).y,
                    nosePoints.get(7).x, nosePoints.get(7).y);
        canvas.drawPath(path, paint);
    }

    /**
     * Connects the points in order with straight segments and leaves the shape open. An empty list
     * throws at get(0).
     */
    private static void drawPolyline(Canvas canvas, List<Point> points) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);

        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Shows the overlay view with a title, text and GIF chosen by tutorialEnum, and logs the
     * opening. The "got it" button calls clickListener if there is one, hides the overlay and logs
     * completion.
     */
    public static void showTutorialOverlay(View view, TutorialEnum tutorialEnum, final View.OnClickListener clickListener) {
        // Returning true consumes every touch on the overlay so that none reaches the views
        // underneath it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        view.setVisibility(View.GONE);
        final ImageView gifImageView = (ImageView) view.findViewById(R.id.gif_tutorial_preview);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                view.setVisibility(View.GONE);
                AnalyticsLogger.logTutorialDone();
            }
        };
        Button dismissTutorialButton = (Button) view.findViewById(R.id.btn_got_it);
        dismissTutorialButton.setOnClickListener(onClickListener);
        view.setVisibility(View.VISIBLE);
        String gifTutorialPath = "";
        String tutorialLogPoint = "";
        TextView tutorialTitle = (TextView) view.findViewById(R.id.tutorial_title_text);
        TextView tutorialDescription = (TextView) view.findViewById(R.id.tutorial_description_text);
        // EMOJI falls through to CREATE_FLOW's texts and GIF. Any other value leaves the texts
        // unchanged and keeps the empty GIF name and log point, so the GIF URI points at the
        // tutorials folder itself.
        switch (tutorialEnum) {
            case EMOJI:
            case CREATE_FLOW:
                tutorialTitle.setText(R.string.title_make_animation);
                tutorialDescription.setText(R.string.make_animation_draw_frames);
                tutorialLogPoint = "new_project";
                gifTutorialPath = "bouncing_ball_tutorial.gif";
                break;
            case TRACKING:
                gifTutorialPath = "sticker_track_tutorial.gif";
                tutorialLogPoint = "tracing";
                tutorialTitle.setText(R.string.title_make_animation);
                tutorialDescription.setText(R.string.make_animation_drag_sticker);
                break;
            case SELECTION:
                tutorialLogPoint = "selection";
                tutorialTitle.setText(R.string.title_make_selection);
                tutorialDescription.setText(R.string.make_selection_select_area);
                gifTutorialPath = "selection_tutorial.gif";
                break;
            default:
                break;
        }
        AnalyticsLogger.logTutorialOpen(tutorialLogPoint);

        // GlideLoader.GlideSignature receives a fresh random int on every call, and Glide includes
        // the signature in its cache key. The null listener is passed through loadGifInto
        // unchanged.
        AppUtils.loadGifInto(view.getContext(), Uri.parse("file:///android_asset/tutorials/" + gifTutorialPath),
                             gifImageView,
                             RequestOptions.noAnimation()
                                     .diskCacheStrategy(DiskCacheStrategy.ALL)
                                     .fitCenter()
                                     .signature(new GlideLoader.GlideSignature(new Random().nextInt())),
                             null);
    }
}
