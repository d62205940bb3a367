/*
 * Turns a Yandex account JSON response into a CloudInfo tagged with the Yandex cloud id. It takes
 * the display name and login from the nested user object, and the total and used space from the
 * top level.
 */
package com.quaratra.modules.clouds.yandexNew;

import android.util.Log;

import com.quaratra.application.model.CloudInfo;
import com.quaratra.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * This resolves to the org.json class name, JSONObject, not to this parser's name.
     */
    private static final String TAG = JSONObject.class.getSimpleName();

    public CloudInfo parseCloudInfo(String responseString) {

        CloudInfo cloudInfo = new CloudInfo();
        JSONObject jsonObject = null;
        // Unparseable input is only logged, so the method returns an empty CloudInfo rather than
        // throwing.
        try {
            jsonObject = new JSONObject(responseString);

        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        if(jsonObject != null) {
            // All values are read before any setter runs, so one missing key leaves the whole
            // CloudInfo unset, cloud id included.
            try {
                JSONObject userObject = jsonObject.getJSONObject("user");
                String display_name = userObject.getString("display_name");
                String login = userObject.getString("login");
                long total_space = jsonObject.getLong("total_space");
                long used_space = jsonObject.getLong("used_space");

                cloudInfo.setUser_name(display_name);
                cloudInfo.setEmail(login);
                cloudInfo.setTotal_size(total_space);
                cloudInfo.setUsed_size(used_space);
                // 4 is the Yandex cloud id
                cloudInfo.setCloud(Constants.CLOUD_ID_YANDEX);
            } catch (JSONException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return cloudInfo;
    }
}
