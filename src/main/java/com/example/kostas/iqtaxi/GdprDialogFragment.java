/*
 * Displays the terms in a GDPRWebView loaded from the "gdpr_url" argument and requires the
 * checkbox before the user can accept them. Accepting sends a GET request with calltype=gdpr,
 * accepted=1 and the URL-encoded user token to the server address built from ServerSettingHandler.
 * A success starts MapActivity and dismisses the dialog a second later, while a failure shows a
 * service-unavailable alert. The close button asks for confirmation before dismissing.
 * onCreateDialog sets a fade animation, and onResume recenters the window each time the dialog
 * resumes.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import org.json.JSONObject;

public class GdprDialogFragment extends DialogFragment {

    Button ok, close;
    String url;
    ProgressDialog loader;
    CheckBox accept;
    GDPRWebView web;
    View rootView;

    boolean read = false;

    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() == null)
            return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies centered gravity on every resume, not just once at creation.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.gdpr_layout, container, false);

        // requestFeature must run before the window receives content, and DialogFragment installs
        // the returned view only after onCreateView, so this call comes early enough.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.white);

        web = (GDPRWebView) rootView.findViewById(R.id.gdpr_terms);
        ok = (Button)rootView.findViewById(R.id.ag);
        close = (Button) rootView.findViewById(R.id.close_btn);
        accept = (CheckBox)rootView.findViewById(R.id.accept_checkbox);
        // JavaScript is enabled so the terms page can run its scripts.
        web.getSettings().setJavaScriptEnabled(true);

        Bundle bundle = getArguments();
        // The terms load only when arguments are present; otherwise url stays null and the web
        // view stays empty.
        if (bundle.size() != 0) {
            url = bundle.getString("gdpr_url");

            web.loadUrl(url);
        }

        if(ok != null)
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(accept.isChecked()){
                        RequestQueue queue_request = Volley.newRequestQueue(getActivity());
                        queue_request.start();

                        // The base URL and the postfix are joined with no separator, and the query
                        // is appended directly after them. Uri.encode percent-escapes the token,
                        // so a space becomes %20.
                        String web_server_url = String.format(Locale.US,"%s%s",ServerSettingHandler.web_server_url(getActivity()),ServerSettingHandler.postfix_url(getActivity()));
                        String url = web_server_url+"?calltype=gdpr&accepted=1&token="+ Uri.encode(UserProfileHandler.token(getActivity()));
                        JsonObjectRequest gdprRequest = new JsonObjectRequest(Request.Method.GET, url, null,new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                // The response can arrive after the fragment is removed, when
                                // getActivity() would be null, so it is ignored in that case.
                                if (!isAdded()) return;
                                Log.i("IQTaxi","Response of GDPR: "+response);

                                // On success MapActivity is started, and this dialog is dismissed
                                // 1000 ms later, when the login screen below may have saved its
                                // state already.
                                Intent intent = new Intent(getActivity(), MapActivity.class);
                                startActivity(intent);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissAllowingStateLoss();
                                    }
                                }, 1000L);


                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Same guard as on success. The alert's button needs no code
                                // because AlertDialog buttons close the dialog themselves.
                                if (!isAdded()) return;
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                            }
                        });
                        queue_request.add(gdprRequest);
                    }else{
                        // Unchecked acceptance sends no request; the user only sees a reminder to
                        // tick the box.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.not_check))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).setCancelable(false).create().show();
                    }
                }
            });

            // "Yes" dismisses this GDPR dialog, while the negative button closes only the
            // confirmation and leaves the terms open.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(getResources().getString(R.string.gdpr_close))
                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dismiss();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.no_gdpr), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });

        return rootView;
    }

    /**
     * Starts SplachActivity with CLEAR_TOP, which removes any activities above an existing
     * instance in the task, and passes EXIT=true; what that flag triggers is up to SplachActivity.
     */
    public void close_all_activities_and_call_first(){
        Intent intent = new Intent(getActivity(), SplachActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT",true);
        startActivity(intent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the window's enter and exit animations through the dialog's layout attributes.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After super.onDismiss handles the fragment side, the dialog is dismissed directly as
        // well.
        dialog.dismiss();
    }
}
