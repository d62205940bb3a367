/*
 * Turns messages posted to the service's Handler into callback calls on every client in the
 * service's RemoteCallbackList. handleMessage opens a broadcast and picks the callback by
 * msg.what. For list messages it builds the file list from the service's metadata manager once and
 * sends that same list to each client. It then closes the broadcast. Separately from the code, a
 * message whose data bundle is non-empty also sends its "message" and "error" strings through
 * messageOnUI.
 */
package com.quaratra.application.service;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.quaratra.application.model.FileObject;
import com.quaratra.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Built with the no-argument Handler constructor, so it handles messages on the Looper of the
 * thread that creates it.
 */
public class ServiceHandler extends Handler {
    private final static String LOG_TAG = "ServiceHandler";

    private QuaraTraService service;
    /**
     * The same list object as service.mCallbacks, not a copy, so registrations made on the service
     * show up in the next broadcast.
     */
    private RemoteCallbackList<IRemoteServiceCallback> mCallbacks;


    /**
     * mCallbacks is read only here, so the service must create its list before building this
     * handler.
     */
    ServiceHandler(QuaraTraService quaraTraService) {

        service = quaraTraService;
        mCallbacks = quaraTraService.mCallbacks;
    }

    @Override
    public void handleMessage(Message msg) {

        // Broadcast to all clients the new values.
        final int N = mCallbacks.beginBroadcast();

        // N is the client count captured by beginBroadcast, and every loop below uses it. The list
        // cannot start another broadcast until finishBroadcast at the end.
        switch (msg.what) {
            case Constants.HANDLER_UPDATE_UI_SHARE_LIST_BY_ME: {
                // Copied into a new ArrayList because each remote call refills the list it is
                // given from the reply. The copy keeps those writes off the manager's own
                // collection.
                List<FileObject> fileObjectListSharedByMe = new ArrayList<>(service.getMetaDataManager()
                        .getFileObjectsFromLocalMetadataHashMap(Constants.SHARE_BY_ME_FOLDER));
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).updateShareToMeList(fileObjectListSharedByMe);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        Log.e(LOG_TAG, "handleMessage: " + msg.what + e);
                    }
                }
                break;
            }
            // Uses the same updateShareToMeList callback as the shared-by-me list, so clients cannot
            // tell the two lists apart by method.
            case Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME: {
                List<FileObject> fileObjectListShared = new ArrayList<>(service.getMetaDataManager()
                        .getFileObjectsFromLocalMetadataHashMap(Constants.SHARE_FOLDER));
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).updateShareToMeList(fileObjectListShared);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        Log.e(LOG_TAG, "handleMessage: " + msg.what + e);
                    }
                }
                break;
            }

            case Constants.HANDLER_UPDATE_UI_CLOUD_SPACE_CHANGE:
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).updateCloudSpace();
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        Log.e(LOG_TAG, "handleMessage: " + msg.what + e);
                    }
                }
                break;
            case Constants.HANDLER_UPDATE_UI_FILE_LIST: {
                // Lists the folder given by service.currentParentId, read when the message is
                // handled, not when it was posted.
                List<FileObject> fileObjectList = new ArrayList<>(service.getMetaDataManager()
                        .getFileObjectsFromLocalMetadataHashMap(service.currentParentId));

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).updateFileList(fileObjectList);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        Log.e(LOG_TAG, "handleMessage: " + msg.what + e);
                    }

                }
                break;
            }
            // All these codes share showDialogOnUI, which receives msg.what itself so the client
            // can tell the dialogs apart.
            case Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW:
            case Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW:
            case Constants.HANDLER_UPDATE_UI_DIALOG_KEY_NEED_UPDATE_SHOW:
            case Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_REGISTRATION_COMPLETE:
            case Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_REGISTRATION_ERROR:
            case Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_AUTH_ERROR:
            case Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_RE_ACCESS_RECOVERED:
            case Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_RE_ACCESS_ERROR:
            case Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_ADD_DEVICE_ADDED:
            case Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_ADD_DEVICE_ERROR:
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).showDialogOnUI(msg.what);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        Log.e(LOG_TAG, "handleMessage: " + msg.what + e);
                    }
                }
                break;
            case Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE:
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).closeDialogOnUI();
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        Log.e(LOG_TAG, "handleMessage: " + msg.what + e);
                    }
                }
                break;
            // HANDLER_UI_AUTH_OK maps to authFinished, and HANDLER_UI_GO_ON_LOGIN_APP below maps
            // to logOutApp.
            case Constants.HANDLER_UI_AUTH_OK:
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).authFinished();
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        Log.e(LOG_TAG, "handleMessage: " + msg.what + e);
                    }
                }
                break;
            case Constants.HANDLER_UI_GO_ON_LOGIN_APP:
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).logOutApp();
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        Log.e(LOG_TAG, "handleMessage: " + msg.what + e);
                    }
                }
                break;

            // Handler.handleMessage does nothing by default, so an unknown code still reaches the
            // messageOnUI loop below.
            default:
                super.handleMessage(msg);
        }
        // Runs after every case, so a dialog or list message that carries a bundle also sends a
        // text message to each client.
        for (int i = 0; i < N; i++) {
            try {
                if (msg.getData() != null && !msg.getData().isEmpty()) {
                    // The "message" and "error" values are cast to String. A value of another type
                    // makes the cast throw, and the catch below logs it.
                    String message = (String) msg.getData().get("message");
                    String additionalInfo = (String) msg.getData().get("error");

                    // Need to check null
                    mCallbacks.getBroadcastItem(i).messageOnUI(message != null ? message : "", additionalInfo != null ? additionalInfo : "");
                }
            } catch (Exception e) {
                // Catches any Exception, not only RemoteException, so one failing client does not
                // stop the loop for the rest.
                Log.e(LOG_TAG, "handleMessage: " + msg.what + e);
            }
        }

        // Must pair with beginBroadcast above; without it the next beginBroadcast on this list
        // throws.
        mCallbacks.finishBroadcast();
    }

}
