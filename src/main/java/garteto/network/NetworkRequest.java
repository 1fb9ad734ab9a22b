/*
 * Describes one call for NetworkClient: the URL, optional headers, a body that only post sends,
 * and the cache policy that only get applies.
 */
package garteto.network;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;

public class NetworkRequest {
    private String url = "";
    private Object body;
    private Map<String, String> headers;
    private CacheControl cacheControl;

    public NetworkRequest(String url) {
        this.url = url;
        // The default max-age of zero makes any cached response count as stale, so a GET is
        // checked with the server before cached data is used.
        cacheControl = new CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build();
    }

    public void disableCache() {
        cacheControl = CacheControl.FORCE_CACHE;
    }

    public CacheControl getCacheControl() {
        return cacheControl;
    }

    public void setBody(Object body) {
        if (this.body == null) {
            this.body = new ArrayList<>();
        }
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The map is stored as given, so later changes to it show up in the request when it is sent.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Object getBody() {
        return body;
    }

}
