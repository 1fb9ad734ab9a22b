/*
 * Builds one shared Gson on first request and returns it on every later call; the analytics
 * utilities use it to turn objects into JSON for logging and for the stored location data. Field
 * names are written in upper camel case, dates use DATE_FORMAT, NaN and infinities are allowed,
 * HTML characters are left unescaped, and boxed Double values go through a custom serializer.
 */
package garteto.analytics;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonHelper {

    /**
     * Millisecond pattern ending in a literal 'Z'.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static Gson gson;

    static {
        gson = null;
    }

    public static Gson getGson() {
        if (gson != null) {
            return gson;
        }

        // With UPPER_CAMEL_CASE a field named countryCode is written as "CountryCode".
        return gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .setDateFormat(DATE_FORMAT)
                .serializeSpecialFloatingPointValues()
                .disableHtmlEscaping()
                .registerTypeAdapter(Double.class, new JsonSerializer<Double>() {

                    @Override
                    public JsonElement serialize(Double o, Type type, JsonSerializationContext jsonSerializationContext) {
                        return serializeDouble(o, type, jsonSerializationContext);
                    }

                    // whole-number doubles are written without a fractional part
                    public JsonElement serializeDouble(Double src, Type typeOfSrc, JsonSerializationContext context) {
                        // 3.0 equals its long value 3 and is written as 3, while 2.5 stays 2.5;
                        // NaN and infinities fail this test and stay doubles, which
                        // serializeSpecialFloatingPointValues permits.
                        if (src == src.longValue())
                            return new JsonPrimitive(src.longValue());
                        return new JsonPrimitive(src);
                    }
                })
                .create();
    }
}
