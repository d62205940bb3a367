/*
 * Shows the second tutorial page as a fixed layout. newInstance stores the given position in the
 * arguments under "pos", and onCreateView inflates once per instance and then reuses the same
 * view.
 */
package com.quaratra.application.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quaratra.R;

public class Step2Fragment extends Fragment{

    private View rootView;

    public static Step2Fragment newInstance(int position) {
        Step2Fragment step2Fragment = new Step2Fragment();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        step2Fragment.setArguments(args);
        return step2Fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call while the fragment is added. Later calls reuse
        // it, and if the fragment is not added and nothing has been inflated, null is returned.
        if (isAdded() && rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tutorial_step2, container, false);
        }
        return rootView;
    }
}
