/*
 * Matches the running device against a fixed table of manufacturer and model pairs, comparing both
 * in lower case, and caches the match once in currentDevice when the class loads; any unlisted
 * device resolves to UNKNOWN.
 */
package com.renlenex.common.util;

import android.os.Build;

public enum DeviceModel {
    MOTOROLA_XT1053("motorola", "xt1053"),
    AMAZON_KFTHWI("amazon", "kfthwi"),
    /**
     * Its null fields keep it out of the match loop, so it is returned only as the fallback.
     */
    UNKNOWN(null, null);

    public final static DeviceModel currentDevice = getCurrentDevice();

    private final String manufacturer;
    private final String model;

    DeviceModel(String manufacturer, String model) {
        this.manufacturer = manufacturer;
        this.model = model;
    }

    private static DeviceModel getCurrentDevice() {
        for (DeviceModel model : DeviceModel.values()) {
            if (model.manufacturer != null && model.model != null && model.manufacturer.equals(Build.MANUFACTURER.toLowerCase()) && model.model.equals(Build.MODEL.toLowerCase())) {
                return model;
            }
        }
        return UNKNOWN;
    }
}
