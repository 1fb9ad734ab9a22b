package com.renlenex.common.request;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

/**
 * {@link oauth.signpost.OAuthConsumer} implementation for client using OkHttp to talk to the
 * service provider.
 * <p/>
 * This consumer expects {@link okhttp3.Request} objects to be signed.
 */
public class OkHttpOAuthConsumer extends AbstractOAuthConsumer {

    public OkHttpOAuthConsumer(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    @Override
    protected HttpRequest wrap(Object request) {
        // Anything other than an OkHttp Request, including null, is rejected with
        // IllegalArgumentException before signing starts.
        if (!(request instanceof okhttp3.Request)) {
            throw new IllegalArgumentException(
                    "This consumer expects requests of type " + okhttp3.Request.class.getCanonicalName());
        }
        return new Request<Object>((okhttp3.Request) request);
    }
}
