/*
 * Reverse-geocodes a location on a background thread into an upper-case country code, and reports
 * it through CountryListener only when it differs from the previous code passed in.
 */
package com.renlenex.analytics.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import garteto.analytics.AnalyticsUtils;

public class CountryCodeTask extends AsyncTask<Location, Void, Void> {
    private Context context;
    private String tag = CountryCodeTask.class.getName();
    private String previousCountryCode;
    private CountryListener listener;

    public interface CountryListener {
        void onCountryResolved(String countryCode);
    }

    public CountryCodeTask(Context context, String previousCountryCode, CountryListener listener) {
        this.context = context;
        this.previousCountryCode = previousCountryCode;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Location... params) {
        // Needs at least one Location argument; only the first is used, and a null one does
        // nothing.
        Location location = params[0];
        if (location != null) {
            Geocoder geocoder = new Geocoder(context);
            try {
                // The Geocoder lookup runs only when the network is available; an IOException from
                // it is logged and no callback follows.
                if (AnalyticsUtils.isNetworkAvailable(context)) {
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0 && addresses.get(0) != null && addresses.get(0).getCountryCode() != null) {
                        String country = addresses.get(0).getCountryCode().toUpperCase();
                        // The listener runs on the AsyncTask worker thread. For example, previous
                        // DE and a resolved de become DE, which gives no callback.
                        if (!TextUtils.isEmpty(country) && !country.equals(previousCountryCode) && listener != null) {
                            listener.onCountryResolved(country);
                        }
                    }
                }
            } catch (IOException e) {
                AnalyticsUtils.log(tag, e.getMessage());
            }
        }
        return null;
    }
}
