// Stand-in for Play services location's LocationServices: its API connects at once, and FusedLocationApi reads the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public class LocationServices {

    private static final Api.zzc<LocationClient> CLIENT_KEY = new Api.zzc<>();

    private static final Api.zza<LocationClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.zza<LocationClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocationClient zza(Context context, Looper looper, zzf clientSettings, Api.ApiOptions.NoOptions options,
                                          GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
                    // Only the looper is used. Play services' location client instead binds to the
                    // Play services app, so its connection can fail, which never happens here.
                    return new LocationClient(looper);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    /**
     * The client behind API. The platform location service needs no binding, so connecting succeeds at once;
     * the result is reported on the GoogleApiClient's handler thread, as the client requires.
     */
    private static class LocationClient implements Api.zzb {

        private final Looper looper;
        private boolean connected;

        LocationClient(Looper looper) {
            this.looper = looper;
        }

        @Override
        public void zza(final GoogleApiClient.zza connectionCallbacks) {
            connected = true;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    connectionCallbacks.zza(new ConnectionResult(ConnectionResult.SUCCESS, null));
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        // Asked of every client once connected, to fetch its remote service with the account and scopes.
        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
            // the platform location service is local: there is no remote service to fetch
        }

        // requires sign-in
        @Override
        public boolean zzmE() {
            return false;
        }

        // provides sign-in
        @Override
        public boolean zznb() {
            return false;
        }

        // the sign-in intent: this client provides no sign-in
        @Override
        public Intent zznc() {
            throw new UnsupportedOperationException("LocationServices.API provides no sign-in");
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("LocationServices.API connected=").println(connected);
        }

        // the service broker binder, asked only when calls are queued through the client; this one takes none
        @Override
        public IBinder zzoT() {
            throw new UnsupportedOperationException("LocationServices.API binds no service");
        }
    }
}
