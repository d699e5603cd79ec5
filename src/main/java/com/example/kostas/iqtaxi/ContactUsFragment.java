/*
 * Builds a contact screen from server-provided settings: three lists (phone numbers, websites and
 * emails) and then an HTML block in a WebView. Each list goes through the same steps. It reads a
 * JSONArray, copies every entry as a string and, only when at least one entry was read, attaches a
 * ContactUsAdapter and stretches the ListView to the height of all its rows. The HTML text is
 * chosen by the language in the user profile and loaded straight into the WebView. A touch
 * listener on the WebView asks its parent not to take over gestures.
 */
package com.example.kostas.iqtaxi;

import Adapters.ContactUsAdapter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Custom Fragment containing Info from server and user's profile.
 */

public class ContactUsFragment extends Fragment{

    /**
     * Constructor Declaration
     */
    public ContactUsFragment(){}

    /**
     * Needed because JavaScript is turned on for the WebView further down.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // attachToRoot is false because the fragment manager adds the returned view itself. The
        // container is passed only so the root's layout params are resolved.
        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);

        ListView phone_list = (ListView) rootView.findViewById(R.id.contact_us_phone_list);
        // May be null, in which case the phone list stays empty and hidden work below is skipped.
        JSONArray phones_json = ServerSettingHandler.publicInfo_phones(getActivity(), 0);

        ArrayList<String> phones = new ArrayList<>();

        if (phones_json != null){
            // An entry that fails to read is logged and skipped, so the list can end up shorter
            // than the array.
            for (int len = phones_json.length(), i = 0; i < len; i++)
                try {
                    // toString() turns numeric JSON values into text as well, so numbers and
                    // strings both end up as plain strings.
                    phones.add(phones_json.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        // With no phones the ListView keeps no adapter and its layout height is left as defined in
        // XML.
        if (!phones.isEmpty()) {
            Log.i("IQTaxi", "phones list: " + phones);
            ContactUsAdapter phones_adapter = new ContactUsAdapter(getActivity(), R.layout.contact_us_row, phones, 1);
            phone_list.setAdapter(phones_adapter);

            // Size the list to fit all rows
            View row_view = inflater.inflate(R.layout.contact_us_row, container, false);
            // Inflating with the container gives the row root its XML layout params, whose fixed
            // height is used as the height of one row.
            ViewGroup.LayoutParams params_row = row_view.getLayoutParams();
            Log.i("row height", String.valueOf(params_row.height));

            ViewGroup.LayoutParams params = phone_list.getLayoutParams();
            // Worked example: a row height of 120 px and 3 phones give a list 360 px tall, enough
            // to show every row without the list scrolling on its own.
            params.height = params_row.height * phones.size();
            phone_list.setLayoutParams(params);
            // Forces a new layout pass so the changed height takes effect.
            phone_list.requestLayout();
        }


        ListView website_list = (ListView) rootView.findViewById(R.id.contact_us_website_list);
        JSONArray websites_json = ServerSettingHandler.publicInfo_websites(getActivity(), 0);

        ArrayList<String> websites = new ArrayList<>();

        if (websites_json != null) {
            for (int len = websites_json.length(), i = 0; i < len; i++){
                try {
                    websites.add(websites_json.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!websites.isEmpty()) {
            Log.i("IQTaxi", "websites list: " + websites);
            // Same steps as the phone list, with its own last adapter argument.
            ContactUsAdapter websites_adapter = new ContactUsAdapter(getActivity(), R.layout.contact_us_row, websites, 2);
            website_list.setAdapter(websites_adapter);


            View row_view = inflater.inflate(R.layout.contact_us_row, container, false);
            ViewGroup.LayoutParams params_row = row_view.getLayoutParams();
            Log.i("row height", String.valueOf(params_row.height));

            ViewGroup.LayoutParams params = website_list.getLayoutParams();
            params.height = params_row.height * websites.size();
            website_list.setLayoutParams(params);
            website_list.requestLayout();
        }


        ListView email_list = (ListView) rootView.findViewById(R.id.contact_us_email_list);
        JSONArray email_json = ServerSettingHandler.publicInfo_emails(getActivity(), 0);

        ArrayList<String> emails = new ArrayList<>();

        if (email_json != null) {
            for (int len = email_json.length(), i = 0; i < len; i++){
                try {
                    emails.add(email_json.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!emails.isEmpty()) {
            Log.i("IQTaxi", "emails list: " + emails);
            // Same steps again for emails, with a third distinct last adapter argument.
            ContactUsAdapter emails_adapter = new ContactUsAdapter(getActivity(), R.layout.contact_us_row, emails, 3);
            email_list.setAdapter(emails_adapter);


            View row_view = inflater.inflate(R.layout.contact_us_row, container, false);
            ViewGroup.LayoutParams params_row = row_view.getLayoutParams();
            Log.i("row height", String.valueOf(params_row.height));

            ViewGroup.LayoutParams params = email_list.getLayoutParams();
            params.height = params_row.height * emails.size();
            email_list.setLayoutParams(params);
            email_list.requestLayout();
        }


        // Load HTML code into WebView
        final WebView contact_us_webview = (WebView) rootView.findViewById(R.id.contact_us_webview);
        contact_us_webview.getSettings().setJavaScriptEnabled(true);
        contact_us_webview.setClickable(true);
        contact_us_webview.setFocusableInTouchMode(true);
        contact_us_webview.setHorizontalScrollBarEnabled(false);
        contact_us_webview.setVerticalScrollBarEnabled(true);
        // Passing true also drops disk-cached files, so content is not served from an earlier
        // load.
        contact_us_webview.clearCache(true);
        // Renders the WebView in a software layer rather than a hardware one.
        contact_us_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The HTML differs by the language stored in the user profile.
        String html_string = ServerSettingHandler.localized_infoHTML(getActivity(), 0, UserProfileHandler.user_language(getActivity()));
        Log.i("IQTaxi", "html_string: " + html_string);
        // The HTML is passed as it is (not URL-encoded), so "#", "%" and non-ASCII text stay
        // part of the page. Its content depends on the language in the user profile.
        contact_us_webview.loadDataWithBaseURL(null, html_string, "text/html", "UTF-8", null);

        contact_us_webview.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                contact_us_webview.getParent().requestDisallowInterceptTouchEvent(false);

                return false;
            }
        });

        // Each touch asks the parent not to intercept the gesture, so the WebView can scroll its
        // own content inside a scrolling parent. Returning false still lets the WebView handle the
        // event itself.
        contact_us_webview.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                contact_us_webview.getParent().requestDisallowInterceptTouchEvent(true);

                return false;
            }
        });

        // The same view holds all three lists and the WebView set up above.
        return rootView;
    }
}
