/*
 * Small thread and display helpers: a main-thread test, a Handler factory that refuses to run off
 * the main thread, and the height of an activity's default display.
 */
package misc;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

public class MiscUtils {

    private static class LooperCreationNotOnMainThreadException extends RuntimeException {

        LooperCreationNotOnMainThreadException() {
            super("Looper Creation Not On Main Thread");
        }
    }


    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Handler createNewHandler() {
        // Off the main thread this throws, so the Handler returned is always bound to the main
        // looper.
        if(!isMainThread()) {
            throw new LooperCreationNotOnMainThreadException();
        } else {
            if(Looper.myLooper() == null) {
                Looper.prepare();
            }
            return new Handler();
        }
    }

    public static int getScreenHeight(Activity ctx) {
        int screenHeight;

        Display display = ctx.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // API 13 and later read the size through getSize; earlier versions use getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            screenHeight = size.y;
        } else
            screenHeight = display.getHeight();

        return screenHeight;
    }
}
