/*
 * Holds the one charset constant, and the private constructor prevents any instance of this class.
 */
package com.renlenex.common.util;

import java.nio.charset.Charset;

/**
 * The character set used to encode request text, such as query values.
 */
public final class Encoding {
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    private Encoding() {
    }
}
