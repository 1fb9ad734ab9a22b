/*
 * Fetches remote settings once per controller, stores them on the application instance, and
 * broadcasts when they arrive. On failure it may issue one more request with a different cache
 * mode.
 */
package com.renlenex.privateapi.controllers;

import android.content.Intent;

import com.renlenex.common.request.Request;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.RequestBuilder;
import com.renlenex.privateapi.model.Settings;

import garteto.util.Logger;

public class CloudSettingsController extends BaseRequestController<Settings> {

    private final String type;
    private final boolean isOnAppStartup;
    int requestId = -1;
    public CloudSettingsController(String type,boolean isOnAppStartup) {
        this.type = type;
        this.isOnAppStartup = isOnAppStartup;
    }

    @Override
    public void doRequest(String uid) {
        // A request already running or already finished makes this a no-op, so repeated calls
        // cannot start duplicate fetches.
        if(status == PARequestStatus.STATUS_PROGRESS || status == PARequestStatus.STATUS_COMPLETED)
            return;
        status = PARequestStatus.STATUS_PROGRESS;
        // The returned id is kept for getRequestId; it stays -1 until a request is issued.
        requestId = RequestBuilder.getInstance().settings("com.mobilelabs.animator",
                PABaseApplicationInstance.market, type, uid, this, cacheConfig, 0L, isOnAppStartup);
    }

    @Override
    public void onSuccess(Settings settings, Request<Settings> request) {

        // Settings are stored before the broadcast so that receivers of "app.settings.received"
        // can already read them from the application instance.
        PABaseApplicationInstance.getInstance().setSettings(settings);
        Logger.debug("Settings: ", settings.toString());
        super.onSuccess(settings, request);
        PABaseApplicationInstance.getInstance().getContext().sendBroadcast(new Intent("app.settings.received"));
    }

    @Override
    public void onFailure(Exception exception, Request<Settings> request) {
        if (request.getMaxRetries() == 2) {
            // retry once with a different cache mode, then restore it
            status = PARequestStatus.STATUS_INVALID;
            cacheConfig = 3;
            doRequest();
            // This sets 2 whatever the value was before the retry.
            cacheConfig = 2;
        } else {
            super.onFailure(exception, request);
        }
    }

    @Override
    public int getRequestId()
    {
        return requestId;
    }

}
