/*
 * Lets the user invite people with their promo code, or share a promotional message, through any
 * installed app that accepts sent text. onCreateView inflates the panel, initializes the Facebook
 * SDK with a callback manager and share dialog, and wires the invite, share and back controls.
 * Pressing invite or share sets the mode field and the message, asks the package manager for
 * ACTION_SEND text handlers and shows an alert listing them. Tapping a row leads, by mode and app
 * label, to a Facebook app invite, a Facebook link share or an explicit text intent.
 * onActivityResult hands results back to the callback manager.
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareInviteDialogFragment extends DialogFragment{
    RelativeLayout InviteRelativeButton;
    RelativeLayout ShareRelativeButton;
    TextView invite_first;
    TextView invite_button_text;
    TextView invite_button_code;
    TextView invite_sec;
    TextView invite_third;
    TextView share_first;
    TextView share_sec;
    TextView share_button_text;
    TextView back_text;

    ImageView imageView6;
    ImageView imageView3;
    ImageView InviteButton;
    ImageView ShareButton;

    Button close_button;
    ImageView back;

    /**
     * These fields are static, so all instances share them; each call to invite() or share()
     * reassigns ShareListView to the list inside the alert it builds.
     */
    public static AlertDialog ShareAlert;
    public static ListView ShareListView;
    /**
     * Holds the apps from the latest query. A tapped row's position indexes straight into this
     * list, so it must stay in the same order as the list given to the adapter.
     */
    ArrayList<ResolveInfo> share_apps;
    public static View ShareView;
    ShareAdapter share_adapter;

    CallbackManager callbackManager;
    ShareDialog shareDialog;

    /**
     * onCreateView sets this to 0, and a tap in that state matches neither branch and does
     * nothing. invite() and share() set it before their alert appears, and the listeners read it
     * at tap time.
     */
    int invite_or_share;    //1 for Invite, 2 for Share to post
    String link_to_post;
    /**
     * Used as EXTRA_TEXT for plain intents and as the title of the Facebook link share. invite()
     * or share() fills it before showing the app list.
     */
    String msg_to_post;

    /**
     * A public no-argument constructor lets the framework re-create the fragment, for example
     * after a configuration change.
     */
    public ShareInviteDialogFragment(){

    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        invite_or_share = 0;
        //Facebook Stuff
        FacebookSdk.sdkInitialize(getActivity());
        // The SDK is initialized just before this call, so the manager and the share dialog below
        // are both built on an initialized SDK. onActivityResult uses this field to deliver share
        // results.
        callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(this.getActivity());
        // The callbacks only log. They fire only after onActivityResult has passed the result on
        // to callbackManager.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.i("IQTaxi","registerCallback onSuccess");
            }

            @Override
            public void onCancel() {
                Log.i("IQTaxi","registerCallback onCancel");

            }

            @Override
            public void onError(FacebookException error) {
                Log.i("IQTaxi","registerCallback onError");

            }
        });


        getActivity().getString(R.string.link_for_share);
        getActivity().getString(R.string.msg_for_share);
        getActivity().getString(R.string.link_for_invite);
        getActivity().getString(R.string.msg_for_invite);

        Log.i("IQTaxi", "ShareInvite Appeared");
        // Starts empty; invite() and share() replace it with the queried apps.
        share_apps = new ArrayList<>();

        View rootView = inflater.inflate(R.layout.dialog_fragment_share_invite, container, false);
        InviteRelativeButton = (RelativeLayout) rootView.findViewById(R.id.InviteRelativeButton);
        ShareRelativeButton = (RelativeLayout) rootView.findViewById(R.id.ShareRelativeButton);
        invite_first = (TextView) rootView.findViewById(R.id.invite_first);
        invite_sec = (TextView) rootView.findViewById(R.id.invite_sec);
        invite_third = (TextView) rootView.findViewById(R.id.invite_third);
        invite_button_text = (TextView) rootView.findViewById(R.id.invite_button_text);
        invite_button_code = (TextView) rootView.findViewById(R.id.invite_button_code);

        share_first = (TextView) rootView.findViewById(R.id.share_first);
        share_sec = (TextView) rootView.findViewById(R.id.share_sec);
        share_button_text = (TextView) rootView.findViewById(R.id.share_button_text);

        back = (ImageView) rootView.findViewById(R.id.backBut);
        back_text = (TextView) rootView.findViewById(R.id.back_txt);


        // Formats the invite_button_code resource with the user's promo code. Locale.US keeps
        // number formatting the same whatever the device locale.
        invite_button_code.setText(String.format(Locale.US, getString(R.string.invite_button_code), UserProfileHandler.promoCode(getActivity())));

        // This alert view and its list are stored in the static fields. The listener below routes
        // taps the same way as the ones built in invite() and share().
        ShareView = inflater.inflate(R.layout.share_alert, null);

        ShareListView = (ListView) ShareView.findViewById(R.id.ShareListView);
        ShareListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id)
                    {
                        // The row position maps directly into share_apps, so this assumes the list
                        // view shows that same list in the same order.
                        ResolveInfo selected_app = share_apps.get(position);

                        if(invite_or_share == 1){   //invite
                            // The label is matched in lower case. A label such as "Messenger"
                            // becomes "messenger" and takes the Facebook path, while "Messages"
                            // contains neither word and falls to the plain intent.
                            if(selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("facebook")
                                ||selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("messenger")){

                                // A server setting chooses the route. When it is on, the Facebook
                                // app invite is used, and if canShow() returns false nothing
                                // happens. When it is off, the chosen app gets the plain text like
                                // any other app.
                                if(ServerSettingHandler.fbInviteEnabled(getActivity())) {
                                    if (AppInviteDialog.canShow()) {
                                        AppInviteContent content = new AppInviteContent.Builder()
                                                .setApplinkUrl(getActivity().getString(R.string.app_link_url))
                                                .build();

                                        AppInviteDialog.show(getActivity(), content);
                                    }
                                }
                                else{

                                    // Setting the package and activity name makes the intent
                                    // explicit, so it goes straight to the tapped app with no
                                    // second system chooser.
                                    String packageName = selected_app.activityInfo.packageName;
                                    Intent send_share = new Intent();
                                    send_share.setComponent(new ComponentName(packageName,
                                            selected_app.activityInfo.name));
                                    send_share.setAction(Intent.ACTION_SEND);
                                    // In invite mode, msg_to_post already has the promo code
                                    // formatted in by invite().
                                    send_share.putExtra(Intent.EXTRA_TEXT,msg_to_post);
                                    send_share.setType("text/plain");
                                    startActivity(send_share);
                                }
                            }

                            else {

                                String packageName = selected_app.activityInfo.packageName;
                                Intent send_share = new Intent();
                                send_share.setComponent(new ComponentName(packageName,
                                        selected_app.activityInfo.name));
                                send_share.setAction(Intent.ACTION_SEND);
                                send_share.putExtra(Intent.EXTRA_TEXT,msg_to_post);
                                send_share.setType("text/plain");
                                startActivity(send_share);
                            }
                        }
                        else if(invite_or_share == 2){      //share to post message
                            // In share mode only "facebook" is matched, so Messenger is sent the
                            // plain text intent.
                            String appName = selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();

                            if(appName.toLowerCase().contains("facebook")){

                                // The link share uses msg_to_post as its title and
                                // link_for_share_fb as its URL. Its outcome comes back through the
                                // callback registered on shareDialog.
                                if (ShareDialog.canShow(ShareLinkContent.class)) {
                                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                            .setContentTitle(msg_to_post)
                                            .setContentUrl(Uri.parse(getString(R.string.link_for_share_fb)))
                                            .build();

                                    shareDialog.show(linkContent);
                                }
                            }

                            else {

                                String packageName = selected_app.activityInfo.packageName;
                                Intent send_share = new Intent();
                                send_share.setComponent(new ComponentName(packageName,
                                        selected_app.activityInfo.name));
                                send_share.setAction(Intent.ACTION_SEND);
                                send_share.putExtra(Intent.EXTRA_TEXT,msg_to_post);
                                send_share.setType("text/plain");
                                startActivity(send_share);
                            }
                        }
                    }
                }
        );

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // Because the dialog is not cancelable, the back key and outside taps leave it open. Only
        // the Cancel button closes it: its handler is empty, but AlertDialog dismisses the dialog
        // after any button click.
        ShareAlert = adb.setView(ShareView).setTitle(getResources().getString(R.string.share_first)).setPositiveButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        //Do nothing
                    }
                }).setCancelable(false).create();

        // Each tap builds and shows a fresh alert, so the list of apps is queried again every
        // time.
        InviteRelativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {


                invite();


            }
        });

        ShareRelativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // The back arrow and its text label both dismiss the whole fragment.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShareInviteDialogFragment.this.dismiss();
            }
        });

        back_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareInviteDialogFragment.this.dismiss();
            }
        });
        return rootView;
    }


    /**
     * Starts the share flow. It sets mode 2 and the share message before the alert is shown, so a
     * tap reads these values, then lists the text-sharing apps in a new alert.
     */
    public void share(){
        invite_or_share = 2;
        link_to_post = getActivity().getString(R.string.link_for_share);
        msg_to_post = getActivity().getString(R.string.msg_for_share);
        ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/*");
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        // The copy goes into the field that the click listener reads, and the same list is passed
        // to the adapter so row positions line up.
        share_apps = new ArrayList<>(list);

        share_adapter = new ShareAdapter(getActivity(),R.layout.share_row,share_apps);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A new share_alert view is inflated on each call, so every alert has its own title,
        // cancel button and list.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.share_alert, null);
        builder.setView(dialogView);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.share_title));
        Button cancel = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
        cancel.setText(getActivity().getString(R.string.Cancel));
        // Overwrites the static list reference with this alert's list.
        ShareListView = (ListView) dialogView.findViewById(R.id.ShareListView);
        ShareListView.setAdapter(share_adapter);


        // After share() the mode field holds 2, so taps take the share branch: a Facebook-labelled
        // app gets the SDK link share and any other app gets an explicit ACTION_SEND intent.
        ShareListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id)
                    {
                        ResolveInfo selected_app = share_apps.get(position);

                        if(invite_or_share == 1){   //invite
                            if(selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("facebook")
                                    ||selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("messenger")){
                                if(ServerSettingHandler.fbInviteEnabled(getActivity())) {
                                    if (AppInviteDialog.canShow()) {
                                        AppInviteContent content = new AppInviteContent.Builder()
                                                .setApplinkUrl(getActivity().getString(R.string.app_link_url))
                                                .build();

                                        AppInviteDialog.show(getActivity(), content);
                                    }
                                }

                                else{

                                    String packageName = selected_app.activityInfo.packageName;
                                    Intent send_share = new Intent();
                                    send_share.setComponent(new ComponentName(packageName,
                                            selected_app.activityInfo.name));
                                    send_share.setAction(Intent.ACTION_SEND);
                                    send_share.putExtra(Intent.EXTRA_TEXT,msg_to_post);
                                    send_share.setType("text/plain");
                                    startActivity(send_share);
                                }
                            }

                            else{

                                String packageName = selected_app.activityInfo.packageName;
                                Intent send_share = new Intent();
                                send_share.setComponent(new ComponentName(packageName,
                                        selected_app.activityInfo.name));
                                send_share.setAction(Intent.ACTION_SEND);
                                send_share.putExtra(Intent.EXTRA_TEXT,msg_to_post);
                                send_share.setType("text/plain");
                                startActivity(send_share);
                            }
                        }
                        else if(invite_or_share == 2){      //share to post message
                            String appName = selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();

                            if(appName.toLowerCase().contains("facebook")){

                                if (ShareDialog.canShow(ShareLinkContent.class)) {
                                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                            .setContentTitle(msg_to_post)
                                            .setContentUrl(Uri.parse(getString(R.string.link_for_share_fb)))
                                            .build();

                                    shareDialog.show(linkContent);
                                }
                            }

                            else{

                                String packageName = selected_app.activityInfo.packageName;
                                Intent send_share = new Intent();
                                send_share.setComponent(new ComponentName(packageName,
                                        selected_app.activityInfo.name));
                                send_share.setAction(Intent.ACTION_SEND);
                                send_share.putExtra(Intent.EXTRA_TEXT,msg_to_post);
                                send_share.setType("text/plain");
                                startActivity(send_share);
                            }
                        }
                    }
                }
        );

        // The alert is final so the layout's own cancel button can dismiss it; no built-in
        // AlertDialog buttons are set here.
        final AlertDialog alert = builder.create();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Starts the invite flow. The steps match share(), but the mode is 1, the title is
     * invite_title and the message carries the user's promo code.
     */
    public void invite(){
        invite_or_share = 1;
        link_to_post = getActivity().getString(R.string.link_for_invite);
        msg_to_post = getActivity().getString(R.string.msg_for_invite);
        // For example, if msg_for_invite were "Use code %s" and the promo code "AB12", msg_to_post
        // would become "Use code AB12".
        msg_to_post = String.format(Locale.US, msg_to_post, UserProfileHandler.promoCode(getActivity()));
        ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/*");
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        share_apps = new ArrayList<>(list);

        share_adapter = new ShareAdapter(getActivity(),R.layout.share_row,share_apps);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.share_alert, null);
        builder.setView(dialogView);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(getString(R.string.invite_title));
        Button cancel = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
        cancel.setText(getActivity().getString(R.string.Cancel));
        ShareListView = (ListView) dialogView.findViewById(R.id.ShareListView);
        ShareListView.setAdapter(share_adapter);


        // After invite() the mode field holds 1. Facebook or Messenger apps may get the SDK app
        // invite, depending on the server setting, and all others get the formatted text.
        ShareListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id)
                    {
                        ResolveInfo selected_app = share_apps.get(position);

                        if(invite_or_share == 1){   //invite
                            if(selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("facebook")
                                    ||selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("messenger")){
                                if(ServerSettingHandler.fbInviteEnabled(getActivity())) {
                                    if (AppInviteDialog.canShow()) {
                                        AppInviteContent content = new AppInviteContent.Builder()
                                                .setApplinkUrl(getActivity().getString(R.string.app_link_url))
                                                .build();

                                        AppInviteDialog.show(getActivity(), content);
                                    }
                                }

                                else{

                                    String packageName = selected_app.activityInfo.packageName;
                                    Intent send_share = new Intent();
                                    send_share.setComponent(new ComponentName(packageName,
                                            selected_app.activityInfo.name));
                                    send_share.setAction(Intent.ACTION_SEND);
                                    send_share.putExtra(Intent.EXTRA_TEXT,msg_to_post);
                                    send_share.setType("text/plain");
                                    startActivity(send_share);
                                }
                            }

                            else{

                                String packageName = selected_app.activityInfo.packageName;
                                Intent send_share = new Intent();
                                send_share.setComponent(new ComponentName(packageName,
                                        selected_app.activityInfo.name));
                                send_share.setAction(Intent.ACTION_SEND);
                                send_share.putExtra(Intent.EXTRA_TEXT,msg_to_post);
                                send_share.setType("text/plain");
                                startActivity(send_share);
                            }
                        }
                        else if(invite_or_share == 2){      //share to post message
                            String appName = selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();

                            if(appName.toLowerCase().contains("facebook")){

                                if (ShareDialog.canShow(ShareLinkContent.class)) {
                                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                            .setContentTitle(msg_to_post)
                                            .setContentUrl(Uri.parse(getString(R.string.link_for_share_fb)))
                                            .build();

                                    shareDialog.show(linkContent);
                                }
                            }

                            else{

                                String packageName = selected_app.activityInfo.packageName;
                                Intent send_share = new Intent();
                                send_share.setComponent(new ComponentName(packageName,
                                        selected_app.activityInfo.name));
                                send_share.setAction(Intent.ACTION_SEND);
                                send_share.putExtra(Intent.EXTRA_TEXT,msg_to_post);
                                send_share.setType("text/plain");
                                startActivity(send_share);
                            }
                        }
                    }
                }
        );

        // The cancel listener needs the created alert, so it is attached after create() and before
        // show().
        final AlertDialog alert = builder.create();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Builds the default dialog and sets its window animation to the dialog_up_down_animation
     * style before returning it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("IQTaxi","Dismissed");

    }



    /**
     * Forwarding lets the SDK match the request code to shareDialog and call the registered
     * onSuccess, onCancel or onError. callbackManager is set in onCreateView, which runs before
     * any share dialog can be launched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
