/*
 * Shows a borderless, full-screen dialog that lists the actions a campaign allows and hands the
 * chosen action to the dialog fragment tagged "campaign_dialog_fragment". newInstance packs the
 * Campaign and UserRank into the arguments. onCreateView reads them back, sets up the window and
 * inflates the layout, then calls fill_menu_with_options to build the choice list and its click
 * handler. A click looks up the tagged fragment, calls the method that matches the choice's id,
 * and dismisses this menu. If no fragment holds that tag, the click is only logged and the menu
 * stays open.
 */
package com.example.kostas.iqtaxi;

import Adapters.CampaignMenuAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Locale;

import objects.Campaign;
import objects.CampaignMenuChoice;
import objects.UserRank;

public class CampaignMenuDialogFragment extends DialogFragment {
    /**
     * Recreated empty in each onCreateView; list positions match adapter rows, but the action is
     * chosen by each entry's menu id, not by its position.
     */
    ArrayList<CampaignMenuChoice> choices;
    CampaignMenuAdapter menu_adapter;
    ListView menu_list;
    /**
     * Argument keys shared by newInstance, which writes them, and onCreateView, which reads them.
     */
    private static final String CAMPAIGN_KEY = "campaign_key";
    private static final String USER_RANK_KEY = "user_rank_key";
    private Campaign mCampaign;
    private UserRank mUserRank;
    SharedPreferences shared_preferences;
    /**
     * Static, so one queue is shared by every instance and outlives any single dialog; it is
     * created lazily in onCreateView.
     */
    static RequestQueue queue_request;
    Button send_button;

    /**
     * Campaign and UserRank go in through putSerializable, so both types must be Serializable;
     * arguments survive fragment recreation and are read back in onCreateView.
     */
    public static CampaignMenuDialogFragment newInstance(Campaign campaign, UserRank user_rank) {
        CampaignMenuDialogFragment fragment = new CampaignMenuDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(CAMPAIGN_KEY, campaign);
        args.putSerializable(USER_RANK_KEY, user_rank);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; use
     * newInstance instead so the arguments are set.
     */
    public CampaignMenuDialogFragment() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDialog() is not null here because onCreateDialog supplies the dialog; the layout is
        // stretched to fill the parent each time the fragment resumes.
        final Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starting from an empty list stops a recreated view from collecting duplicate choices.
        choices = new ArrayList<>();
        mCampaign = (Campaign) getArguments().getSerializable(CAMPAIGN_KEY);
        mUserRank = (UserRank) getArguments().getSerializable(USER_RANK_KEY);
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature must run before the dialog's content is set, which is why the window is
        // set up here before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // One queue for every menu opened, so its threads are not started again each time.
        if (queue_request == null) {
            queue_request = Volley.newRequestQueue(getActivity().getApplicationContext());
            queue_request.start();
        }

        View rootView = inflater.inflate(R.layout.dialog_fragment_campaign_menu, container, false);

        menu_list = (ListView) rootView.findViewById(R.id.campaign_list);
        Button cancel_button = (Button) rootView.findViewById(R.id.campaign_menu_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Needs menu_list and choices to be initialised first, which the lines above do.
        fill_menu_with_options();

        return rootView;
    }

    /**
     * Adds a choice for each enabled flag, always in the same order and with fixed ids 1 to 5. For
     * example, with only info and share enabled the list is [2 info, 4 share], so tapping position
     * 1 gives id 4 and calls share(). When no flag is enabled the list stays empty and the menu
     * shows only its cancel button.
     */
    public void fill_menu_with_options() {
        if(mCampaign.getParticipateEnabled()) {
            choices.add(new CampaignMenuChoice(1, getActivity().getString(R.string.Apply_text)));
        }
        if(mCampaign.getInfoEnabled()) {
            choices.add(new CampaignMenuChoice(2, getActivity().getString(R.string.info_text)));
        }
        if(mCampaign.getTermsEnabled()) {
            choices.add(new CampaignMenuChoice(3, getActivity().getString(R.string.terms_conditions_title)));
        }
        if(mCampaign.getShareEnabled()) {
            choices.add(new CampaignMenuChoice(4, getActivity().getString(R.string.share_first)));
        }
        if(mCampaign.getInviteEnabled()) {
            choices.add(new CampaignMenuChoice(5, getActivity().getString(R.string.invite_first)));
        }

        // The adapter is built over the same choices list that the click handler indexes into.
        menu_adapter = new CampaignMenuAdapter(getActivity(), R.layout.campaign_menu_row, choices);
        menu_list.setAdapter(menu_adapter);
        menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("IQTaxi", String.format(Locale.US, "Clicked menu with id: %d name: %s", choices.get(position).getMenu_id(), choices.get(position).getName()));

                if(choices.get(position).getMenu_id() == 1) {

                    // Looked up through the activity's fragment manager; the cast below assumes
                    // that whatever holds this tag is a CampaignDialogFragment.
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");

                    if(campaign_frag != null) {
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.check_before_claim_campaign();
                        getDialog().dismiss();
                    } else {
                        // The menu is left open, so the user can still cancel.
                        Log.i("IQTaxi", "map_frag is null");
                    }
                } else if (choices.get(position).getMenu_id() == 2) {
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");

                    if(campaign_frag != null) {
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.show_campaign_info();
                        getDialog().dismiss();
                    } else {
                        Log.i("IQTaxi", "map_frag is null");
                    }
                } else if (choices.get(position).getMenu_id() == 3) {
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");

                    if(campaign_frag != null) {
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.show_terms_action();
                        getDialog().dismiss();
                    } else {
                        Log.i("IQTaxi", "map_frag is null");
                    }
                } else if (choices.get(position).getMenu_id() == 4) {
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");

                    if(campaign_frag != null) {
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.share();
                        getDialog().dismiss();
                    } else {
                        Log.i("IQTaxi", "map_frag is null");
                    }
                } else if (choices.get(position).getMenu_id() == 5) {
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");

                    if (campaign_frag != null) {
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.invite();
                        getDialog().dismiss();
                    } else {
                        Log.i("IQTaxi", "map_frag is null");
                    }
                }
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs before onCreateView, so getDialog() is available there; the style gives the dialog
        // no border and the attribute gives it the up-down animation.
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }
}
