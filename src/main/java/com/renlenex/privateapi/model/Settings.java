/*
 * Gson model for the remote settings payload. It holds update flags, a market link, onboarding
 * count, cross-promotion items, stickers and watermark settings. Getters turn absent values into
 * safe defaults where they can.
 */
package com.renlenex.privateapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Settings {
    /**
     * A shared instance carrying only the field defaults.
     */
    public static final Settings emptySettings = new Settings();

    @SerializedName("version")
    public float version = 1.0f;

	/**
	 * The flag is boxed so an absent key stays null; the is* getters then report false.
	 */
	@SerializedName("use_feature_update_required")
	public Boolean useFeatureUpdateRequired;

	@SerializedName("use_feature_update_available")
	public Boolean useFeatureUpdateAvailable;

    @SerializedName("market_url")
	public String marketUrl;
	
    @SerializedName("on_boarding_play_count")
    public int onBoardingPlayCount = 2;

    /**
     * This stays null when the key is absent; getCrossPromotionItems returns it unchanged.
     */
    @SerializedName("crosspromo")
    public ArrayList<CrossPromotionItem> crossPromotionItems;

    @SerializedName("stickers")
    public Stickers remoteStickers;

    @SerializedName("watermark")
    public WaterMarkSettings waterMarkSettings;

    public boolean isFeatureUpdateAvailable() {
    	return useFeatureUpdateAvailable != null ? useFeatureUpdateAvailable : false;
    }

    public boolean isFeatureUpdateRequired() {
    	return useFeatureUpdateRequired != null ? useFeatureUpdateRequired : false;
    }
    
    public float getVersion() {
    	return this.version;
    }

    public String getMarketUrl() {
    	// Null becomes "", so callers never receive null from this getter.
    	return this.marketUrl==null ? "" : this.marketUrl;
    }
	
    public int getOnBoardingPlayCount() {
        return this.onBoardingPlayCount;
    }
    
    public ArrayList<CrossPromotionItem> getCrossPromotionItems()
    {
        return crossPromotionItems;
    }
    
    @Override
    public String toString() {
        // Only the version, the update flags and the market URL are printed; for example, a
        // missing market_url shows as "market_url: null" here.
        return "version: "
                + this.version
                + " , update_required: "
                + this.useFeatureUpdateRequired
                + " , update_available: "
                + this.useFeatureUpdateAvailable
                + " , market_url: "
                + this.marketUrl
                ;
    }
}
