/*
 * Gives Robolectric tests a process-like start and the means to drive it. start() brings up
 * StandInServer, empties its log of received requests and resets the app's static singletons by
 * reflection, all before the lazily created Application is fetched. launchApp() and launch() open
 * activities. idle(), advance(), idleUntil() and runUntil() run the main looper and Robolectric's
 * clock, and each round also hands recorded startService intents to the bound service. received()
 * and awaitRequests() read what StandInServer got, so tests can wait for the app's posts. start()
 * must come first in a test, because every other helper fetches the Application, and with lazy
 * loading that fetch creates it.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.StandInServer;

/**
 * Test helper: starts the app as a new process does, with the servers' stand-in up. Robolectric
 * makes a new Application for every test but keeps the app's static state (its process-wide
 * singletons) from earlier tests in the same JVM, so start() first puts that state back to what a
 * fresh process has. Test classes that use it need @LazyApplication(LazyLoad.ON), so that the
 * Application is created here, after the reset.
 */
public final class AppProcess {
    private AppProcess() {
    }

    /** A fresh process: the stand-in up and emptied, the Application from the manifest created. */
    public static Application start() throws Exception {
        // clearReceived runs on every start, so counts taken later through received() see only
        // this test's requests.
        StandInServer.ensureStarted();
        StandInServer.clearReceived();
        // The reset must come before getApplication(). Under @LazyApplication that call is what
        // creates the Application, so the Application is built against the reset static state
        // rather than the previous test's.
        resetProcessState();
        Application app = RuntimeEnvironment.getApplication();
        // read once per class loading, which a new process does anew
        NetworkMonitorInterceptor.setDebugMode(PAanalytics.INSTANCE.isNetworkMonitoringDebugMode());
        return app;
    }

    /**
     * Starts the app from its launcher intent as a user does (granting the storage permission asked
     * for on first start) and follows the screens it opens until the given one shows.
     */
    public static ActivityController<? extends Activity> launchApp(Class<? extends Activity> until) throws Exception {
        // Each round launches the activity named by the last started intent. It then waits up to 5
        // s of wall time until that activity either is the wanted type or has started another. The
        // loop ends only when the current activity is an instance of until.
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the first screen's storage permission check passes instead of
        // asking and halting the chain of launches.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = null;
        while (controller == null || !until.isInstance(controller.get())) {
            // A null intent means one of two things. Either there is no launcher intent on the
            // first round, or the last screen started nothing within its wait and was not the
            // wanted type. Either way the chain ends short of until.
            assertTrue("the app did not open " + until.getSimpleName(), intent != null);
            // as Android does: the covered screen pauses, the new one shows, the covered one stops
            ActivityController<? extends Activity> previous = controller;
            if (previous != null) {
                previous.pause();
            }
            // Each screen is built from the class named in the intent its predecessor started.
            // When the launcher activity starts the wanted one, this takes two rounds.
            controller = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            if (previous != null) {
                previous.stop();
                // Only a screen that called finish() is destroyed; any other stays stopped beneath
                // the new one.
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            Activity activity = controller.get();
            // The deadline is on the wall clock. idle() only runs tasks already due, so what the
            // app does in this wait comes from real time passing for its background threads.
            long end = System.currentTimeMillis() + 5000;
            // Cleared so the inner loop waits for a new start. The inner loop is skipped when the
            // activity is already the wanted type, and then the outer loop ends.
            intent = null;
            while (intent == null && !until.isInstance(activity) && System.currentTimeMillis() < end) {
                idle();
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null) {
                    // Gives background threads real time to post to the main looper before the
                    // next round.
                    Thread.sleep(20);
                }
            }
        }
        return controller;
    }

    /** Launches an activity with the given intent, as far as resumed and visible. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible.
        // idle() then runs what those steps posted and delivers any services they started.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /**
     * Runs what is due on the main looper, and hands the services the app started (startService)
     * to the running service, as Android does; Robolectric only records them.
     */
    public static void idle() {
        // Runs only tasks already due; delayed tasks wait for advance().
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The intent is only peeked at first. An intent whose service instance does not exist yet
        // stays queued for a later idle(), and only handled intents are taken off.
        for (Intent next; (next = app.peekNextStartedService()) != null; ) {
            if (next.getComponent() == null || !packageName.equals(next.getComponent().getPackageName())) {
                // Removed so the loop can go on; otherwise the next peek would return the same
                // intent forever.
                app.getNextStartedService(); // another app's service: none is installed here
                continue;
            }
            // The service is looked up among Robolectric's bound services. Until a service is
            // bound, its intent stays at the head of the queue.
            Service service = runningService(next.getComponent());
            if (service == null) {
                // Returning rather than skipping keeps the starts in order, since later intents
                // wait behind this one.
                return; // delivered once the bind has created it
            }
            app.getNextStartedService();
            // Flags are 0 and startId rises with every delivery; the service's return value is not
            // used.
            service.onStartCommand(next, 0, ++startId);
        }
    }

    /** Lets time pass on Robolectric's clock (delayed work of the app runs), idling as it goes. */
    public static void advance(Duration time) {
        // Idling before the jump runs work posted at the current time first. Idling after it
        // delivers services that the delayed work started.
        idle();
        // idleFor runs each delayed task as the clock reaches its time, so a 100 ms advance also
        // runs a task due at 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        idle();
    }

    /**
     * Shared by every delivery in this JVM; start() does not reset it, so it keeps rising across
     * tests.
     */
    private static int startId;

    /**
     * Reads Robolectric's private bookkeeping by field name. ShadowInstrumentation's
     * realBoundServices holds a records map keyed by component, and each record's service field
     * holds the created Service. Returns null when the component has no record. A renamed field
     * surfaces as an IllegalStateException that wraps the reflective error.
     */
    private static Service runningService(ComponentName component) {
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Object bound = field(ShadowInstrumentation.class, "realBoundServices").get(shadow);
            Object record = ((Map<?, ?>) field(bound.getClass(), "records").get(bound)).get(component);
            return record == null ? null : (Service) field(record.getClass(), "service").get(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setAccessible is required because these are private fields of Robolectric classes.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper until the condition holds (background work posts to it), failing after timeoutMs. */
    public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // Wall time bounds the wait because the condition depends on background threads.
        // Robolectric's clock is not moved, so only tasks already due run.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idles before testing, so a condition met after a single round returns without
            // sleeping.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that turns true on the last round still
            // passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Like idleUntil, but lets Robolectric's clock run too (100 ms a round), so delayed work comes due. */
    public static void runUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // Unlike idleUntil, the condition is tested first: if it already holds, nothing runs. Each
        // round moves the app clock 100 ms but sleeps only 20 ms, so a 10000 ms timeout allows at
        // most about 500 rounds. That is roughly 50 s of app time, less whatever the idling itself
        // costs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            advance(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Requests the stand-in received that match, in order. */
    public static List<StandInServer.Received> received(Predicate<StandInServer.Received> filter) {
        // Fetches the whole log on every call and keeps StandInServer's order. Its IOException
        // becomes unchecked, so the method can be used inside BooleanSupplier lambdas.
        List<StandInServer.Received> list = new ArrayList<>();
        try {
            for (StandInServer.Received request : StandInServer.received()) {
                if (filter.test(request)) {
                    list.add(request);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** Waits until the stand-in received at least count requests that match, and returns them. */
    public static List<StandInServer.Received> awaitRequests(String what, int count, long timeoutMs,
                                                             Predicate<StandInServer.Received> filter) throws InterruptedException {
        // The wait goes through runUntil, so the app clock advances meanwhile. The log is read
        // again afterwards, so the returned list can hold more than count matches.
        runUntil(what, timeoutMs, () -> received(filter).size() >= count);
        return received(filter);
    }

    /**
     * Restores the static state a new JVM would start with, reaching classes by name through
     * reflection. It first quits the old singletons' handler threads, then overwrites
     * PAanalytics.INSTANCE's fields and nulls each listed class's instance field and the cached
     * AnalyticsUtils lookups. Finally it points AnalyticsManager's two endpoints at
     * StandInServer's host, so the app's posts reach the log the tests read.
     */
    private static void resetProcessState() throws Exception {
        // first: the previous process's handler ends the JVM (System.exit) on an exception in one of
        // its threads still running, while the state they read is being reset; the app installs its own
        Thread.setDefaultUncaughtExceptionHandler(null);
        // background threads of the previous process's singletons
        for (String owner : new String[]{"com.renlenex.analytics.services.AnalyticsDispatcher",
                "com.renlenex.analytics.services.RetryScheduler"}) {
            // A null instance means that singleton was never made in this JVM, so there is no
            // thread to quit.
            Object instance = get(owner, null, "instance");
            if (instance != null) {
                ((Handler) get(owner, instance, "handler")).getLooper().quit();
            }
        }
        // PAanalytics is an enum, so its one INSTANCE survives and is overwritten in place. The
        // calls that pass a null instance set static fields, namely settingsService and startTime.
        PAanalytics analytics = PAanalytics.INSTANCE;
        String enumName = "com.renlenex.analytics.PAanalytics";
        set(enumName, analytics, "isInitialized", false);
        set(enumName, analytics, "forceDisable", false);
        set(enumName, analytics, "context", null);
        set(enumName, analytics, "listener", null);
        set(enumName, analytics, "activityWeakReference", null);
        set(enumName, analytics, "experimentsMap", new java.util.HashMap<>());
        set(enumName, analytics, "experiments", new ArrayList<>());
        set(enumName, null, "settingsService", null);
        set(enumName, analytics, "startSignal", new CountDownLatch(1));
        set(enumName, analytics, "lastSettingsStatus", null);
        set(enumName, analytics, "listeners", new CopyOnWriteArrayList<>());
        set(enumName, analytics, "singleTimeListener", new CopyOnWriteArrayList<>());
        set(enumName, analytics, "trackableExperiments", null);
        set(enumName, analytics, "sharedPreferences", null);
        set(enumName, analytics, "editor", null);
        set(enumName, analytics, "simpleView", null);
        set(enumName, null, "startTime", System.currentTimeMillis());
        set(enumName, analytics, "segments", null);
        set(enumName, analytics, "loggedAppLoad", false);
        set(enumName, analytics, "market", null);
        set(enumName, analytics, "locked", null);
        // Nulling each static instance field leaves no object built for an earlier Application
        // reachable through these fields.
        for (String owner : new String[]{"com.renlenex.analytics.services.AnalyticsDispatcher",
                "com.renlenex.analytics.services.AnalyticsManager",
                "com.renlenex.analytics.services.FlushManager",
                "com.renlenex.analytics.services.RetryScheduler",
                "garteto.eventcache.EventCache",
                "garteto.network.NetworkClient",
                "garteto.interceptor.RetryInterceptor",
                "garteto.interceptor.HeaderInterceptor",
                "com.renlenex.common.request.RequestManager2",
                "com.renlenex.common.request.OkHttpClientFactory",
                "com.renlenex.privateapi.RequestBuilder",
                "com.renlenex.privateapi.PABaseApplicationInstance"}) {
            set(owner, null, "instance", null);
        }
        // The cached device and location lookups are nulled so that this test obtains them again,
        // which is what lets DebugScreensTest wait for the country code.
        for (String field : new String[]{"deviceId", "deviceIdTask", "countryCode", "locationData"}) {
            set("garteto.analytics.AnalyticsUtils", null, field, null);
        }
        set("garteto.analytics.AnalyticsUtils", null, "loggingEnabled", true);
        set("com.renlenex.analytics.exception.CrashLog", null, "applicationContext", null);
        set("com.renlenex.analytics.services.AnalyticsManager", null, "analyticsEndpoint", "https://analytics.example");
        set("com.renlenex.analytics.services.AnalyticsManager", null, "networkMonitoringEndpoint", "https://analytics.example/requests");
    }

    /**
     * getDeclaredField looks only at the named class, not its superclasses. A null instance reads
     * a static field.
     */
    private static Object get(String owner, Object instance, String name) throws Exception {
        Field field = Class.forName(owner).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * Class.forName initialises the class if it is not yet loaded, so resetting a class this JVM
     * never touched still runs its static initialisers.
     */
    private static void set(String owner, Object instance, String name, Object value) throws Exception {
        Field field = Class.forName(owner).getDeclaredField(name);
        field.setAccessible(true);
        field.set(instance, value);
    }
}
