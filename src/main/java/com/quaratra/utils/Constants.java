/*
 * Holds the app's shared integer and string codes: UI and login message codes, folder names, chunk
 * and file status values, storage-provider ids, request codes and fragment ids. Two lookups turn
 * codes into something shown to the user. getCloudName maps a provider id to a display name.
 * getMessageId maps a server error code to a string resource id through a private table that is
 * filled once when the class is initialized. The class keeps no other state.
 */
package com.quaratra.utils;

import com.quaratra.R;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    /**
     * UI update message codes 1 to 10. Each value is distinct, so a single switch over them has no
     * clashing cases.
     */
    public static final int HANDLER_UPDATE_UI_SHARE_LIST_BY_ME = 1;
    public static final int HANDLER_UPDATE_UI_SHARE_LIST_TO_ME = 2;
    public static final int HANDLER_UPDATE_UI_CLOUD_SPACE_CHANGE = 3;
    public static final int HANDLER_UPDATE_UI_DIALOG_FILE_SHOW = 4;
    public static final int HANDLER_UPDATE_UI_DIALOG_KEY_SHOW = 5;
    public static final int HANDLER_UPDATE_UI_DIALOG_KEY_NEED_UPDATE_SHOW = 6;
    public static final int HANDLER_UPDATE_UI_DIALOG_CLOSE = 7;
    public static final int HANDLER_UI_AUTH_OK = 8;
    public static final int HANDLER_UI_GO_ON_LOGIN_APP = 9;
    public static final int HANDLER_UPDATE_UI_FILE_LIST = 10;

    /**
     * Login dialog message codes start at 100. This keeps them clear of the 1 to 10 UI codes if
     * both groups reach the same switch.
     */
    public static final int HANDLER_UPDATE_LOGIN_SHOW_DIALOG_REGISTRATION_COMPLETE = 100;
    public static final int HANDLER_UPDATE_LOGIN_SHOW_DIALOG_REGISTRATION_ERROR = 101;
    public static final int HANDLER_UPDATE_LOGIN_SHOW_DIALOG_AUTH_ERROR = 102;
    public static final int HANDLER_UPDATE_LOGIN_SHOW_DIALOG_RE_ACCESS_RECOVERED = 103;
    public static final int HANDLER_UPDATE_LOGIN_SHOW_DIALOG_RE_ACCESS_ERROR = 104;
    public static final int HANDLER_UPDATE_LOGIN_SHOW_DIALOG_ADD_DEVICE_ADDED = 105;
    public static final int HANDLER_UPDATE_LOGIN_SHOW_DIALOG_ADD_DEVICE_ERROR = 106;

    public static final String MAIN_FOLDER = "main";
    public static final String SHARE_FOLDER = "shared";
    public static final String SHARE_BY_ME_FOLDER = "sharedByMe";

    /**
     * Chunk statuses 0 to 5. Numeric order is not stage order: ERROR_UPLOADING is 5, after SHARED
     * at 4.
     */
    public static final int STATUS_CHUNK_PREPARING = 0;
    public static final int STATUS_CHUNK_UPLOADED = 1;
    public static final int STATUS_CHUNK_DOWNLOADED = 2;
    public static final int STATUS_CHUNK_ERROR_DOWNLOADING = 3;
    public static final int STATUS_CHUNK_SHARED = 4;
    public static final int STATUS_CHUNK_ERROR_UPLOADING = 5;

    /**
     * File stages 0 to 5, plus DONE at -1. DONE sits outside that range, so it never equals an
     * active stage.
     */
    public final static int STATUS_FILE_PREPARING = 0;
    public final static int STATUS_FILE_UPLOADING = 1;
    public final static int STATUS_FILE_DOWNLOADING = 2;
    public final static int STATUS_FILE_JOINING = 3;
    public final static int STATUS_FILE_PREVIEW = 4;
    public final static int STATUS_FILE_SHARING = 5;
    public final static int STATUS_FILE_DONE = -1;

    public final static String LOG_TAG = "cloud-clout";

    /**
     * Only ids 0 to 4 have a case in getCloudName. CLOUD_ID_CLOUD_CLOUT falls through to the
     * numeric fallback, so its name comes back as "666".
     */
    public static final int CLOUD_ID_LOCAL = 0;
    public static final int CLOUD_ID_GOOGLE_DRIVE = 1;
    public static final int CLOUD_ID_ONE_DRIVE = 2;
    public static final int CLOUD_ID_BOX_COM = 3;
    public static final int CLOUD_ID_YANDEX = 4;
    public static final int CLOUD_ID_CLOUD_CLOUT = 666;

    public static final long TIMER_LOCK_APP = 10000;

    /**
     * Request codes are not contiguous: 106, 107, 109 and 110 are unused here.
     */
    public static final int REQUEST_AUTHORIZATION_GOOGLE = 101;
    public static final int REQUEST_AUTHORIZATION_ONE = 102;
    public static final int REQUEST_AUTHORIZATION_BOX = 103;
    public static final int REQUEST_AUTHORIZATION_YANDEX = 104;
    public static final int REQUEST_CHOOSER = 105;
    public static final int REQUEST_CLOUDS_LOG_IN = 108;
    public static final int REQUEST_VIEW = 111;

    public static final long THREAD_SLEEP_TIMER = 3000;

    public static final String INTENT_ACTION = "intent_action";
    public static final String PRIVATE_KEY_PATH = "private_key";
    public static final String PRIVATE_KEY_PATH_UPDATE = "private_key_update";
    public static final String PRIVATE_KEY_PATH_RE_ACCESS = "private_key_re_access";

    /**
     * Fragment ids 1 to 4, one per login-screen mode.
     */
    public static final int FRAGMENT_SIGN_IN = 1;
    public static final int FRAGMENT_REGISTRATION = 2;
    public static final int FRAGMENT_ADD_DEVICE = 3;
    public static final int FRAGMENT_RE_ACCESS = 4;

    /**
     * Maps server error code strings to string resource ids. It is private, and no code here
     * writes to it after the static block, so getMessageId is its only reader.
     */
    private static HashMap<String,Integer> errors = new HashMap<>();

    static {
        // Runs once at class initialization, before any getMessageId call can read the map. Every
        // key is distinct, so no put replaces an earlier one. "6000" is the only key without a
        // letter prefix.
        errors.put("S4401", R.string.error_code_from_server_S4401);
        errors.put("S4402", R.string.error_code_from_server_S4402);
        errors.put("S4403", R.string.error_code_from_server_S4403);
        errors.put("F4401", R.string.error_code_from_server_F4401);
        errors.put("F4402", R.string.error_code_from_server_F4402);
        errors.put("F4403", R.string.error_code_from_server_F4403);
        errors.put("F4404", R.string.error_code_from_server_F4404);
        errors.put("F4405", R.string.error_code_from_server_F4405);
        errors.put("F4406", R.string.error_code_from_server_F4406);
        errors.put("F4407", R.string.error_code_from_server_F4407);
        errors.put("F4408", R.string.error_code_from_server_F4408);
        errors.put("K4401", R.string.error_code_from_server_K4401);
        errors.put("K4402", R.string.error_code_from_server_K4402);
        errors.put("K4403", R.string.error_code_from_server_K4403);
        errors.put("S5401", R.string.error_code_from_server_S5401);
        errors.put("6000", R.string.error_code_from_server_6000);
        errors.put("U6401", R.string.error_code_from_server_U6401);
        errors.put("U6402", R.string.error_code_from_server_U6402);
        errors.put("U6403", R.string.error_code_from_server_U6403);
        errors.put("U6404", R.string.error_code_from_server_U6404);
        errors.put("U6405", R.string.error_code_from_server_U6405);
        errors.put("U6406", R.string.error_code_from_server_U6406);
        errors.put("U6407", R.string.error_code_from_server_U6407);
        errors.put("U6408", R.string.error_code_from_server_U6408);
        errors.put("U6409", R.string.error_code_from_server_U6409);
        errors.put("U6410", R.string.error_code_from_server_U6410);
        errors.put("U6411", R.string.error_code_from_server_U6411);
        errors.put("U6412", R.string.error_code_from_server_U6412);
        errors.put("U6413", R.string.error_code_from_server_U6413);
        errors.put("U6414", R.string.error_code_from_server_U6414);
        errors.put("U6415", R.string.error_code_from_server_U6415);
        errors.put("U6416", R.string.error_code_from_server_U6416);
    }

    /**
     * Returns a fixed display name for ids 0 to 4. Any other id, including negatives, gets the
     * number itself as text.
     */
    public static String getCloudName (int cloudId) {
       switch (cloudId) {
           case Constants.CLOUD_ID_LOCAL:
               return "Local Disc";
           case Constants.CLOUD_ID_GOOGLE_DRIVE:
               return "Google Drive";
           case Constants.CLOUD_ID_ONE_DRIVE:
               return "One Drive";
           case Constants.CLOUD_ID_BOX_COM:
               return "Box.com";
           case Constants.CLOUD_ID_YANDEX:
               return "Yandex Disk";
       }
        // Reached for every id without a case, for example 7 returns "7".
        return String.valueOf(cloudId);
    }

    /**
     * Scans every entry and returns the resource id of the first key equal to code. Since keys are
     * distinct, at most one matches. For example "F4404" yields
     * R.string.error_code_from_server_F4404. A null code never matches, because equals(null) is
     * false.
     */
    public static Integer getMessageId (String code) {
        for (Map.Entry<String, Integer> entry : errors.entrySet()) {
            if (entry.getKey().equals(code)){
                return entry.getValue();
            }
        }
        // Unknown codes fall back to a generic message id, so callers always receive a non-null
        // resource id. For example "X1" returns server_no_reason_error_massage.
        return R.string.server_no_reason_error_massage;
    }
}
