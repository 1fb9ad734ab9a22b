/*
 * Forces a sensor-driven portrait orientation and a fullscreen window for every Animator screen
 * before the shared base setup runs.
 */
package com.renlenex.animator.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.renlenex.commonsui.activity.BaseActivity;

/**
 * Base Activity class for all Activities of Animator.
 */
public class AnimatorBaseActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Orientation and fullscreen flags are applied before the base class's onCreate, so they
        // are already in place during whatever setup it does.
        super.onCreate( savedInstanceState );
    }
}
