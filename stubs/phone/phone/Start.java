package phone;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "The start"): the phone boots, the user taps the app's icon, the
 * phone runs until the app settles, then prints the screen reached and writes it to
 * target/screen.png. Run with: mvn -q test -Dtest=phone.Start -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dstart.seconds=N lets it run longer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() {
        Phone.boot();
        Phone.launch();
        long seconds = Long.getLong("start.seconds", 8);
        Phone.run(seconds * 1000);
        Activity top = Phone.top();
        System.out.println(Phone.screen());
        if (top != null) {
            System.out.println("PNG: " + Phone.png("target/screen.png").getAbsolutePath());
        }
    }
}
