/*
 * Builds request handlers that parse a response body as JSON into the given class, using the
 * shared Gson instance.
 */
package com.renlenex.privateapi.parsers;

import com.renlenex.common.request.HttpResponseAdapter;

import garteto.util.AnalyticsGsonFactory;
import garteto.ak.RequestHandler;

public class ResponseParserFactory {

    public static <T> RequestHandler<T> createSimpleResponseParser(final Class<T> clazz) {
        return new RequestHandler<T>() {
            @Override
            public T handle(HttpResponseAdapter response) throws Exception {
                // Parse errors propagate as exceptions from handle to the caller.
                return AnalyticsGsonFactory.getGson().fromJson(response.getText(), clazz);
            }
        };
    }

}
