/*
 * Shows one campaign's web page in a full-screen dialog and lets the user claim the campaign,
 * share it or send an invite. The Campaign, the UserRank and a caller code travel in the fragment
 * arguments. onCreateDialog reads the caller code to pick the window animation, and onDismiss
 * reads it to decide whether to reload the campaigns list. onCreateView builds the web view, both
 * terms alerts and the app-picker list, so check_before_claim_campaign, share and invite must run
 * only after it. share and invite fill the picker list and set invite_or_share, msg_to_post and
 * link_to_post; the list's click handler then reads those fields to route the chosen app.
 */
package com.example.kostas.iqtaxi;

import Adapters.ShareAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import definitions.VisitedCampaign;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import objects.Campaign;
import objects.UserRank;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignDialogFragment extends DialogFragment {

    private static final String CAMPAIGN_KEY = "campaign_key";
    private static final String USER_RANK_KEY = "user_rank_key";
    private Campaign mCampaign;
    private UserRank mUserRank;
    /**
     * confirm_terms_alert asks the user to accept terms before a first claim; terms_alert appears
     * when any claim check fails. Both are created in onCreateView, and both are null before it
     * runs.
     */
    AlertDialog confirm_terms_alert, terms_alert;

    /**
     * These are static, so every instance shares them and each onCreateView replaces them. The
     * item-click handler attached in onCreateView uses the fields of the instance that built it.
     */
    public static AlertDialog ShareAlert;
    public static ListView ShareListView;
    ArrayList<ResolveInfo> share_apps;
    ShareAdapter share_adapter;
    CallbackManager callbackManager;
    /**
     * 0 means nothing chosen, 1 means invite and 2 means share. It is set by invite() or share()
     * and reset to 0 in onCreateView; while it is 0, a list click does nothing.
     */
    int invite_or_share;
    String msg_to_post;
    String link_to_post;
    ShareDialog shareDialog;

    /**
     * Caller code from the arguments; the value 2 makes onDismiss reload the campaigns list. The
     * static copy below serves onCreateDialog.
     */
    private Integer who_called;
    private static Integer who_called_for_create_dialog;

    /**
     * Campaign and rank are stored as Serializable arguments, so a fragment recreated by the
     * system still finds them in getArguments().
     */
    public static CampaignDialogFragment newInstance(Campaign campaign, UserRank user_rank, int called_by) {

        CampaignDialogFragment fragment = new CampaignDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(CAMPAIGN_KEY, campaign);
        bundle.putSerializable(USER_RANK_KEY, user_rank);
        bundle.putInt("who_called", called_by);

        fragment.setArguments(bundle);
        // onCreateDialog overwrites this from the arguments anyway, so this value only matters
        // before that call.
        who_called_for_create_dialog = called_by;

        return fragment;
    }


    public void onStart() {
        super.onStart();     }


    public static View ShareView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        invite_or_share = 0;
        // The Facebook SDK is initialised here, before ShareDialog is constructed on the next
        // lines.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this.getActivity());

        mCampaign = (Campaign) getArguments().getSerializable(CAMPAIGN_KEY);
        mUserRank = (UserRank) getArguments().getSerializable(USER_RANK_KEY);
        // A missing key yields 0, which selects no special animation and no list refresh.
        who_called = getArguments().getInt("who_called", 0);

        // The arguments must hold both a campaign and a rank; these log lines already call methods
        // on each.
        Log.i("IQTaxi", "campaign url: " + mCampaign.getCampaignURL());
        Log.i("IQTaxi", "rank name: " + mUserRank.getRankName());

        share_apps = new ArrayList<>();

        View rootView = inflater.inflate(R.layout.dialog_fragment_campaign, container, false);
        TextView campaign_title = (TextView) rootView.findViewById(R.id.campaign_title);
        campaign_title.setText(mCampaign.getCampaignName());

        final ImageView back_button = (ImageView) rootView.findViewById(R.id.bar_back);
        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing goes through onDismiss, which reloads the campaigns list when
                // who_called is 2.
                getDialog().dismiss();
            }
        });

        final ImageView menu_button = (ImageView) rootView.findViewById(R.id.menu_button);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //campaign menu dialog fragment
                CampaignMenuDialogFragment dialogFragment = CampaignMenuDialogFragment.newInstance(mCampaign, mUserRank);
                dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                // Show DialogFragment
                dialogFragment.show(getFragmentManager(), "campaign_menu_dialog");

            }
        });

        WebView campaign_webview = (WebView) rootView.findViewById(R.id.campaign_webview);
        campaign_webview.getSettings().setJavaScriptEnabled(true);
        campaign_webview.setClickable(true);
        campaign_webview.setFocusableInTouchMode(true);
        campaign_webview.setHorizontalScrollBarEnabled(false);
        campaign_webview.clearCache(true);

        String info_url = mCampaign.getCampaignURL();

        // loadUrl only schedules the load, so the client set just below is the one that receives
        // this page's callbacks.
        campaign_webview.setWebViewClient(new WebViewClient());
        campaign_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        campaign_webview.loadUrl(info_url);

        campaign_webview.setWebViewClient(new WebViewClient() {
            // Any link the page opens is handed to an external ACTION_VIEW app; returning true
            // keeps the WebView on the campaign page.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                Log.i("IQTaxi", "started loading");
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("IQTaxi", "finished loading");
            }


        });


        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());

        View alert_terms_view = inflater.inflate(R.layout.campaign_terms_alert, null);
        TextView terms_label = (TextView) alert_terms_view.findViewById(R.id.terms_label);

        // Accepting calls claim_campaign and Cancel only closes the alert. Because it is not
        // cancelable, Back and outside taps do not close it.
        confirm_terms_alert = dialog_builder.setView(alert_terms_view)
                .setTitle(getResources().getString(R.string.alert_campaign_terms))
                .setMessage(getResources().getString(R.string.terms_conditions_msg))

                .setPositiveButton(R.string.agree_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("IQTaxi", "Clicked accept terms");
                        claim_campaign();
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).setCancelable(false)

                .create();

        // The terms label sits inside the confirm alert. Tapping it opens the terms page on top
        // without closing the alert.
        terms_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_terms_action();
                Log.i("IQTaxi", "Clicked terms_label");
            }
        });

        // Its Show button opens the same terms page as the label above.
        terms_alert =
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.sorry_text))
                        .setMessage(getResources().getString(R.string.terms_alert_msg))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getResources().getString(R.string.Show_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                show_terms_action();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // cancelled
                            }
                        }).setCancelable(false)
                        .create();


        // The view is inflated with no parent because ShareAlert becomes its container.
        ShareView = inflater.inflate(R.layout.share_alert, null);
        ShareListView = (ListView) ShareView.findViewById(R.id.ShareListView);

        ShareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes share_apps, which share() and invite() pass to the same adapter
                // they set on this list, so rows and entries line up.
                ResolveInfo selected_app = share_apps.get(position);

                if (invite_or_share == 1)//invite
                {
                    // For an invite, an app whose label contains "facebook" or "messenger" (in any
                    // case) gets the Facebook App Invite dialog, but only when the server setting
                    // allows it. If AppInviteDialog cannot show, the click does nothing. Every
                    // other app gets a plain-text ACTION_SEND.
                    if ((selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("facebook") ||
                            selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("messenger"))

                            && ServerSettingHandler.fbInviteEnabled(getActivity()))
                    {
                        if (AppInviteDialog.canShow()) {
                            AppInviteContent content = new AppInviteContent.Builder()
                                    .setApplinkUrl(getActivity().getString(R.string.app_link_url))
                                    .build();
                            AppInviteDialog.show(getActivity(), content);
                        }
                    } else {
                        String packageName = selected_app.activityInfo.packageName;
                        Intent intent = new Intent();
                        // The explicit component sends the intent straight to the chosen activity,
                        // with no system chooser.
                        intent.setComponent(new ComponentName(packageName, selected_app.activityInfo.name));
                        intent.setAction(android.content.Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, msg_to_post);
                        intent.setType("text/plain");
                        startActivity(intent);
                    }

                } else if (invite_or_share == 2)//share
                {
                    // For a share, only a label containing "facebook" uses the link dialog, with
                    // msg_to_post as title and link_to_post as URL. A label such as "Messenger"
                    // falls to the else branch, which sends msg_to_post alone as text without the
                    // link.
                    if (selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("facebook")) {
                        Log.i("IQTaxi", "msg_to_post: " + msg_to_post);
                        Log.i("IQTaxi", "link_to_post: " + link_to_post);

                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            ShareLinkContent linkContent = null;

                            linkContent = new ShareLinkContent.Builder()
                                    .setContentTitle(msg_to_post)
                                    .setContentUrl(Uri.parse(link_to_post))
                                    .build();

                            shareDialog.show(linkContent);

                        }
                    } else {
                        String packageName = selected_app.activityInfo.packageName;
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, selected_app.activityInfo.name));
                        intent.setAction(android.content.Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, msg_to_post);
                        intent.setType("text/plain");
                        startActivity(intent);
                    }

                }
            }
        });


        AlertDialog.Builder share_dialog_builder = new AlertDialog.Builder(getActivity())
                ;
        // The single button is labelled Cancel and only closes the alert; choosing an app does not
        // dismiss it.
        ShareAlert = share_dialog_builder.setView(ShareView).setTitle(getResources().getString(R.string.share_first)).setPositiveButton(
                R.string.Cancel, new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setCancelable(false).create();

        /////////////check for RTL/////////////////////
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                back_button.setScaleX(-1);
            }

        }//rtl

        // The campaign is marked as visited every time the view is built, not only on the first
        // visit.
        mark_as_visited();


        return rootView;
    }


    /**
     * Builds the key "campaign_<id>", for example id 42 gives "campaign_42". When the
     * VisitedCampaign lookup returns an empty string the key is saved; otherwise the visit is only
     * logged, so repeat visits do not write again.
     */
    public void mark_as_visited() {
        String campaign_id = String.format(Locale.US, "campaign_%d", mCampaign.getCampaignID());

        if (VisitedCampaign.visited_campaign(getActivity(), campaign_id).equals("")) {
            Log.i("IQTaxi", "not visited " + campaign_id);
            VisitedCampaign.save_visited_campaign(getActivity(), campaign_id);
        } else {
            Log.i("IQTaxi", "visited " + campaign_id);
        }

    }

    /**
     * Opens the terms page on top of this dialog. It is reached from both the terms label and the
     * Show button of terms_alert.
     */
    public void show_terms_action() {

        CampaignTermsDialogFragment campaignTermsDialog = CampaignTermsDialogFragment.newInstance(mCampaign, mUserRank);
        campaignTermsDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.app_info_dialog);
        // Show DialogFragment
        campaignTermsDialog.show(getFragmentManager(), "campaign_terms_dialog_fragment");
    }

    /**
     * Opens the campaign info page full-screen with the same campaign and rank.
     */
    public void show_campaign_info() {

        CampaignInfoDialogFragment campaignInfoDialog = CampaignInfoDialogFragment.newInstance(mCampaign, mUserRank);
        campaignInfoDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        // Show DialogFragment
        campaignInfoDialog.show(getFragmentManager(), "campaign_info_dialog_fragment");

    }


    public void share() {
        invite_or_share = 2;
        msg_to_post = mCampaign.getShareText();
        link_to_post = mCampaign.getShareLink();

        ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/*");

        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);

        // The query result is copied into a fresh list that both share_apps and the adapter use.
        share_apps = new ArrayList<>(resInfos);

        share_adapter = new ShareAdapter(getActivity(), R.layout.share_row, share_apps);
        ShareListView.setAdapter(share_adapter);

        ShareAlert.setTitle(getString(R.string.share_first));

        ShareAlert.show();

    }

    /**
     * Works the same way as share() but in invite mode. The text comes from a resource, with the
     * user's promo code formatted into it: if the resource holds one %s, the code replaces it.
     */
    public void invite() {
        invite_or_share = 1;
        link_to_post = getActivity().getString(R.string.link_for_invite);
        msg_to_post = getActivity().getString(R.string.msg_for_invite);
        msg_to_post = String.format(Locale.US, msg_to_post, UserProfileHandler.promoCode(getActivity()));

        ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/*");

        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);

        share_apps = new ArrayList<>(resInfos);

        share_adapter = new ShareAdapter(getActivity(), R.layout.share_row, share_apps);
        ShareListView.setAdapter(share_adapter);

        // Only the title differs from the share flow; the same alert and list are reused.
        ShareAlert.setTitle(getString(R.string.invite_first));
        ShareAlert.show();

    }


    /**
     * A claim needs three checks to pass: cash points cover the cost, the claim count is below the
     * campaign's maximum, and cash points reach the activation threshold. Example: 120 points,
     * cost 100, threshold 150 fails only the third check, so terms_alert appears. With 3 claims
     * and a maximum of 3, the second check fails.
     */
    public void check_before_claim_campaign() {
        Boolean valid_user_points = true, valid_user_participations = true, valid_user_points_to_activate = true;

        if (mUserRank.getPoints_for_cash() >= mCampaign.getPointsCost()) {
            valid_user_points = true;
        } else {
            valid_user_points = false;
        }

        if (mCampaign.getMultiClaimMaxCount() > mCampaign.getClaims().length()) {
            valid_user_participations = true;
        } else {
            valid_user_participations = false;
        }

        if (mUserRank.getPoints_for_cash() >= mCampaign.getPointsToActivate()) {
            valid_user_points_to_activate = true;
        } else {
            valid_user_points_to_activate = false;
        }

        if (valid_user_points && valid_user_participations && valid_user_points_to_activate) {

            // A user with earlier claims has already accepted the terms, so the claim is sent at
            // once. A first claim goes through confirm_terms_alert, whose Agree button calls
            // claim_campaign.
            if (mCampaign.getClaims().length() > 0) {

                Log.i("IQTaxi", "Don't show terms and call claim");
                claim_campaign();

            } else {
                Log.i("IQTaxi", "Show terms and call claim");
                confirm_terms_alert.show();
            }

        } else {
            // Each failed check is logged separately. Any failure leads to the same terms_alert.
            if (!valid_user_points) {
                Log.i("IQTaxi", "not valid_user_points");
            }

            if (!valid_user_participations) {
                Log.i("IQTaxi", "not valid_user_participations");
            }

            if (!valid_user_points_to_activate) {
                Log.i("IQTaxi", "not valid_user_points_to_activate");
            }

            if (!(valid_user_points && valid_user_participations && valid_user_points_to_activate)) {
                Log.i("IQTaxi", "not valid all");
                terms_alert.show();
            }
        }

    }


    /**
     * Sends a GET to the server's "Campains.aspx" with tp=claim, the user token and the campaign
     * id. A new Volley queue is created on each call. The log line leaves the token out of the URL
     * it prints.
     */
    public void claim_campaign() {

        //send claim request to server
        RequestQueue queue_request;
        queue_request = Volley.newRequestQueue(getActivity());
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");
        String url = web_server_url + "?tp=claim&token=" + UserProfileHandler.token(getActivity()) + "&campaignID=" + mCampaign.getCampaignID();
        Log.i("Campaigns", "Claim Campaign url: " + web_server_url + "?tp=claim&campaignID=" + mCampaign.getCampaignID());

        JsonObjectRequest claimRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response can arrive after the fragment has left its activity;
                        // without this guard getActivity() would be null when the alert is built.
                        if (!isAdded()) return;
                        Log.i("IQTaxi", "Response of Claim Campaign: " + response);
                        // The starting value is not 0, so a missing or unreadable resultCode falls
                        // to the default branch and shows the service-unavailable alert.
                        int claim_status = 9999;

                        try {
                            claim_status = response.getInt("resultCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Only resultCode 0 counts as success; every other code shows the same
                        // error alert as a network failure.
                        switch (claim_status) {

                            case 0:
                                Log.i("IQTaxi", "SUCCESS");

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getResources().getString(R.string.THANKS))
                                        .setMessage(getResources().getString(R.string.submitted_for_campaign_text))
                                        .setNegativeButton(getResources().getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // OK closes this campaign dialog itself, which runs
                                                        // onDismiss and may reload the list.
                                                        getDialog().dismiss();
                                                    }
                                                }).setCancelable(false).create().show();


                                break;


                            default:
                                Log.i("IQTaxi", "ERROR");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();

                                break;
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This guard is needed for the same reason as in the success listener.
                if (!isAdded()) return;
                Log.i("IQTaxi", "Error Response: " + error);


                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alert))
                        .setMessage(getResources().getString(R.string.service_unavailable))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setCancelable(false).create().show();


            }
        }
        );

        // With zero retries the claim request is sent only once; a failed attempt goes straight to
        // the error listener and is not resent.
        int DEFAULT_TIMEOUT_MS = 0;
        int DEFAULT_MAX_RETRIES = 0;
        float DEFAULT_BACKOFF_MULT = 1f;
        claimRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT));

        queue_request.add(claimRequest);

    }

    /**
     * DialogFragment calls this before onCreateView, which is why it sets the static
     * who_called_for_create_dialog from the arguments rather than reading the field set there. A
     * dialog restored after its process was killed has its arguments but no newInstance call.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        who_called_for_create_dialog = getArguments().getInt("who_called", 0);
        // The title feature must be requested here, before the dialog gets its content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {

                // Caller 2 slides sideways: right-to-left on RTL layouts at API 17 and above,
                // otherwise left-to-right. Example: caller 2 on API 16 always gets
                // dialog_left_right_animation.
                if (who_called_for_create_dialog == 2) {
                    dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_right_left_animation;
                }

            } else//ltr
            {
                if (who_called_for_create_dialog == 2) {
                    dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_left_right_animation;
                }
            }
        } else {

            if (who_called_for_create_dialog == 2) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_left_right_animation;
            }
        }


        // Caller 1 slides up and down. Any other code keeps the style's default animation.
        if (who_called_for_create_dialog == 1) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Log.i("IQTaxi", "dismissing");

        // Caller 2 came from the campaigns list, so the list is reloaded to reflect the claim or
        // visit. This requires a fragment tagged "campaigns_list_dialog_fragment" to be present,
        // and who_called to have been set in onCreateView.
        if (who_called == 2) {
            CampaignsListDialogFragment campaigns_list_dialog_fragment =
                    (CampaignsListDialogFragment) getFragmentManager().findFragmentByTag("campaigns_list_dialog_fragment");
            campaigns_list_dialog_fragment.get_campaigns();


        }
    }

}
