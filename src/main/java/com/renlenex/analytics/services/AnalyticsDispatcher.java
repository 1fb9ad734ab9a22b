/*
 * Moves analytics events, attributes and network requests off the caller's thread onto one
 * background HandlerThread, stamps them with the current session id or cached network details, and
 * writes them to the EventCache store. Each post method packs its object into a Bundle under a
 * fixed key and sends a message whose what code picks the branch in the handler callback; messages
 * are handled one at a time in send order. Counters seeded from the store track stored rows, and
 * once one passes 100 a flush is requested from FlushManager. In direct send mode events skip the
 * store and go to AnalyticsManager.
 */
package com.renlenex.analytics.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonHelper;
import garteto.eventcache.EventCache;

import java.util.concurrent.atomic.AtomicLong;

public class AnalyticsDispatcher {

    private static final String tag = AnalyticsDispatcher.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AnalyticsDispatcher instance;
    /**
     * Handler bound to the EventLoggingThread looper; every store write goes through it, so
     * inserts never run concurrently with each other.
     */
    private Handler handler;
    private Gson gson = GsonHelper.getGson();

    private Context appContext;

    private EventCache database;

    /**
     * Running row counts for events and network requests, loaded from the store in the constructor
     * and raised by one per insert; the flush threshold of 100 is checked against them.
     */
    private AtomicLong eventCount = new AtomicLong();
    private AtomicLong netRequestCount = new AtomicLong();

    /**
     * Cached network details stamped onto each network request; the broadcast receiver and
     * phone-state listener below refresh them.
     */
    private String carrier;
    private String connectionType;

    /**
     * Stays 0 if the package lookup fails.
     */
    private int versionCode;

    /**
     * Read when each event message is handled, not when it is posted, so a change through
     * setDirectSendMode also applies to events already queued.
     */
    private boolean directSendMode;

    private AnalyticsDispatcher(final Context context) {
        // The application context is kept for later FlushManager calls and country code lookups.
        this.appContext = context.getApplicationContext();
        this.directSendMode = PAanalytics.INSTANCE.isDirectSendMode();
        this.carrier = AnalyticsUtils.getNetworkType(context);
        this.connectionType = AnalyticsUtils.getCarrierName(context);
        try {
            this.versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            AnalyticsUtils.log(tag, nnfe.toString());
        }

        // Looper.prepare throws if the thread already has a looper, hence the check.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // keep the cached network info current when connectivity changes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connectionType = AnalyticsUtils.getCarrierName(context);
                carrier = AnalyticsUtils.getNetworkType(context);
            }
        }, intentFilter);
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Without READ_PHONE_STATE no phone-state listener is attached, and carrier is then
        // refreshed only by the connectivity broadcasts.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(new PhoneStateListener() {
                @Override
                public void onDataConnectionStateChanged(int state, int networkType) {
                    carrier = AnalyticsUtils.getNetworkType(context);
                }

            }, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }

        // Rows left from earlier runs count toward the threshold; for example, with 95 stored
        // events the sixth new event makes the count 101 and triggers a flush, while the fifth
        // only reaches 100.
        database = EventCache.getInstance(context);
        eventCount.set(database.getEventCount());
        netRequestCount.set(database.getRequestCount());

        HandlerThread thread = new HandlerThread("EventLoggingThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Codes match the post methods: 0 for events, 1 for attributes, 2 for network
                // requests; any other code is ignored.
                switch (msg.what) {
                    case 0:
                        AnalyticsEvent analyticsEvent = msg.getData().getParcelable("analytics_event");
                        if (analyticsEvent != null) {
                            AnalyticsUtils.log(tag, "writing event to db " + analyticsEvent.getName());

                            // The session id is read at handling time, so an event queued just
                            // before a session change gets the new id.
                            Event e = new Event(PAanalytics.INSTANCE.getCurrentSessionId(), analyticsEvent);

                            // In direct send mode the event is posted at once by AnalyticsManager and is
                            // neither stored nor counted.
                            if (directSendMode) {
                                AnalyticsManager.getInstance(context).sendDebugEvent(e);
                            } else {
                                writeEvent(e);
                            }
                        }
                        break;
                    case 1:
                        Attribute attribute = msg.getData().getParcelable("attribute");
                        if (attribute != null) {
                            // The session id becomes the source name; writeAttribute drops the
                            // attribute when it is null.
                            attribute.setSourceName(PAanalytics.INSTANCE.getCurrentSessionId());
                            AnalyticsUtils.log(tag, "writing attribute to db " + attribute.getName() + " [" + attribute.getValue() + "]");
                            writeAttribute(attribute);
                        }
                        break;
                    case 2:
                        NetRequest request = msg.getData().getParcelable("network_request");
                        if (request != null) {
                            // Network type, country, carrier and version code are attached here on
                            // the logging thread rather than by the caller.
                            request.setNetworkType(carrier);
                            request.setCountryCode(AnalyticsUtils.getCountryCode(appContext));
                            request.setCarrier(connectionType);
                            request.setVersionCode(Integer.toString(versionCode));
                            AnalyticsUtils.log(tag, "writing request to db " + request.getUrl() + " [" + request.getMethod() + "]");
                            writeNetRequest(request);
                        }
                        break;
                }
                // Returning false lets the Handler fall through to its own handleMessage, which
                // does nothing for a plain Handler.
                return false;
            }
        });
    }

    public void setDirectSendMode(boolean isDirectSend) {
        this.directSendMode = isDirectSend;
    }

    /**
     * Not synchronized; the context of later calls is ignored once the instance exists.
     */
    public static AnalyticsDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsDispatcher(context);
        }
        return instance;
    }


    /**
     * The event is written later on the logging thread; nothing happens when the handler is
     * absent.
     */
    public void postEvent(AnalyticsEvent event) {
        if (handler != null) {
            Message message = handler.obtainMessage(0);
            Bundle bundle = new Bundle();
            bundle.putParcelable("analytics_event", event);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    public void postAttribute(Attribute attribute) {
        if (handler != null) {
            Message message = handler.obtainMessage(1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("attribute", attribute);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    public void postNetRequest(NetRequest request) {
        if (handler != null) {
            Message message = handler.obtainMessage(2);
            Bundle bundle = new Bundle();
            bundle.putParcelable("network_request", request);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }


    /**
     * Events without a session id are logged and discarded, neither stored nor counted. Every
     * insert past 100 calls flushEvents(false), which FlushManager ignores while a flush is
     * running or retry mode is on.
     */
    private void writeEvent(Event event) {
        if (database == null) {
            return;
        }
        if (event.getSourceName() == null) {
            AnalyticsUtils.log(tag, "session id is null event: " + gson.toJson(event.getData().toString()));
        } else {
            database.insertEvent(event);
            // request a flush once more than 100 events are stored
            if (eventCount.incrementAndGet() > 100L) {
                FlushManager.getInstance(appContext).flushEvents(false);
            }
        }
    }

    private void writeAttribute(Attribute attribute) {
        if (database == null) {
            return;
        }
        if (attribute.getSourceName() == null) {
            AnalyticsUtils.log(tag, "session id is null attribute: " + attribute.getName() + " " + attribute.getValue());
        } else {
            database.insertAttribute(attribute);
        }
    }

    /**
     * Requests are stored without any session check; each insert past 100 stored requests asks for
     * a network request flush.
     */
    private void writeNetRequest(NetRequest request) {
        if (database == null) {
            return;
        }
        database.insertRequest(request);
        if (netRequestCount.incrementAndGet() > 100L) {
            FlushManager.getInstance(appContext).flushNetRequests(false);
        }
    }

    /**
     * Replaces the running count with the store's current row count so the two match again, and
     * requests a flush only if more than 100 rows remain; this runs on the caller's thread.
     */
    public void flushEvents() {
        eventCount.set(database.getEventCount());
        if (eventCount.get() > 100L) {
            FlushManager.getInstance(appContext).flushEvents(false);
        }
    }

    public void flushNetRequests() {
        netRequestCount.set(database.getRequestCount());
        if (netRequestCount.get() > 100L) {
            FlushManager.getInstance(appContext).flushNetRequests(false);
        }
    }
}
