/*
 * The constructor reads the device id from private preferences, or creates and saves one, and then
 * registers the object so getInstance() stops returning null. Cloud settings flow in through
 * initSettings, which builds a fresh CloudSettingsController for each call and tags it with the
 * device id. The replies land in the volatile settings field through setSettings. The constructor
 * must run before anything calls getInstance().
 */
package com.renlenex.privateapi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.renlenex.privateapi.controllers.CloudSettingsController;
import com.renlenex.privateapi.model.Settings;

import java.util.UUID;

import garteto.callback.RequestCallback;

/**
 * Process-wide holder of the application context, the device id, the market and the cloud
 * settings. The Application creates it once in onCreate; everything else reaches it through
 * getInstance().
 */
public class PABaseApplicationInstance {

    private static final String PREFERENCES_NAME = "pa_base_application_instance";
    private static final String PREFERENCE_KEY_DEVICE_ID = "device_id";

    /**
     * The store the cloud settings are asked for.
     */
    public static String market = "google";

    private static PABaseApplicationInstance instance;

    private final Context context;
    private final String deviceId;
    /**
     * Settings.emptySettings until the first settings response arrives, so readers never get null.
     */
    private volatile Settings settings = Settings.emptySettings;
    /**
     * Only the first settings request of the process is sent as the app startup request.
     */
    private boolean settingsRequested;

    /**
     * Registers the new object as the process instance. The device id is created on the first
     * start and kept in preferences, so it stays the same across starts.
     */
    public PABaseApplicationInstance(Application application) {
        context = application.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String storedId = preferences.getString(PREFERENCE_KEY_DEVICE_ID, null);
        if (storedId == null) {
            storedId = UUID.randomUUID().toString();
            // apply() writes to disk in the background, so the constructor does not wait on
            // storage, and the in-memory preferences already hold the id.
            preferences.edit().putString(PREFERENCE_KEY_DEVICE_ID, storedId).apply();
        }
        deviceId = storedId;
        // The static field points at the newest object, so building a second one would replace it.
        instance = this;
    }

    public static PABaseApplicationInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        // The field is volatile, so readers on other threads see the new settings without taking a
        // lock.
        this.settings = settings;
    }

    /**
     * Told when new settings have arrived. Nothing in the app reads such a mark, so none is kept.
     */
    public void setValueChanged() {
    }

    /**
     * Asks the settings server for the cloud settings. Each call sends its own request, tagged with
     * the device id; the result is stored here before the callback hears of it.
     */
    public synchronized void initSettings(RequestCallback<Settings> callback) {
        // Only the first call of the process passes true here: the first call passes true and
        // every later call passes false.
        CloudSettingsController controller = new CloudSettingsController(null, !settingsRequested);
        // This is set under the method's lock, so two calls made at the same time cannot both be
        // sent as the startup request.
        settingsRequested = true;
        controller.setRequestCallback(callback);
        controller.setUid(deviceId);
        controller.doRequest();
    }
}
