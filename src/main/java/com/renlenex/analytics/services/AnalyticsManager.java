/*
 * Uploads cached analytics events and network-request records from EventCache to two HTTP
 * endpoints, in posts of at most 100 rows each. flushEvents and flushNetRequests set a persisted
 * in-progress flag and start a background loop. Each step loads a batch, groups events by session
 * under a header from fillPayload, and posts it; the callback then marks or deletes the sent rows
 * and either loops again or finishes. The finishing paths clear the flag and report to the
 * SendModeListener: true for a normal finish and false for a failed event upload, which
 * RetryScheduler uses to choose its next delay. Ids of rows in the batch in flight are kept in
 * instance lists between loading and the response.
 */
package com.renlenex.analytics.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;
import com.renlenex.analytics.data.NetRequest;

import bolts.Task;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonHelper;
import garteto.eventcache.EventCache;
import garteto.network.NetworkClient;
import garteto.network.NetworkRequest;
import garteto.network.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AnalyticsManager {
    private final static String TAG = AnalyticsManager.class.getSimpleName();
    private static AnalyticsManager instance;
    /**
     * Cached after the first lookup in fillPayload, so later headers skip the blocking device-id
     * task.
     */
    private String deviceId;
    private Context context;
    private EventCache database;
    private String packageName;
    private String sdkVersion;
    private boolean debugMode;
    private Gson gson = GsonHelper.getGson();
    /**
     * Static, and overwritten by the constructor with PAanalytics' endpoint, so a value set
     * through setAnalyticsEndpoint before the first getInstance call is replaced.
     */
    private static String analyticsEndpoint = "https://analytics.example";
    private static String networkMonitoringEndpoint = "https://analytics.example/requests";
    private SharedPreferences preferences;
    /**
     * Rows still to send in the current flush loop; null or 0 makes the next step re-read the
     * total from the cache, and each successful post subtracts 100.
     */
    private Long netRequestsCount;
    private Long eventsCount;
    /**
     * Indices of the events and attributes in the batch now in flight; buildEventBatch fills them
     * and onEventsSent consumes and clears them after a successful post.
     */
    private List<String> sentEventIds = new ArrayList<>();
    private List<String> sentAttributeIds = new ArrayList<>();
    private List<String> sentNetRequestIds = new ArrayList<>();
    /**
     * In-memory guards: while a post is waiting for its callback, a second send call for the same
     * kind returns without doing anything.
     */
    private boolean netRequestsSending = false;
    private boolean eventsSending = false;
    /**
     * Zero until setUserId is called; fillPayload sends it only when it is above 1.
     */
    private long userId;
    private boolean analyticsEnabled;
    private boolean networkMonitoringEnabled;
    private String locale;
    /**
     * Stays 0 if the package lookup fails, and then the header carries no app version.
     */
    private int appVersionCode;
    private String market;
    private static final String debugTag = TAG + "_DEBUG";


    public void setDebugMode(boolean mode) {
        debugMode = mode;
    }

    public void setAnalyticsEnabled(boolean mode) {
        analyticsEnabled = mode;
    }

    public void setNetworkMonitoringEnabled(boolean mode) {
        networkMonitoringEnabled = mode;
    }

    /**
     * Creates the manager on the first call; later calls return the same instance and ignore their
     * context argument.
     */
    public static AnalyticsManager getInstance(Context context) {
        if(instance == null){
            instance = new AnalyticsManager(context);
        }
        return instance;
    }

    private AnalyticsManager(Context context) {
        // Holds the application context so the long-lived singleton does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        database = EventCache.getInstance(context);
        packageName = context.getPackageName();
        // Same preference file as RetryScheduler; it holds the flush-in-progress flags and the
        // advertising id.
        preferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        analyticsEnabled = PAanalytics.INSTANCE.isAnalyticsEnabled();
        networkMonitoringEnabled = PAanalytics.INSTANCE.isNetworkMonitoringEnabled();
        sdkVersion = "3.2.3.3";
        debugMode = PAanalytics.INSTANCE.isAnalyticsDebugMode();
        try {
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        locale = AnalyticsUtils.getLanguage(context);
        // Keeps locale current: the receiver re-reads the language on ACTION_LOCALE_CHANGED, so
        // later headers carry the new value.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                locale = AnalyticsUtils.getLanguage(context);
            }
        }, filter);

        market = PAanalytics.INSTANCE.getMarket();
        analyticsEndpoint = PAanalytics.INSTANCE.getAnalyticsEndpoint();
        networkMonitoringEndpoint = PAanalytics.INSTANCE.getNetworkMonitoringEndpoint();
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public void setUserId(Long id) {
        userId = id;
    }

    public static void setAnalyticsEndpoint(String endPoint) { analyticsEndpoint = endPoint; }

    public static void setNetworkMonitoringEndpoint(String endPoint) { networkMonitoringEndpoint = endPoint; }

    /**
     * Starts a background flush loop only if the persisted flag shows that none is running; when
     * the flag is set, the call returns without calling the listener. The flag lives in
     * SharedPreferences, so it stays set until a finishing path writes false.
     */
    public void flushEvents(final SendModeListener listener) {
        if (!preferences.getBoolean("event_flushing_state", false)) {
            preferences.edit().putBoolean("event_flushing_state", true).apply();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    sendEventBatches(listener);
                }
            });
        }
    }

    /**
     * One step of the event loop. Example: with 250 cached events the steps load 100, 100 and then
     * 50, because onEventsSent lowers eventsCount to 150, then 50, then 0. Events are split per
     * session, each session gets its own header and all of its cached attributes, and all session
     * batches go out in a single post.
     */
    private void sendEventBatches(SendModeListener listener) {
        if (eventsCount == null || eventsCount == 0) {
            eventsCount = database.getEventCount();
        }
        List<Event> events;
        if (eventsCount > 100L) {
            events = loadEvents(100L);
        } else {
            events = loadEvents(eventsCount);
        }
        // Nothing was loaded, so the loop finishes normally: the flag is cleared and control
        // passes to AnalyticsDispatcher.
        if (events.isEmpty()) {
            listener.onDirectSendChanged(true);
            preferences.edit().putBoolean("event_flushing_state", false).apply();
            AnalyticsDispatcher.getInstance(context).flushEvents();
        } else {
            List<AnalyticsPayload> batches = new ArrayList<>();
            List<String> sessionIds = extractSessionIds(events);
            for (String sessionId : sessionIds) {
                batches.add(buildEventBatch(sessionId, filterEventsBySession(sessionId, events), loadAttributes(sessionId)));
            }
            // Happens when every loaded event has a null session id, because extractSessionIds
            // drops those.
            if (batches.isEmpty()) {
                listener.onDirectSendChanged(true);
                preferences.edit().putBoolean("event_flushing_state", false).apply();
                AnalyticsDispatcher.getInstance(context).flushEvents();
            } else {
                sendBatch(batches, listener);
            }
        }
    }


    /**
     * Fills the header fields for one session. Country, time zone, debug, app version, segments,
     * user id, experiments and advertising id are set only when present, so their JSON keys are
     * otherwise absent. The first call blocks its thread while the device id is fetched.
     */
    private void fillPayload(AnalyticsRequest request, String sessionId) {
        String countryCode = AnalyticsUtils.getCountryCode(context);
        if (countryCode != null && !countryCode.isEmpty()) {
            request.setCountryCode(countryCode);
        }
        request.setApp(packageName);
        // An interrupt while waiting is only logged, and the task's result is read anyway.
        if (deviceId == null) {
            Task<String> deviceTokenTask = AnalyticsUtils.getDeviceId(context);
            try {
                deviceTokenTask.waitForCompletion();
            } catch (InterruptedException e) {
                AnalyticsUtils.log(TAG, e.toString());
            }
            deviceId = deviceTokenTask.getResult();
        }
        request.setDeviceId(deviceId);
        request.setProtocolVersion(sdkVersion);
        request.setSessionId(sessionId);
        request.setLanguageCode(locale);
        if (TimeZone.getDefault() != null) {
            request.setTimezone(TimeZone.getDefault().getID());
        }
        if (debugMode) {
            request.setDebug(true);
        }
        if (appVersionCode > 0) {
            request.setAppVersion(Integer.toString(appVersionCode));
        }
        request.setPlatform("android");
        request.setMarket(market);
        List<String> segments = PAanalytics.INSTANCE.getSegments();
        if (segments != null && !segments.isEmpty()) {
            request.setSegments(PAanalytics.INSTANCE.getSegments());
        }
        if (userId > 1) {
            request.setUserId(userId);
        }
        List<Experiment> experiments = PAanalytics.INSTANCE.getTrackableExperiments();
        if (experiments != null && !experiments.isEmpty()) {
            request.setExperiments(experiments);
        }
        // An absent or empty advertising id in the preference file is left out of the header.
        String advertisingId = preferences.getString("advertising_id", "");
        if (!advertisingId.isEmpty()) {
            request.setAdvertisingId(advertisingId);
        }
    }

    /**
     * Wraps one session's events and attributes under a new header. It records their indices in
     * sentEventIds and sentAttributeIds, which outlive this call until onEventsSent clears them.
     */
    private AnalyticsPayload buildEventBatch(String sessionId, List<Event> events, List<Attribute> attributes) {
        AnalyticsPayload payload = new AnalyticsPayload();
        AnalyticsRequest request = new AnalyticsRequest();
        fillPayload(request, sessionId);
        payload.setHeader(request);
        if (events.size() > 0) {
            for (Event event : events) {
                sentEventIds.add(Integer.toString(event.getIndex()));
            }
            payload.setEvents(events);
        }
        if (attributes.size() > 0) {
            for (Attribute attribute : attributes) {
                sentAttributeIds.add(Integer.toString(attribute.getIndex()));
            }
            payload.setAttributes(attributes);
        }
        return payload;
    }

    /**
     * Collects distinct session ids, taken from each event's source name, in first-seen order; for
     * example, sources A, B, A, null give [A, B]. Events with a null source get no batch and stay
     * in the cache.
     */
    private List<String> extractSessionIds(List<Event> events) {
        List<String> list = new ArrayList<>();
        for (Event e : events) {
            String id = e.getSourceName();
            if (id == null) {
                AnalyticsUtils.log(TAG, "Found null session id");
            } else {
                if (!list.contains(id)) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    private List<Attribute> loadAttributes(String sessionId) {
        if (database == null) {
            return new ArrayList<>();
        }
        return database.getAttributes(sessionId);
    }

    /**
     * sessionId.equals is used, so events with a null source name never match.
     */
    private List<Event> filterEventsBySession(String sessionId, List<Event> events) {
        List<Event> sessionEvents = new ArrayList<>();
        for (Event event : events) {
            if (sessionId.equals(event.getSourceName())) {
                sessionEvents.add(event);
            }
        }
        return sessionEvents;
    }

    /**
     * Posts all session batches in one request when analytics is enabled and direct send mode is
     * off. Otherwise nothing is sent and the listener gets true, so the scheduler keeps its base
     * delay; the events stay cached and AnalyticsDispatcher is not called on this path.
     */
    private void sendBatch(List<AnalyticsPayload> batches, final SendModeListener listener) {
        if (!eventsSending) {
            if (analyticsEnabled && !PAanalytics.INSTANCE.isDirectSendMode()) {
                eventsSending = true;
                NetworkRequest request = new NetworkRequest(analyticsEndpoint);
                request.setBody(batches);
                AnalyticsUtils.log(TAG, "Trying to send batch to server:");
                for(AnalyticsPayload payload : batches) {
                    AnalyticsUtils.log(TAG, "event count :" + payload.getEvents().size());
                }
                AnalyticsUtils.log(TAG, batches);
                NetworkClient networkClient = NetworkClient.getInstance(context);
                networkClient.post(request, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response, NetworkRequest request) {
                        eventsSending = false;
                        // Only this exact body counts as success; any other text, even with
                        // different spacing, aborts the flush.
                        if (!response.equals("{\"status\": \"OK\"}")) {
                            AnalyticsUtils.log(TAG, "response is not ok:" + response);
                            abortEventFlush(listener);
                        } else {
                            AnalyticsUtils.log(TAG, "request succeeded");
                            onEventsSent(listener);
                        }
                    }

                    @Override
                    public void onError(Exception exception, NetworkRequest request) {
                        AnalyticsUtils.log(TAG, "request failed exception:" + exception);
                        eventsSending = false;
                        abortEventFlush(listener);
                    }
                });
            } else {
                listener.onDirectSendChanged(true);
                preferences.edit().putBoolean("event_flushing_state", false).apply();
            }
        }
    }

    /**
     * Failure path: resetting eventsCount to 0 makes the next flush re-read the total from the
     * cache, and false tells RetryScheduler to double its delay.
     */
    private void abortEventFlush(SendModeListener listener) {
        eventsCount = 0L;
        if (database != null) {
            database.deleteSentEventsBeyond(10);
        }
        listener.onDirectSendChanged(false);
        preferences.edit().putBoolean("event_flushing_state", false).apply();
        AnalyticsDispatcher.getInstance(context).flushEvents();
    }

    /**
     * Success path: marks the batch's events as sent, deletes its attributes and lowers
     * eventsCount by one batch. The loop stops only when eventsCount is 0 and the cache reports
     * fewer than 100 events. For example, eventsCount 0 with 120 cached rows sends another batch,
     * and that step re-reads the count.
     */
    private void onEventsSent(SendModeListener listener) {
        if (sentEventIds != null && sentEventIds.size() > 0) {
            if (database != null) {
                database.markEventsSent(sentEventIds);
            }
            sentEventIds.clear();
        }
        if (sentAttributeIds != null && sentAttributeIds.size() > 0) {
            deleteSentAttributes(sentAttributeIds);
            sentAttributeIds.clear();
        }
        if (eventsCount > 100L) {
            eventsCount -= 100L;
        } else {
            eventsCount = 0L;
        }
        long count = database.getEventCount();
        if (eventsCount == 0 && count < 100L) {
            if (database != null) {
                database.deleteSentEventsBeyond(10);
            }
            listener.onDirectSendChanged(true);
            preferences.edit().putBoolean("event_flushing_state", false).apply();
            AnalyticsDispatcher.getInstance(context).flushEvents();
        } else {
            sendEventBatches(listener);
        }
    }

    /**
     * Same flag-guarded start as flushEvents but with its own preference key, so event and
     * network-request loops can run at the same time.
     */
    public void flushNetRequests(final SendModeListener listener) {
        if (!preferences.getBoolean("network_monitoring_flushing_state", false)) {
            preferences.edit().putBoolean("network_monitoring_flushing_state", true).apply();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    sendNetRequestBatches(listener);
                }
            });
        }
    }

    /**
     * One step of the network-request loop, sized like the event loop: at most 100 rows per post,
     * with netRequestsCount re-read from the cache when it is null or 0.
     */
    private void sendNetRequestBatches(SendModeListener listener) {
        if (netRequestsCount == null || netRequestsCount == 0) {
            netRequestsCount = database.getRequestCount();
        }
        List<NetRequest> requests;
        if (netRequestsCount > 100L) {
            requests = loadNetRequests(100L);
        } else {
            requests = loadNetRequests(netRequestsCount);
        }
        if (requests.isEmpty()) {
            listener.onDirectSendChanged(true);
            preferences.edit().putBoolean("network_monitoring_flushing_state", false).apply();
            AnalyticsDispatcher.getInstance(context).flushNetRequests();
        } else {
            sendNetRequests(requests, listener);
        }
    }

    /**
     * Sends only when both analyticsEnabled and networkMonitoringEnabled are set; otherwise the
     * loop finishes with true and the rows stay cached. Success and error both continue through
     * onNetRequestsSent, so the loaded rows are deleted either way.
     */
    private void sendNetRequests(List<NetRequest> requests, final SendModeListener listener) {
        if (!netRequestsSending) {
            if (analyticsEnabled && networkMonitoringEnabled) {
                netRequestsSending = true;
                NetworkRequest request = new NetworkRequest(networkMonitoringEndpoint);
                request.setBody(requests);
                AnalyticsUtils.log(TAG, "Trying to send requests to server");
                AnalyticsUtils.log(TAG, "count :" + requests.size());
                AnalyticsUtils.log(TAG, requests);
                NetworkClient networkClient = NetworkClient.getInstance(context);
                networkClient.post(request, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response, NetworkRequest request) {
                        netRequestsSending = false;
                        AnalyticsUtils.log(TAG, "request succeeded");
                        onNetRequestsSent(listener);
                    }

                    @Override
                    public void onError(Exception exception, NetworkRequest request) {
                        netRequestsSending = false;
                        AnalyticsUtils.log(TAG, "request failed exception: " + exception.toString());
                        onNetRequestsSent(listener);
                    }
                });
            } else {
                listener.onDirectSendChanged(true);
                preferences.edit().putBoolean("network_monitoring_flushing_state", false).apply();
            }
        }
    }

    /**
     * Deletes the rows whose ids loadNetRequests recorded. It then stops or loops by the same rule
     * as onEventsSent: netRequestsCount must reach 0 and the cache must hold fewer than 100
     * requests.
     */
    private void onNetRequestsSent(SendModeListener listener) {
        if (sentNetRequestIds != null && sentNetRequestIds.size() > 0) {
            deleteSentRequests(sentNetRequestIds);
            sentNetRequestIds.clear();
        }
        if (netRequestsCount > 100L) {
            netRequestsCount -= 100L;
        } else {
            netRequestsCount = 0L;
        }
        long count = database.getRequestCount();
        if (netRequestsCount == 0 && count < 100L) {
            listener.onDirectSendChanged(true);
            preferences.edit().putBoolean("network_monitoring_flushing_state", false).apply();
            AnalyticsDispatcher.getInstance(context).flushNetRequests();
        } else {
            sendNetRequestBatches(listener);
        }
    }

    /**
     * Posts one event at once under the current session's header. It bypasses the cache, the
     * flags, analyticsEnabled and direct send mode; the outcome is only logged, and nothing is
     * marked as sent.
     */
    public void sendDebugEvent(Event event) {
        AnalyticsRequest r = new AnalyticsRequest();
        AnalyticsPayload batch = new AnalyticsPayload();
        fillPayload(r, PAanalytics.INSTANCE.getCurrentSessionId());
        List<Event> events = new ArrayList<>();
        events.add(event);
        batch.setEvents(events);
        batch.setHeader(r);
        NetworkRequest request = new NetworkRequest(analyticsEndpoint);
        List<AnalyticsPayload> batches = new ArrayList<>();
        batches.add(batch);
        request.setBody(batches);
        NetworkClient networkClient = NetworkClient.getInstance(context);
        networkClient.post(request, new ResponseCallback() {
            @Override
            public void onSuccess(String response, NetworkRequest request) {
                AnalyticsUtils.log(debugTag, "DEBUG request succeeded : " + response);
            }

            @Override
            public void onError(Exception exception, NetworkRequest request) {
                AnalyticsUtils.log(debugTag, "DEBUG request failed : " + exception.getMessage());
            }
        });
        AnalyticsUtils.log(debugTag, "DEBUG EVENT : " + gson.toJson(event));
    }

    /**
     * Returns an empty list when there is no cache, which sendEventBatches treats as nothing to
     * send.
     */
    private List<Event> loadEvents(Long limit) {
        if (database == null) {
            return new ArrayList<>();
        }
        return database.getEvents(limit, false, true);
    }

    /**
     * Records each row's index in sentNetRequestIds as it loads, and stamps the app's package name
     * on the row before upload.
     */
    private List<NetRequest> loadNetRequests(Long limit) {
        if (database == null) {
            return new ArrayList<>();
        }
        List<NetRequest> requests = database.getRequests(limit);
        for (NetRequest r : requests) {
            sentNetRequestIds.add(Integer.toString(r.getIndex()));
            r.setPackageName(packageName);
        }
        return requests;
    }

    private void deleteSentAttributes(List<String> ids) {
        if (database != null) {
            database.deleteRowsByIds("attributes", ids);
        }
    }

    private void deleteSentRequests(List<String> ids) {
        if (database != null) {
            database.deleteRowsByIds("requests", ids);
        }
    }

    public static String getNetworkMonitoringEndpoint() {
        return networkMonitoringEndpoint;
    }
}
