/*
 * Declares the Retrofit calls for a remote photo service. getToken posts form fields to
 * oauth2/token and returns a Token. uploadPhoto posts a multipart body to files, with the token
 * passed as a query parameter, and returns an UploadResponse.
 */
package com.renlenex.animator.share.api.service;

import com.renlenex.animator.share.api.model.Token;
import com.renlenex.animator.share.api.model.UploadResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * A simple retrofit interface for the photos API.
 */


public interface PhotosApiService {

    /**
     * The quotes inside the part name make the Content-Disposition header carry a filename of
     * myFile.gif next to the field name file.
     */
    @POST("files")
    @Multipart
    Call<UploadResponse> uploadPhoto(@Part("file\"; filename=\"myFile.gif\" ") RequestBody photoBody, @Query("token") String token);

    @POST("oauth2/token")
    @FormUrlEncoded
    Call<Token> getToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String secret,
            @Field("grant_type") String grantType,
            @Field("scope") String scope
    );
}
