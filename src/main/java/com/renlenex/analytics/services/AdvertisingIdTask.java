/*
 * Reads the device's Google Play advertising ID off the main thread and reports it as an
 * "advertising_id" analytics attribute. The last reported ID is kept in the
 * "com.renlenex.analytics" shared preferences, so the attribute is sent only when the ID differs
 * from the stored one, or when the caller passes forceUpdate to resend an unchanged ID.
 */
package com.renlenex.analytics.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import garteto.analytics.AnalyticsUtils;

import java.io.IOException;

public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

  private final String TAG = AdvertisingIdTask.class.getName();
  private Context context;
  /**
   * When true, an ID equal to the stored one is still logged; a changed ID is logged either way.
   */
  private boolean forceUpdate;

  public AdvertisingIdTask(Context context, boolean forceUpdate) {
    this.context = context;
    this.forceUpdate = forceUpdate;
  }

  @Override
  protected Void doInBackground(Void... params) {
    AdvertisingIdClient.Info idInfo = null;
    try {
      idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
    } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
      // A Play Services or I/O failure is only logged; idInfo stays null and nothing is stored or
      // reported.
      AnalyticsUtils.log(TAG, e.toString());
    }
    String advertId = null;
    if (idInfo != null) {
      advertId = idInfo.getId();
      // A null or empty ID is neither stored nor reported.
      if (!TextUtils.isEmpty(advertId)) {
        SharedPreferences prefs = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        String savedAdvertId = prefs.getString("advertising_id", "");
        // The stored default is "", so the first non-empty ID on a device always counts as
        // changed, is saved and then logged.
        if (!savedAdvertId.equals(advertId)) {
          prefs.edit().putString("advertising_id", advertId).apply();
          Attribute attribute = new Attribute().setName("advertising_id").setValue(advertId);
          PAanalytics.INSTANCE.logAttribute(attribute);
        } else if (forceUpdate) {
          Attribute attribute = new Attribute().setName("advertising_id").setValue(advertId);
          PAanalytics.INSTANCE.logAttribute(attribute);
        }
      }
    }
    return null;
  }
}
