/*
 * Shows an about dialog with the installed app's version name and an HTML about page loaded into a
 * WebView from one of two hosts. onCreateDialog builds the untitled, fade-animated dialog.
 * onCreateView then inflates the layout, fills in the version, wires the close button and starts
 * the page load, and onResume centres the window. The page URL combines a host chosen from the
 * configured server address, a folder name from resources, and a language code taken from the
 * device locale. Links tapped inside the page are handed to an outside app instead of being
 * followed in the WebView.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import definitions.ServerSettingHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInfoDialogFragment extends DialogFragment
{

    public ApplicationInfoDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(getDialog() == null)
        {

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Gravity is set again each time the fragment resumes, so the window is centred whenever
        // the dialog comes back into view.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The transparent background lets the layout's own shape show. The no-title feature has to
        // be requested before the dialog's content view is set, which DialogFragment does only
        // after this method returns.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View rootView = inflater.inflate(R.layout.dialog_fragment_app_info, container, false);

        try
        {
            // Flags of 0 ask for basic package info only, and versionName is formatted into the
            // header string. If the lookup fails, the header keeps the text from the layout.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            TextView app_info_full_name_version = (TextView) rootView.findViewById(R.id.app_info_full_name_version);

            app_info_full_name_version.setText(getString(R.string.app_info_full_name_version, pInfo.versionName));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }


        //set listener for close button
        Button close_app_info = (Button) rootView.findViewById(R.id.app_information_close);

        close_app_info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        WebView app_info_webview = (WebView) rootView.findViewById(R.id.app_info_web_view);
        app_info_webview.getSettings().setJavaScriptEnabled(true);
        app_info_webview.setClickable(true);
        app_info_webview.setFocusableInTouchMode(true);
        app_info_webview.setHorizontalScrollBarEnabled(false);
        // Passing true also clears the disk cache, so each opening fetches the about page again.
        app_info_webview.clearCache(true);

        // Maps bare language codes to full locale tags. For example, a locale printing "el"
        // becomes "el_GR". A locale string that already has a country, such as "en_GB", is not a
        // key, so getString throws and the raw locale string is sent.
        JSONObject lang_dict = new JSONObject();
        try
        {
            lang_dict.put("en","en_US");
            lang_dict.put("el","el_GR");
            lang_dict.put("tr","tr_TR");
            lang_dict.put("de","de_DE");
            lang_dict.put("es","es_ES");
            lang_dict.put("bg","bg_BG");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String lang_for_send;

        // Below Lollipop the locale string is sent as it is, with no table lookup.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.i("CabApp", "current language: " + lang_for_send);
        }
        else
        {
            try
            {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.i("CabApp", "current language: " + lang_for_send);
        }

        String full_server_url;
        String info_url;

        // Base URL and postfix are joined with no separator, and only the joined string is used in
        // the host test below.
        full_server_url = String.format(Locale.US, "%s%s",
                ServerSettingHandler.web_server_url(getActivity()),
                ServerSettingHandler.postfix_url(getActivity()));

        String about_folder_name = getString(R.string.about_folder_name);

        // A plain substring test picks the host, and any address without the eu marker goes to the
        // com host. Only the language code fills a %s placeholder. The folder name is joined in by
        // concatenation, so any % inside it would be read as a format specifier.
        if(full_server_url.contains("cabapp-eu.example"))
        {
            info_url = String.format(Locale.US, "http://cabapp-eu.example/Customer/"+about_folder_name +"/about/index.aspx?lang=%s", lang_for_send);
            Log.i("CabApp", "eu");
        }
        else//com
        {
            info_url = String.format(Locale.US, "http://cabapp-com.example/Customer/"+about_folder_name +"/about/index.aspx?lang=%s", lang_for_send);
            Log.i("CabApp", "com");
        }

        Log.i("CabApp", info_url);

            // disable hardware acceleration
            app_info_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        app_info_webview.loadUrl(info_url);

        //prevent links from opening in webview, open in device browser instead
        app_info_webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading the URL itself. The navigation
                // goes instead to whatever app handles ACTION_VIEW for that URI.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                Log.i("CabApp", "started loading");
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Log.i("CabApp", "finished loading");
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The base dialog is created first and then given no title and the fade animation style
        // through its window attributes. onCreateView later reaches this same dialog through
        // getDialog().
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;

        return dialog;
    }
}
