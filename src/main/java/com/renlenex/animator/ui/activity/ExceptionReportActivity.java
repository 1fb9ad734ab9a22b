package com.renlenex.animator.ui.activity;

import android.os.Bundle;

/**
 * Concrete crash screen. It adds nothing to SimpleExceptionActivity's behaviour.
 */
public class ExceptionReportActivity extends SimpleExceptionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
