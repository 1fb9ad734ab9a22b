/*
 * OkHttp interceptor that adds the app's first install time, in milliseconds since the epoch, as
 * an install-date header on requests whose URL contains appvendor.example. The time is looked up
 * once in the constructor; if the package lookup fails it stays null and every request goes
 * through unchanged.
 */
package com.renlenex.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;

import garteto.analytics.AnalyticsUtils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class InstallDateInterceptor implements Interceptor {

  private static final String TAG = InstallDateInterceptor.class.getSimpleName();

  private Long installDate;

  @Override public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Request.Builder requestBuilder = request.newBuilder();

    // contains matches the text anywhere in the URL, including the path and query.
    if (request.url().toString().contains("appvendor.example") && installDate != null) {
      requestBuilder.addHeader("install-date", String.valueOf(installDate));
      return chain.proceed(requestBuilder.build());
    }
    return chain.proceed(request);
  }

  public InstallDateInterceptor(Context context) {
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      installDate = packageInfo.firstInstallTime;
    } catch (PackageManager.NameNotFoundException e) {
      AnalyticsUtils.log(TAG, e.toString());
    }
  }
}
