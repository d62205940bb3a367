/*
 * Keeps the app's user settings in one private SharedPreferences file through static getters and
 * setters that share a lazily opened instance. Every public method reaches init before touching
 * that instance, either directly or through a private helper. Most writes use apply and return
 * nothing, while the PIN value and the pair of cloud sizes use commit and report whether the write
 * succeeded. Cloud folder IDs and sizes are stored under keys supplied by the caller, in the same
 * file as the fixed keys. setUserDataDefault rewrites a chosen subset of keys, and
 * clearPreferences removes every entry.
 */
package com.quaratra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

// Класс управления настройками пользователя внутри приложения
public class PreferenceManager {

    /**
     * Name of the single preferences file, opened in init with MODE_PRIVATE.
     */
    private static final String PREF_USER_DATA = "com.quaratra.pref_user_data";
    /**
     * Shared by every method and created on the first init call; later calls reuse it, so the
     * Context passed after that point is ignored.
     */
    private static SharedPreferences prefs = null;
    private static final String PREFERENCE_KEY_PINCODE_STATUS = "preference_key_pincode";
    private static final String PREFERENCE_KEY_DELETE_DOWNLOADED_FILES = "delete_downloaded_files";
    private static final String PREFERENCE_KEY_USE_LOCAL_SD = "use_local_sd_save_files";
    private static final String PREFERENCE_KEY_USER_VALUE = "preference_key_user_value";
    private static final String PREFERENCE_APP_LOCK = "app_lock";
    private static final String LOG_TAG = PreferenceManager.class.getSimpleName();
    private static final String PREFERENCE_KEY_PINCODE_VALUE = "preference_key_pincode_value";
    private static final String PREFERENCE_FINGERPRINT_STATUS ="use_fingerprint_status";
    private static final String PREFERENCE_FINGERPRINT_VALUE="use_fingerprint_value";
    private static final String PREFERENCE_SCREENSHOT_STATUS ="use_screenshot_status";
    private static final String PREF_FIRST_START_STATUS ="pref-first-start";
    private static final String PREF_FIRST_INTRO_STATUS="pref-first-intro";
    private static final String PREF_TUTORIAL_STATUS="pref-tutorial";
    private static final String PREF_CUSTOM_SERVER="pref-custom-server";
    private static final String PREF_TUTORIAL_DATA="pref-tutorial_data";

    /**
     * Without this call prefs would still be null on first use and every read or write would throw
     * NullPointerException.
     */
    private static void init(Context context){
        if (prefs==null)
            prefs = context.getSharedPreferences(PREF_USER_DATA, Context.MODE_PRIVATE);
    }

    public static boolean getPinCodeStatus(Context context) {
        return  getBooleanValue(context, PREFERENCE_KEY_PINCODE_STATUS, false);
    }

    public static void setPinCodeStatus(Context context, boolean status) {
        putBooleanValue(context, PREFERENCE_KEY_PINCODE_STATUS, status);
    }

    /**
     * commit writes synchronously and returns true only when the value reached storage, unlike the
     * apply-based setters.
     */
    public static boolean isSavePinCodeValue(Context context, String value) {
        return commitStringValue(context, PREFERENCE_KEY_PINCODE_VALUE, value);
    }

    public static String getPinCodeValue(Context context) {
        // Null when no PIN was ever saved, but "" after setUserDataDefault, so callers must treat
        // both as "no PIN".
        return getStringValue(context, PREFERENCE_KEY_PINCODE_VALUE, null);
    }

    public static void setAppStatusLock(Context context, boolean status) {
        putBooleanValue(context, PREFERENCE_APP_LOCK, status);
    }

    public static boolean getAppStatusLock(Context context) {
        return getBooleanValue(context, PREFERENCE_APP_LOCK, false);
    }

    public static void setDeleteDownloadedFilesStatus(Context context, boolean status) {
        putBooleanValue(context, PREFERENCE_KEY_DELETE_DOWNLOADED_FILES, status);
    }

    public static boolean getDeleteDownloadedFilesStatus(Context context) {
        // Defaults to true, so the option counts as enabled until the user explicitly stores
        // false.
        return getBooleanValue(context, PREFERENCE_KEY_DELETE_DOWNLOADED_FILES, true);
    }

    public static void setUseLocalSDStatus(Context context, boolean status) {
        putBooleanValue(context, PREFERENCE_KEY_USE_LOCAL_SD, status);
    }

    public static boolean getUseLocalSDStatus(Context context) {
        return getBooleanValue(context, PREFERENCE_KEY_USE_LOCAL_SD, true);
    }

    public static void setUserIDValue(Context context, String userID) {
        putStringValue(context, PREFERENCE_KEY_USER_VALUE, userID);
    }

    public static String getUserIDValue(Context context) {
        return getStringValue(context, PREFERENCE_KEY_USER_VALUE, null);
    }

    public static void setFingerprintStatus(Context context, boolean status){
        putBooleanValue(context, PREFERENCE_FINGERPRINT_STATUS, status);
    }

    public static boolean getFingerprintStatus(Context context) {return getBooleanValue(context, PREFERENCE_FINGERPRINT_STATUS, false);}

    public static void setFingerprintValue(Context context, String fingerprintValue) {
        putStringValue(context, PREFERENCE_FINGERPRINT_VALUE, fingerprintValue);
    }

    public static String getFingerprintValue(Context context) {
        // Falls back to "" rather than null, unlike the user ID and PIN getters.
        return getStringValue(context, PREFERENCE_FINGERPRINT_VALUE, "");
    }

    public static void setScreenshotStatus(Context context, boolean status){
        putBooleanValue(context, PREFERENCE_SCREENSHOT_STATUS, status);
    }

    public static boolean getScreenshotStatus(Context context) {return getBooleanValue(context, PREFERENCE_SCREENSHOT_STATUS, false);}

    /**
     * cloudUID is the key itself, so it must not match any of the fixed key names above or it
     * would overwrite that setting.
     */
    public static void setCloudFolderId(Context context, String cloudUID, String folderID){
        putStringValue(context, cloudUID, folderID);
    }

    /**
     * defaultFolderId is only the fallback returned when no entry exists for cloudUID.
     */
    public static String getCloudFolderId(Context context, String cloudUID , String defaultFolderId){
        return getStringValue(context, cloudUID , defaultFolderId);
    }

    public static void deleteCloudFolderId(Context context, String cloudUID){
        deleteValue(context, cloudUID);
    }

    /**
     * Both longs go into one editor and one commit, so they are stored together; the result is the
     * commit's success flag.
     */
    public static boolean setCloudSizeTotalAndUsed(Context context, String cloudUIDTotal, long sizeTotal
            , String cloudUIDUsed, long sizeUsed){
        init(context);
        return
                prefs.edit().putLong(cloudUIDTotal,sizeTotal).putLong(cloudUIDUsed,sizeUsed).commit();
    }

    /**
     * Reads sizes written by setCloudSizeTotalAndUsed; a key holding a non-long value makes
     * getLong throw ClassCastException.
     */
    public static long getCloudSize(Context context, String cloudUID , long defaultSize){
        return getLongValue(context, cloudUID , defaultSize);
    }

    public static void deleteAllCloudValue(Context context, String idFolderKey, String sizeTotalKey, String sizeUsedKey){
        init(context);
        // All three removals share one editor and one apply; removing a key that is absent is
        // harmless.
        prefs.edit().remove(idFolderKey).remove(sizeTotalKey).remove(sizeUsedKey).apply();
    }

    public static void setFirstStartStatus(Context context, Boolean status){
        putBooleanValue(context, PREF_FIRST_START_STATUS, status);
    }

    /**
     * Returns true until setFirstStartStatus(false) is stored; passing a null Boolean to the
     * setter fails when it is unboxed.
     */
    public static Boolean isFirstStart(Context context){
        return getBooleanValue(context, PREF_FIRST_START_STATUS, true);
    }

    public static void setViewedIntroStatus(Context context, Boolean status){
        putBooleanValue(context, PREF_FIRST_INTRO_STATUS, status);
    }

    public static Boolean isNeedShowIntroActivity(Context context){
        return getBooleanValue(context, PREF_FIRST_INTRO_STATUS, true);
    }

    public static void setViewedTutorialStatus(Context context, Boolean status){
        putBooleanValue(context, PREF_TUTORIAL_STATUS, status);
    }

    public static Boolean isNeedShowTutorial(Context context){
        return getBooleanValue(context, PREF_TUTORIAL_STATUS, true);
    }

    public static void setCustomServer(Context context,String server){
        putStringValue(context, PREF_CUSTOM_SERVER, server);
    }

    public static String getCustomServer(Context context ,String defaultServer){
        // Reading with "" as the default lets one check cover a missing, empty or whitespace-only
        // value: a stored "  " returns defaultServer, while a stored "host" returns "host" from
        // the second read, untrimmed.
        String customServer = getStringValue(context, PREF_CUSTOM_SERVER, "");
        if (customServer.trim().isEmpty())
            return defaultServer;
        else
             return getStringValue(context, PREF_CUSTOM_SERVER, defaultServer);
    }

    /**
     * Resets only the keys listed here; user ID, custom server, fingerprint, screenshot and cloud entries keep
     * their values.
     */
    public static void setUserDataDefault(Context context){
        init(context);
        // All nine writes share one editor and one apply, so they are applied together; the PIN
        // value and tutorial data become "" rather than being removed.
        prefs.edit()
                .putBoolean(PREFERENCE_APP_LOCK, false)
                .putBoolean(PREFERENCE_KEY_PINCODE_STATUS, false)
                .putString(PREFERENCE_KEY_PINCODE_VALUE,"")
                .putBoolean(PREFERENCE_KEY_DELETE_DOWNLOADED_FILES,true)
                .putBoolean(PREFERENCE_KEY_USE_LOCAL_SD,true)
                .putString(PREF_TUTORIAL_DATA,"")
                .putBoolean(PREF_FIRST_START_STATUS,true)
                .putBoolean(PREF_FIRST_INTRO_STATUS,true)
                .putBoolean(PREF_TUTORIAL_STATUS,true)
                .apply();
    }


    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so write
     * errors are never reported to the caller.
     */
    private static void putStringValue(Context context, String key, String val) {
        init(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.apply();
    }

    /**
     * Same as putStringValue except that the write is synchronous and the success flag is passed
     * back.
     */
    private static boolean commitStringValue(Context context, String key, String val) {
        init(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        return editor.commit();
    }

    private static String getStringValue(Context context, String key, String defaultValue) {
        init(context);
        return prefs.getString(key, defaultValue);
    }

    private static void putBooleanValue(Context context, String key, boolean val) {
        init(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    /**
     * defaultValue is returned only when the key has never been stored.
     */
    private static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
        init(context);
        return prefs.getBoolean(key, defaultValue);
    }

    private static void putLongValue(Context context, String key, int val) {
        init(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, val);
        editor.apply();
    }

    private static long getLongValue(Context context, String key, long defaultValue) {
        init(context);
        return prefs.getLong(key, defaultValue);
    }

    private static void putIntValue(Context context, String key, int val) {
        init(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    private static int getIntValue(Context context, String key) {
        init(context);
        return prefs.getInt(key, 0);
    }

    private static void deleteValue(Context context, String key){
        init(context);
        prefs.edit().remove(key).apply();
    }

    public static void clearPreferences(Context context) {
        init(context);
        // clear also removes the user ID and every cloud key, so afterwards each getter falls back
        // to its default, for example isFirstStart returns true.
        prefs.edit().clear().apply();
        Log.d(LOG_TAG,"Pref cleared");
    }

}
