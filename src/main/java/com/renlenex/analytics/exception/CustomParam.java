/*
 * Has no fields; CrashLog uses it as the element type of its custom parameter list.
 */
package com.renlenex.analytics.exception;

public class CustomParam {

    public CustomParam() {

    }

}
