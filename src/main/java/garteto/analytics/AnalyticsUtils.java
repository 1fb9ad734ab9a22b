/*
 * Collects device, network, locale, memory and storage facts for analytics, and keeps the country
 * code, location data and device id in static fields backed by private shared preferences. Reads
 * of these go from the static field, to the stored preference, to a live system source; the
 * setters write both the field and the preference, so a later process starts from the stored
 * value. The device id comes back as a bolts Task because the advertising id lookup runs off the
 * calling thread. Non-string log messages are turned into JSON through GsonHelper.
 */
package garteto.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import garteto.network.CountryInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Cached values live in static fields and are also persisted to the "com.renlenex.analytics"
 * preferences.
 */
public class AnalyticsUtils {

    /**
     * One preference file holds the keys "utils_country_code", "location_data" and "device_id"
     * used below.
     */
    private static final String preferencesName = "com.renlenex.analytics";

    /**
     * Formats in UTC to minute precision with a numeric offset, so timestamp 0 gives
     * "1970-01-01T00:00+0000"; a new SimpleDateFormat per call keeps its mutable state from being
     * shared across threads.
     */
    public static String formatDate(long timestamp) {
        TimeZone time = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
        df.setTimeZone(time);
        return df.format(new Date(timestamp));
    }

    /**
     * Used for this class's own messages, and by log for every non-string message in place of the
     * caller's tag.
     */
    private static String tag = AnalyticsUtils.class.getSimpleName();
    /**
     * Public switch; when false, log returns before any Gson work is done.
     */
    public static boolean loggingEnabled = true;
    public static void log(String tag, Object message) {
        if (!loggingEnabled) {
            return;
        }

        // Strings are logged unchanged under the caller's tag; any other object is serialized with
        // the shared Gson, so its field names appear in upper camel case.
        if (message instanceof String) {
            Log.d(tag, (String) message);
            return;
        } else {
            String jsonMessage = GsonHelper.getGson().toJson(message);
            Log.d(AnalyticsUtils.tag, jsonMessage);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        // Stays the result when nothing is connected; mobile connections report the NetworkInfo
        // subtype name, Wi-Fi the fixed "WIFI", and any other type its type name.
        String networkType = "NO_INTERNET";
        if (isNetworkAvailable(context) && ni != null) {
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkType = ni.getSubtypeName();
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkType = "WIFI";
                    break;
                default:
                    networkType = ni.getTypeName();
                    break;
            }
        }
        return networkType;
    }

    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();

        return carrierName;
    }

    /**
     * Holds only codes set through setCountryCode or loaded from the "utils_country_code"
     * preference.
     */
    private static String countryCode;

    /**
     * Lookup order is this cache, the stored preference, the telephony network country ISO
     * (upper-cased, skipped when empty or on a CDMA phone), then the stored location data; null
     * when all of these are missing or empty.
     */
    public static String getCountryCode(Context context) {
        if (countryCode != null && !countryCode.isEmpty()) {
            return countryCode;
        } else if (!context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString("utils_country_code", "").isEmpty()) {
            countryCode = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString("utils_country_code", "");
            return countryCode;
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // the result of this branch is not cached
            String networkCountryIso = tm.getNetworkCountryIso();
            if (!networkCountryIso.isEmpty() && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                return networkCountryIso.toUpperCase();
            } else if (locationData == null && getLocationData(context) == null || locationData.getCountryCode() == null || locationData.getCountryCode().isEmpty()) {
                return null;
            } else {
                return locationData.getCountryCode();
            }
        }
    }

    /**
     * code must be non-null because it is upper-cased before storing, so "us" is kept and returned
     * as "US".
     */
    public static void setCountryCode(String code, Context context) {
        countryCode = code.toUpperCase();
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putString("utils_country_code", countryCode).apply();
    }

    /**
     * Last known location data, loaded lazily from the "location_data" JSON preference.
     */
    private static CountryInfo locationData;

    public static void setLocationData(CountryInfo data, Context context) {
        // Stored as Gson JSON so getLocationData can rebuild it in a later process.
        locationData = data;
        context.getSharedPreferences(AnalyticsUtils.preferencesName, Context.MODE_PRIVATE).edit().putString("location_data", GsonHelper.getGson().toJson(data)).apply();
    }

    public static CountryInfo getLocationData(Context context) {
        // The preference is read only while the field is null; once loaded, later calls return the
        // same object without touching preferences.
        if (locationData == null && context.getSharedPreferences(AnalyticsUtils.preferencesName, Context.MODE_PRIVATE).contains("location_data")) {
            locationData = GsonHelper.getGson().fromJson(context.getSharedPreferences(AnalyticsUtils.preferencesName, Context.MODE_PRIVATE).getString("location_data", ""), CountryInfo.class);
        }
        return locationData;
    }

    public static Locale getLocale(Context context) {
        // From API 24 the configuration holds a locale list whose first entry is the primary
        // locale; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    public static String getLanguage(Context context) {
        return AnalyticsUtils.getLocale(context).getLanguage();
    }

    /**
     * Matches any character outside 7-bit ASCII, so "Tablet é" becomes "Tablet " in the Build
     * strings below.
     */
    private static String nonAsciiPattern = "[^\\x00-\\x7F]";

    public static String getOsVersion() {
        return Build.VERSION.RELEASE.replaceAll(nonAsciiPattern, "");
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER.replaceAll(nonAsciiPattern, "");
    }

    public static String getDeviceModel() {
        return Build.MODEL.replaceAll(nonAsciiPattern, "");
    }

    /**
     * Filled from preferences, the background lookup or setDeviceId.
     */
    private static String deviceId;
    /**
     * Set once, so every caller that reaches the background step gets the same in-flight task.
     */
    private static Task<String> deviceIdTask;

    /**
     * Synchronized so two first callers cannot start two lookups; a cached or stored id comes back
     * as an already-completed task, and only when neither exists is the advertising id fetched in
     * the background.
     */
    public static synchronized Task<String> getDeviceId(final Context context) {

        if (deviceId != null && !deviceId.isEmpty()) {
            TaskCompletionSource<String> source = new TaskCompletionSource<>();
            source.setResult(deviceId);
            return source.getTask();
        }
        // The stored value is read into the field even when empty; an empty string falls through
        // to the lookup below.
        deviceId = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString("device_id", "");

        if (!TextUtils.isEmpty(deviceId)) {
            TaskCompletionSource<String> source = new TaskCompletionSource<>();
            source.setResult(deviceId);
            return source.getTask();
        }

        if (deviceIdTask == null) {
            // getAdvertisingIdInfo must not run on the main thread, hence Task.callInBackground.
            deviceIdTask = Task.callInBackground(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    try {
                        deviceId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    } catch (Exception ex) {
                        AnalyticsUtils.log(tag, ex.toString());
                        deviceId = UUID.randomUUID().toString();
                    }
                    context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putString("device_id", deviceId).apply();

                    return deviceId;
                }
            });
        }
        return deviceIdTask;
    }

    public static void setDeviceId(Context context, String id) {
        // Null, empty or unchanged ids are ignored, so repeated calls with the same id write the
        // preference only once.
        if (id != null && !TextUtils.isEmpty(id) && !id.equals(AnalyticsUtils.deviceId)) {
            AnalyticsUtils.deviceId = id;
            context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putString("device_id", AnalyticsUtils.deviceId).apply();
        }
    }

    /**
     * Returns bytes: the kB figure is cut out between the last ':' and the last space of the first
     * line, trimmed and multiplied by 1024.
     */
    public static long getTotalMemory() {
        RandomAccessFile reader = null;
        String line = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // first line is "MemTotal:   <value> kB"
            line = reader.readLine();
            if (line != null && line.lastIndexOf(":") + 1 < line.length()) {
                // For "MemTotal:        3809440 kB" the substring trims to "3809440", giving
                // 3809440 * 1024 = 3900866560 bytes.
                line = line.substring(line.lastIndexOf(":") + 1, line.lastIndexOf(" ")).trim();
            }
        } catch (IOException e) {
            log(tag, e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log(tag, e.toString());
                }
            }
        }
        return Long.parseLong(line) * 1024L;
    }

    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // ActivityManager reports availMem in bytes.
        return memoryInfo.availMem;
    }

    @SuppressWarnings("deprecation")
    public static long getTotalStorage() {
        // Measures the filesystem holding the external storage root as block count times block
        // size, e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesTotal;
        // The long getters exist from API 18; on older releases the int results are widened into
        // the long locals before multiplying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockCount = stat.getBlockCountLong();
            long blockSize = stat.getBlockSizeLong();
            bytesTotal = (blockCount * blockSize);
        } else {
            long blockCount = stat.getBlockCount();
            long blockSize = stat.getBlockSize();
            bytesTotal = (blockCount * blockSize);
        }
        return bytesTotal;
    }

    public static long getFreeExternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long free;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            free = stat.getFreeBytes();
        } else {
            // Both factors are cast to long before multiplying; 2,000,000 available blocks of 4096
            // bytes is 8,192,000,000, beyond the int maximum of 2,147,483,647.
            free = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }
        return free;
    }

    public static long getFreeInternalStorage() {
        // Same calculation as getFreeExternalStorage, but for the internal data partition.
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long free;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            free = stat.getFreeBytes();
        } else {
            free = (long) ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
        }
        return free;
    }

    public static boolean isLargeScreen(Context c) {
        // The masked size must be strictly greater, so SCREENLAYOUT_SIZE_LARGE itself gives false
        // and only larger classes such as XLARGE give true.
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
