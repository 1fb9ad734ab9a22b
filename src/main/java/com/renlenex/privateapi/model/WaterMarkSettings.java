/*
 * Gson model for watermark placement: x and y default to 1.0, and each entry carries a scale and a
 * name. The entry list stays null when "data" is absent.
 */
package com.renlenex.privateapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WaterMarkSettings {

    public static WaterMarkSettings emptyWaterMarkSettings = new WaterMarkSettings();

    @SerializedName("x")
    private float x = 1.0f;

    @SerializedName("y")
    private float y = 1.0f;

    @SerializedName("data")
    private ArrayList<WatermarkData> watermarks;

    @Override
    public String toString() {
        return super.toString();
    }

    public Float getX() {
        // The primitive float is boxed, so this getter never returns null.
        return this.x;
    }

    public Float getY() {
        return this.y;
    }

    public ArrayList<WatermarkData> getWatermarks() {
        return watermarks;
    }

    public class WatermarkData {

        public Float getWaterMarkScale() {
            // Unlike x and y this has no default, so it is null when "scale" is missing.
            return waterMarkScale;
        }

        public String getWatermarkName() {
            return watermarkName;
        }
        
        @SerializedName("scale")
        private Float waterMarkScale;

        @SerializedName("watermark_name")
        private String watermarkName;
    }
}
