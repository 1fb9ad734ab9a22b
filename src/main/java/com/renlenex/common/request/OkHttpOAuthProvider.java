package com.renlenex.common.request;

import oauth.signpost.AbstractOAuthProvider;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.http.HttpResponse;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * {@link oauth.signpost.OAuthProvider} implementation for client using OkHttp to talk to the service
 * provider.
 */
public class OkHttpOAuthProvider extends AbstractOAuthProvider {

    /**
     * Transient, so Java serialization of the provider leaves it out; after deserialization it is
     * null until setOkHttpClient is called again.
     */
    private transient OkHttpClient okHttpClient;

    public OkHttpOAuthProvider(String requestTokenEndpointUrl, String accessTokenEndpointUrl,
                               String authorizationWebsiteUrl) {
        super(requestTokenEndpointUrl, accessTokenEndpointUrl, authorizationWebsiteUrl);

        this.okHttpClient = new OkHttpClient();
    }

    public OkHttpOAuthProvider(String requestTokenEndpointUrl, String accessTokenEndpointUrl,
                               String authorizationWebsiteUrl, OkHttpClient okHttpClient) {
        super(requestTokenEndpointUrl, accessTokenEndpointUrl, authorizationWebsiteUrl);

        // The client is stored as given; a null client is not checked here and only fails when
        // sendRequest runs.
        this.okHttpClient = okHttpClient;
    }

    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    @Override
    protected HttpRequest createRequest(String endpointUrl) throws Exception {
        okhttp3.Request okHttpRequest =
                new okhttp3.Request.Builder().url(endpointUrl).build();
        return new Request<Object>(okHttpRequest);
    }

    /**
     * The unwrapped object is cast back to an OkHttp Request; requests made by createRequest
     * always satisfy that cast.
     */
    @Override
    protected HttpResponse sendRequest(HttpRequest request) throws Exception {
        // Execute the request.
        Response okHttpResponse =
                okHttpClient.newCall((okhttp3.Request) request.unwrap()).execute();

        // Wrap the response.
        return new HttpResponseAdapter(okHttpResponse);
    }
}
