/*
 * Shows a titleless dialog holding a cancel button and a WebView that loads a tutorial page built
 * from the tutorial URL setting and the user's language. onCreateView configures the WebView and
 * gives it its URL. Once its height is first measured, the WebView is resized so its width is
 * 0.512 of that height. Links followed inside the page are not loaded in the WebView but handed to
 * other apps through ACTION_VIEW intents. onCreateDialog runs before onCreateView and sets the
 * title feature and window animation on the dialog that later receives the view.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

public class PresentationDialogFragment extends DialogFragment {
    View rootView;
    SharedPreferences shared_preferences;
    String year_str;
    String month_str;
    String day_str;
    String hour_str;
    String minutes_str;

    public PresentationDialogFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        rootView = inflater.inflate(R.layout.dialog_fragment_presentation, container, false);
        Button cancel_but = (Button) rootView.findViewById(R.id.presentation_cancel_button);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Cancel Clicked");
                PresentationDialogFragment.this.dismiss();
            }
        });


        final WebView presentation_webview = (WebView) rootView.findViewById(R.id.presentation_web_view);
        // JavaScript on the loaded page runs only because of this setting, since a WebView has it
        // off by default.
        presentation_webview.getSettings().setJavaScriptEnabled(true);
        presentation_webview.setClickable(true);
        presentation_webview.setFocusableInTouchMode(true);
        presentation_webview.setHorizontalScrollBarEnabled(false);
        // Passing true also deletes the disk cache, so the page is fetched from the server each
        // time the dialog is built rather than served from an earlier copy.
        presentation_webview.clearCache(true);

        String info_url  = ServerSettingHandler.customer_tutorial_url(this.getActivity());
        // The path is appended with no separator, so the tutorial URL must already end in a slash;
        // for example, a base ending in '/' and language "en" gives that base followed by
        // "index.aspx?lang=en".
        info_url = info_url + "index.aspx?lang=" + UserProfileHandler.user_language(this.getActivity());
        Log.i("IQTaxi", "info_url: "+info_url );
        presentation_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        presentation_webview.loadUrl(info_url);

        // The width depends on the measured height, which is known only after layout, so the
        // resize waits for a pre-draw callback.
        ViewTreeObserver vto = presentation_webview.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int height  = presentation_webview.getMeasuredHeight();
                // Before the first layout the measured height is 0, so the callback keeps firing
                // each frame until a real height appears; removing it inside this branch makes the
                // resize happen once.
                if (height!= 0)
                {
                    // Ugly workaround for listener being called multiple times
                    presentation_webview.getViewTreeObserver().removeOnPreDrawListener(this);
                    ViewGroup.LayoutParams  params = presentation_webview.getLayoutParams();
                    // Example: a measured height of 800 gives 409.6, which the cast truncates to
                    // 409 pixels wide; the height is kept as measured.
                    double width_temp = 0.512 * height;
                    params.width = (int) width_temp;
                    params.height = height;
                    presentation_webview.setLayoutParams(params);
                    Log.i("IQTaxi","width : "+ (int) width_temp+" height : "+height);
                }
                // Returning false cancels this draw pass so the view is not drawn at its old size;
                // the new layout params schedule a fresh layout and draw.
                return false;
            }
        });

        presentation_webview.setWebViewClient(new WebViewClient() {

                                              @Override
                                              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                  // Let the OS handle every link
                                                  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                  startActivity(i);
                                                  // Returning true stops the WebView from loading the
                                                  // link itself; the initial loadUrl call does not
                                                  // pass through here, so only that first page shows
                                                  // in the dialog.
                                                  return true;
                                              }

                                              @Override
                                              public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                                  super.onPageStarted(view, url, favicon);
                                                  Log.i("IQTaxi", "started loading");
                                              }

                                              @Override
                                              public void onPageFinished(WebView view, String url) {
                                                  super.onPageFinished(view, url);
                                                  Log.i("IQTaxi", "finished loading");
                                              }
                                          });

        return rootView;
    }
    //Removes the dialog title and sets the window animation
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the dialog gets any content, which is why
        // it is set here rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

}
