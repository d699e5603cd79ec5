/*
 * Switches the app's resource locale to the language stored in the user profile. A shared
 * instance, created by sharedInstance or Init, holds the context weakly. changeAppLanguage reads
 * the user's language code, matches it against a fixed list of substrings and passes the chosen
 * locale code to setLocale. setLocale rewrites the Resources configuration of that context. The
 * result is the applied locale code, or "" when nothing matched.
 */
package definitions;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LanguageHandler {

    /**
     * Replaced by Init, and by sharedInstance when the held context has been collected.
     */
    private static LanguageHandler mInstance;
    /**
     * The weak reference lets the context be collected while this instance lives; get() then
     * returns null.
     */
    private final WeakReference<Context> context;

    /**
     * Public, so a caller can also build an instance separate from the shared one.
     */
    public LanguageHandler(Context context) {
        this.context = new WeakReference<Context>(context);
    }

    /**
     * Replaces any existing shared instance without checking it.
     */
    public static void Init(Context context) {
        mInstance = new LanguageHandler(context);
    }

    public String changeAppLanguage(Bundle savedInstanceState) {
        String localeCode = "";
        Context context = this.context.get();

        String language_iso = UserProfileHandler.user_language(context);

        Log.i("Setting", "language_iso: " + language_iso);
        // A null language skips every branch, and the method returns "".
        if (language_iso != null) {
            // Before Lollipop the locale is set from a full language_country code; from Lollipop
            // on, only the language part is passed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {


                Log.d("", "using before Lollipop");
                // Tests run in order on the lower-cased code, and the first substring found wins;
                // "de_DE" becomes "de_de", which contains neither "us" nor "gb" but contains "de",
                // so German is chosen.
                if (language_iso.toLowerCase().contains("us")) {
                    // Locale.US.toString() gives "en_US", which setLocale splits into language
                    // "en" and country "US".
                    localeCode = setLocale(Locale.US.toString(), savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("gb")) {
                    localeCode = setLocale(Locale.UK.toString(), savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("de")) {
                    localeCode = setLocale(Locale.GERMANY.toString(), savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("el")) {
                    localeCode = setLocale("el_GR", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("ro")) {
                    localeCode = setLocale("ro_RO", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("es")) {
                    localeCode = setLocale("es_ES", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("tr")) {
                    localeCode = setLocale("tr_TR", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("sa")) {
                    localeCode = setLocale("ar_SA", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("bg")) {
                    localeCode = setLocale("bg_BG", savedInstanceState, context);
                }


            } else {
                Log.d("","using after Lollipop");
                if (language_iso.toLowerCase().contains("us")) {
                    // Both the "us" and "gb" cases map to plain "en" here, so the country part is
                    // not applied.
                    localeCode = setLocale("en", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("gb")) {
                    localeCode = setLocale("en", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("de")) {
                    localeCode = setLocale("de", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("el")) {
                    localeCode = setLocale("el", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("ro")) {
                    localeCode = setLocale("ro", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("es")) {
                    localeCode = setLocale("es", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("tr")) {
                    localeCode = setLocale("tr", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("sa")) {
                    // A code containing "sa" is mapped to Arabic.
                    localeCode = setLocale("ar", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("bg")) {
                    localeCode = setLocale("bg", savedInstanceState, context);
                }

            }
        }
        return localeCode;

    }

    private static String setLocale(String localeCode, Bundle savedInstanceState, Context context) {
        Log.d("", "set location function: " + localeCode);
        // A full code such as "el_GR" is split into its language and country.
        String[] parts = localeCode.split("_");
        // "el_GR" gives Locale("el","GR"); a plain code such as "en" has one part, so the country
        // is "".
        Locale myLocale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The locale is set on the configuration taken from the resources and applied with
        // updateConfiguration, so later resource lookups through this context use it.
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        return localeCode;
    }


    /**
     * The first context is kept while it lives. Later calls reuse the instance and ignore their
     * argument, unless the kept context is gone (the activity that gave it was collected).
     */
    public static LanguageHandler sharedInstance(Context context) {
        if (mInstance == null || mInstance.context.get() == null) {
            Init(context);
        }
        return mInstance;
    }
}
