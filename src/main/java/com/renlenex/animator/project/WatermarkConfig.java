/*
 * Holds the watermark position, scale, chosen index and name for a project. The constructor reads
 * the settings held by the application instance. When those carry no watermark settings, it parses
 * the bundled watermark.json asset with Gson instead. The first watermark entry supplies the name
 * and scale. Setting the index or name marks the current project dirty through ProjectManager,
 * while scale changes, whether direct or through updateScaleFor, do not.
 */
package com.renlenex.animator.project;

import com.google.gson.Gson;
import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.privateapi.model.WaterMarkSettings;

import java.io.IOException;
import java.io.InputStream;

/**
 * Watermark configuration, read from the app settings or from the
 * bundled asset file
 */
public class WatermarkConfig {
    /**
     * X coordinate of watermark
     */
    private float x;
    /**
     * Y coordinate of watermark
     */
    private float y;
    /**
     * Scale
     */
    private Float scale = 0.18f;
    /**
     * Index
     */
    private int index = -1;
    /**
     * Watermark name
     */
    private String watermarkName;
    /**
     * Constructor
     */
    public WatermarkConfig() {
        AnimatorApplication applicationContext = (AnimatorApplication)AnimatorApplication.getAppContext();
        WaterMarkSettings watermarkSettings = applicationContext.getApplicationInstance().getSettings().waterMarkSettings;
        // The asset is read only when the app settings carry no watermark settings.
        if (watermarkSettings == null) {
            String json = null;
            try {
                InputStream inputStream = applicationContext.getResources().getAssets().open("watermark.json");
                json = AppUtils.readStreamToString(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the asset could not be read, json stays null and Gson's fromJson returns null.
            // That leaves the defaults: x and y at 0 and scale at 0.18.
            watermarkSettings = new Gson().fromJson(json, WaterMarkSettings.class);
        }
        if (watermarkSettings != null) {
            x = watermarkSettings.getX();
            y = watermarkSettings.getY();
            // get(0) requires at least one watermark entry, and only that first entry is read.
            watermarkName = watermarkSettings.getWatermarks().get(0).getWatermarkName();
            scale = watermarkSettings.getWatermarks().get(0).getWaterMarkScale();
        }
    }

    /**
     * Changes index
     * @param index new index
     */
    public void setIndex(int index) {
        this.index = index;
        ProjectManager.getInstance().markDirty();
    }

    /**
     * @return index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Changes watermark name
     * @param watermarkName new name
     */
    public void setWatermarkName(String watermarkName) {
        this.watermarkName = watermarkName;
        ProjectManager.getInstance().markDirty();
    }

    /**
     * Changes watermark scale
     * @param scale new scale
     */
    public void setScale(Float scale) {
        this.scale = scale;
    }

    /**
     * @return watermark x coordinate
     */
    public Float getX() {
        return x;
    }

    /**
     * @return watermark y coordinate
     */
    public Float getY() {
        return y;
    }

    /**
     * @return watermark name
     */
    public String getWatermarkName() {
        return watermarkName;
    }

    /**
     * @return watermark scale
     */
    public Float getScale() {
        return scale;
    }

    /**
     * Sets scale to the last watermark in the app settings whose name equals name, or to 0.18 when
     * none matches; a name absent from the list therefore resets scale to 0.18. Without app
     * settings, scale is left unchanged, and the bundled asset is not consulted here.
     */
    public void updateScaleFor(String name) {
        AnimatorApplication applicationContext = (AnimatorApplication)AnimatorApplication.getAppContext();
        WaterMarkSettings watermarkSettings = applicationContext.getApplicationInstance().getSettings().waterMarkSettings;
        if (watermarkSettings != null) {
            float match = 0.18f;
            for (WaterMarkSettings.WatermarkData watermark : watermarkSettings.getWatermarks()) {
                if (watermark.getWatermarkName().equals(name)) {
                    match = watermark.getWaterMarkScale();
                }
            }
            scale = match;
        }
    }
}
