/*
 * Shows one City full screen: its name as a title, a back button, and its contact URL loaded in a
 * JavaScript-enabled WebView. newInstance stores the City in the argument Bundle and onCreateView
 * reads it back, so the fragment must be created through newInstance or given a City under the
 * same key. onCreateDialog drops the title bar and picks a slide animation matching the layout
 * direction, while onCreateView mirrors the back arrow for right-to-left layouts.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import objects.City;

public class CityDialogFragment extends DialogFragment {

    /**
     * Bundle key shared by newInstance and onCreateView.
     */
    private static final String CITY_KEY = "city_key";

    private City mCity;

    /**
     * putSerializable needs City to be Serializable; the framework keeps fragment arguments, so
     * the city survives recreation of the fragment.
     */
    public static CityDialogFragment newInstance(City city) {
        CityDialogFragment fragment = new CityDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(CITY_KEY, city);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public CityDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Without a City under CITY_KEY, mCity is null and the next line throws.
        mCity = (City) getArguments().getSerializable(CITY_KEY);

        Log.i("IQTaxi", "contact url: " + mCity.getContact_url());
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.dialog_fragment_city, container, false);

        TextView city_title = (TextView) rootView.findViewById(R.id.city_title);
        city_title.setText(mCity.getName());

        final ImageView back_button = (ImageView) rootView.findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });


        WebView city_webview = (WebView) rootView.findViewById(R.id.city_webview);
        city_webview.getSettings().setJavaScriptEnabled(true);

        city_webview.setClickable(true);
        city_webview.setFocusableInTouchMode(true);
        city_webview.setHorizontalScrollBarEnabled(false); //added for hiding scroll bars
        // Passing true also deletes cached files on disk, so each opening fetches the page again.
        city_webview.clearCache(true); // clear webview cache

        String info_url = mCity.getContact_url();
        city_webview.setWebViewClient(new WebViewClient());

        city_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        city_webview.setWebChromeClient(new WebChromeClient());
        city_webview.setWebViewClient(new WebViewClient() {

            // Loading the URL here and returning true keeps every link the page follows inside
            // this WebView instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.i("IQTaxi", "started loading");

            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("IQTaxi", "finished loading");
            }
        });
        city_webview.loadUrl(info_url);



        // getLayoutDirection exists only from API 17, so older devices keep the arrow unmirrored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = getResources().getConfiguration();
            int layoutDirection = config.getLayoutDirection();
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                // Flipping horizontally makes the arrow point the other way for right-to-left
                // text.
                back_button.setScaleX(-1);

            }
        }

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog gets its content, which holds here because the
        // fragment's view is attached after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = getResources().getConfiguration();
            int layoutDirection = config.getLayoutDirection();
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                // Right-to-left layouts slide right to left; left-to-right layouts and devices
                // before API 17 use the left-to-right slide.
                dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_right_left_animation;            }
                else{
                    dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_left_right_animation;
            }
        } else {
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_left_right_animation;
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("IQTaxi","dismissing");

    }
}
