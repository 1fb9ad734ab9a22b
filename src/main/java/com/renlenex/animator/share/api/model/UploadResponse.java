/*
 * Gson fills the private url field from the JSON "url" key by reflection, and getUrl is the only
 * way to read it.
 */
package com.renlenex.animator.share.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of the photos API's files upload: where the uploaded file can be seen.
 */
public class UploadResponse {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
