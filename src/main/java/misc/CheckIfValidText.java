package misc;

import android.content.Context;
import android.util.Patterns;

/**
 * Checks of what the user typed.
 */
public class CheckIfValidText {

    /**
     * True when the field holds some text other than spaces, so callers read true as "filled".
     */
    public static boolean is_filled_field(Context context, String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isValidEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * A number of 6 to 15 digits, an optional leading + aside.
     */
    public static boolean isValidMobile(String mobile) {
        return mobile != null && mobile.trim().matches("\\+?[0-9]{6,15}");
    }
}
