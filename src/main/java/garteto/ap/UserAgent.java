/*
 * Supplies a fixed user agent string; every call returns the same constant.
 */
package garteto.ap;

public final class UserAgent
{
    public static String userAgent() {
        return "okhttp/3.8.0";
    }
}
