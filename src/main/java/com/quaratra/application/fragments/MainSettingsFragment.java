/*
 * A settings screen that mirrors stored preferences in checkboxes and a switch and writes each
 * change back through PreferenceManager. onCreateView binds the views, sets up the toolbar and
 * wires the action rows, which hand off to MainActivity or to dialogs. onResume re-reads every
 * toggle from the preferences and attaches its listener again, so the screen reflects changes made
 * elsewhere, such as in the pin-code setup screen pushed onto the back stack. Turning fingerprint
 * login on checks the sensor again, shows a progress dialog and stores an encoded copy of the
 * login data. A failure, or a back press while that dialog is open, resets the fingerprint
 * preferences to off.
 */
package com.quaratra.application.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.dialogs.Dialogs;
import com.quaratra.application.dialogs.PinCodeDialogs;
import com.quaratra.utils.FingerprintCryptoUtils;
import com.quaratra.utils.FingerprintManager;
import com.quaratra.utils.PreferenceManager;

public class MainSettingsFragment extends Fragment {

    private static final String LOG_TAG = MainSettingsFragment.class.getSimpleName();

    private CheckBox checkBoxPinCode;

    private CheckBox checkBoxDeleteLocalFiles;

    private CheckBox checkBoxUseLocalSD;

    private CheckBox checkBoxFingerprint;

    private CheckBox checkBoxScreenshot;

    private Switch switchTutorial;

    private TextView textChangePinCode;

    private LinearLayout textUpdateRSA;

    private LinearLayout textClearMetaData;

    private LinearLayout textManageDevices;

    private LinearLayout textDeactivateUser;

    private LinearLayout textLogOut;

    private LinearLayout textPrivacyPolicy;

    private LinearLayout fingerprintContainer;

    private MainActivity mainActivity;

    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is kept; preferences, dialogs, the toolbar and the service are
        // all reached through this reference.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // The drawer button is disabled before the shared toolbar is reconfigured for this screen.
        mainActivity.enableDrawerButton(false);
        initToolbar();

        checkBoxPinCode = rootView.findViewById(R.id.checkBoxPinCode);

        textChangePinCode = rootView.findViewById(R.id.textChangePinCode);

        checkBoxDeleteLocalFiles = rootView.findViewById(R.id.checkBoxDeleteLocalFiles);

        checkBoxUseLocalSD = rootView.findViewById(R.id.checkBoxUseLocalSD);

        checkBoxFingerprint = rootView.findViewById(R.id.checkBoxFingerprint);

        fingerprintContainer = rootView.findViewById(R.id.fingerprint_container);

        checkBoxScreenshot = rootView.findViewById(R.id.checkBoxScreenshot);

        switchTutorial = rootView.findViewById(R.id.switchTutorial);

        textUpdateRSA = rootView.findViewById(R.id.textUpdateRSA);

        textClearMetaData = rootView.findViewById(R.id.textClearMetaData);

        textManageDevices = rootView.findViewById(R.id.textManageDevices);

        textDeactivateUser = rootView.findViewById(R.id.textDeactivateUser);

        textPrivacyPolicy = rootView.findViewById(R.id.privacy_policy);

        textLogOut = rootView.findViewById(R.id.settings_log_out);

        // The action rows read no preferences, so they are wired once here rather than on every
        // resume.
        initTextUpdateRSA();

        initTextClearMetaData();

        initTextManageDevices();

        initTextDeactivateUser();

        initTextLogOut();

        initPrivacyPolicy();

        return rootView;
    }

    @Override
    public void onResume() {

        Log.d(LOG_TAG, "onResume()");

        // Order matters: the pin checkbox is set first because initTextChangePinCode reads its
        // checked state.
        initCheckBoxPinCode();

        initTextChangePinCode();

        initCheckBoxDeleteLocalFiles();

        initCheckBoxUseLocalSD();

        initCheckBoxFingerprint();

        initCheckBoxScreenshot();

        initSwitchTutorial();

        super.onResume();
    }

    //============================================================================================
    //  START METHODS
    //============================================================================================


    private void initToolbar(){

        // The toolbar belongs to the activity's layout, so it is looked up there; its spinner
        // layout is hidden and the title is upper-cased.
        Toolbar toolbar = mainActivity.findViewById(R.id.toolbar);
        LinearLayout buttonSettingsLayout = toolbar.findViewById(R.id.ll_spinner);
        TextView toolbarTitle = toolbar.findViewById(R.id.text_toolbar_title);
        buttonSettingsLayout.setVisibility(View.GONE);
        toolbarTitle.setText(getString(R.string.settings_title).toUpperCase());
    }

    private void initCheckBoxPinCode(){

        // setChecked runs before this pass attaches its listener; CompoundButton notifies only on
        // a real change, so the listener from the previous resume fires only if the stored value
        // differs from the box's current state.
        checkBoxPinCode.setChecked(PreferenceManager.getPinCodeStatus(mainActivity));

        checkBoxPinCode.setOnClickListener((View v) -> {
            // The choice uses the stored status, not the box's new state: with a pin set, the off
            // dialog receives the checkbox; without one, the setup screen opens, and onResume
            // re-syncs the box when back returns here.
            if (PreferenceManager.getPinCodeStatus(mainActivity)) {
                new PinCodeDialogs(mainActivity).showPinCodeOffDialog(checkBoxPinCode);
            } else {
                showPinCodeFragment();
            }
        });

        // Every change of the box re-runs initTextChangePinCode, which keeps the change-pin row in
        // step with it.
        checkBoxPinCode.setOnCheckedChangeListener((CompoundButton checkBox, boolean isChecked) -> initTextChangePinCode());
    }

    private void initTextChangePinCode(){

        // The change-pin row is clickable only while the pin box is checked; otherwise it is
        // greyed and its click handler is removed.
        if (checkBoxPinCode.isChecked()) {
            textChangePinCode.setTextColor(mainActivity.getResources().getColor(R.color.ccColorTextPrimaryBlack));
            textChangePinCode.setOnClickListener((View v) -> showPinCodeFragment());
        }
        else {
            textChangePinCode.setTextColor(mainActivity.getResources().getColor(R.color.ccColorTextGray));
            textChangePinCode.setOnClickListener(null);
        }
    }

    private void showPinCodeFragment(){

        // This fragment is replaced in the main container and the transaction is added to the back
        // stack, so back returns to settings.
        mainActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, PinCodeSetUpFragment.newInstance())
                .addToBackStack(PinCodeSetUpFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private void initCheckBoxDeleteLocalFiles(){

        checkBoxDeleteLocalFiles.setChecked(PreferenceManager.getDeleteDownloadedFilesStatus(mainActivity));
        // The preference is written on every change, including a change caused by a re-sync in
        // onResume.
        checkBoxDeleteLocalFiles.setOnCheckedChangeListener((CompoundButton checkBox, boolean isChecked) ->
                PreferenceManager.setDeleteDownloadedFilesStatus(mainActivity, isChecked));
    }

    private void initCheckBoxUseLocalSD(){

        checkBoxUseLocalSD.setChecked(PreferenceManager.getUseLocalSDStatus(mainActivity));
        checkBoxUseLocalSD.setOnCheckedChangeListener((CompoundButton checkBox, boolean isChecked) -> {
            // The preference is stored first, and the service is then passed the value read back;
            // a RemoteException is only printed, which leaves the preference changed.
            PreferenceManager.setUseLocalSDStatus(mainActivity, isChecked);
            try {
                mainActivity.getService().initNewClouds(PreferenceManager.getUseLocalSDStatus(mainActivity));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });
    }

    private void initCheckBoxFingerprint(){

        // The fingerprint row appears only while the sensor reports READY; otherwise it is hidden
        // and no listener is attached.
        if (FingerprintManager.checkSensorState(mainActivity) == FingerprintManager.SensorState.READY) {
            fingerprintContainer.setVisibility(View.VISIBLE);

        } else {
            fingerprintContainer.setVisibility(View.GONE);
            return;
        }

        checkBoxFingerprint.setChecked(PreferenceManager.getFingerprintStatus(mainActivity));
        checkBoxFingerprint.setOnCheckedChangeListener((CompoundButton checkBox, boolean isChecked) -> {

            if (isChecked) {
                showProgressDialog(true);
                // The sensor is checked again at toggle time, because its state may have changed
                // since the row was shown.
                FingerprintManager.SensorState state = FingerprintManager.checkSensorState(mainActivity);
                switch (state) {

                    case READY:
                        // Only in the READY case is the login data encoded and stored, together
                        // with the enabled status, before the progress dialog closes.
                        String userData = FingerprintCryptoUtils.encode(mainActivity.getMyLoginDataJson());
                        PreferenceManager.setFingerprintValue(mainActivity, userData);
                        PreferenceManager.setFingerprintStatus(mainActivity, isChecked);
                        showProgressDialog(false);
                        break;
                    case NOT_SUPPORTED:
                        openFingerprintErrorDialog(getString(R.string.dialog_fingerprint_message_not_supported));
                        break;
                    case NOT_BLOCKED:
                        openFingerprintErrorDialog(getString(R.string.dialog_fingerprint_message_not_blocked));
                        break;
                    case NO_FINGERPRINTS:
                        openFingerprintErrorDialog(getString(R.string.dialog_fingerprint_message_no_fingerprints));
                        break;
                }
            } else {
                // Unchecking blanks the stored value and records the status as off.
                PreferenceManager.setFingerprintValue(mainActivity, "");
                PreferenceManager.setFingerprintStatus(mainActivity, isChecked);
            }
        });

    }

    private void openFingerprintErrorDialog(String errorMassage){

        // Both preferences are cleared before initCheckBoxFingerprint runs again. If the sensor
        // now reports READY, the box is set from the stored false state, and that uncheck fires
        // the off branch, which writes the same values again; otherwise the row is hidden with the
        // box left as it was.
        PreferenceManager.setFingerprintStatus(mainActivity, false);
        PreferenceManager.setFingerprintValue(mainActivity, "");

        showProgressDialog(false);

        initCheckBoxFingerprint();
        new Dialogs(mainActivity).showDialogError(getString(R.string.dialog_fingerprint_status_error_title), errorMassage);
    }

    private void initCheckBoxScreenshot(){

        checkBoxScreenshot.setChecked(PreferenceManager.getScreenshotStatus(mainActivity));
        // The screenshot preference is written directly on each change.
        checkBoxScreenshot.setOnCheckedChangeListener((CompoundButton checkBox, boolean isChecked) ->
                PreferenceManager.setScreenshotStatus(mainActivity, isChecked));
    }

    private void initSwitchTutorial(){

        // The switch starts from isNeedShowTutorial, and any toggle writes its state into both the
        // intro and the tutorial flags.
        switchTutorial.setChecked(PreferenceManager.isNeedShowTutorial(mainActivity));
        switchTutorial.setOnCheckedChangeListener((CompoundButton switcher, boolean isChecked) -> {
            PreferenceManager.setViewedIntroStatus(mainActivity, isChecked);
            PreferenceManager.setViewedTutorialStatus(mainActivity, isChecked);
        });

    }

    private void initTextUpdateRSA(){

        // The RSA key update is left to the activity's dialog; this row only forwards the click.
        textUpdateRSA.setOnClickListener((View v) -> mainActivity.showDialogUpdateRSAKey());
    }

    private void initTextClearMetaData(){

        textClearMetaData.setOnClickListener((View v) -> {
            new Dialogs(mainActivity).showClearCacheDialog();
        });
    }

    private void initTextManageDevices(){

        textManageDevices.setOnClickListener((View v) -> {
            // Cache clearing, device management, log-out and the privacy policy each open a
            // dialog, and deactivation goes through the activity.
            new Dialogs(mainActivity).showDevicesDialog();

        });
    }

    private void initTextDeactivateUser(){

        textDeactivateUser.setOnClickListener((View v) -> {
            mainActivity.showDeleteUserDialog();

        });
    }

    private void initTextLogOut(){

        textLogOut.setOnClickListener((View v) -> new Dialogs(mainActivity).showLogOutDialog());
    }

    private void initPrivacyPolicy(){

        textPrivacyPolicy.setOnClickListener((View v) -> new Dialogs(mainActivity).showPrivacyPolicyDialog());
    }
    //============================================================================================
    //  PRIVATE METHODS
    //============================================================================================

    /**
     * Show or hide the progress dialog during a request.
     */
    private void showProgressDialog(boolean show){

        // The dialog is built once and reused; it is not cancelable, so only code or the key
        // listener below can dismiss it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setMessage(getString(R.string.dialog_loading));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener((DialogInterface dialog, int keyCode, KeyEvent event) -> {
                // Back is handled even though the dialog is not cancelable: while the dialog is
                // showing, back aborts fingerprint setup by dismissing it, clearing both
                // preferences and re-syncing the box. Both the down and up events of the key are
                // consumed, and only the first finds the dialog showing.
                if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
                    if (progressDialog.isShowing()) {
                        Log.d(LOG_TAG, "onKeyBack(DialogInterface");
                        progressDialog.dismiss();
                        PreferenceManager.setFingerprintStatus(mainActivity, false);
                        PreferenceManager.setFingerprintValue(mainActivity, "");
                        initCheckBoxFingerprint();
                    }
                    return true;
                }
                return false;
            });
        }
        if (show) {
            progressDialog.show();

        } else {
            // The isShowing check makes a hide call a no-op when the dialog is already closed or
            // has not been shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
