package phone;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * STAND-IN for the phone's runtime as Retrofit sees it. On a phone Retrofit finds Android's VM
 * and hands its replies to the main thread (favourite places, driver messages); on this JVM it
 * would call back on its network thread. Only that callback executor is answered.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
