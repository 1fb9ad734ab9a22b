/*
 * Singleton that links the app to a separately running analytics service, keeps local switches and
 * A/B experiment assignments in SharedPreferences, and queues events, attributes and network
 * requests for sending. init must be called first with the Application instance. It registers
 * activity callbacks that tell the service when activities start and stop and keep a
 * touch-recording overlay in the resumed activity, and it binds to the service in the background.
 * Once bound, settingsService is set, startSignal is released, and each availability change is
 * sent to toggle listeners and refreshes segments and experiments. Settings getters read from the
 * bound service and fall back to null, zero or a default; the logging methods check
 * isServiceInited on a background task before handing data to AnalyticsDispatcher and the optional
 * sink.
 */
package com.renlenex.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.analytics.services.AnalyticsDispatcher;
import com.renlenex.analytics.services.AnalyticsManager;
import com.renlenex.analytics.services.FlushManager;
import com.renlenex.analytics.services.PAanalyticsService;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonHelper;
import garteto.service.SettingsAvailabilityListener;
import garteto.service.SettingsService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An enum with a single constant gives one process-wide instance, so every field below is shared
 * by all callers.
 */
public enum PAanalytics {
    INSTANCE;
    public static final String TAG = PAanalytics.class.getSimpleName();

    /**
     * Seconds getCurrentSessionId waits on startSignal for the service connection before falling
     * back to preferences.
     */
    private static final long LOCK_TIMEOUT = 5;

    public static final String PREFERENCE_KEY_USER_ID = "user_id";

    public static final String PREFERENCE_KEY_ANALYTICS_ENABLED = "analytics_enabled";
    public static final String PREFERENCE_KEY_ANALYTICS_DEBUG_MODE_ENABLED = "analytics_debug_mode_enabled";

    public static final String PREFERENCE_KEY_NETWORK_MONITORING_ENABLED = "network_monitoring_enabled";
    public static final String PREFERENCE_KEY_NETWORK_MONITORING_DEBUG_MODE = "network_monitoring_debug_mode";

    public static final String PREFERENCE_KEY_EXPERIMENTS_MAP = "experiments_key";
    public static final String PREFERENCE_KEY_EXPERIMENTS_LIST_OLD = "experiments_list_key";
    public static final String PREFERENCE_KEY_EXPERIMENTS_LIST = "experiments_list_key_new";

    public static final String PREFERENCE_KEY_DIRECT_SEND_MODE = "direct_send_mode";
    public static final String PREFERENCE_KEY_LOCKED = "locked";

    public final String INCREMENTAL_ATTRIBUTE_TYPE = "$inc";
    public final String OVERWRITE_ATTRIBUTE_TYPE = "$overwrite";

    /**
     * isInitialized is set at the end of init. forceDisable is set only by forceDisable() and
     * nothing here clears it, so once set every gated call returns early for the rest of the
     * process.
     */
    private boolean isInitialized = false;
    private boolean forceDisable = false;

    private WeakReference<Activity> activityWeakReference;

    /**
     * Raw screen coordinates of the last touch seen by the overlay. They are reset to null on
     * every resume, so a value never carries over from an earlier activity.
     */
    private Float lastTouchXCoordinate;
    private Float lastTouchYCoordinate;

    private JsonParser jsonParser = new JsonParser();
    private Context context;

    private AnalyticsSink listener;

    private Gson gson = GsonHelper.getGson();
    /**
     * Experiment name to experiment. initExperimentsMap replaces the whole map rather than editing
     * it, and checkExperimentsMap reloads it from preferences when it is empty.
     */
    private volatile Map<String, Experiment> experimentsMap = new HashMap<>();
    private List<Experiment> experiments = new ArrayList<>();

    private static SettingsService settingsService;
    /**
     * Released once the binder has been turned into settingsService. onServiceDisconnected swaps
     * in a fresh latch, so later waiters block again until the next connection.
     */
    private CountDownLatch startSignal = new CountDownLatch(1);
    /**
     * Null until the first availability callback arrives. The register methods use it to decide
     * whether to deliver a value right away.
     */
    private volatile Boolean lastSettingsStatus;
    /**
     * Listeners are held weakly, so a caller must keep its own strong reference or the listener is
     * dropped. CopyOnWriteArrayList lets notifySettingsChanged remove entries while it iterates.
     */
    private final List<WeakReference<AnalyticsToggleListener>> listeners = new CopyOnWriteArrayList<>();
    private final List<WeakReference<AnalyticsToggleListener>> singleTimeListener = new CopyOnWriteArrayList<>();
    private JsonParser parser = new JsonParser();

    private static final String EXPERIMENT_VARIANT_ORIGINAl = "original";
    private static final String APP_LOAD_EVENT = "_app_load";
    /**
     * Experiments reported by the service, cached by updateTrackableExperiments. It stays null
     * until the service answers.
     */
    List<Experiment> trackableExperiments = null;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private View simpleView;

    /**
     * Static, so it is set when the class is first loaded. logAppLoad measures load time from this
     * moment.
     */
    private static Long startTime = System.currentTimeMillis();
    private List<String> segments;
    private boolean loggedAppLoad = false;
    private String market = null;
    /**
     * Null means the lock flag has not been read from preferences yet; isLocked fills it on first
     * use.
     */
    private Boolean locked;

    /**
     * Does nothing if force-disabled or already initialized. The argument is cast to Application
     * below, so it must be the Application object itself; any other Context fails with
     * ClassCastException.
     */
    public void init(Context appContext, AnalyticsSink listener) {
        if (forceDisable) {
            AnalyticsUtils.log(TAG, "PAanalyticsService is force disabled!!");
            return;
        }
        if (isInitialized) {
            AnalyticsUtils.log(TAG, "PAanalyticsService is initialized!!");
            return;
        }
        // The context must be set before createSimpleView, which builds the overlay with it.
        context = appContext.getApplicationContext();
        final Context finalAppContext = appContext;
        this.listener = listener;
        simpleView = createSimpleView();

        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Only one overlay view exists for the whole app, so this flag records whether it
            // currently sits in some activity's window.
            private volatile boolean simpleViewAttached = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Every activity start sends "app_started" and flushes the queued events and
                // network requests. Moving between activities therefore repeats this once per
                // started activity.
                Intent startAnalyticsIntent = new Intent(finalAppContext, PAanalyticsService.class).setAction("app_started");
                finalAppContext.startService(startAnalyticsIntent);
                final AnalyticsDispatcher analyticsDispatcher = AnalyticsDispatcher.getInstance(finalAppContext);
                analyticsDispatcher.flushEvents();
                analyticsDispatcher.flushNetRequests();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The last resumed activity is kept weakly so the instance does not keep a
                // finished activity in memory.
                activityWeakReference = new WeakReference<>(activity);
                lastTouchXCoordinate = null;
                lastTouchYCoordinate = null;
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // If the overlay is still attached, for example because a pause was not seen
                // before this resume, it is removed first. Adding a view that already belongs to a
                // window fails.
                if (simpleViewAttached) {
                    wm.removeViewImmediate(simpleView);
                    simpleViewAttached = false;
                    AnalyticsUtils.log(TAG, " analytics window removing onResume");
                }
                if (!simpleViewAttached) {
                    // The flags make the overlay unfocusable and let touches outside its one-pixel
                    // strip reach the activity below, while the overlay is still told about those
                    // outside touches.
                    wm.addView(simpleView, new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            WindowManager.LayoutParams.WRAP_CONTENT));
                    simpleViewAttached = true;
                }
                AnalyticsUtils.log(TAG, " analytics window adding onResume");

            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The overlay is detached on pause so it is never left attached to an activity
                // that has left the foreground.
                if (simpleViewAttached) {
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeViewImmediate(simpleView);
                    AnalyticsUtils.log(TAG, " analytics window removing onPause");
                    simpleViewAttached = false;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Each activity stop sends "app_stopped" to the service; this class does not count
                // how many activities are still visible.
                Intent stopAnalyticsIntent = new Intent(finalAppContext, PAanalyticsService.class).setAction("app_stopped");
                finalAppContext.startService(stopAnalyticsIntent);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Binding is queued on the AsyncTask serial executor so init returns without waiting for
        // the service.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bindService();
            }
        });

        // Set only after the callbacks are registered and the bind is queued. Until then,
        // isServiceInited drops logging and settings writes.
        isInitialized = true;

    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The connection callback turns the
     * binder into settingsService on a background task and then registers for availability
     * changes. Each change notifies listeners, records the status, and refreshes segments and
     * experiments, in that order.
     */
    private void bindService() {
        final Long startedAt = System.currentTimeMillis();
        context.bindService(new Intent(context, PAanalyticsService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                AnalyticsUtils.log(TAG, "Analytics service connected in: " + (String.valueOf(System.currentTimeMillis() - startedAt)));
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        settingsService = SettingsService.SettingsServiceStub.asInterface(binder);
                        // The latch is released before the remote listener is registered, so
                        // getCurrentSessionId callers are unblocked as soon as the interface
                        // exists.
                        startSignal.countDown();
                        try {
                            settingsService.registerListener(new SettingsAvailabilityListener.SettingsAvailabilityListenerStub() {
                                @Override
                                public void onAvailabilityChanged(boolean isAvailable) throws RemoteException {
                                    AnalyticsUtils.log(TAG, "Settings availability changed :" + isAvailable
                                            + " time:" + (String.valueOf(System.currentTimeMillis() - startedAt)));
                                    notifySettingsChanged(isAvailable);
                                    // Stored after the listeners have been called, so later
                                    // registrations get the latest value replayed.
                                    lastSettingsStatus = isAvailable;
                                    updateSegments();
                                    updateTrackableExperiments();
                                }
                            });
                        } catch (RemoteException e) {
                            AnalyticsUtils.log(TAG, e.toString());
                        }
                    }
                });

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                AnalyticsUtils.log(TAG, "Analytics service disconnected");
                settingsService = null;
                // Without a fresh latch, the already-released old one would let
                // getCurrentSessionId skip its wait while no service is bound.
                startSignal = new CountDownLatch(1);
            }
        }, Context.BIND_AUTO_CREATE);

    }

    /**
     * Checks only local flags and not whether settingsService is connected. Logging can therefore
     * proceed while the settings getters still return their fallbacks.
     */
    private boolean isServiceInited() {
        if (forceDisable) {
            AnalyticsUtils.log(TAG, "PAanalyticsService is force disabled!!");
            return false;
        }
        if (!isInitialized) {
            AnalyticsUtils.log(TAG, "PAanalyticsService is not initialized!!");
            return false;
        }
        return true;
    }

    // One pixel wide overlay that records raw touch coordinates without consuming the touch.
    private View createSimpleView() {
        // The view is one pixel wide and as tall as its parent. The touch listener returns false
        // so the touch is never consumed and still reaches whatever lies below.
        LinearLayout itemView = new LinearLayout(context);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        itemView.setLayoutParams(itemParams);
        itemParams.gravity = Gravity.TOP | Gravity.START;

        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                lastTouchXCoordinate = motionEvent.getRawX();
                lastTouchYCoordinate = motionEvent.getRawY();
                return false;
            }
        });
        return itemView;
    }

    public Activity getLastActivity() {
        // Null if no activity has resumed yet or the last one has been garbage-collected.
        return activityWeakReference == null ? null : activityWeakReference.get();
    }

    public Float getLastTouchXCoordinate() {
        return lastTouchXCoordinate;
    }

    public Float getLastTouchYCoordinate() {
        return lastTouchYCoordinate;
    }

    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences(context);
    }

    /**
     * The preferences object is cached on first use, so the context passed to later calls is
     * ignored.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * One editor is cached and reused by every setter; each apply writes whatever edits that
     * shared editor holds.
     */
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        if (this.editor == null) {
            if (sharedPreferences != null) {
                this.editor = sharedPreferences.edit();
            } else {
                sharedPreferences = getSharedPreferences();
                this.editor = sharedPreferences.edit();
            }
        }
        return this.editor;
    }

    /**
     * The in-memory copy is updated first so isLocked sees the new value before the asynchronous
     * apply finishes writing.
     */
    private void lockValues(boolean value){
        locked = value;
        getSharedPreferencesEditor().putBoolean(PREFERENCE_KEY_LOCKED, value).apply();
    }

    private boolean isLocked(){
        // Read from preferences once and then cached; an install that has never been locked reads
        // false.
        if (locked == null){
            locked = getSharedPreferences().getBoolean(PREFERENCE_KEY_LOCKED, false);
        }
        return locked;
    }

    public void unlock(){
        lockValues(false);
    }

    /**
     * Returns true when the caller should stop. If the instance is not initialized, it returns
     * true. If it is unlocked and force is false, it returns false. If it is locked and force is
     * false, it returns true. If force is true, it locks and returns false. A forced setter
     * therefore protects all switches from later unforced calls until unlock().
     */
    private boolean checkLock(boolean forceLock){
        boolean shouldReturn = true;
        if (isServiceInited() && (!isLocked() || forceLock)) {
            if (forceLock){
                lockValues(true);
            }
            shouldReturn = false;
        }
        return shouldReturn;
    }

    /**
     * The listener is kept for every future change. If a status is already known, it is also sent
     * at once on the thread pool, so the first callback may come before this method returns.
     */
    public void registerSettingsListener(final AnalyticsToggleListener listener) {
        listeners.add(new WeakReference<AnalyticsToggleListener>(listener));
        if (lastSettingsStatus != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onToggle(lastSettingsStatus);
                }
            });
        }
    }

    /**
     * If a status is already known, it is delivered once and the listener is not stored. Otherwise
     * the listener waits in singleTimeListener until the next notifySettingsChanged removes it.
     */
    public void registerSettingsSingleTimeListener(final AnalyticsToggleListener listener) {
        if (lastSettingsStatus != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onToggle(lastSettingsStatus);
                }
            });
        } else {
            singleTimeListener.add(new WeakReference<AnalyticsToggleListener>(listener));
        }

    }

    /**
     * Collected persistent listeners are pruned here. Each one-time listener is removed after its
     * callback is queued, whether or not it was still alive, so each fires at most once.
     */
    private void notifySettingsChanged(final boolean isAvailable) {
        for (final WeakReference<AnalyticsToggleListener> listener : listeners) {
            AnalyticsToggleListener analyticsToggleListener = listener.get();
            if (analyticsToggleListener != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        analyticsToggleListener.onToggle(isAvailable);
                    }
                });
            } else {
                listeners.remove(listener);
            }
        }
        for (final WeakReference<AnalyticsToggleListener> listener : singleTimeListener) {
            AnalyticsToggleListener analyticsToggleListener = listener.get();
            if (analyticsToggleListener != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        analyticsToggleListener.onToggle(isAvailable);
                    }
                });
            }
            singleTimeListener.remove(listener);
        }

    }

    /**
     * Blocks the calling thread for up to LOCK_TIMEOUT seconds while no service is bound. It then
     * asks the service, and if the service is still missing or the call fails, it returns the
     * stored "session_id". When that is absent, it returns "0_" followed by the device id.
     */
    public String getCurrentSessionId() {
        if (settingsService == null) {
            try {
                startSignal.await(LOCK_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                AnalyticsUtils.log(TAG, e.toString());
            }
        }
        try {
            if (settingsService != null) {
                return settingsService.getVersion();
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        return getSharedPreferences().getString("session_id", "0_" + AnalyticsUtils.getDeviceId(context).getResult());
    }

    /**
     * Fetches the raw text for the key, parses it as JSON and converts it to classOfT with Gson.
     * It returns null when unbound, when the key has no text, or on RemoteException. Parse errors
     * are not caught here and reach the caller.
     */
    public <T> T getSetting(String key, Class<T> classOfT) {
        try {
            if (settingsService != null) {
                String object = settingsService.getText(key);
                if (object != null) {
                    return GsonHelper.getGson().fromJson(parser.parse(object), classOfT);
                }
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        return null;
    }

    /**
     * Same lookup as the single-class version, but the default replaces null only when unbound,
     * when the text is missing or on RemoteException; a present value is always converted.
     */
    public <T> T getSetting(String key, Class<T> classOfT, T defaultVal) {
        if (settingsService != null) {
            try {
                String object = settingsService.getText(key);
                if (object != null) {
                    return GsonHelper.getGson().fromJson(parser.parse(object), classOfT);
                }
            } catch (RemoteException e) {
                AnalyticsUtils.log(TAG, e.toString());
            }
        }
        return defaultVal;
    }

    /**
     * Takes a reflective Type so generic targets such as a TypeToken list type can be built. It
     * returns null on the same conditions as the Class variants.
     */
    public <T> T getSetting(String key, Type type) {
        try {
            if (settingsService != null) {
                String object = settingsService.getText(key);
                if (object != null) {
                    return GsonHelper.getGson().fromJson(parser.parse(object), type);
                }
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        return null;
    }

    /**
     * Type-based lookup with a default; the default is returned only when no text was obtained
     * from the service.
     */
    public <T> T getSetting(String key, Type type, T defaultVal) {
        try {
            if (settingsService != null) {
                String object = settingsService.getText(key);
                if (object != null) {
                    return GsonHelper.getGson().fromJson(parser.parse(object), type);
                }
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        return defaultVal;
    }

    /**
     * Uses the service's own string accessor rather than JSON parsing, so the text comes back
     * unparsed.
     */
    public String getSetting(String key) {
        try {
            if (settingsService != null) {
                return settingsService.getString(key);
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        return null;
    }

    /**
     * Example: with no service bound, getSetting("k", "x") returns "x".
     */
    public String getSetting(String key, String defaultVal) {
        String val = getSetting(key);
        return val != null ? val : defaultVal;
    }

    /**
     * Returns 0 when unbound or on failure, which looks the same as a stored 0. Use the overload
     * with a default to tell these apart.
     */
    public int getSettingInt(String key) {
        try {
            if (settingsService != null) {
                return settingsService.getInt(key);
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        return 0;
    }

    /**
     * Goes through the JSON text path instead of the service's getInt. A text of "42" gives 42,
     * and missing text gives defaultVal.
     */
    public int getSettingInt(String key, int defaultVal) {
        Integer val = getSetting(key, Integer.class);
        return val != null ? val : defaultVal;
    }

    /**
     * Returns 0 when unbound or when the remote call fails.
     */
    public long getSettingLong(String key) {
        try {
            if (settingsService != null) {
                return settingsService.getLong(key);
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        return 0;
    }

    /**
     * Parses the text as a Long through the JSON path and falls back to defaultVal when no value
     * is obtained.
     */
    public long getSettingLong(String key, long defaultVal) {
        Long val = getSetting(key, Long.class);
        return val != null ? val : defaultVal;
    }

    /**
     * Returns false when unbound or when the remote call fails.
     */
    public boolean getSettingBoolean(String key) {
        try {
            if (settingsService != null) {
                return settingsService.getBoolean(key);
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        return false;
    }

    /**
     * Parses the text as a Boolean through the JSON path; a missing value gives defaultVal.
     */
    public boolean getSettingBoolean(String key, boolean defaultVal) {
        Boolean val = getSetting(key, Boolean.class);
        return val != null ? val : defaultVal;
    }

    /**
     * Returns whatever the service's isEnabled reports, and true while no service is bound or the
     * call fails.
     */
    public boolean isSettingsEmpty() {
        try {
            if (settingsService != null) {
                return settingsService.isEnabled();
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        return true;
    }


    /**
     * This setter and the four below share one pattern: checkLock decides whether to proceed, then
     * the value is persisted, then it is pushed to the live component.
     */
    public void setAnalyticsEnabled(boolean isEnabled, boolean force) {
        if (checkLock(force)){
            return;
        }
        getSharedPreferencesEditor().putBoolean(PREFERENCE_KEY_ANALYTICS_ENABLED, isEnabled).apply();
        AnalyticsManager.getInstance(context).setAnalyticsEnabled(isEnabled);
    }

    /**
     * Analytics counts as enabled until something stores false; the other switches default to off.
     */
    public boolean isAnalyticsEnabled() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_ANALYTICS_ENABLED, true);
    }


    public void setAnalyticsDebugMode(boolean isDebug, boolean force) {
        if (checkLock(force)){
            return;
        }
        getSharedPreferencesEditor().putBoolean(PREFERENCE_KEY_ANALYTICS_DEBUG_MODE_ENABLED, isDebug).apply();
        AnalyticsManager.getInstance(context).setDebugMode(isDebug);
        // The static logging flag follows the debug switch, so debug mode also turns on
        // AnalyticsUtils logging.
        AnalyticsUtils.loggingEnabled = isDebug;
    }

    public boolean isAnalyticsDebugMode() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_ANALYTICS_DEBUG_MODE_ENABLED, false);
    }

    public void setNetworkMonitoringEnabled(boolean isEnabled, boolean force) {
        if (checkLock(force)){
            return;
        }
        getSharedPreferencesEditor().putBoolean(PREFERENCE_KEY_NETWORK_MONITORING_ENABLED, isEnabled).apply();
        AnalyticsManager.getInstance(context).setNetworkMonitoringEnabled(isEnabled);
    }

    public boolean isNetworkMonitoringEnabled() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_NETWORK_MONITORING_ENABLED, false);
    }

    public void setNetworkMonitoringDebugMode(boolean isDebug, boolean force) {
        if (checkLock(force)){
            return;
        }
        getSharedPreferencesEditor().putBoolean(PREFERENCE_KEY_NETWORK_MONITORING_DEBUG_MODE, isDebug).apply();
        // The network debug switch is pushed straight into NetworkMonitorInterceptor's static
        // setting rather than into AnalyticsManager.
        NetworkMonitorInterceptor.setDebugMode(isDebug);
    }

    public boolean isNetworkMonitoringDebugMode() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_NETWORK_MONITORING_DEBUG_MODE, false);
    }

    public void setDirectSendMode(boolean sendImmediately, boolean force) {
        if (checkLock(force)){
            return;
        }
        getSharedPreferencesEditor().putBoolean(PREFERENCE_KEY_DIRECT_SEND_MODE, sendImmediately).apply();
        // Pushes the flag to the dispatcher, which controls whether data is sent immediately
        // rather than queued.
        AnalyticsDispatcher.getInstance(context).setDirectSendMode(sendImmediately);
    }

    public boolean isDirectSendMode() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_DIRECT_SEND_MODE, false);
    }

    /**
     * Keeps the previous segments when unbound or when the remote call fails.
     */
    private void updateSegments() {
        try {
            if (settingsService != null) {
                segments = settingsService.getKeys();
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
    }

    /**
     * Tries the service first, then the "segments_service_key" preference. When that preference is
     * missing, Gson reads the empty default as null, so this can return null and will retry on the
     * next call.
     */
    public List<String> getSegments() {
        if (segments == null) {
            updateSegments();
            if (segments == null) {
                segments = gson.fromJson(getSharedPreferences().getString("segments_service_key", ""), new TypeToken<List<String>>() {
                }.getType());
            }
        }
        return segments;
    }

    public void updateTrackableExperiments() {
        try {
            if (settingsService != null) {
                trackableExperiments = settingsService.getExperiments();
            }
        } catch (RemoteException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
    }

    /**
     * Refreshes from the service whenever the cache is null or empty, so this can still return
     * null before the first successful call.
     */
    public List<Experiment> getTrackableExperiments() {
        if (trackableExperiments == null || trackableExperiments.isEmpty()) {
            updateTrackableExperiments();
        }
        return trackableExperiments;
    }

    /**
     * Only the first call in a process goes past the guard. The load time is measured from class
     * load; for example, a class loaded 2500 ms before this call gives load_time 2500.
     */
    public void logAppLoad() {
        if (loggedAppLoad) {
            return;
        }
        Long loadTime = System.currentTimeMillis() - startTime;
        AnalyticsEvent appLoadEvent = new AnalyticsEvent(APP_LOAD_EVENT);
        appLoadEvent.putParam("load_time", loadTime);
        appLoadEvent.putParam("device_manufacturer", AnalyticsUtils.getManufacturer());
        appLoadEvent.putParam("device_model", AnalyticsUtils.getDeviceModel());
        appLoadEvent.putParam("mobile_connection", AnalyticsUtils.getNetworkType(context));
        logEvent(appLoadEvent);
        loggedAppLoad = true;
    }

    public static Long getStartTime() {
        return startTime;
    }

    /**
     * Clears the trackable flag on the caller's own Experiment objects before storing them, so the
     * passed list is changed in place.
     */
    public void setInvolvedExperiments(List<Experiment> experiments, boolean force) {
        if (checkLock(force)){
            return;
        }
        for (Experiment experiment : experiments) {
            experiment.setTrackable(null);
        }
        initExperimentsMap(experiments);
    }

    private void initExperimentsMap(final List<Experiment> experiments) {
        // Works on a copy, so later changes to the caller's list do not affect the stored
        // experiments. Duplicate names collapse in the map, and the last one wins.
        this.experiments = new ArrayList<>(experiments);
        Map<String, Experiment> experimentMap = new HashMap<>();
        for (Experiment experiment : this.experiments) {
            experimentMap.put(experiment.getName(), experiment);
        }
        getSharedPreferences().edit()
                .putString(PREFERENCE_KEY_EXPERIMENTS_MAP, gson.toJson(experimentMap))
                .putString(PREFERENCE_KEY_EXPERIMENTS_LIST, gson.toJson(this.experiments))
                .apply();
        // The map is written to preferences first and then swapped in as one volatile reference,
        // so readers see either the old map or the complete new one.
        this.experimentsMap = experimentMap;
    }

    /**
     * Loads from preferences only while the in-memory list is empty. If the stored JSON is
     * malformed, the key is deleted and the current list is returned unchanged.
     */
    public List<Experiment> getExperiments(Context context) {
        if (experiments == null || experiments.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            if (sharedPreferences.contains(PREFERENCE_KEY_EXPERIMENTS_LIST)) {
                String experimentsString = getSharedPreferences(context).getString(PREFERENCE_KEY_EXPERIMENTS_LIST, "");
                try {
                    experiments = gson.fromJson(experimentsString, new TypeToken<List<Experiment>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    sharedPreferences.edit().remove(PREFERENCE_KEY_EXPERIMENTS_LIST).apply();
                }
            }
        }
        return experiments;
    }

    /**
     * Same lazy reload as getExperiments but for the map key; malformed JSON deletes the key and
     * leaves the map as it was.
     */
    private void checkExperimentsMap() {
        if (experimentsMap == null || experimentsMap.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences();
            if (sharedPreferences.contains(PREFERENCE_KEY_EXPERIMENTS_MAP)) {
                String experimentsString = sharedPreferences.getString(PREFERENCE_KEY_EXPERIMENTS_MAP, "");
                try {
                    experimentsMap = gson.fromJson(experimentsString, new TypeToken<Map<String, Experiment>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    sharedPreferences.edit().remove(PREFERENCE_KEY_EXPERIMENTS_MAP).apply();
                }
            }
        }
    }

    public String getExperimentVariant(String experimentId) {
        checkExperimentsMap();
        // Returns null for any experiment the user is not involved in.
        return experimentsMap.containsKey(experimentId) ? experimentsMap.get(experimentId).getVariant() : null;
    }

    public boolean isExperimentOriginalVariant(String variant) {
        // A null variant, meaning not involved, is treated the same as the "original" variant.
        return variant == null || EXPERIMENT_VARIANT_ORIGINAl.equals(variant);
    }

    private void trackExperimentParticipation(Experiment experiment) {
        // The participation flag is stored under the experiment's name in the same preferences
        // file, so the event is sent once per experiment until the preferences are cleared.
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (!sharedPreferences.getBoolean(experiment.getName(), false)) {
            AnalyticsEvent event = new AnalyticsEvent("_experiment_participate");
            event.putParam("experiment_id", experiment.getName());
            event.putParam("variant", experiment.getVariant());
            logEvent(event);
            sharedPreferences.edit().putBoolean(experiment.getName(), true).apply();
        }
    }

    /**
     * For example: an unknown id gives a null variant and mainAction runs with no tracking. A
     * variant of "original" is tracked and runs mainAction. A variant of "B" missing from the map
     * is tracked, logged and runs mainAction. A variant of "B" mapped to a runnable runs that
     * runnable.
     */
    public void runExperiment(String experimentId, Runnable mainAction, Map<String, Runnable> variantsActionMap) {
        String variant = getExperimentVariant(experimentId);
        if (variant != null) {
            trackExperimentParticipation(experimentsMap.get(experimentId));
        }
        if (isExperimentOriginalVariant(variant)) {
            if (mainAction != null) {
                mainAction.run();
            }
            return;
        }

        if (!variantsActionMap.containsKey(variant)) {
            AnalyticsUtils.log(TAG, "VariantsActionMap doesn't contain action for variant: " + variant);
            if (mainAction != null) {
                mainAction.run();
            }
            return;
        }


        // If the key is present but mapped to null, nothing runs, not even mainAction.
        if (variantsActionMap.get(variant) != null) {
            variantsActionMap.get(variant).run();
        }

    }

    public int getInvolvedExperimentsCount() {
        // Triggers the same lazy reload first, so a fresh process reports the count stored in
        // preferences.
        checkExperimentsMap();
        return experimentsMap.size();
    }


    /**
     * All work happens later on the serial AsyncTask executor, and the event is silently dropped
     * if the instance is not initialized or is force-disabled. The event object is changed in
     * place: a missing duration is filled with the current time, and org.json values are turned
     * into Gson elements by reparsing their text. It is then posted to the dispatcher and copied
     * to the sink.
     */
    public void logEvent(final AnalyticsEvent event) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (!isServiceInited()) {
                    return;
                }
                if (!event.hasDuration()) {
                    event.setDuration(System.currentTimeMillis());
                }
                for (Map.Entry<String, Object> entry : event.getParams().entrySet()) {
                    Object paramValue = entry.getValue();
                    if (paramValue instanceof JSONObject || paramValue instanceof JSONArray) {
                        // Replacing values through the entry works during iteration because only
                        // values change and no keys are added or removed.
                        entry.setValue(jsonParser.parse(paramValue.toString()));
                    }
                }
                AnalyticsDispatcher.getInstance(context).postEvent(event);
                if (listener != null) {
                    listener.logEvent(event);
                }
            }
        });
    }

    public void logTimedEvent(AnalyticsEvent event, Long timeMillis) {
        // setTimestamp returns the event itself, so this stamps it and queues it in one step.
        logEvent(event.setTimestamp(timeMillis));
    }

    public void logTimedEvent(AnalyticsEvent event, TimeInterval timeInterval) {
        logEvent(event.setTimestamp(timeInterval.getMillis()));
    }

    /**
     * Same flow as logEvent: org.json values are converted to Gson elements, then the attribute is
     * posted to the dispatcher and copied to the sink.
     */
    public void logAttribute(final Attribute attribute) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (!isServiceInited()) {
                    return;
                }
                Object attributeValue = attribute.getValue();
                if (attributeValue instanceof JSONObject || attributeValue instanceof JSONArray) {
                    attribute.setValue(jsonParser.parse(attributeValue.toString()));
                }
                AnalyticsDispatcher.getInstance(context).postAttribute(attribute);
                if (listener != null) {
                    listener.logAttribute(attribute);
                }
            }
        });

    }

    /**
     * Network requests are forwarded unchanged to the dispatcher and the sink after the same
     * initialization check.
     */
    public void logRequest(final NetRequest request) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (!isServiceInited()) {
                    return;
                }
                AnalyticsDispatcher.getInstance(context).postNetRequest(request);
                if (listener != null) {
                    listener.logNetRequest(request);
                }
            }
        });
    }

    /**
     * Updates the manager's static endpoint and persists it; this call is ignored before init.
     */
    public void setAnalyticsEndpoint(String endpoint) {
        if (!isServiceInited()) {
            return;
        }
        AnalyticsManager.setAnalyticsEndpoint(endpoint);
        getSharedPreferences().edit().putString("analytics_url", endpoint).apply();
    }

    public String getAnalyticsEndpoint() {
        // Returns the stored endpoint, or the built-in default if none was set.
        return getSharedPreferences().getString("analytics_url", "https://analytics.example");
    }

    /**
     * Same pattern as setAnalyticsEndpoint, but for the network-monitoring endpoint key.
     */
    public void setNetworkMonitoringEndpoint(String endpoint) {
        if (!isServiceInited()) {
            return;
        }
        AnalyticsManager.setNetworkMonitoringEndpoint(endpoint);
        getSharedPreferences().edit().putString("analytics_net_url", endpoint).apply();
    }

    public String getNetworkMonitoringEndpoint() {
        return getSharedPreferences().getString("analytics_net_url", "https://analytics.example/requests");
    }

    /**
     * disable the instance forever, you should restart the app to enable it back
     */
    public void forceDisable() {
        // Runs in the background. The two switches are turned off through the normal setters with
        // force false, so if the values are locked, checkLock skips those writes. The disable flag
        // and the service stop happen either way.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (forceDisable) {
                    AnalyticsUtils.log(TAG, "PAanalyticsService is already force disabled!!");
                    return;
                }
                setAnalyticsEnabled(false, false);
                setNetworkMonitoringEnabled(false, false);
                forceDisable = true;
                Intent stopAnalyticsIntent = new Intent(context, PAanalyticsService.class);
                context.stopService(stopAnalyticsIntent);
            }
        });
    }

    /**
     * Passes true to the flush manager and, like the logging calls, is dropped when the instance
     * is not initialized.
     */
    public void flushEvents() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (!isServiceInited()) {
                    return;
                }
                FlushManager.getInstance(context).flushEvents(true);
            }
        });
    }

    public void flushNetRequest() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (!isServiceInited()) {
                    return;
                }
                FlushManager.getInstance(context).flushNetRequests(true);
            }
        });
    }

    /**
     * Persists the id and passes it to the manager; getUserId returns -1 until an id is stored.
     */
    public void setUserId(long userId) {
        if (!isServiceInited()) {
            return;
        }
        getSharedPreferencesEditor().putLong(PREFERENCE_KEY_USER_ID, userId).apply();
        AnalyticsManager.getInstance(context).setUserId(userId);
    }

    public Long getUserId() {
        return getSharedPreferences().getLong(PREFERENCE_KEY_USER_ID, -1);
    }

    /**
     * Null values and calls before init are ignored. The value is cached in the field, passed to
     * the manager and persisted.
     */
    public void setMarket(String market) {
        if (market == null) {
            return;
        }
        if (!isInitialized) {
            return;
        }
        this.market = market;
        AnalyticsManager.getInstance(context).setMarket(market);
        getSharedPreferences(context).edit().putString("market", market).apply();
    }

    public String getMarket() {
        // Cached after the first read; with nothing stored, it falls back to "google".
        if (market == null) {
            market = getSharedPreferences().getString("market", "google");
        }
        return market;
    }
}
