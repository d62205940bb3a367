/*
 * Shows the first tutorial page as a fixed layout. newInstance stores the given position in the
 * arguments under the key "pos". onCreateView inflates the layout once per instance and then
 * returns the same view.
 */
package com.quaratra.application.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quaratra.R;

public class Step1Fragment extends Fragment{

    private View rootView;

    /**
     * The empty public constructor lets the framework recreate this fragment.
     */
    public Step1Fragment() {
    }

    public static Step1Fragment newInstance(int position) {
        Step1Fragment step1Fragment = new Step1Fragment();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        step1Fragment.setArguments(args);
        return step1Fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call while the fragment is added. Later calls return the
        // cached view, and a call before any inflation while not added returns null.
        if (isAdded() && rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tutorial_step1, container, false);
        }
        return rootView;
    }
}
