/*
 * Gson model for one cross-promotion entry. Every field starts as an empty string, so keys missing
 * from the JSON leave "" rather than null.
 */
package com.renlenex.privateapi.model;

import com.google.gson.annotations.SerializedName;

public class CrossPromotionItem {

    /**
     * A shared default instance with all fields empty.
     */
    public static final CrossPromotionItem emptyCROSS_PROMOTION_ITEMItem = new CrossPromotionItem();

    @SerializedName("title")
    public String title = "";

    @SerializedName("text")
    public String text = "";

    @SerializedName("button_text")
    public String buttonText = "";

    @SerializedName("icon_url")
    public String iconUrl = "";

    @SerializedName("action_url")
    public String actionUrl = "";

    @SerializedName("bundle_id")
    public String bundleId = "";

    @Override
    public String toString() {
        // Delegates to Object's version, so the output shows only the class name and hash.
        return super.toString();
    }
}
