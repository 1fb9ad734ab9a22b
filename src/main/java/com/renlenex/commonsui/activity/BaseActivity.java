/*
 * Base activity that asks the application instance to load settings when it resumes with a network
 * connection, until one request has succeeded. The settingsChecked flag ties the steps together:
 * onResume reads it, the request callback writes it, and the saved-instance bundle carries it
 * across recreation under the key "cloudSettingsChecked".
 */
package com.renlenex.commonsui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.renlenex.common.request.Request;
import com.renlenex.common.util.NetworkUtils;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.Settings;

import garteto.am.ApplicationProvider;
import garteto.callback.RequestCallback;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set to true only by a successful response; failure or cancellation leaves it false, so the
     * next onResume asks again.
     */
    protected boolean settingsChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is restored only when a saved bundle carries the key; a fresh start keeps
        // false.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("cloudSettingsChecked")) {
                settingsChecked = savedInstanceState.getBoolean("cloudSettingsChecked");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!settingsChecked) {
            // When offline nothing is requested and no retry is scheduled; the next onResume with
            // a connection tries again.
            if (NetworkUtils.hasActiveConnection(this)) {
                requestSettings();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads, so recreating the activity after a
        // success does not request the settings again.
        outState.putBoolean("cloudSettingsChecked", settingsChecked);
    }

    protected void requestSettings() {
        PABaseApplicationInstance.getInstance().initSettings(new RequestCallback() {
            @Override
            public void onSuccess(Object data, Request request) {
                handleSettings((Settings) data, request);
            }

            @Override
            public void onProgressUpdate(Integer... progress) {
                // nothing to do.
            }

            @Override
            public void onFailure(Exception exception, Request request) {
                settingsChecked = false;
            }

            @Override
            public void onCancelRequest(Request request) {
                settingsChecked = false;
            }

            // Runs on success: it marks the application instance's values as changed, then sets
            // the flag so later resumes skip the request.
            public void handleSettings(Settings settings, Request<Settings> request) {
                // mark the application settings as changed
                ((ApplicationProvider) getApplicationContext()).getApplicationInstance().setValueChanged();
                settingsChecked = true;
            }
        });
	}
}
