/*
 * Runs as an Android service that holds remote analytics settings, experiments and segments,
 * tracks foreground and background sessions, and records app, device, country and install
 * attributes through PAanalytics. onCreate starts three flows: a plain settings download; a
 * device-ID lookup that then runs the headered settings fetch and the install/update check; and a
 * background job that looks up location and connects a Google API client to refine the country
 * code. Accepted settings are applied by applyRemoteConfig and exposed to bound clients through
 * the binder, whose listeners learn availability through notifySettingsChanged. "app_started" and
 * "app_stopped" commands are paired by counters, and timestamps in shared preferences decide when
 * a new session id and "app_open" event are produced.
 */
package com.renlenex.analytics.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.analytics.exception.CrashReporter;

import bolts.Continuation;
import bolts.Task;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonHelper;
import garteto.network.LocationResponse;
import garteto.network.NetworkClient;
import garteto.network.NetworkRequest;
import garteto.network.ResponseCallback;
import garteto.service.SettingsAvailabilityListener;
import garteto.service.SettingsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Background service holding analytics configs and settings
 */
public final class PAanalyticsService extends Service {
    public static final String TAG = PAanalyticsService.class.getSimpleName();
    /**
     * Milliseconds the app must stay in the background before a return starts a new session
     * (600000 is ten minutes); log.session_timeout in the settings replaces it.
     */
    private long sessionTimeout = 600000L;
    private SharedPreferences prefs;
    /**
     * True until the first onAppForeground in this service instance; while true, "app_started"
     * logs app_open itself and the session-timeout path does not.
     */
    private boolean firstLaunch = true;
    /**
     * Counts of start and stop commands; the app is treated as backgrounded only when they are
     * equal, e.g. two starts then one stop stays in the foreground, and the second stop calls
     * onAppBackground.
     */
    private long foregroundCount;
    private long backgroundCount;
    private String languageCode;
    private List<String> segments = new ArrayList<>();
    /**
     * Trackable experiments only, rebuilt by indexExperiments; null until settings containing
     * experiments arrive, so the binder's getExperiments can return null.
     */
    private List<Experiment> experiments;
    /**
     * Maps each settings key to the experiment that lists it, so that hasSetting can record
     * participation when that key is read.
     */
    private Map<String, Experiment> experimentsByKey = new HashMap<>();
    private JsonParser jsonParser = new JsonParser();
    /**
     * The last accepted settings object; null until a download with status "success" is applied.
     */
    private JsonObject settings;
    /**
     * Null until the first availability notification, then the last value sent, which
     * registerListener replays to listeners that register afterwards.
     */
    private Boolean settingsChanged;
    private List<SettingsAvailabilityListener> settingsListeners = new ArrayList<>();
    private Gson gson;
    private String sessionId;
    private String countryCode;
    private GoogleApiClient apiClient;
    private String deviceId;
    private String packageName;
    private String versionName;
    private int versionCode;
    private long firstInstallTime;
    private long lastUpdateTime;

    /**
     * Keeps languageCode current after a locale change, so later settings fetches send the new
     * Language-Code header; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            languageCode = AnalyticsUtils.getLanguage(getApplicationContext());
        }
    };

    /**
     * Returned from onBind; each typed getter checks hasSetting first, so a missing key yields
     * null, 0 or false, and reading a key linked to an experiment records participation in it.
     */
    private final SettingsService.SettingsServiceStub binder = new SettingsService.SettingsServiceStub() {
        @Override
        public String getVersion() throws RemoteException {
            // Hands out the session id, creating one if none exists yet, which can block until the
            // device id is known.
            return getSessionId(false);
        }

        @Override
        public List<Experiment> getExperiments() throws RemoteException {
            return experiments;
        }

        @Override
        public String getString(String key) throws RemoteException {
            // getAsString gives the raw string value, while getText below returns the element's
            // JSON text, so strings keep their quotes and nested objects or arrays come back
            // serialized.
            return hasSetting(key) ? settings.get(key).getAsString() : null;
        }

        @Override
        public String getText(String key) throws RemoteException {
            return hasSetting(key) ? settings.get(key).toString() : null;
        }

        @Override
        public int getInt(String key) throws RemoteException {
            return hasSetting(key) ? settings.get(key).getAsInt() : 0;
        }

        @Override
        public long getLong(String key) throws RemoteException {
            return hasSetting(key) ? settings.get(key).getAsLong() : 0;
        }

        @Override
        public boolean getBoolean(String key) throws RemoteException {
            return hasSetting(key) && settings.get(key).getAsBoolean();
        }

        @Override
        public boolean isEnabled() throws RemoteException {
            // Reports true only while no settings object has been accepted.
            return settings == null ? true : false;
        }

        @Override
        public void registerListener(SettingsAvailabilityListener listener) throws RemoteException {
            // The listener is kept for later notifications and, if availability is already known,
            // told at once, so it does not matter whether it registers before or after the fetch
            // completes.
            if (listener != null) {
                settingsListeners.add(listener);
                if (settingsChanged != null) {
                    listener.onAvailabilityChanged(settingsChanged);
                }
            }
        }

        @Override
        public List<String> getKeys() throws RemoteException {
            // Returns the segment list from the settings, or the initial empty list before any
            // segments arrive.
            return segments;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.gson = GsonHelper.getGson();
        // Runs the plain settings download off the main thread; it installs settings only while
        // none are held, so the headered fetch started below replaces it whenever that one
        // succeeds.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                loadSettings();
            }
        });
        
        prefs = getApplicationContext().getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        languageCode = AnalyticsUtils.getLanguage(getApplicationContext());
        countryCode = AnalyticsUtils.getCountryCode(getApplicationContext());

        // Package data drives install/update detection and the app attributes; on failure the
        // fields keep their defaults (null strings, zeros).
        try {
            packageName = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            firstInstallTime = packageInfo.firstInstallTime;
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtils.log(TAG, e.getMessage());
        }

        // fetchSettings and checkAppVersion send deviceId and read the version fields, so they run
        // only in the continuation after the device-id task finishes.
        final Task<String> deviceIdTask = AnalyticsUtils.getDeviceId(getApplicationContext());

        deviceIdTask.continueWith(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                deviceId = deviceIdTask.getResult();
                fetchSettings();
                checkAppVersion();
                return null;
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);

        registerReceiver(localeReceiver, filter);

        // Location lookup and Google API client setup happen on a background thread, apart from
        // the settings flows.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                updateLocation();
                FlushManager.getInstance(getApplicationContext()).resetState();

                apiClient = new GoogleApiClient.Builder(getApplicationContext())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                AnalyticsUtils.log(TAG, "Google Api client connected");
                                // The last fused location is read only when both fine and coarse
                                // location permissions are granted; otherwise the country code
                                // stays as already resolved.
                                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

                                    // CountryCodeTask gets the current countryCode and the
                                    // location; a non-empty result replaces the field and is
                                    // stored through AnalyticsUtils, then updateCountryCode
                                    // re-reads the stored code and logs it if it differs from the
                                    // saved one.
                                    CountryCodeTask task = new CountryCodeTask(getApplicationContext(), countryCode, new CountryCodeTask.CountryListener() {
                                        @Override
                                        public void onCountryResolved(String code) {
                                            if (code != null && !code.isEmpty()) {
                                                countryCode = code;
                                                AnalyticsUtils.setCountryCode(countryCode, getApplicationContext());
                                                updateCountryCode(false);
                                            }
                                        }
                                    });
                                    task.execute(lastLocation);
                                }
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                AnalyticsUtils.log(TAG, "Google Api client connection suspended");

                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                AnalyticsUtils.log(TAG, "Google Api client connection failed");
                            }
                        }).build();

                // Results arrive through the callbacks above; only onConnected does further work,
                // while suspension and failure are just logged.
                apiClient.connect();
            }
        });

    }

    /**
     * Requests settings with caching disabled and without the device headers; a body with status
     * "success" goes to updateSettings as a non-network update, which takes effect only while no
     * settings are held. A parse failure returns early, and network errors are ignored.
     */
    private void loadSettings() {
        NetworkRequest request = new NetworkRequest("https://settings.editor.example/api/settings");
        request.disableCache();
        NetworkClient networkClient = NetworkClient.getInstance(getApplicationContext());
        networkClient.get(request, new ResponseCallback() {
            @Override
            public void onSuccess(String response, NetworkRequest request) {
                final JsonObject object = parseObject(response);
                if (object == null) {
                    return;
                }
                if (object != null && object.has("status") && "success".equals(object.get("status").getAsString())) {
                    updateSettings(object, false);
                }
            }

            @Override
            public void onError(Exception exception, NetworkRequest request) {

            }
        });
    }

    /**
     * Sends the settings request with headers for the app, device, locale, network type, current
     * experiments, stored segments and country, so the server can choose settings per client. A
     * "success" body replaces the current settings; any other parsed body, or an unparsable one,
     * reports settings unavailable, while a network error does so only if none are held, leaving
     * earlier settings in effect.
     */
    private void fetchSettings() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Editor/3.0");
        headers.put("Accept", "application/editor-3.0+json");
        headers.put("versionCode", String.valueOf(versionCode));
        headers.put("Host", "settings.editor.example");
        headers.put("platform", "android");
        headers.put("Language-Code", languageCode);
        headers.put("network", AnalyticsUtils.getNetworkType(getApplicationContext()));
        headers.put("app", packageName);
        headers.put("os-version", AnalyticsUtils.getOsVersion());
        headers.put("manufacturer", AnalyticsUtils.getManufacturer());
        headers.put("device-model", AnalyticsUtils.getDeviceModel());
        List<Experiment> list = PAanalytics.INSTANCE.getExperiments(getApplicationContext());
        if (list != null && !list.isEmpty()) {
            headers.put("experiments", gson.toJson(list));
        }
        // Segments saved from the previous settings; with nothing stored, Gson returns null for
        // the empty string, so the segments header is left out on a first run.
        List<String> segmentList = gson.fromJson(prefs.getString("segments_service_key", ""), new TypeToken<List<String>>() {
        }.getType());
        if (segmentList != null && !segmentList.isEmpty()) {
            headers.put("segments", gson.toJson(segmentList));
        }
        headers.put("deviceid", deviceId);
        headers.put("market", PAanalytics.INSTANCE.getMarket());
        // Sent as 1 for large screens and 0 otherwise.
        headers.put("is-tablet", String.valueOf(AnalyticsUtils.isLargeScreen(getApplicationContext()) ? 1 : 0));
        if (countryCode != null) {
            headers.put("Country-Code", countryCode);
        }
        NetworkRequest request = new NetworkRequest("https://settings.editor.example/api/settings");
        request.setHeaders(headers);
        NetworkClient networkClient = NetworkClient.getInstance(getApplicationContext());
        networkClient.get(request, new ResponseCallback() {
            @Override
            public void onSuccess(String response, NetworkRequest request) {
                JsonObject object = parseObject(response);
                if (object != null && object.has("status") && "success".equals(object.get("status").getAsString())) {
                    updateSettings(object, true);
                } else {
                    notifySettingsChanged(false);
                }
            }

            @Override
            public void onError(Exception exception, NetworkRequest request) {
                if (settings == null) {
                    notifySettingsChanged(false);
                }
            }
        });
    }

    /**
     * The response body as a JSON object, or null, logged and reported as a crash, when it is not
     * one.
     */
    private JsonObject parseObject(String response) {
        try {
            // A JSON value that is not an object fails the cast and takes the same logged and
            // reported path as a syntax error.
            return (JsonObject) jsonParser.parse(response);
        } catch (Exception e) {
            AnalyticsUtils.log(TAG, e.toString());
            CrashReporter.sendCrash(getApplicationContext(), e, true);
            return null;
        }
    }

    private void updateSettings(JsonObject settings, boolean networkUpdate) {
        // A network update always replaces the settings; a non-network one (networkUpdate false)
        // applies only when none are held yet. A null object is ignored in both cases. The
        // parameter shadows the field, hence this.settings for the stored value.
        if (settings != null && (this.settings == null && !networkUpdate || networkUpdate)) {
            AnalyticsUtils.log(TAG, "updating settings from network: " + networkUpdate);
            this.settings = settings;
            applyRemoteConfig();
            // mark settings as available for bound clients
            notifySettingsChanged(true);
        }
    }

    /**
     * Synchronized on the service, so two notifications run one after the other; a RemoteException
     * from one listener is logged and the loop continues with the rest.
     */
    private synchronized void notifySettingsChanged(boolean changed) {
        AnalyticsUtils.log(TAG, "settings changed status:" + changed);
        settingsChanged = changed;
        for (SettingsAvailabilityListener listener : settingsListeners) {
            if (listener != null) {
                try {
                    listener.onAvailabilityChanged(changed);
                } catch (RemoteException e) {
                    AnalyticsUtils.log(TAG, e.toString());
                }
            }
        }
    }

    private void markExperimentParticipated(Experiment experiment) {
        // log participation only once per experiment
        boolean marked = prefs.getBoolean(experiment.getName(), false);
        if (!marked) {
            AnalyticsEvent event = new AnalyticsEvent("_experiment_participate");
            event.putParam("experiment_id", experiment.getName());
            event.putParam("variant", experiment.getVariant());
            PAanalytics.INSTANCE.logEvent(event);
            // Set only after the event is logged, so participation is reported once per experiment
            // name across restarts until the preferences are cleared.
            prefs.edit().putBoolean(experiment.getName(), true).apply();
        }
    }

    /**
     * Pushes each recognised settings section to its consumer; a key that is absent leaves the
     * earlier value in place, e.g. settings without log.session_timeout keep the previous timeout
     * rather than resetting it to 600000.
     */
    private void applyRemoteConfig() {

        if (settings != null) {
            if (settings.has("request_stat_log_url")) {
                AnalyticsManager.setNetworkMonitoringEndpoint(settings.get("request_stat_log_url").getAsString());
            }
            if (settings.has("request_stat_log")) {
                PAanalytics.INSTANCE.setNetworkMonitoringEnabled(settings.get("request_stat_log").getAsBoolean(), false);
            }
            if (settings.has("api")) {
                JsonObject api = settings.getAsJsonObject("api");
                if (api.has("analytics_url")) {
                    AnalyticsManager.setAnalyticsEndpoint(api.get("analytics_url").getAsString());
                }
            }
            if (settings.has("log")) {
                JsonObject jsonObject = settings.get("log").getAsJsonObject();
                if (jsonObject.has("session_timeout")) {
                    // Used as milliseconds by onAppForeground when comparing time spent in the
                    // background.
                    sessionTimeout = jsonObject.get("session_timeout").getAsLong();
                }
                if (jsonObject.has("event_flush_interval")) {
                    long interval = jsonObject.get("event_flush_interval").getAsLong();
                    FlushManager.getInstance(getApplicationContext()).setSendInterval(interval);
                }
                if (jsonObject.has("log_info")) {
                    PAanalytics.INSTANCE.setAnalyticsEnabled(jsonObject.get("log_info").getAsBoolean(), false);
                }
            }
            if (settings.has("segments")) {
                // Replaces the previous segment list and is saved as JSON so the next
                // fetchSettings can send it as the segments header.
                segments = gson.fromJson(settings.get("segments"), new TypeToken<List<String>>() {
                }.getType());
                // store segments for service
                prefs.edit().putString("segments_service_key", gson.toJson(segments)).apply();
            }
            if (settings.has("experiments")) {
                List<Experiment> experiments = gson.fromJson(settings.get("experiments"), new TypeToken<List<Experiment>>() {
                }.getType());
                // indexExperiments runs first and sets each experiment's trackable flag to null,
                // so PAanalytics receives the whole list with that flag cleared.
                indexExperiments(experiments);
                PAanalytics.INSTANCE.setInvolvedExperiments(experiments, false);
            }
        }
    }

    /**
     * Fetch location data when a network is available
     */
    private void updateLocation() {
        // Skipped entirely without a network; a "success" response with a country code is stored
        // through AnalyticsUtils, and countryCode is then re-read from there rather than taken
        // from the response directly.
        if (AnalyticsUtils.isNetworkAvailable(getApplicationContext())) {
            NetworkRequest request = new NetworkRequest("https://api.editor.example/location");
            NetworkClient networkClient = NetworkClient.getInstance(getApplicationContext());
            networkClient.get(request, new ResponseCallback() {
                @Override
                public void onSuccess(String response, NetworkRequest request) {
                    final JsonObject object = parseObject(response);
                    if (object == null) {
                        return;
                    }
                    if (object.has("status") && "success".equals(object.get("status").getAsString())) {
                        LocationResponse info = gson.fromJson(object, LocationResponse.class);
                        if (info != null && info.getLocation() != null && info.getLocation().getCountryCode() != null) {
                            AnalyticsUtils.setLocationData(info.getLocation(), getApplicationContext());
                            countryCode = AnalyticsUtils.getCountryCode(getApplicationContext());
                        }
                    }
                }

                @Override
                public void onError(Exception exception, NetworkRequest request) {
                    AnalyticsUtils.log(TAG, exception.toString());
                }
            });
        }
    }

    /**
     * Builds new collections instead of clearing the old ones, so a binder caller still holding
     * the previous list keeps seeing it unchanged. The settings keys of every experiment are
     * mapped even if it is not trackable, and a key listed by two experiments maps to the later
     * one.
     */
    private void indexExperiments(List<Experiment> experiments) {
        this.experiments = new ArrayList<>();
        this.experimentsByKey = new HashMap<>();
        for (Experiment experiment : experiments) {
            if (experiment.isTrackable()) {
                this.experiments.add(experiment);
            }
            List<String> settings = experiment.getSettings();
            if (settings != null) {
                for (String key : settings) {
                    experimentsByKey.put(key, experiment);
                }
            }
            // Cleared after being read above, so the experiment objects handed on from
            // applyRemoteConfig no longer carry the flag.
            experiment.setTrackable(null);
        }
    }

    /**
     * Track app foreground and background transitions
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a null action or an unrecognised action does nothing.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "app_started":
                    foregroundCount++;
                    // firstLaunch is still true only before the first onAppForeground, so this
                    // logs app_open once per service instance; later opens are logged by the
                    // session-timeout path.
                    if (firstLaunch) {
                        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("app_open"));
                    }
                    onAppForeground();
                    break;
                case "app_stopped":
                    backgroundCount++;
                    // Equal counts mean every start has a matching stop; a stop that leaves an
                    // earlier start unmatched is not treated as going to the background.
                    if (foregroundCount == backgroundCount) {
                        onAppBackground();
                    }
                    break;
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it; a new
        // instance begins with zeroed counters and firstLaunch true.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(localeReceiver);
    }

    /**
     * Check if settings exists by key
     * and note the linked experiment as participated
     *
     * @param key - settings key
     */
    public boolean hasSetting(String key) {
        // Participation is recorded only for keys actually present in the settings; a missing key
        // linked to an experiment records nothing.
        boolean hasSetting = settings != null && settings.has(key);
        if (hasSetting && experimentsByKey != null && experimentsByKey.containsKey(key)) {
            markExperimentParticipated(experimentsByKey.get(key));
        }
        return hasSetting;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Stores the start time only when none is set (0), so repeated starts keep the earliest one. A
     * stored background time means the app is returning: if it stayed away at least sessionTimeout
     * and this is not the first launch, a new session id and app_open follow in the background,
     * e.g. 700000 ms away against 600000 qualifies and 500000 does not. The background mark is
     * then cleared.
     */
    private void onAppForeground() {
        long appStart = prefs.getLong("app_start_timestamp", 0);
        if (appStart == 0) {
            prefs.edit().putLong("app_start_timestamp", System.currentTimeMillis()).apply();
            AnalyticsUtils.log(TAG, "Putting app start time");
        }

        long appBackground = prefs.getLong("app_background_timestamp", 0);
        if (appBackground == 0) {
            // With no background mark there is nothing to measure; the only effect is ending the
            // first-launch state.
            firstLaunch = false;
        } else {
            long sessionTime = System.currentTimeMillis() - appBackground;
            // On the first launch onStartCommand has already logged app_open, so the firstLaunch
            // check prevents a second one.
            if (sessionTime >= sessionTimeout && !firstLaunch) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        getSessionId(true);
                        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("app_open"));
                    }
                });

            }
            prefs.edit().putLong("app_background_timestamp", 0).apply();
            firstLaunch = false;
        }


    }

    /**
     * Records the background time only if none is set, then, if a start time exists, clears it and
     * adds the foreground duration in whole seconds to time_in_app with "$inc". Example: a start
     * at 1000000 ms and a background at 1125500 ms give 125 seconds; anything under one second
     * rounds to 0 and logs nothing.
     */
    private void onAppBackground() {
        long appBackground = prefs.getLong("app_background_timestamp", 0);
        if (appBackground == 0) {
            prefs.edit().putLong("app_background_timestamp", System.currentTimeMillis()).apply();
            AnalyticsUtils.log(TAG, "Putting app background time");
        }
        long appStart = prefs.getLong("app_start_timestamp", 0);
        if (appStart != 0) {
            prefs.edit().putLong("app_start_timestamp", 0).apply();
            AnalyticsUtils.log(TAG, "Clearing app start time");

            AnalyticsUtils.log(TAG, "Tracking time in app");
            long timeInApp = (System.currentTimeMillis() - appStart) / 1000;
            if (timeInApp != 0) {
                Attribute attribute = new Attribute().setName("time_in_app").setType("$inc").setValue(timeInApp);
                PAanalytics.INSTANCE.logAttribute(attribute);
            }
        }

    }


    /**
     * Track app install or update event
     * and general app information
     */
    private void checkAppVersion() {

        // check app version code on each open time
        boolean versionUpdated = false;
        // The default -1 makes a first run always differ from the installed versionCode.
        int oldVersionCode = prefs.getInt("app_version_code", -1);
        // Equal install and update times mean a fresh install, and a later update time means an
        // update; if neither holds, only the stored version code is refreshed.
        if (oldVersionCode != versionCode) {
            // track install date when user installed app
            if (firstInstallTime == lastUpdateTime) {
                logInstallEvent(new AnalyticsEvent("app_install"));
                logAppAttributes();
                versionUpdated = true;
            } else if (firstInstallTime < lastUpdateTime) {
                logUpdateEvent(new AnalyticsEvent("app_update"));
                // reset stored experiments
                prefs.edit().remove("experiments_list_key_new").apply();
                logLatestUpdateDate();
                logAppAttributes();
                versionUpdated = true;
            }
            // Stored after the branches, so the install or update event is sent once per version
            // code.
            prefs.edit().putInt("app_version_code", versionCode).apply();
        } else {
            // With an unchanged version, the country attribute is logged only if the stored code
            // changed.
            updateCountryCode(false);
        }

        //track advertising id, forced on install or update
        AdvertisingIdTask advertisingIdTask = new AdvertisingIdTask(getApplicationContext(), versionUpdated);
        // versionUpdated is true only on install or update, making AdvertisingIdTask re-report
        // even an unchanged ID.
        advertisingIdTask.execute();

        checkPlayServices();
    }

    /**
     * Logs the Play Services availability status as an attribute only when it differs from the
     * stored one; the default -1 makes the first check always report it.
     */
    private void checkPlayServices() {
        int savedState = prefs.getInt("play_services_state", -1);
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (status != savedState) {
            prefs.edit().putInt("play_services_state", status).apply();
            Attribute attribute = new Attribute();
            attribute.setName("play_services_state");
            attribute.setValue(status);
            PAanalytics.INSTANCE.logAttribute(attribute);
        }
    }

    /**
     * Takes the code from AnalyticsUtils rather than the countryCode field and returns early when
     * it is null or empty, leaving the field as it was. A change from the saved value, or
     * forceUpdate from logAppAttributes, stores and logs it.
     */
    private void updateCountryCode(boolean forceUpdate) {
        String iso = AnalyticsUtils.getCountryCode(getApplicationContext());
        if (iso == null || iso.isEmpty()) {
            return;
        }
        countryCode = iso;
        String savedIso = prefs.getString("country_code", "");
        // track country code if it was changed
        if (forceUpdate || !savedIso.equals(countryCode)) {
            prefs.edit().putString("country_code", countryCode).apply();
            Attribute attribute = new Attribute().setName("country_code").setValue(countryCode);
            PAanalytics.INSTANCE.logAttribute(attribute);
        }
    }

    private void logInstallEvent(AnalyticsEvent event) {
        // The install timestamp travels in the event's duration field; the update event below
        // carries lastUpdateTime the same way.
        event.setDuration(firstInstallTime);
        PAanalytics.INSTANCE.logEvent(event);
    }

    private void logUpdateEvent(AnalyticsEvent event) {
        event.setDuration(lastUpdateTime);
        PAanalytics.INSTANCE.logEvent(event);
    }

    private void logLatestUpdateDate() {
        Attribute attribute = new Attribute().setName("latest_update_date").setValue(AnalyticsUtils.formatDate(lastUpdateTime));
        PAanalytics.INSTANCE.logAttribute(attribute);
    }

    /**
     * Runs on install and update only; it ends by force-logging the country code and then the
     * device attributes, which themselves go out at most once.
     */
    private void logAppAttributes() {

        Attribute packageAttr = new Attribute().setName("app").setValue(packageName);
        PAanalytics.INSTANCE.logAttribute(packageAttr);

        Attribute versionAttr = new Attribute().setName("app_version").setValue(versionName);
        PAanalytics.INSTANCE.logAttribute(versionAttr);

        // versionCode stays 0 when package info could not be read, so the attribute is skipped in
        // that case.
        if (versionCode > 0) {
            Attribute versionCodeAttr = new Attribute().setName("version").setValue(versionCode);
            PAanalytics.INSTANCE.logAttribute(versionCodeAttr);
        }

        Attribute osAttr = new Attribute().setName("os_version").setValue(AnalyticsUtils.getOsVersion());
        PAanalytics.INSTANCE.logAttribute(osAttr);

        Attribute languageCodeAttr = new Attribute().setName("language_code").setValue(AnalyticsUtils.getLanguage(getApplicationContext()));
        PAanalytics.INSTANCE.logAttribute(languageCodeAttr);

        final TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            Attribute titmeZone = new Attribute().setName("timezone").setValue(tz.getID());
            PAanalytics.INSTANCE.logAttribute(titmeZone);
        }

        updateCountryCode(true);

        logDeviceAttributes();
    }

    private void logDeviceAttributes() {
        // The flag defaults to true and is set false after sending, so these attributes go out
        // once per preferences file, even across later updates.
        boolean enabled = prefs.getBoolean("install_attributes_send", true);
        if (enabled) {
            final Context context = getApplicationContext();
            final Attribute deviceIdAttr = new Attribute().setName("device_id").setValue(deviceId);
            PAanalytics.INSTANCE.logAttribute(deviceIdAttr);

            final Attribute installDateAttribute = new Attribute();
            installDateAttribute.setName("install_date").setValue(AnalyticsUtils.formatDate(firstInstallTime));
            PAanalytics.INSTANCE.logAttribute(installDateAttribute);

            final Attribute platformAttribute = new Attribute();
            platformAttribute.setName("platform").setValue("android");
            PAanalytics.INSTANCE.logAttribute(platformAttribute);

            final Attribute deviceModelAttribute = new Attribute();
            deviceModelAttribute.setName("device_model").setValue(AnalyticsUtils.getDeviceModel());
            PAanalytics.INSTANCE.logAttribute(deviceModelAttribute);

            final Attribute manufacturerAttribute = new Attribute();
            manufacturerAttribute.setName("manufacturer").setValue(AnalyticsUtils.getManufacturer());
            PAanalytics.INSTANCE.logAttribute(manufacturerAttribute);

            // Screen size in pixels from the default display, followed by its density in dpi.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point outPoint = new Point();
            display.getSize(outPoint);
            final Attribute resolutionXAttribute = new Attribute();
            resolutionXAttribute.setName("screen_resolution_x").setValue(outPoint.x);
            PAanalytics.INSTANCE.logAttribute(resolutionXAttribute);

            final Attribute resolutionYAttribute = new Attribute();
            resolutionYAttribute.setName("screen_resolution_y").setValue(outPoint.y);
            PAanalytics.INSTANCE.logAttribute(resolutionYAttribute);

            int density = context.getResources().getDisplayMetrics().densityDpi;
            final Attribute densityAttribute = new Attribute();
            densityAttribute.setName("dpi").setValue(density);
            PAanalytics.INSTANCE.logAttribute(densityAttribute);
            prefs.edit().putBoolean("install_attributes_send", false).apply();
        }
    }

    /**
     * Synchronized so concurrent callers share one session id. If deviceId is not yet known it
     * blocks on the device-id task; an interrupt leaves it null, and the id then ends in "null".
     * The id is the current time in milliseconds, "_", then the device id, e.g. 12345 and "dev"
     * give "12345_dev". It is regenerated only when forced by a session timeout or when absent,
     * and saved as session_id.
     */
    private synchronized String getSessionId(boolean forceUpdate) {
        if (deviceId == null) {
            Task<String> deviceIdTask = AnalyticsUtils.getDeviceId(getApplicationContext());
            try {
                deviceIdTask.waitForCompletion();
                deviceId = deviceIdTask.getResult();
            } catch (InterruptedException e) {
                AnalyticsUtils.log(TAG, e.toString());
            }
        }
        if (forceUpdate || sessionId == null) {
            sessionId = System.currentTimeMillis() + "_" + deviceId;
            prefs.edit().putString("session_id", sessionId).apply();
        }
        return sessionId;
    }
}
