/*
 * OkHttp interceptor that adds app, device, locale, network, experiment and segment headers to
 * requests whose URL contains the API host or the settings host, and passes every other request
 * through unchanged. One instance is shared through getInstance. Its constructor reads most header
 * values once from the application context, package info and analytics preferences, so later
 * changes to language, experiments or segments are not picked up. The device id is fetched
 * asynchronously in the constructor, and intercept blocks on a fresh lookup if that value has not
 * arrived yet.
 */
package garteto.interceptor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import bolts.Continuation;
import bolts.Task;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.common.util.NetworkUtils;

import java.io.IOException;

import garteto.analytics.AnalyticsUtils;
import garteto.util.AnalyticsGsonFactory;
import garteto.util.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    private static final String TAG = HeaderInterceptor.class.getSimpleName();
    /**
     * Lazily created singleton, assigned only inside the synchronized getInstance.
     */
    private static HeaderInterceptor instance = null;
    private Context context;
    /**
     * Stays empty when the package lookup in the constructor fails, so the versionCode header is
     * then sent with an empty value.
     */
    private String versionCode = "";
    private String countryCode = "us";
    private String languageCode = "en";
    private String packageName = "";
    private String osVersion = AnalyticsUtils.getOsVersion();
    private String manufacturer = AnalyticsUtils.getManufacturer();
    private String deviceModel = AnalyticsUtils.getDeviceModel();
    private String market = "google";
    /**
     * Matched as a substring of the whole URL string, so a URL with this text anywhere, path or
     * query included, also gets the headers.
     */
    private String host = "api.studio.example";
    private String experiments = "";
    private String segment = "";
    private boolean isTablet;
    /**
     * Null until the asynchronous lookup started in the constructor delivers; written both by that
     * task's continuation and by intercept.
     */
    private String deviceId;

    private HeaderInterceptor(Context context) {
        // Keeping only the application context stops the long-lived singleton from holding on to
        // an Activity.
        this.context = context.getApplicationContext();
        isTablet = AnalyticsUtils.isLargeScreen(context);
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }
        countryCode = AnalyticsUtils.getCountryCode(context);
        languageCode = AnalyticsUtils.getLanguage(context);
        packageName = context.getPackageName();
        // Does not wait for the lookup, so deviceId may still be null when the first request is
        // intercepted.
        AnalyticsUtils.getDeviceId(context).continueWith(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> deviceIdTask) throws Exception {
                deviceId = deviceIdTask.getResult();
                return null;
            }
        });
        // The experiments are serialized once with the upper-camel-case Gson and sent verbatim as
        // a JSON string header value.
        experiments = AnalyticsGsonFactory.getGson().toJson(PAanalytics.INSTANCE.getExperiments(context));
        // A missing preference yields an empty segments header.
        segment = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).getString("segments_service_key", "");
    }

    public static synchronized HeaderInterceptor getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; contexts passed on later calls are ignored.
            instance = new HeaderInterceptor(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request requestWithExtraHeaders;

        // Only requests to the own API hosts get the extra headers
        if (originalRequest.url().toString().contains(host) || originalRequest.url().toString().contains("settings.studio.example")) {
            Request.Builder requestBuilder = originalRequest.newBuilder();


            // addHeader appends rather than replaces, so a request that already carries one of
            // these names ends up with two values; only the network header is computed per
            // request, the rest come from fields.
            requestBuilder
                    .addHeader("User-Agent", "Studio/3.0")
                    .addHeader("Accept", "application/studio-3.0+json")
                    .addHeader("versionCode", versionCode)
                    .addHeader("Host", originalRequest.url().host())
                    .addHeader("platform", "android")
                    .addHeader("Language-Code", languageCode)
                    .addHeader("network", NetworkUtils.getNetworkType())
                    .addHeader("app", packageName)
                    .addHeader("os-version", osVersion)
                    .addHeader("manufacturer", manufacturer)
                    .addHeader("device-model", deviceModel)
                    .addHeader("experiments", experiments)
                    .addHeader("segments", segment)
                    .addHeader("market", market)
                    .addHeader("is-tablet", String.valueOf(this.isTablet ? 1 : 0));

            // A null country code leaves this request without the header and re-reads the value so
            // that later requests can send it.
            if (countryCode != null) {
                requestBuilder.addHeader("Country-Code", countryCode);
            } else {
                countryCode = AnalyticsUtils.getCountryCode(context);
            }

            // Block until the device id is available if the async lookup has not finished yet
            if (deviceId == null) {
                // Starts a new lookup and blocks the OkHttp thread until it finishes; if the
                // thread is interrupted, the header is simply left out.
                Task<String> deviceIdTask = AnalyticsUtils.getDeviceId(context);
                try {
                    deviceIdTask.waitForCompletion();
                    deviceId = deviceIdTask.getResult();
                } catch (InterruptedException e) {
                    AnalyticsUtils.log(TAG, e.toString());
                }
            }
            // If the id is still null after waiting, the deviceid header is omitted.
            if (deviceId != null) {
                requestBuilder.addHeader("deviceid", deviceId);
            }


            requestWithExtraHeaders = requestBuilder.build();
        } else {
            // Requests to other hosts are forwarded untouched.
            requestWithExtraHeaders = originalRequest;
        }

        return chain.proceed(requestWithExtraHeaders);
    }
}
