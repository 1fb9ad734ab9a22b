/*
 * Holds a US-locale String.format wrapper, and the private constructor prevents instances.
 */
package garteto.ap;

import java.util.Locale;

public final class Util
{
    private Util() {
    }

    /**
     * Formats with the US locale, so names come out the same whatever the device language.
     */
    public static String format(final String format, final Object... args) {
        return String.format(Locale.US, format, args);
    }
}
