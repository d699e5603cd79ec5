package phone;

import io.card.payment.CardIOActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * STAND-IN for card.io's camera card reader (inside PayPal's SDK): this phone's camera can't scan
 * cards. PayPal's configuration asks it when it is created; the library's class (verifiable only on
 * Android: its bytecode has no stack map frames) is loaded through Robolectric's instrumentation,
 * which rewrites it, because this shadow lists it.
 */
@Implements(value = CardIOActivity.class, isInAndroidSdk = false)
public class ShadowCardIOActivity extends ShadowActivity {

    @Implementation
    public static boolean canReadCardWithCamera() {
        return false;
    }
}
