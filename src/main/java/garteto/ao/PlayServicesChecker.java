/*
 * Checks whether Google Play services can be used on the device, returning true on success and
 * otherwise throwing one of two exceptions.
 */
package garteto.ao;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renlenex.pitools.facedetection.exception.PlayServicesNotAvailableException;
import com.renlenex.pitools.facedetection.exception.PlayServicesUserResolvableException;

public final class PlayServicesChecker {

    public static boolean checkPlayServices(Context context) throws PlayServicesUserResolvableException, PlayServicesNotAvailableException {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);

        if (result != ConnectionResult.SUCCESS) {
            // A resolvable error puts the result code into the exception, while a non-resolvable
            // failure throws without any code.
            if (googleAPI.isUserResolvableError(result)) {
                throw new PlayServicesUserResolvableException("User must resolve play services error", result);
            } else {
                throw new PlayServicesNotAvailableException("Play service are not available for this device");
            }
        }
        // This line is reached only on SUCCESS, so the method never returns false.
        return true;
    }

}
