/*
 * Shows a campaign's claim count and points cost in a borderless dialog that fills the screen.
 * newInstance puts the campaign and rank into the arguments. onCreateDialog builds the dialog with
 * an up-down animation, onCreateView makes the window transparent and untitled and fills both
 * texts, and onResume stretches the window to full size.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.Locale;

import objects.Campaign;
import objects.UserRank;

public class CampaignInfoDialogFragment extends DialogFragment {

    private static final String CAMPAIGN_KEY = "campaign_key";
    private static final String USER_RANK_KEY = "user_rank_key";
    private Campaign mCampaign;
    private UserRank mUserRank;
    SharedPreferences shared_preferences;

    public static CampaignInfoDialogFragment newInstance(Campaign campaign, UserRank user_rank) {

        CampaignInfoDialogFragment fragment = new CampaignInfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(CAMPAIGN_KEY, campaign);
        bundle.putSerializable(USER_RANK_KEY, user_rank);

        fragment.setArguments(bundle);

        return fragment;
    }

    public void onStart() {
        super.onStart();

    }

    /**
     * By onResume the dialog is already shown, so the full-screen size set here is applied to the
     * live window.
     */
    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();

        // fill the screen, centered
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mCampaign = (Campaign) getArguments().getSerializable(CAMPAIGN_KEY);
        mUserRank = (UserRank) getArguments().getSerializable(USER_RANK_KEY);

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The title feature must be requested before the view is attached, which is why this
        // happens in onCreateView before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside the content closes the dialog.
        getDialog().setCanceledOnTouchOutside(true);

        Bundle bundle = getArguments();
        String participations = bundle.getString("participations");
        String taxi_call_id = bundle.getString("taxi_call_id");

        View rootView = inflater.inflate(R.layout.dialog_fragment_campaign_info, container, false);

        TextView participations_text = (TextView) rootView.findViewById(R.id.participations);
        TextView asterisk_text = (TextView) rootView.findViewById(R.id.asterisk);

        // The length of getClaims() is turned into text and placed into the participations
        // resource string; for example, 3 claims puts "3" in its format slot.
        participations_text.setText(String.format(Locale.US, getResources().getString(R.string.participations_text),
                String.format(Locale.US, "%d", mCampaign.getClaims().length())));


        asterisk_text.setText(String.format(Locale.US, getResources().getString(R.string.campaign_cost_text),
                String.format(Locale.US, "%d", mCampaign.getPointsCost())));

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built directly with the no-border style instead of the default dialog from
        // super.
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;

        return dialog;
    }


}
