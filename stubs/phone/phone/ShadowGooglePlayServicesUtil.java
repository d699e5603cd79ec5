package phone;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the phone's Google Play services, as the app's check sees them: installed and up
 * to date (SUCCESS) unless the phone sets another answer. Only the one-argument public check is
 * answered, so the maps library's own checks still find no Play services and stay inert.
 */
@Implements(value = GooglePlayServicesUtil.class, isInAndroidSdk = false)
public class ShadowGooglePlayServicesUtil {

    /** 0 = ConnectionResult.SUCCESS. */
    public static int availability = 0;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
