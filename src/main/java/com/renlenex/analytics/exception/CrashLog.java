/*
 * Builds a crash report: device, OS, memory, storage, battery and app details, the exception
 * itself, events taken from the event cache and an optional screenshot, in fields that Gson writes
 * under snake_case keys. Reports come from createFromThrowable or createFromContext, which rely on
 * a process-wide application context stored by setApplicationContext; with no context known and
 * none given, no report is made. The private constructor gathers data in a fixed order and blocks
 * the calling thread until the device id task completes. writeToParcel and the Parcel constructor
 * handle every serialized field in the same order, with a presence byte before each nullable boxed
 * or list field.
 */
package com.renlenex.analytics.exception;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.WindowManager;

import bolts.Task;

import com.google.gson.annotations.SerializedName;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Event;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import garteto.analytics.AnalyticsUtils;
import garteto.eventcache.EventCache;

public class CrashLog implements Parcelable {

    private static final String logTag = CrashLog.class.getSimpleName();
    /**
     * Always stored as the application context, so a static reference does not keep an Activity
     * alive. Every report and CrashReporter's network client share it.
     */
    private static Context applicationContext;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("language_code")
    private String languageCode;

    @SerializedName("platform")
    private String platform;

    @SerializedName("jailbroken")
    private boolean jailbroken;

    @SerializedName("os_version")
    private String osVersion;

    @SerializedName("phone_model")
    private String phoneModel;

    @SerializedName("phone_manufacturer")
    private String phoneManufacturer;

    @SerializedName("total_memory")
    private long totalMemory;

    @SerializedName("available_memory")
    private long availableMemory;

    @SerializedName("total_disk_space")
    private long totalDiskSpace;

    @SerializedName("available_disk_space")
    private long availableDiskSpace;

    /**
     * Holds Runtime.availableProcessors(), sent under the proc_info key.
     */
    @SerializedName("proc_info")
    private int processorCount;

    /**
     * Battery percentage from readBatteryLevel, or -1 when no battery broadcast was returned.
     */
    @SerializedName("battery_level")
    private int batteryLevel;

    @SerializedName("sd_card_available")
    private boolean sdCardAvailable;

    @SerializedName("recommended_mgpx")
    private int recommendedMgpx;

    @SerializedName("app_package")
    private String appPackage;

    @SerializedName("app_version_name")
    private String appVersionName;

    @SerializedName("app_version")
    private String appVersion;


    /**
     * Starts as an empty string, so the report carries "" rather than null when the application
     * label lookup fails.
     */
    @SerializedName("app_name")
    private String appName = "";

    @SerializedName("is_handled")
    private boolean isHandled;

    @SerializedName("exception")
    private String exception;

    @SerializedName("message")
    private String message;

    @SerializedName("stacktrace")
    private String stacktrace;

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("screenshot")
    private String screenshot;

    /**
     * Boxed so an unset value stays null. Outside the Parcel constructor, only setSinceStartup
     * assigns it.
     */
    @SerializedName("since_startup")
    private Long sinceStartup;

    /**
     * A random UUID made for each report in readStorageAndUuid, giving every crash its own
     * identifier.
     */
    @SerializedName("uuid")
    private String uuid;

    /**
     * Display rotation from WindowManager, one of the Surface.ROTATION_ constants 0 to 3.
     */
    @SerializedName("orientation")
    private int orientation;

    /**
     * Null means no battery broadcast was available. Otherwise it holds
     * BatteryManager.EXTRA_PLUGGED: -1 when the extra is missing, 0 when running on battery.
     */
    @SerializedName("charging_state")
    private Integer chargingState;

    @SerializedName("connection_state")
    private String connectionState;

    @SerializedName("last_events")
    private List<Event> lastEvents;

    @SerializedName("custom_params")
    private List<CustomParam> customParams;
    // Construction

    private CrashLog(Context applicationContext, Throwable t, boolean isHandled,  String screenshotId) {

        this.platform = "android";
        this.jailbroken = isJailbroken();
        this.osVersion = Build.VERSION.RELEASE;
        this.phoneModel = Build.MODEL;
        this.phoneManufacturer = Build.MANUFACTURER;
        this.totalMemory = AnalyticsUtils.getTotalMemory();
        this.totalDiskSpace = AnalyticsUtils.getTotalStorage();
        this.processorCount = Runtime.getRuntime().availableProcessors();

        readStorageAndUuid();
        setException(t, isHandled);
        readPackageInfo(applicationContext);

        // getDeviceId returns a Bolts Task, and waitForCompletion blocks this thread until the
        // task ends. If the wait is interrupted, the error is only logged and the report goes on
        // with whatever getResult returns.
        Task<String> deviceIdTask = AnalyticsUtils.getDeviceId(applicationContext);
        try {
            deviceIdTask.waitForCompletion();
        } catch (InterruptedException e) {
            AnalyticsUtils.log(logTag, e.toString());
        }
        this.deviceId = deviceIdTask.getResult();

        // Reads user and session from the PAanalytics singleton, then the network type, available
        // memory, battery and orientation; that singleton must be usable while a report is built.
        readDeviceState(applicationContext);

        // last events recording
        this.lastEvents = EventCache.getInstance(applicationContext).getEvents(10L, true, false);

        // screenshot reading
        if (screenshotId != null) {
            this.screenshot = ScreenshotReader.readScreenshot(applicationContext, screenshotId);
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The argument must not be null. Only its application context is kept.
     */
    public static void setApplicationContext(Context applicationContext) {
        CrashLog.applicationContext = applicationContext.getApplicationContext();
    }

    /**
     * Uses only the stored context. Returns null until setApplicationContext, or createFromContext
     * with a non-null argument, has stored one.
     */
    public static CrashLog createFromThrowable(Throwable t, boolean isHandled) {
        return createFromContext(applicationContext, t, isHandled);
    }

    /**
     * If no context is stored and the argument is non-null, the argument's application context is
     * stored and the argument itself is used for this report. A stored context always wins over
     * the argument. With neither, null is returned instead of a report.
     */
    public static CrashLog createFromContext(Context context, Throwable throwable, boolean isHandled) {
        if (applicationContext == null && context != null) {
            setApplicationContext(context);
        } else {
            context = applicationContext;
        }
        return context != null ? new CrashLog(context, throwable, isHandled, null) : null;
    }


    public void setSinceStartup(Long sinceStartup) {
        this.sinceStartup = sinceStartup;
    }

    private void readChargingState(Context context) {
        // Calling registerReceiver with a null receiver returns the last sticky
        // ACTION_BATTERY_CHANGED intent without registering anything, so nothing has to be
        // unregistered.
        Intent batteryBroadcast = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryBroadcast != null) {
            int plugged = batteryBroadcast.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            this.chargingState = plugged;
        }
    }

    private void readOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.orientation = wm.getDefaultDisplay().getRotation();
    }

    /**
     * If the package lookup fails, the error is logged and the version and package fields stay
     * null; versionCode is made into text, so 42 becomes "42". If the label lookup fails, appName
     * keeps its empty string.
     */
    private void readPackageInfo(Context applicationContext) {
        PackageInfo pi = null;
        try {
            pi = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtils.log(logTag, e.toString());
        }
        if (pi != null) {
            this.appVersionName = pi.versionName;
            this.appVersion = String.valueOf(pi.versionCode);
            this.appPackage = pi.packageName;
        }
        PackageManager pm = applicationContext.getPackageManager();
        try {
            appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(applicationContext.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
    }

    private void readStorageAndUuid() {
        this.availableDiskSpace = AnalyticsUtils.getFreeExternalStorage();
        // True only when the state equals MEDIA_MOUNTED; a read-only mount
        // (MEDIA_MOUNTED_READ_ONLY) counts as unavailable.
        this.sdCardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        this.uuid = UUID.randomUUID().toString();
    }

    private void readDeviceState(Context applicationContext) {
        readUserAndSession(applicationContext);
        this.connectionState = AnalyticsUtils.getNetworkType(applicationContext);
        this.availableMemory = AnalyticsUtils.getAvailableMemory(applicationContext);
        this.batteryLevel = readBatteryLevel(applicationContext);
        readChargingState(applicationContext);
        readOrientation(applicationContext);
    }

    private void readUserAndSession(Context applicationContext) {
        this.userId = String.valueOf(PAanalytics.INSTANCE.getUserId());
        this.sessionId = PAanalytics.INSTANCE.getCurrentSessionId();
        this.languageCode = AnalyticsUtils.getLanguage(applicationContext);
    }

    /**
     * Public so a caller can replace the exception on an existing report. The canonical class name
     * is null for anonymous or local throwable classes. The stack trace is the full
     * printStackTrace text, causes included, captured through a StringWriter.
     */
    public void setException(Throwable t, boolean isHandled) {
        this.isHandled = isHandled;
        this.exception = t.getClass().getCanonicalName();
        this.message = t.getMessage();

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        String stacktrace = writer.toString();
        this.stacktrace = stacktrace;
    }

    private int readBatteryLevel(Context context) {
        Intent batteryBroadcast = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryBroadcast != null) {
            int level = batteryBroadcast.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryBroadcast.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // The percentage is computed in long arithmetic: level 37 with scale 50 gives 37 * 100
            // / 50 = 74. Missing extras default to level 0 and scale 100, which gives 0.
            long batteryPct = level * 100 / (long) scale;
            return (int) batteryPct;
        }
        return -1;
    }

    /**
     * The checks run in order and stop at the first true one, so hasSuWhich starts a process only
     * when the first two checks find nothing.
     */
    public boolean isJailbroken() {
        return hasTestKeys() || hasSuperuserApk() || hasSuWhich();
    }

    // build signed with test keys
    private boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    // Superuser app or su binary present at a known path
    private boolean hasSuperuserApk() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    // 'which' command in linux systems returns the location of the binary named as the parameter
    // we are checking if linux 'which' command can find a 'su' binary file, giving jailbreak indication
    private boolean hasSuWhich() {
        Process process = null;
        try {
            // Runs which from a fixed path and treats any line of output as a found su binary. Any
            // Throwable, including a missing which binary, gives false, and the finally block
            // destroys any process that was started.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader iner = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return iner.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public String getUuid() {
        return uuid;
    }

    // Serialization

    protected CrashLog(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; adding or moving a field
        // needs the same change on both sides.
        this.deviceId = in.readString();
        this.userId = in.readString();
        this.languageCode = in.readString();
        this.platform = in.readString();
        this.jailbroken = in.readByte() != 0;
        this.osVersion = in.readString();
        this.phoneModel = in.readString();
        this.phoneManufacturer = in.readString();
        this.totalMemory = in.readLong();
        this.availableMemory = in.readLong();
        this.totalDiskSpace = in.readLong();
        this.availableDiskSpace = in.readLong();
        this.processorCount = in.readInt();
        this.batteryLevel = in.readInt();
        this.sdCardAvailable = in.readByte() != 0;
        this.recommendedMgpx = in.readInt();
        this.appPackage = in.readString();
        this.appVersionName = in.readString();
        this.appVersion = in.readString();
        this.appName = in.readString();
        this.isHandled = in.readByte() != 0;
        this.exception = in.readString();
        this.message = in.readString();
        this.stacktrace = in.readString();
        this.sessionId = in.readString();
        this.uuid = in.readString();
        this.orientation = in.readInt();
        // A flag byte says whether the boxed value was written: 0 means null, anything else means
        // the value follows.
        if (in.readByte() == 0) {
            this.chargingState = null;
        } else {
            this.chargingState = in.readInt();
        }
        this.connectionState = in.readString();
        // Only a flag of 1 means present here. The list is read with Event's class loader so its
        // Parcelable items can be recreated.
        if (in.readByte() == 1) {
            this.lastEvents = new ArrayList<>();
            in.readList(lastEvents, Event.class.getClassLoader());
        } else {
            this.lastEvents = null;
        }
        if (in.readByte() == 1) {
            this.customParams = new ArrayList<>();
            in.readList(customParams, CustomParam.class.getClassLoader());
        } else {
            this.customParams = null;
        }
        this.screenshot = in.readString();
        if (in.readByte() == 0) {
            this.sinceStartup = null;
        } else {
            this.sinceStartup = in.readLong();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceId);
        dest.writeString(this.userId);
        dest.writeString(this.languageCode);
        dest.writeString(this.platform);
        dest.writeByte(this.jailbroken ? (byte) 1 : (byte) 0);
        dest.writeString(this.osVersion);
        dest.writeString(this.phoneModel);
        dest.writeString(this.phoneManufacturer);
        dest.writeLong(this.totalMemory);
        dest.writeLong(this.availableMemory);
        dest.writeLong(this.totalDiskSpace);
        dest.writeLong(this.availableDiskSpace);
        dest.writeInt(this.processorCount);
        dest.writeInt(this.batteryLevel);
        dest.writeByte(this.sdCardAvailable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.recommendedMgpx);
        dest.writeString(this.appPackage);
        dest.writeString(this.appVersionName);
        dest.writeString(this.appVersion);
        dest.writeString(this.appName);
        dest.writeByte(this.isHandled ? (byte) 1 : (byte) 0);
        dest.writeString(this.exception);
        dest.writeString(this.message);
        dest.writeString(this.stacktrace);
        dest.writeString(this.sessionId);
        dest.writeString(this.uuid);
        dest.writeInt(this.orientation);
        // Nullable fields are preceded by a 0/1 flag so the reader knows whether a value follows.
        // The lists go through writeList, whose elements must be types Parcel can write.
        if (this.chargingState == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.chargingState);
        }
        dest.writeString(this.connectionState);
        if (this.lastEvents == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.lastEvents);
        }
        if (this.customParams == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.customParams);
        }
        dest.writeString(this.screenshot);
        if (this.sinceStartup == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.sinceStartup);
        }
    }

    public static final Creator<CrashLog> CREATOR = new Creator<CrashLog>() {
        @Override
        public CrashLog createFromParcel(Parcel source) {
            return new CrashLog(source);
        }

        @Override
        public CrashLog[] newArray(int size) {
            return new CrashLog[size];
        }
    };

}
