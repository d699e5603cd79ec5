/*
 * Base for handlers that call the server: it builds a Retrofit implementation of the subclass's
 * service interface, using the configured web server URL and a Gson converter, and offers progress
 * and error dialog helpers. Subclasses supply the interface through serviceClass, run calls
 * through getService, and report failures through handleError. Every dialog change is posted
 * through a Handler from MiscUtils.createNewHandler rather than run directly by the caller. The
 * context is held weakly, so getContext can return null once that context has been collected.
 */
package misc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.example.kostas.iqtaxi.MapActivity;

import definitions.ServerSettingHandler;

import gr.iqs.iqtaxi_azure.R;

import java.lang.ref.WeakReference;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseServiceHandler<T> {
    private final WeakReference<Context> context;
    private final T service;
    private final Handler handler;
    /**
     * The one progress dialog this handler tracks; it is read and replaced only inside posted
     * runnables.
     */
    private ProgressDialog progressDialog;

    /**
     * serviceClass is called from this constructor before subclass fields are initialized, so
     * implementations must return a constant and not rely on subclass state.
     */
    public BaseServiceHandler(Context context) {
        this.context = new WeakReference<>(context);
        GsonConverterFactory converterFactory = GsonConverterFactory.create(MapActivity.generalGson());
        handler = MiscUtils.createNewHandler();

        // prepare the Retrofit object
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerSettingHandler.web_server_url(context))
                .addConverterFactory(converterFactory)
                .build();

        // create the service interface implementation
        service = retrofit.create(serviceClass());
    }

    protected Context getContext() {
        return context.get();
    }

    protected T getService() {
        return service;
    }

    /**
     * Dismisses any dialog still showing and replaces it with a new one. The given listener fires
     * when the new dialog appears, which is how subclasses start their requests. The dialog cannot
     * be cancelled, so it stays until dismissProgress runs.
     */
    protected void showProgress(final int actionTitleID, final DialogInterface.OnShowListener onShowListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setOnShowListener(onShowListener);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(actionTitleID);
                progressDialog.show();
            }
        });
    }

    protected void dismissProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
    }

    protected void runOnUI(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Closes the progress dialog first, then lets the listener handle the error; the alert is
     * shown only when onFailure returns false, which is what the default onFailure returns.
     */
    protected void handleError(final int textID, final String message, final OnResultsReadyListener onResultsReadyListener) {
        dismissProgress();
        if (!onResultsReadyListener.onFailure(getContext().getString(textID), message)) {
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle(textID)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                }
            });
        }
    }

    protected abstract Class<T> serviceClass();

    /**
     * Callback for request results; subclasses must implement onResultsReady, and may override
     * onFailure and return true to suppress the default error alert.
     */
    public static abstract class OnResultsReadyListener<T> {
        public abstract void onResultsReady(T[] items);
        public boolean onFailure(String title, String message) {return false;}
    }
}
