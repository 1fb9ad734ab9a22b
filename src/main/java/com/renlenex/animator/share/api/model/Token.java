/*
 * Gson target for the token response; only the access_token key is mapped and other JSON keys are
 * ignored.
 */
package com.renlenex.animator.share.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of the photos API's oauth2/token request.
 */
public class Token {

    @SerializedName("access_token")
    public String accessToken;
}
