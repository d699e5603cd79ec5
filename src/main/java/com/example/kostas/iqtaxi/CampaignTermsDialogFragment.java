/*
 * Shows a dialog with the campaign's name above a WebView that loads the campaign's terms URL.
 * newInstance stores the Campaign and UserRank as arguments, and onCreateView reads them, logs the
 * terms and rank name, and fills the views. Links followed from the loaded page are passed to an
 * external app instead of being opened in the WebView. onCreateDialog adds a fade animation, and
 * onResume centers the window.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import objects.Campaign;
import objects.UserRank;

public class CampaignTermsDialogFragment extends DialogFragment {
    private static final String CAMPAIGN_KEY = "campaign_key";
    private static final String USER_RANK_KEY = "user_rank_key";
    private Campaign mCampaign;
    private UserRank mUserRank;

    /**
     * Both values must be Serializable; onCreateView reads them back under the same keys.
     */
    public static CampaignTermsDialogFragment newInstance(Campaign campaign, UserRank user_rank) {
        CampaignTermsDialogFragment fragment = new CampaignTermsDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(CAMPAIGN_KEY, campaign);
        args.putSerializable(USER_RANK_KEY, user_rank);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Required for the framework to recreate the fragment; arguments come only from newInstance.
     */
    public CampaignTermsDialogFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() == null) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only gravity is set; the window's size is left to the layout, unlike the menu dialog,
        // which fills the parent.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is configured before the view is inflated, while the title feature can still
        // be removed.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        mCampaign = (Campaign) getArguments().getSerializable(CAMPAIGN_KEY);
        mUserRank = (UserRank) getArguments().getSerializable(USER_RANK_KEY);

        // Both arguments are dereferenced here, so a null Campaign or UserRank throws before any
        // view is built.
        Log.i("IQTaxi", "campaign terms: " + mCampaign.getCampaignTerms());
        Log.i("IQTaxi", "rank name: " + mUserRank.getRankName());

        View rootView = inflater.inflate(R.layout.dialog_fragment_campaign_terms, container, false);

        TextView campaign_name = (TextView) rootView.findViewById(R.id.campaign_name_text);
        campaign_name.setText(mCampaign.getCampaignName());

        Button close_app_info = (Button) rootView.findViewById(R.id.app_information_close);
        close_app_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        WebView app_info_webview = (WebView) rootView.findViewById(R.id.app_info_web_view);
        // JavaScript is turned on so that scripts on the terms page run.
        app_info_webview.getSettings().setJavaScriptEnabled(true);
        app_info_webview.setClickable(true);
        app_info_webview.setFocusableInTouchMode(true);
        app_info_webview.setHorizontalScrollBarEnabled(false);
        // Passing true also clears disk files, so the terms are fetched again each time the dialog
        // opens.
        app_info_webview.clearCache(true);
        String info_url = mCampaign.getCampaignTerms();

        // This plain client is replaced at the next setWebViewClient, so the later client is the
        // one in place when navigation callbacks arrive.
        app_info_webview.setWebViewClient(new WebViewClient());
        // Software rendering is used for this view's layer.
        app_info_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        app_info_webview.loadUrl(info_url);

        app_info_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links followed from the terms page open in an external viewer, when one is installed
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity returning null means no installed app handles the link, so
                // startActivity is skipped to avoid an exception.
                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(i);
                }
                // Returning true stops the WebView from navigating even when no app was found, so
                // in that case the tap does nothing.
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds on the default dialog from super, unlike the menu's custom-styled Dialog, and
        // uses the fade animation.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }
}
