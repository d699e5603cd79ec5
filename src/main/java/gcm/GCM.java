package gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers the device for push messages. The registration blocks, so it runs on its own
 * thread; the delegate is called back on the main thread, once, with the id or the error.
 */
public class GCM {

    public interface GCMDelegate {
        Context getGCMContext();

        void GCMRegistationFailed(String error);

        void CGMRegistrationCompleted(String regid);
    }

    public static void Init(final String senderId, final GCMDelegate delegate, final Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String regid = GoogleCloudMessaging.getInstance(context).register(senderId);
                    Log.i("IQTaxi", "GCM registration id: " + regid);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.CGMRegistrationCompleted(regid);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.GCMRegistationFailed(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }, "gcm-register").start();
    }
}
