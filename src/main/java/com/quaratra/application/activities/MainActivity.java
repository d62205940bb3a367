/*
 * Runs the main screen of the app. It binds to QuaraTraService and registers a callback stub
 * through which the service pushes file lists, cloud-space updates, dialog requests, messages and
 * log-out requests. It also sends user actions such as upload, download, delete, share and logout
 * back to that service. Most calls reach the remote interface through getService(), which binds
 * again when the reference is null or the service is not listed as running. Whether the private
 * key is ready drives the blocking UI: onResume shows a snackbar that polls every five seconds,
 * and the file and key dialogs requested by the service open only while that snackbar exists but
 * is hidden. Each stop sets the PIN lock status, and each start shows the PIN dialog when
 * PinCodeManager reports that a lock is needed.
 */
package com.quaratra.application.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quaratra.R;
import com.quaratra.application.dialogs.DeleteUserDialog;
import com.quaratra.application.dialogs.Dialogs;
import com.quaratra.application.dialogs.PinCodeDialogs;
import com.quaratra.application.dialogs.UpdateRSADialog;
import com.quaratra.application.fragments.MainReviewFragment;
import com.quaratra.application.fragments.MainSettingsFragment;
import com.quaratra.application.fragments.MainTabFragment;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.manager.PinCodeManager;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.LoginData;
import com.quaratra.application.model.VerifiedUser;
import com.quaratra.application.service.QuaraTraService;
import com.quaratra.application.service.IRemoteService;
import com.quaratra.application.service.IRemoteServiceCallback;
import com.quaratra.application.view.SectionsPagerAdapter;
import com.quaratra.utils.Constants;
import com.quaratra.utils.CopyFileAsync;
import com.quaratra.utils.PreferenceManager;
import com.quaratra.utils.UIUtils;
import com.quaratra.utils.Utils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Main screen that hosts the tab fragment and drawer, binds to QuaraTraService over AIDL and
 * blocks the UI with dialogs or a snackbar until the service reports the private key ready.
 */
public class MainActivity extends BaseActivity
{
    private static final String LOG_TAG = "MainActivity";
    /**
     * Request code used once in getPermissionToWriteSDCard for the write and read storage request
     * and matched again in onRequestPermissionsResult.
     */
    private static final int READ_PERMISSIONS_REQUEST = 1;

    /**
     * Binder proxy to the service; it is null until onServiceConnected runs and again after
     * onServiceDisconnected, which is why callers catch NullPointerException next to
     * RemoteException.
     */
    private IRemoteService mIRemoteService;
    private Toolbar mToolbar;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle toggle;
    private TextView mViewUserId;
    /**
     * Built once in initDialogs, which onCreate runs before connectToService; the callback methods
     * read these fields without null checks.
     */
    private AlertDialog fileDialog, keyDialog, keyUpdateSuggestionDialog;
    private UpdateRSADialog updateRSADialog;
    private DeleteUserDialog deleteUserDialog;
    /**
     * Indefinite snackbar created lazily by showSnackBar and reused afterwards; whether it is
     * shown decides whether the file and key dialogs may open.
     */
    private Snackbar mSnackBar;
    /**
     * Field that receives the next QR scan result; it is set by setEditTextRecipientUserID and
     * reset to null after any scan result, canceled or not, so one registration takes at most one
     * result.
     */
    private EditText shareRecipientUserID;
    /**
     * Created on first need in showPinCodeIfNeed and reused on later starts.
     */
    private AlertDialog pinCodeLockDialog;
    /**
     * Tab container driven by the drawer items and by the service callbacks; onBackPressed swaps
     * it for the instance found by its tag.
     */
    private MainTabFragment tabFragment;
    /**
     * Holds every polling subscription started by showSnackBar; it is cleared when the key becomes
     * ready and disposed in onDestroy.
     */
    CompositeDisposable compositeDisposableForSnackBar;

    /**
     * ServiceConnection callbacks run on the main thread, so onServiceConnected can update views
     * directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.e(LOG_TAG, "Service connection established");
            mIRemoteService = IRemoteService.Stub.asInterface(service);
            try
            {
                // The callback is registered before any other call, so pushes the service makes
                // during the rest of this setup already reach mCallback.
                mIRemoteService.registerCallback(mCallback);

                String userID = mIRemoteService.getUserId();
                // A null user ID takes the same path as an invalid token: LoginActivity starts and
                // this activity finishes through exit().
                if (userID == null) mCallback.logOutApp();
                else
                {
                    // a different user than the stored one: reset local user data
                    if (!Utils.getSHA512(userID).equals(PreferenceManager.getUserIDValue(MainActivity.this)))
                    {
                        PreferenceManager.setUserDataDefault(MainActivity.this);
                        mIRemoteService.logoutFromAllClouds();
                    }
                    // Only the SHA-512 hash of the ID is stored, so the check above compares
                    // hashes; the plain ID appears only in the drawer header.
                    PreferenceManager.setUserIDValue(MainActivity.this, Utils.getSHA512(userID));
                    mViewUserId.setText(userID);
                    // The key dialog is shown first and dismissed at once when the key is already
                    // ready, so it stays open only while the service reports the key as not ready.
                    if (keyDialog != null) keyDialog.show();
                    if (mIRemoteService.isPrivateKeyReady()) keyDialog.dismiss();
                    // Asks for the listing of the folder open in the file-list tab; the return
                    // value is not read here.
                    getFileObjectsFromServer(tabFragment.getParentIdFromFileListFragment());

                }
            }
            catch (RemoteException | NullPointerException e)
            {
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the reference is dropped; the next getService() call sees null and binds again.
            mIRemoteService = null;
        }
    };

    /**
     * These methods are called by the service through Binder and may run off the UI thread, which
     * is why most of them post their UI work with runOnUiThread.
     */
    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub()
    {

        @Override
        public void logOutApp()
        {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // The message extra carries the invalid-token text for LoginActivity; exit() then
            // finishes this activity and deletes downloads only when the user setting asks for it.
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("message", getString(R.string.dialog_error_invalid_token_sign_in_again));
            startActivity(intent);
            exit();
        }

        @Override
        public void updateFileList(List<FileObject> fileList)
        {
            Log.w(LOG_TAG, "updateFileList() - UI from service updateFileList");
            // The list is handed over on the calling thread, so any switch to the UI thread is
            // left to updateFileListFragment.
            tabFragment.updateFileListFragment(fileList);
        }

        @Override
        public void updateShareToMeList(List<FileObject> fileList)
        {
            Log.w(LOG_TAG, "updateShareToMeList() - UI from service updateShareAdapter");
            tabFragment.updateShareListFragment(fileList);
        }

        @Override
        public void updateCloudSpace()
        {
            // Guards against a push that arrives before the tab fragment has been set.
            if (tabFragment != null)
            {
                runOnUiThread(() -> tabFragment.updateCloudsFragment());
            }
        }

        @Override
        public void showDialogOnUI(int status)
        {
            // At most one blocking dialog at a time: a status is ignored while any of the four
            // dialogs is showing. The file and key dialogs also need the snackbar created and
            // hidden; the key update suggestion does not.
            if (!keyDialog.isShowing() && !fileDialog.isShowing() && !updateRSADialog.isShowingDialog() && !deleteUserDialog.isShowingDialog())
            {
                switch (status)
                {
                    case Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW:
                        runOnUiThread(() ->
                        {
                            // The snackbar is checked when the posted task runs, not when the
                            // status arrived.
                            if (mSnackBar != null && !mSnackBar.isShown()) fileDialog.show();
                        });
                        break;
                    case Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW:
                        runOnUiThread(() ->
                        {
                            if (mSnackBar != null && !mSnackBar.isShown()) keyDialog.show();
                        });
                        break;
                    case Constants.HANDLER_UPDATE_UI_DIALOG_KEY_NEED_UPDATE_SHOW:
                        // This dialog is shown even while the snackbar is visible.
                        runOnUiThread(() -> keyUpdateSuggestionDialog.show());
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void closeDialogOnUI()
        {
            // Only when the key dialog is the one open does closing it also switch the snackbar to
            // its done state and move the tutorial on by one step.
            if (keyDialog.isShowing())
            {
                keyDialog.dismiss();
                showSnackBar(false);
                runOnUiThread(() -> checkTutorialStatus());
            }
            if (fileDialog.isShowing()) fileDialog.dismiss();
            if (updateRSADialog.isShowingDialog()) updateRSADialog.dismiss();
            // A close request while the delete-user dialog is up also runs the full logout.
            if (deleteUserDialog.isShowingDialog())
            {
                deleteUserDialog.dismiss();
                logout();
            }
        }

        @Override
        public void authFinished()
        {

        }

        @Override
        public void messageOnUI(String message, String additionalInfo)
        {
            // Each open dialog receives the text. When the key dialog is hidden but the snackbar
            // is visible, the snackbar gets a fixed not-assembled string in place of the message.
            runOnUiThread(() ->
            {
                if (keyDialog.isShowing()) keyDialog.setMessage(message + " " + additionalInfo);
                else if ((mSnackBar != null && mSnackBar.isShown()))
                    mSnackBar.setText(getResources().getString(R.string.snackbar_private_key_not_assembled));
                if (fileDialog.isShowing()) fileDialog.setMessage(message + " " + additionalInfo);
                if (updateRSADialog.isShowingDialog()) updateRSADialog.showError(message);
                if (deleteUserDialog.isShowingDialog()) deleteUserDialog.showError(message);
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the drawer views, dialogs and tabFragment are set up before
        // connectToService, because onServiceConnected and the callbacks use mViewUserId,
        // keyDialog and tabFragment.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Asks for storage permissions before any file work; the answer arrives later in
        // onRequestPermissionsResult.
        getPermissionToWriteSDCard();
        compositeDisposableForSnackBar = new CompositeDisposable();
        initDrawer();
        initDialogs();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle("");
        }

        // The reference is set before binding starts; the fragment itself is attached once the
        // transaction commits.
        tabFragment = new MainTabFragment();
        replaceFragment(tabFragment);

        connectToService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String filePath = "";
        // Runs for every result, whatever the request code or outcome.
        PinCodeManager.getInstance(this).startLockTimer(false);
        // A chooser result is a picked file. A local file that exists is uploaded into the folder
        // currently open. Anything else is copied from the URI through a dialog first. If the name
        // or path lookup throws, both strings stay empty.
        if (requestCode == Constants.REQUEST_CHOOSER && resultCode == Activity.RESULT_OK) {

            Uri uri = data.getData();
            String fileName = "";
            try {
                fileName = getFileName(uri);
                filePath = Utils.getRealPathFromURI(this, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i(LOG_TAG, "onActivityResult() - Real path file: " + filePath);

            if (Utils.isLocal(filePath) && new File(filePath).exists()) {
                try {
                    getService().uploadFile(filePath, tabFragment.getParentIdFromFileListFragment());
                } catch (RemoteException | NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // The copy dialog gets the display name found above, which stays empty when that
                // lookup threw.
                if (uri != null) {
                    new Dialogs(this).showCopyFileDialog(fileName, uri);
                } else {
                    UIUtils.showToast(this,
                            getString(R.string.toast_file) + " \"" +
                                    filePath + "\" " +
                                    getString(R.string.toast_file_is_not_local));
                }

            }
        }
        // A clouds log-in result reinitialises the clouds using the current local-SD setting.
        if (requestCode == Constants.REQUEST_CLOUDS_LOG_IN && resultCode == Activity.RESULT_OK) {
            try {
                Log.d(LOG_TAG, "onActivityResult - getService().initNewClouds()");
                // The local-SD flag is read now, so a changed setting reaches the clouds at the
                // next clouds log-in.
                getService().initNewClouds(PreferenceManager.getUseLocalSDStatus(this));

            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Runs for every request code; the ZXing parser returns null for results that are not from
        // its scanner, so chooser and log-in results skip this block.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            String content = scanningResult.getContents();
            if (content == null) {
                //scan canceled
                shareRecipientUserID = null;
            } else {
                // The target field may already have been cleared, so the scanned text is written
                // only when one is registered.
                if (shareRecipientUserID != null)
                    shareRecipientUserID.setText(scanningResult.getContents());
                shareRecipientUserID = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads DISPLAY_NAME from the first row the resolver returns for the URI. An empty cursor
     * throws IllegalArgumentException, which the catch in onActivityResult turns into an empty
     * name.
     */
    private String getFileName(Uri uri) throws IllegalArgumentException {
        // Obtain a cursor with information regarding this uri
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            throw new IllegalArgumentException("Can't obtain file name, cursor is empty");
        }

        cursor.moveToFirst();

        // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
        // display-name column, and the caller's catch handles that as well.
        String fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));

        cursor.close();

        return fileName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PERMISSIONS_REQUEST:
                // Reports a grant only when both results came back and the first, the write
                // permission, was granted; the second result is not read.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UIUtils.showToast(this, "Permission granted");
                } else {
                    UIUtils.showToast(this, "Permission denied");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.i(LOG_TAG, "onStart");

        // Runs on every start, including a return from the background after onStop set the lock
        // status.
        showPinCodeIfNeed();
    }

    @Override
    protected void onResume() {
        // getService() is called for its binding side effect. The branch then reads
        // mIRemoteService, which stays null until onServiceConnected, so right after a rebind the
        // snackbar is shown and begins polling.
        getService();
        if (mIRemoteService != null && isPrivateKeyReady()) {
            showSnackBar(false);
        } else {
            showSnackBar(true);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back order: an open drawer is closed first. Within the visible tab fragment, any tab
        // other than the file list switches to the file list, and the file list steps back through
        // folders. The default back runs only when storageOnBackPressed throws or the tab fragment
        // is not visible.
        MainTabFragment fragment = (MainTabFragment) getSupportFragmentManager().findFragmentByTag(MainTabFragment.class.getSimpleName());
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (fragment != null && fragment.isVisible()) {
            // Points tabFragment at the instance the fragment manager holds under its tag.
            tabFragment = fragment;

            if (fragment.getCurrentItemId() != SectionsPagerAdapter.IdFileListFragment) {
                fragment.showFileListFragment();
            } else {
                try {
                    fragment.storageOnBackPressed();
                } catch (Exception e) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop() - check LOCK");
        // Each stop sets the lock status before the next onStart runs showPinCodeIfNeed.
        PinCodeManager.getInstance(this).setLockStatus(true);
    }

    @Override
    protected void onDestroy() {
        // Disposing stops the polling subscriptions, so no tick touches the snackbar after
        // destruction.
        compositeDisposableForSnackBar.dispose();
        if (serviceConnection != null) {
            try {
                if (mIRemoteService != null) {
                    // The callback is unregistered before unbinding, so the service is told to
                    // stop calling mCallback before the connection is released.
                    mIRemoteService.unregisterCallback(mCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.e(LOG_TAG, "unbindService()");
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    public IRemoteService getService() {
        // Binds again when the reference is null or the service is absent from the running list.
        // bindService is asynchronous, so this call still returns the old reference, possibly
        // null; the new one arrives only in onServiceConnected.
        if (mIRemoteService == null || !isMyServiceRunning()) {
            connectToService();
        }
        return mIRemoteService;
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name against every entry the system lists.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (QuaraTraService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void connectToService() {
        Intent intent = new Intent(this, QuaraTraService.class);
        // BIND_AUTO_CREATE creates the service when it is not running; the binding lasts until
        // unbindService in onDestroy.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void initDrawer() {
        mDrawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);

        // The header holds the logo, user ID and QR icon, each wired to its own click handler.
        initLogoShowVersionApp(header.findViewById(R.id.imageView));
        initUserId(header.findViewById(R.id.textViewUserId));
        initQRIconView(header.findViewById(R.id.qrView));

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The toggle links the toolbar's home button to the drawer; syncState at the end draws the
        // indicator to match the drawer's current state.
        toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        // Storage, share and clouds switch tabs inside tabFragment, while settings and review
        // replace the whole container and go on the back stack; every item closes the drawer and
        // returns true as handled.
        navigationView.setNavigationItemSelectedListener(item ->
        {
            switch (item.getItemId()) {
                case R.id.nav_storage:
                    tabFragment.showFileListFragment();
                    break;
                case R.id.nav_share:
                    tabFragment.showShareFragment();
                    break;
                case R.id.nav_clouds:
                    tabFragment.showCloudsFragment();
                    break;
                case R.id.nav_settings:
                    replaceFragment(new MainSettingsFragment());
                    break;
                case R.id.nav_review:
                    replaceFragment(new MainReviewFragment());
                    break;
                case R.id.nav_exit:
                    new Dialogs(this).showExitDialog();
                    break;
            }
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        });

        toggle.syncState();
    }

    private void initUserId(View view) {
        mViewUserId = (TextView) view;
        // A long press copies the displayed user ID; returning false leaves the long click
        // unconsumed.
        mViewUserId.setOnLongClickListener(v ->
        {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("simple text", mViewUserId.getText());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                UIUtils.showToast(MainActivity.this, getString(R.string.toast_copied_user_id));
            }
            return false;
        });
    }

    private void initQRIconView(View view) {
        // The QR dialog encodes whatever text the header shows when tapped, which is the plain ID
        // once onServiceConnected has set it.
        view.setOnClickListener(v -> new Dialogs(MainActivity.this).showViewQRDialog(mViewUserId.getText().toString()));
    }

    private void initLogoShowVersionApp(View view) {
        view.setOnClickListener(v ->
        {
            String versionApp;
            try {
                // The version name is read from the package manager at each tap; "no version" is
                // used if the package lookup fails.
                versionApp = "app v-" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionApp = "no version";
            }
            UIUtils.showToast(MainActivity.this, versionApp);
        });
    }

    /**
     * Switches the toolbar between drawer mode and up-arrow mode. Enabling builds a new toggle;
     * disabling keeps the current one and routes its navigation click to onBackPressed. Both paths
     * end with syncState.
     */
    public void enableDrawerButton(boolean enable) {
        if (enable) {
            setDrawerEnabled(true);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        } else {
            setDrawerEnabled(false);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toggle.setToolbarNavigationClickListener(v -> onBackPressed());
        }
        toggle.syncState();
    }

    public void setDrawerEnabled(boolean enabled) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks swipe-open while the up arrow
        // is shown.
        int lockMode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        if (mDrawer != null) {
            mDrawer.setDrawerLockMode(lockMode);
            toggle.setDrawerIndicatorEnabled(enabled);
        }
    }

    public String getMyUserID() {
        // Returns the header text, which holds the plain user ID only after onServiceConnected has
        // set it.
        return mViewUserId.getText().toString();
    }

    public String getMyLoginDataJson() {
        String json = "";
        try {
            Log.e(LOG_TAG, "try getMyLoginDataJson()");
            // Needs at least two entries from the service; any failure, whether a short array, a
            // null service or a remote error, is logged and the method returns an empty string.
            String[] userData = getService().getLoginData();
            LoginData loginData = new LoginData(userData[0], userData[1]);
            json = new Gson().toJson(loginData);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getMyLoginDataJson()", e);
        }
        return json;
    }

    private void initDialogs() {
        Dialogs dialogs = new Dialogs(this);
        fileDialog = dialogs.getBlockUIFileDialog();
        keyDialog = dialogs.getBlockUIKeyDialog();
        keyUpdateSuggestionDialog = dialogs.getKeyUpdateSuggestionDialog();

        updateRSADialog = new UpdateRSADialog();
        deleteUserDialog = new DeleteUserDialog();
    }

    private void showPinCodeIfNeed() {
        if (PinCodeManager.getInstance(this).isNeedLock()) {
            if (pinCodeLockDialog == null) {
                pinCodeLockDialog = new PinCodeDialogs(this).getPinCodeLockDialog();
            }
            // The isShowing check keeps repeated starts from stacking a second show of the same
            // dialog.
            if (!pinCodeLockDialog.isShowing()) {
                pinCodeLockDialog.show();
            }
        }
    }

    public void showDeleteUserDialog()
    {
        deleteUserDialog.show(getSupportFragmentManager(), "showDeleteUserDialog()");
    }

    public void showDialogUpdateRSAKey() {
        // Updating the RSA key is offered only with at least one cloud and a ready private key;
        // otherwise a toast asks the user to log in to a cloud.
        if (cloudsAndRSAKeyExist()) {
            updateRSADialog.show(getSupportFragmentManager(), "showDialogUpdateRSAKey()");
        } else {
            UIUtils.showToast(this, getString(R.string.toast_login_in_some_cloud));
        }
    }

    public boolean cloudsAndRSAKeyExist() {
        try {
            Log.d(LOG_TAG, "cloudsAndRSAKeyExist() - isSomeCloudExist() && isPrivateKeyReady()");
            // isPrivateKeyReady goes through getService() again and turns its own failures into
            // false.
            return getService().isSomeCloudExist()
                    && isPrivateKeyReady();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void showSnackBar(boolean isShow) {
        if (mSnackBar == null) {
            // Built once in the primary color; later calls reuse it, so a red or accent color set
            // earlier stays until something changes it.
            mSnackBar = Snackbar.make((CoordinatorLayout) findViewById(R.id.coordinatorLayout),
                    R.string.snackbar_private_key_not_ready,
                    Snackbar.LENGTH_INDEFINITE);
            View view = mSnackBar.getView();
            view.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        if (isShow) {
            mSnackBar.show();
            // Each showing adds one more subscription, so two calls to onResume before the key is
            // ready leave two pollers running until clear() removes them all.
            compositeDisposableForSnackBar.add(
                    getPrivateKeyReadyObservable()
                            .subscribe(
                                    isReady ->
                                    {
                                        runOnUiThread(() ->
                                        {
                                            // Once the key is ready, the snackbar is hidden and
                                            // all polling subscriptions are cleared, so a later
                                            // showing can poll again. Until then, each tick
                                            // paints it red.
                                            if (isReady)
                                            {
                                                showSnackBar(false);
                                                compositeDisposableForSnackBar.clear();
                                            }
                                            else
                                            {
                                                mSnackBar.getView().setBackgroundColor(Color.RED);
                                            }
                                        });
                                    },
                                    error ->
                                    {
                                        // An error ends only that subscription, and the bar turns
                                        // red with no further polling from it.
                                        mSnackBar.getView().setBackgroundColor(Color.RED);
                                    }
                            )
            );
        } else {
            if (mSnackBar.isShown()) {
                // Only a visible snackbar is changed; the accent color and done text are set just
                // before dismissal.
                runOnUiThread(() ->
                {
                    mSnackBar.getView().setBackgroundColor(getResources().getColor(R.color.colorAccentSecond));
                    mSnackBar.setText(getResources().getString(R.string.snackbar_private_key_ok_assembled));
                    mSnackBar.dismiss();
                });
            }
        }
    }

    private Observable<Boolean> getPrivateKeyReadyObservable() {
        // Observable.interval emits after five seconds and then every five seconds on RxJava's
        // computation scheduler, so each tick makes its remote call off the UI thread.
        // isPrivateKeyReady yields false on failure, so ticks never error.
        return Observable.interval(5, TimeUnit.SECONDS)
                .flatMap(tick -> Observable.just(isPrivateKeyReady()));
    }

    private boolean isPrivateKeyReady() {
        try {
            // Returns false both when the service is unbound and when the remote call fails, so
            // callers cannot tell a key that is not ready from a missing connection.
            return getService().isPrivateKeyReady();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any exception, including a null service, is logged and the request is dropped.
     */
    public void getFileObjectsFromServer(String parentId) {
        try {
            getService().getFileList(parentId);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getFileObjectsFromServer()", e);
        }
    }

    public void onFileLocalDeleteEvent(FileObject fileObject) {
        // Uploading files are ignored for local delete, as they are for remove.
        if (fileObject.getStatus() != Constants.STATUS_FILE_UPLOADING) {
            try {
                getService().deleteLocalFile(fileObject);
            } catch (RemoteException | NullPointerException e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }
    }

    public void onFileRemoveEvent(FileObject fileObject) {
        // A file that is uploading is left as is; other failures are only logged.
        if (fileObject.getStatus() != Constants.STATUS_FILE_UPLOADING) {
            try {
                getService().removeFile(fileObject);
            } catch (RemoteException | NullPointerException e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }
    }

    public void attemptDownloadFile(FileObject fileObject) {
        // A file with the same name already in the local folder blocks the download, whatever its
        // status. Only a done file starts a download; any other status is reported as already
        // downloading.
        if (new File(Utils.getQuaraTraFolder(this), fileObject.getName()).exists()) {
            UIUtils.showToast(this, getString(R.string.toast_file_already_downloaded));
        } else {
            if (fileObject.getStatus() == Constants.STATUS_FILE_DONE) {
                try {
                    // The download is requested by file ID, while the check above uses the file
                    // name.
                    getService().downloadFile(fileObject.getFileId());
                } catch (RemoteException | NullPointerException e) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                }
            } else {
                UIUtils.showToast(this, getString(R.string.toast_file_already_downloading));
            }
        }
    }

    public void getPermissionToWriteSDCard() {
        // Runtime permissions exist from API 23 (M); on older versions they are granted at
        // install, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e(LOG_TAG, ">= Build.VERSION_CODES.M");
            int hasWritePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                Log.e(LOG_TAG, " need permissions");
                // Write and read are asked for together; the outcome comes back in
                // onRequestPermissionsResult under READ_PERMISSIONS_REQUEST.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        READ_PERMISSIONS_REQUEST);
            } else {
                Log.e(LOG_TAG, "Permission granted");
            }
        }
    }

    private void replaceFragment(Fragment fragment) {
        // Each replacement is tagged and pushed on the back stack under the class's simple name;
        // onBackPressed looks up the tab fragment by that same tag.
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.frame_container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    public void startCopyFile(String fileName, Uri uri) {
        // CopyFileAsync gets this activity together with the name and URI of the content to copy.
        new CopyFileAsync(this, fileName, uri).execute();
    }

    public void uploadFileToQuaraTra(File targetFile) {
        // A missing file is skipped without a message; an existing one goes into the folder open
        // in the file-list tab at the time of this call.
        if (targetFile.exists()) {
            try {
                getService().uploadFile(targetFile.getPath(), tabFragment.getParentIdFromFileListFragment());
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public VerifiedUser getUserForVerifyToken() {
        VerifiedUser verifiedUser = null;
        try {
            Log.e(LOG_TAG, "try getUserForVerifyToken()");
            String[] userData = getService().getVerifyUser();
            // Needs at least three entries; on any failure the exception is logged and null is
            // returned, so callers must handle null.
            verifiedUser = new VerifiedUser(userData[0], userData[1], userData[2]);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getUserForVerifyToken()", e);
        }
        return verifiedUser;
    }

    public void logout() {
        // Preferences and the stored cloud token are cleared before the remote calls, so local
        // state is gone even when those calls fail; initNewClouds then reads the local-SD flag
        // from the already cleared preferences.
        PreferenceManager.clearPreferences(this);
        DBHelper.getInstance(this).removeToken(Constants.CLOUD_ID_CLOUD_CLOUT);
        try {
            getService().logoutFromAllClouds();
            getService().clearLocalMetaDataMap();
            getService().initNewClouds(PreferenceManager.getUseLocalSDStatus(this));
        } catch (Exception e) {
            Log.e(LOG_TAG, "logout", e);
        }
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task before LoginActivity starts,
        // so back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // Unlike exit(), downloaded files are deleted whatever the user setting says.
        Utils.deleteLocalDownloadedFiles(this);
        finish();
    }

    public void exit() {
        // Downloads are removed only when the user has turned on the delete-on-exit setting.
        if (PreferenceManager.getDeleteDownloadedFilesStatus(this)) {
            Utils.deleteLocalDownloadedFiles(this);
        }
        finish();
    }

    public void setEditTextRecipientUserID(EditText editTextRecipientUserID) {
        shareRecipientUserID = editTextRecipientUserID;
    }

    /**
     * Current tutorial step; it grows by one on each call to checkTutorialStatus and lives only in
     * this activity instance, so a new instance starts again from zero.
     */
    int counter = 0;

    public void checkTutorialStatus() {
        // Nothing is shown once the tutorial is no longer needed.
        if(!PreferenceManager.isNeedShowTutorial(this))
        {
            return;
        }

        // Trace: calls one to four show the clouds hint and then file-list hints 1, 2 and 3,
        // moving counter from 0 to 4. The fifth call, with counter at 4, writes the viewed status
        // and leaves counter at 4, so any later call that gets past the check repeats only that
        // write.
        switch (counter)
        {
            case 0:
                tabFragment.showTutorialOnCloudsFragment();
                counter++;
                break;
            case 1:
                tabFragment.showTutorialFabOnFileListFragment(1);
                counter++;
                break;
            case 2:
                tabFragment.showTutorialFabOnFileListFragment(2);
                counter++;
                break;
            case 3:
                tabFragment.showTutorialFabOnFileListFragment(3);
                counter++;
                break;
            case 4:
                PreferenceManager.setViewedTutorialStatus(this, false);
                break;
        }
    }

}
