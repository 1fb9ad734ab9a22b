/*
 * A concrete crash-report activity: it declares ExceptionActivityWrapper and inherits all its
 * behavior from SimpleExceptionActivity.
 */
package com.renlenex.animator.ui.activity;

import android.os.Bundle;

import com.renlenex.privateapi.exceptions.ExceptionActivityWrapper;

public class ExceptionReportActivity extends SimpleExceptionActivity implements ExceptionActivityWrapper {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
