/*
 * Holds the header that Gson serializes at the top of each uploaded batch, with wire keys given by
 * the SerializedName annotations. AnalyticsManager.fillPayload fills it through the setters, and
 * the class has no getters. Boxed fields such as userId and debug stay null until set, and with
 * Gson's default settings null fields are left out of the JSON.
 */
package com.renlenex.analytics.services;

import com.google.gson.annotations.SerializedName;
import com.renlenex.analytics.Experiment;

import java.util.List;

public class AnalyticsRequest {
    @SerializedName("app") private String app;
    @SerializedName("device_id") private String deviceId;
    @SerializedName("user_id") private Long userId;
    /**
     * Serialized under key v; fillPayload puts the SDK version string here.
     */
    @SerializedName("v") private String protocolVersion;
    @SerializedName("session_id") private String sessionId;
    @SerializedName("country_code") private String countryCode;
    @SerializedName("language_code") private String languageCode;
    /**
     * Boolean rather than boolean so it can stay null; fillPayload only ever sets it to true, in
     * debug mode.
     */
    @SerializedName("debug") private Boolean debug;
    @SerializedName("timezone") private String timezone;
    /**
     * Key version holds the app's version code as text, separate from the v key.
     */
    @SerializedName("version") private String appVersion;
    @SerializedName("platform") private String platform;
    @SerializedName("market") private String market;
    @SerializedName("segments") private List<String> segments;
    @SerializedName("experiments") private List<Experiment> experiments;
    @SerializedName("advertising_id") private String advertisingId;

    public void setApp(String app) {
        this.app = app;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDebug(boolean debugMode) {
        this.debug = debugMode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setExperiments(List<Experiment> experiments) {
        this.experiments = experiments;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSegments(List<String> segments) {
        this.segments = segments;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }
}
