package app;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** Every test starts on a fresh phone with the stand-in server at its data file's state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void bootPhone() {
        Phone.boot();
    }

    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }
}
