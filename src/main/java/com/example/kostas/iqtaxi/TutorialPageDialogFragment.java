/*
 * Inflates dialog_fragment_tutorial_page into its container without attaching it, because the
 * fragment manager attaches the returned view itself; the fragment keeps no state of its own.
 */
package com.example.kostas.iqtaxi;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that shows a tutorial page
 */
public class TutorialPageDialogFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.dialog_fragment_tutorial_page, container, false);

        return rootView;
    }




}
