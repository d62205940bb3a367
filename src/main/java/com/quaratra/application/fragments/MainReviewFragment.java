/*
 * Collects a short feedback text and sends it through the QuaraTra client, showing a progress bar
 * in place of the send button while the request runs. The button handler checks the length of the
 * text, and sendRequestOnApi posts the message. On success it shows a toast and leaves the screen
 * through the activity's back handling, and either outcome restores the button. The toolbar is
 * reconfigured when the view is created, so the fragment depends on MainActivity as its host.
 */
package com.quaratra.application.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.modules.clouds.quaratra.QuaraTra;
import com.quaratra.utils.UIUtils;

import io.reactivex.disposables.CompositeDisposable;

public class MainReviewFragment extends Fragment {

    private static final String LOG_TAG = MainReviewFragment.class.getSimpleName();

    private EditText textReview;

    private Button buttonSend;

    private ProgressBar progressBar;

    private MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is kept; every later toast, animation and toolbar change uses
        // this reference.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_reviews, container, false);

        initView(rootView);

        return rootView;
    }

    //============================================================================================
    //  PRIVATE METHODS
    //============================================================================================

    private void initView(View root){

        textReview = root.findViewById(R.id.text_review);
        buttonSend = root.findViewById(R.id.btn_send_review);
        progressBar = root.findViewById(R.id.progress_view);
        buttonSend.setOnClickListener((View view) -> {
            // Progress is shown before validation, so the too-short branch must hide it again.
            showProgressBar(true);
            String message = textReview.getText().toString();
            // A message needs at least four characters: "good" is sent, while "ok!" is rejected
            // with a toast that repeats the text.
            if (message.length() > 3) {
                sendRequestOnApi(textReview.getText().toString());
            }else {
                showProgressBar(false);
                UIUtils.showToast(mainActivity, getString(R.string.review_error_text) + message);
            }
        });
        initToolbar();
    }

    private void initToolbar(){

        // The drawer button is disabled and the spinner layout in the shared toolbar is hidden, so
        // only the upper-cased title remains on this screen.
        mainActivity.enableDrawerButton(false);
        Toolbar toolbar = mainActivity.findViewById(R.id.toolbar);
        LinearLayout buttonSettingsLayout = toolbar.findViewById(R.id.ll_spinner);
        TextView toolbarTitle = toolbar.findViewById(R.id.text_toolbar_title);
        buttonSettingsLayout.setVisibility(View.GONE);
        toolbarTitle.setText(getString(R.string.review_feedback).toUpperCase());
    }

    private void sendRequestOnApi(String message){

        CompositeDisposable compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(new QuaraTra(mainActivity)
                .sendMessage(message)
                .subscribe(response -> {
                            // The review is sent even when the user has left this screen; the
                            // reply then has no screen to update or to leave.
                            if (!isAdded()) return;
                            // On success the progress is hidden before the screen is closed
                            // through the activity's back handling.
                            UIUtils.showToast(mainActivity, getString(R.string.review_send_ok));
                            showProgressBar(false);
                            mainActivity.onBackPressed();
                        },
                        throwable -> {
                    if (!isAdded()) return;
                    // On failure the button comes back so the user can retry, and the toast
                    // appends the error's message.
                    UIUtils.showToast(mainActivity, getString(R.string.review_send_off) + throwable.getMessage());
                    showProgressBar(false);}));
    }

    private void showProgressBar(boolean show) {

        Animation animation;
        // Showing attaches the to_middle animation and makes the button invisible rather than
        // gone, so the button keeps its place in the layout while the progress bar appears.
        if (show){
            animation = AnimationUtils.loadAnimation(mainActivity, R.anim.to_middle);
            buttonSend.setAnimation(animation);
            progressBar.setVisibility(View.VISIBLE);
            buttonSend.setVisibility(View.INVISIBLE);

        } else {
            // Hiding reverses this: the progress bar leaves the layout and the button returns with
            // the from_middle animation attached.
            progressBar.setVisibility(View.GONE);
            animation = AnimationUtils.loadAnimation(mainActivity, R.anim.from_middle);
            buttonSend.setAnimation(animation);
            buttonSend.setVisibility(View.VISIBLE);
        }
    }
}
