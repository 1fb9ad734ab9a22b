/*
 * Builds a GET request for the settings endpoint through a lazily created shared instance that
 * holds the base URL, backup URL and API key. The settings call adds query parameters, sets the
 * backup URL as the fallback and a timeout of 5, then passes the request to RequestManager2 when a
 * callback is given. The caller gets the request id back either way.
 */
package com.renlenex.privateapi;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.renlenex.common.request.Request;
import com.renlenex.common.request.RequestManager2;
import com.renlenex.privateapi.model.Settings;
import com.renlenex.privateapi.parsers.ResponseParserFactory;

import garteto.callback.RequestCallback;

public class RequestBuilder {
    private static final String GET_SETTINGS = "settings";
    private static RequestBuilder instance = null;
    /**
     * Stays "0" if the package lookup fails; it is only read on the first getInstance call.
     */
    static String versionCode = "0";
    private String apiBackupUrl;
    private String apiBaseUrl;
    private String apiKey;

    public static RequestBuilder getInstance() {
        if (instance == null) {
            instance = new RequestBuilder("https://api.service.example/");
            try {
                versionCode = String.valueOf(PABaseApplicationInstance.getInstance().getContext().getPackageManager().getPackageInfo(PABaseApplicationInstance.getInstance().getContext().getPackageName(), 128).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    private RequestBuilder(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        // The backup URL equals the base URL until setApiBackupUrl changes it.
        this.apiBackupUrl = this.apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public void setApiBackupUrl(String apiBackupUrl) {
        this.apiBackupUrl = apiBackupUrl;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKeyParamStr(String symb) {
        // Uses its argument, not the stored apiKey: "abc" gives "?key=abc", while null or "" gives
        // "?".
        return !TextUtils.isEmpty(symb) ? "?key=" + symb : "?";
    }

    public int settings(String app, String market, String segments, String tag, RequestCallback<Settings> callback, int maxRetries, long contentLength, boolean onAppStartup) {
        Request settingsRequest = new Request(this.apiBaseUrl + GET_SETTINGS, ResponseParserFactory.createSimpleResponseParser(Settings.class), "GET");
        settingsRequest.addQueryParam("app", app);
        settingsRequest.addQueryParam("market", market);
        settingsRequest.addQueryParam("platform", "android");
        settingsRequest.setContentLength(contentLength);
        settingsRequest.setMaxRetries(maxRetries);
        // Sent as "type" only when non-null; onAppStartup is added only when true.
        if (segments != null) {
            settingsRequest.addQueryParam("type", segments);
        }
        if (onAppStartup) {
            settingsRequest.addQueryParam("onAppStartup", "true");
        }
        // Both URLs are built from the current fields, so with no setter calls the primary and
        // fallback URLs are the same.
        settingsRequest.setUrl(this.apiBaseUrl + GET_SETTINGS);
        settingsRequest.setFallbackUrl(this.apiBackupUrl + GET_SETTINGS);
        settingsRequest.setTimeout(5);
        handleRequest(settingsRequest, tag, callback);
        // The id is returned even when a null callback means the request was never enqueued.
        return settingsRequest.getRequestId();
    }

    // Requests without a callback are not enqueued.
    private <T> void handleRequest(Request<T> request, String tag, RequestCallback<T> callback) {
        if (callback != null) {
            RequestManager2.getInstance().enqueue(request, tag, callback);
        }
    }
}
