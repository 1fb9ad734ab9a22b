/*
 * Runs one selected piece of selection work off the calling path and reports its result. One
 * setter picks the mode and stores its inputs; each setter overwrites mode, so the last one called
 * before execution wins. The modes are load a bitmap, crop, crop with an optional mask, fetch a
 * controller result, or run a Runnable. doInBackground switches on mode, calls into
 * SelectionDrawController or FreeCropHistory, and writes the allocation-failure flags and bounds
 * fields. onPostExecute switches on the same mode and passes those fields with the result to the
 * matching ResultListener method.
 */
package com.renlenex.animator.draw.select;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.common.ModernAsyncTask;
import com.renlenex.animator.draw.select.freecrop.FreeCropHistory;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.util.BitmapScaler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class SelectionTask<Params,Progress,Result> extends ModernAsyncTask<Params,Progress,Result> {
    private static final String LOG_TAG = SelectionTask.class.getSimpleName();

    /**
     * The mode codes are 0 load, 1 crop, 2 fetch, 4 crop with flag, 5 callback and 6 alternate
     * fetch. No setter here selects 3.
     */
    private int mode;

    // Controller fetch / crop modes :
    private SelectionDrawController controller;

    // Load mode parameters :
    private String path;
    private int reqWidth, reqHeight;
    private HashMap<Object,Object> params;

    // Crop mode parameters :
    private Bitmap sourceBitmap;

    // Crop with flag mode parameters :
    private Point sourceSize; // source image size
    private boolean keepAspect;

    // Callback mode parameters :
    private Runnable callback;
    private boolean runCallbackOnSuccess = true;

    // Result listener :
    private ResultListener listener;

    // Crop result flags :
    private boolean cropAllocFailed = false;
    private boolean maskAllocFailed = false;
    /**
     * Both are copied into new RectF objects after each crop, so the listener gets independent
     * rectangles. cropBounds comes from getNormalizedCropRect and resultBounds from getCropRect.
     */
    private RectF cropBounds, resultBounds;

    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setLoadParams(String path, int reqWidth, HashMap<Object,Object> params, int reqHeight) {
        this.path = path;
        this.reqWidth = reqWidth;
        this.params = params;
        this.reqHeight = reqHeight;
        mode = 0; // LOAD
    }

    public void setCropSource(SelectionDrawController controller, Bitmap source) {
        this.controller = controller;
        sourceBitmap = source;
        mode = 1; // CROP
    }

    public void setControllerFetch(SelectionDrawController controller) {
        this.controller = controller;
        mode = 2; // FETCH
    }

    public void setControllerFetchAlt(SelectionDrawController controller) {
        this.controller = controller;
        mode = 6; // FETCH_ALT
    }

    public void setCropSourceWithFlag(SelectionDrawController controller, Bitmap source, boolean keepAspect) {
        this.controller = controller;
        sourceBitmap = source;
        // The size is captured now so renderMask can build a mask matching the full source
        // dimensions.
        sourceSize = new Point(source.getWidth(), source.getHeight());
        this.keepAspect = keepAspect;
        mode = 4; // CROP_WITH_FLAG
    }

    public void setCallback(Runnable callback, boolean runOnTaskSuccess) {
        this.callback = callback;
        runCallbackOnSuccess = runOnTaskSuccess;
        // mode 5 uses no listener; only the callback and its timing flag matter.
        mode = 5;
    }

    @Override
    protected Result doInBackground(Params... params) {
        Object result = null;
        switch (mode) {
            case 0: // LOAD

                // No rotation is applied; the larger requested side bounds loadBitmap's maxSize.
                result = loadBitmap(this.params, path, 0, Math.max(reqWidth, reqHeight));
                break;

            case 1: // CROP

                FreeCropHistory crop = controller.getFreeCropHistory();
                // With a mask, the source is masked and then cropped; without one, it is only
                // cropped to the history bounds. Both branches record the same flags and
                // rectangles.
                if (controller.hasMask()) {
                    result = crop.applyMaskAndCrop(sourceBitmap, controller.getMask());
                    cropAllocFailed = crop.isAllocFailed();
                    cropBounds = new RectF(crop.getNormalizedCropRect());
                    resultBounds = new RectF(crop.getCropRect());
                } else {
                    result = crop.cropToHistoryBounds(sourceBitmap);
                    cropAllocFailed = crop.isAllocFailed();
                    cropBounds = new RectF(crop.getNormalizedCropRect());
                    resultBounds = new RectF(crop.getCropRect());
                }
                break;

            case 2: // FETCH

                result = controller.getFreeCropResult();
                break;

            case 4: // CROP_WITH_FLAG

                // Always holds exactly two entries, the cropped bitmap and then the mask or null,
                // so onPostExecute can read indexes 0 and 1 without checks.
                ArrayList<Bitmap> results = new ArrayList<>(2);
                FreeCropHistory crop2 = controller.getFreeCropHistory();

                if (keepAspect) {
                    Bitmap b1 = crop2.cropToHistoryBounds(sourceBitmap);
                    cropAllocFailed = crop2.isAllocFailed();
                    cropBounds = new RectF(crop2.getNormalizedCropRect());
                    resultBounds = new RectF(crop2.getCropRect());
                    results.add(b1);
                    if (b1 != null) {
                        // The mask is rendered only when the crop produced a bitmap; otherwise
                        // result stays null and slot 1 receives null.
                        result = crop2.renderMask(sourceSize);
                        // maskAllocFailed reports the mask render, separately from
                        // cropAllocFailed for the crop.
                        maskAllocFailed = crop2.isAllocFailed();
                    }
                    results.add((Bitmap) result);
                }
                else {
                    Bitmap b = crop2.applyMaskAndCrop(sourceBitmap, controller.getMask());
                    cropAllocFailed = crop2.isAllocFailed();
                    cropBounds = new RectF(crop2.getNormalizedCropRect());
                    resultBounds = new RectF(crop2.getCropRect());
                    results.add(b);
                    // Without keepAspect no mask is rendered, so the second slot is null and
                    // maskAllocFailed stays false.
                    results.add(null);
                }

                result = results;
                break;

            case 5: // CALLBACK
                // runOnSuccess true runs the callback here in doInBackground, and false defers it
                // to onPostExecute.
                if (callback != null && runCallbackOnSuccess) {
                    callback.run();
                }
                break;

            case 6: //FETCH_ALT
                result = controller.getFreeCropResultAlt();
                break;
        }
        // This cast is unchecked: the runtime type is a Bitmap, an ArrayList, a FreeCropResult or
        // null, depending on mode.
        return (Result) result;
    }

    public static Bitmap loadBitmap(HashMap<Object,Object> params, String path, int rotation, int maxSize) {
        Bitmap background = null;
        // A non-null params map takes priority over path, and rotation applies only to file
        // loading; the params load passes 0.
        if (params != null) {
            int w = (int) params.get("width");
            int h = (int) params.get("height");
            background = BitmapLoader.loadFromParams(params, maxSize, 0);
        }
        else {
            try {
                // Load required resources for free crop :
                background = BitmapLoader.loadFromFile(path, maxSize, rotation);
                background.getWidth();
                background.getHeight();
            }
            catch (Exception e) {
                // Load failures are only logged, and the method then returns null.
                AnimatorLog.debug(LOG_TAG, "Got unexpected exception: " + e.getMessage());
            }
        }
        // If bitmap is not mutable, make mutable copy :

        if (background != null && !background.isMutable()){
            // A mutable ARGB_8888 copy replaces an immutable decode so later code can draw into
            // it. The original is recycled once copied.
            Bitmap mutableBmp = BitmapScaler.createCopy(background, true, Bitmap.Config.ARGB_8888);
            BitmapScaler.recycle(background);
            background = mutableBmp;
        }

        return background;
    }

    @Override
    protected void onPostExecute(Result result) {
        switch (mode) {
            case 0: // LOAD
                if (listener != null) {
                    listener.onBitmap((Bitmap) result);
                }
                break;
            case 1: // CROP
                if (listener != null) {
                    listener.onBitmapBounds((Bitmap) result, cropAllocFailed, cropBounds, resultBounds);
                }
                break;
            case 2: // FETCH
                if (listener != null) {
                    FreeCropHistory.FreeCropResult fcresult = (FreeCropHistory.FreeCropResult) result;
                    listener.onFreeCropResult(fcresult);
                }
                break;
            case 3:
                if (listener != null) {
                    listener.onBitmapFlag((Bitmap) result, maskAllocFailed);
                }
                break;
            case 4: // CROP_WITH_FLAG
                if (listener != null) {
                    ArrayList<Bitmap> results = (ArrayList<Bitmap>) result;
                    listener.onBitmapPair(results.get(0), cropAllocFailed, results.get(1), maskAllocFailed, cropBounds, resultBounds);
                }
                break;
            case 5: // CALLBACK
                // Runs here only when runOnSuccess was false, the opposite of the check in
                // doInBackground, so the callback runs at most once.
                if (callback != null && !runCallbackOnSuccess) {
                    callback.run();
                }
                break;
            case 6: //FETCH_ALT
                if (listener != null) {
                    FreeCropHistory.FreeCropResult fcresult = (FreeCropHistory.FreeCropResult) result;
                    listener.onFreeCropAlt(fcresult);
                }
                break;
        }
    }


    public interface ResultListener {

        public void onBitmap(Bitmap result);

        public boolean onBitmapBounds(Bitmap main, boolean allocFailed, RectF normalizedCrop, RectF cropRect);

        public boolean onBitmapFlag(Bitmap result, boolean allocFailed);

        public void onBitmapPair(Bitmap main, boolean cropAllocFailed, Bitmap secondary, boolean maskAllocFailed, RectF normalizedCrop, RectF cropRect);

        public void onFreeCropResult(FreeCropHistory.FreeCropResult result);

        public void onFreeCropAlt(FreeCropHistory.FreeCropResult result);
    }

    public static void executeRunnable(Runnable r, boolean runOnSuccess, ThreadPoolExecutor executor) {
        // An empty anonymous subclass is enough because mode 5 needs no abstract behaviour and no
        // listener.
        SelectionTask<Void,Void,Void> vt = new SelectionTask<Void, Void, Void>() {};
        vt.setCallback(r, runOnSuccess);
        vt.executeOnExecutor(executor, (Void) null);
    }

}
