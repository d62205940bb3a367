/*
 * Shows the account details of one cloud storage service, picked by the integer "cloud_id"
 * fragment argument. onCreateView binds the views and reads the id. onResume then sets the
 * matching icon and name, starts a background task that passes the user-name, email and space text
 * views to that cloud's getUserCloudInfo, and wires up the logout row. Logging out calls the same
 * cloud's logoutUser, then reports RESULT_OK to the host activity and goes back.
 */
package com.quaratra.application.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quaratra.R;
import com.quaratra.modules.clouds.boxCom.BoxComCloud;
import com.quaratra.modules.clouds.googleDrive.GoogleDriveCloud;
import com.quaratra.modules.clouds.oneDrive.OneDriveCloud;
import com.quaratra.modules.clouds.yandexNew.YandexCloud;
import com.quaratra.utils.Constants;

import java.util.concurrent.Executors;

public class CloudInfoFragment extends Fragment {

    private final static String TAG = "CloudInfoFragment";
    private ImageView ivCloudIcon;
    private TextView tvCloudName, tvCloudSpace, tvCloudEmail, tvUserName;
    private RelativeLayout rlLogout;
    /**
     * Set only from the arguments in onCreateView and stays 0 when there are none. An id that
     * matches no case leaves the icon and texts as the layout defines them, and logout then only
     * sets the result and goes back.
     */
    private int cloudId;

    public CloudInfoFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_cloud, container, false);

        // onCreate runs before onCreateView, so this false overrides the true set there and the
        // fragment ends up without an options menu of its own.
        setHasOptionsMenu(false);

        ivCloudIcon = v.findViewById(R.id.cloud_iv_icon);
        tvCloudName = v.findViewById(R.id.cloud_tv_cloud_name);
        tvCloudSpace = v.findViewById(R.id.cloud_tv_space);
        tvCloudEmail = v.findViewById(R.id.cloud_tv_email);
        tvUserName = v.findViewById(R.id.cloud_tv_acc_name);
        rlLogout = v.findViewById(R.id.rl_cloud_logout);

        if (getArguments() != null) cloudId = getArguments().getInt("cloud_id");

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first removes any items already placed in the menu, so this screen shows an
        // empty menu whenever one is built.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so each return to the screen starts a fresh load of account
        // details on a new single-thread executor.
        switch (cloudId) {
            case Constants.CLOUD_ID_GOOGLE_DRIVE:
                ivCloudIcon.setImageResource(R.drawable.logo_cloud_googledrive);
                tvCloudName.setText(getString(R.string.cloud_googledrive));
                Executors.newSingleThreadExecutor().execute(
                        () -> new GoogleDriveCloud(getActivity()).getUserCloudInfo(tvUserName, tvCloudEmail, tvCloudSpace));
                break;
            case Constants.CLOUD_ID_ONE_DRIVE:
                ivCloudIcon.setImageResource(R.drawable.logo_cloud_onedrive);
                tvCloudName.setText(getString(R.string.cloud_onedrive));
                Executors.newSingleThreadExecutor().execute(() -> new OneDriveCloud(getActivity())
                        .getUserCloudInfo(tvUserName, tvCloudEmail, tvCloudSpace));
                break;
            case Constants.CLOUD_ID_BOX_COM:
                ivCloudIcon.setImageResource(R.drawable.logo_cloud_box);
                tvCloudName.setText(getString(R.string.cloud_box));
                Executors.newSingleThreadExecutor().execute(
                        () -> new BoxComCloud(getActivity()).getUserCloudInfo(tvUserName, tvCloudEmail, tvCloudSpace));
                break;
            case Constants.CLOUD_ID_YANDEX:
                ivCloudIcon.setImageResource(R.drawable.logo_cloud_yandexdisk);
                tvCloudName.setText(getString(R.string.cloud_yandexdisk));
                Executors.newSingleThreadExecutor().execute(() -> new YandexCloud(getActivity())
                        .getUserCloudInfo(tvUserName, tvCloudEmail, tvCloudSpace));
                break;
        }

        // The listener reads cloudId at click time, so it logs out of the same cloud whose details
        // are on screen.
        rlLogout.setOnClickListener(view -> {
            switch (cloudId) {
                case Constants.CLOUD_ID_GOOGLE_DRIVE:
                    new GoogleDriveCloud(getActivity()).logoutUser();
                    break;
                case Constants.CLOUD_ID_ONE_DRIVE:
                    new OneDriveCloud(getActivity()).logoutUser();
                    break;
                case Constants.CLOUD_ID_BOX_COM:
                    new BoxComCloud(getActivity()).logoutUser();
                    break;
                case Constants.CLOUD_ID_YANDEX:
                    new YandexCloud(getActivity()).logoutUser();
                    break;
            }
            // getActivity() is null once the fragment is detached, and the check then skips
            // reporting the result and navigating back, while the logout above still runs.
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().onBackPressed();
            }
        });
        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView");
    }

}
