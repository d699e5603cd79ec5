package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import definitions.LanguageHandler;

import java.util.Locale;

/**
 * The login screen. It applies the saved language before it inflates anything, so a restart
 * after a language pick shows the screen in the new language, and hosts LogInFragment, which
 * opens the register, country, GDPR and tutorial dialogs itself.
 */
public class LogInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String language = LanguageHandler.sharedInstance(this).changeAppLanguage(savedInstanceState);
        setLocale(language);

        setContentView(R.layout.activity_log_in);

        if (getActionBar() != null)
            getActionBar().hide();

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.log_in_container, new LogInFragment())
                    .commit();
        }
    }

    /**
     * Goes back to the fragment shown before the current one.
     */
    public void previous_fragment() {
        getFragmentManager().popBackStack();
    }

    private void setLocale(String localeCode) {
        Log.d("", "set location function: " + localeCode);

        Locale locale = new Locale(localeCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}
