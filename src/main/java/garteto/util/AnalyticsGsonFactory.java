/*
 * Lazily builds two shared Gson instances with the same settings: upper-camel-case field names, a
 * date pattern ending in a literal Z, NaN and infinity allowed, no HTML escaping, and Doubles
 * written as integers when they have no fractional part. getExposedGson also skips every field
 * that lacks @Expose.
 */
package garteto.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AnalyticsGsonFactory {
    /**
     * Public and non-final; a change affects only instances built afterwards, because each Gson
     * keeps the pattern it was created with.
     */
    public static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static Gson gson = null;
    private static Gson exposedGson = null;

    @SuppressWarnings("unused")
    private static Gson plainGson = null;

    public static Gson getGson() {
        if (gson == null) {
            // UPPER_CAMEL_CASE turns a field named userId into the JSON key UserId.
            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .setDateFormat(dateFormat)
                    .serializeSpecialFloatingPointValues()
                    .disableHtmlEscaping()
                    .registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
                        @Override
                        public JsonElement serialize(Double src, Type type,
                                                     JsonSerializationContext context) {
                            return serializeDouble(src, type, context);
                        }

                        // Whole numbers are written without a fractional part
                        public JsonElement serializeDouble(Double src, Type type,
                                                           JsonSerializationContext context) {
                            // For 3.0, longValue is 3 and the values compare equal, so it is
                            // written as 3, while 3.5 stays 3.5. NaN (longValue 0) and infinity
                            // (longValue Long.MAX_VALUE) fail the comparison and take the
                            // floating-point path.
                            if (src == src.longValue())
                                return new JsonPrimitive(src.longValue());
                            return new JsonPrimitive(src);
                        }
                    }).create();
        }
        return gson;
    }

    public static Gson getExposedGson() {
        if (exposedGson == null) {
            // Same configuration as getGson plus excludeFieldsWithoutExposeAnnotation, so only
            // @Expose fields are written or read.
            exposedGson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .excludeFieldsWithoutExposeAnnotation()
                    .setDateFormat(dateFormat)
                    .serializeSpecialFloatingPointValues()
                    .disableHtmlEscaping()
                    .registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
                        @Override
                        public JsonElement serialize(Double src, Type type, JsonSerializationContext context) {
                            return serializeDouble(src, type, context);
                        }

                        public JsonElement serializeDouble(Double src, Type type, JsonSerializationContext context) {
                            // Same whole-number rule as in getGson: 2.0 is written as 2.
                            if (src == src.longValue())
                                return new JsonPrimitive(src.longValue());
                            return new JsonPrimitive(src);
                        }


                    }).create();
        }
        return exposedGson;
    }
}
