package phone;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the phone's Google Play services as GoogleApiAvailability reports them: the same
 * answer as ShadowGooglePlayServicesUtil. Only the one-argument public check is answered.
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ShadowGooglePlayServicesUtil.availability;
    }
}
