/*
 * Turns Box JSON responses into app models: account details into CloudInfo, a file or folder entry
 * into Item, an entries array into a list of Items, and a conflict error into the id of the first
 * conflicting item. JSON errors are logged and swallowed, so callers get empty, partial or null
 * results instead of exceptions. parseFileList reuses parseObject by re-serializing each entry.
 */
package com.quaratra.modules.clouds.boxCom;

import android.util.Log;

import com.quaratra.application.model.CloudInfo;
import com.quaratra.application.model.Item;
import com.quaratra.utils.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Takes the org.json class's simple name, so these entries are logged under "JSONObject".
     */
    private static final String TAG = JSONObject.class.getSimpleName();

    /**
     * Never returns null. All four fields are read before any setter runs, so if one is missing or
     * mistyped, the returned CloudInfo stays completely empty, cloud id included.
     */
    public CloudInfo parseCloudInfo(String json) {
        JSONObject jsonObject = null;
        CloudInfo cloudInfo = new CloudInfo();
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        if (jsonObject != null) {
            try {
                String userName = jsonObject.getString("name");
                String email = jsonObject.getString("login");
                long totalSize = jsonObject.getLong("space_amount");
                long usedSize = jsonObject.getLong("space_used");

                cloudInfo.setUser_name(userName);
                cloudInfo.setEmail(email);
                cloudInfo.setTotal_size(totalSize);
                cloudInfo.setUsed_size(usedSize);
                cloudInfo.setCloud(Constants.CLOUD_ID_BOX_COM);
            } catch (JSONException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return cloudInfo;
    }

    /**
     * Returns null when the text does not parse as a JSON object. Otherwise each present key is
     * copied, with "type" going into the mime type and "sequence_id" into the parent field, and
     * the cloud id is always set.
     */
    public Item parseObject(String json) {

        JSONObject jsonObject = null;
        Item file = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        if (jsonObject != null) {
            try {
                file = new Item();
                if (jsonObject.has("id")) {
                    file.setId(jsonObject.getString("id"));
                }
                if (jsonObject.has("name")) {
                    file.setName(jsonObject.getString("name"));
                }
                if (jsonObject.has("type")) {
                    file.setMimeType(jsonObject.getString("type"));
                }
                if (jsonObject.has("sequence_id")) {
                    file.setParent(jsonObject.getString("sequence_id"));
                }
                file.setCloud(Constants.CLOUD_ID_BOX_COM);
            } catch (JSONException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return file;
    }

    /**
     * A missing "entries" key yields an empty list, and an error partway through keeps the items
     * parsed before it.
     */
    public ArrayList<Item> parseFileList(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<Item> items = new ArrayList<>();
        if (jsonObject != null) {
            try {
                JSONArray entries = jsonObject.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject fileJSON = entries.getJSONObject(i);
                    // Each entry is turned back into text so parseObject can handle it. That text
                    // always parses, so no null Items are added.
                    String jsonStringItem = fileJSON.toString();
                    items.add(parseObject(jsonStringItem));
                }
            } catch (JSONException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return items;
    }

    /**
     * Reads context_info.conflicts and returns the first element's id; for example
     * {"context_info":{"conflicts":[{"id":"42"}]}} gives "42". An empty array, a missing key or
     * bad JSON gives null.
     */
    public String parseErrorConflict(String json) {
        JSONObject jsonObject;
        JSONArray jsonArray;

        try {
            jsonObject = new JSONObject(json)
                    .getJSONObject("context_info");
            jsonArray = jsonObject.getJSONArray("conflicts");

            if (jsonArray.length() > 0) {
                jsonObject = jsonArray.getJSONObject(0);
                Log.i("parseErrorConflict", "id = " + jsonObject.getString("id"));
                return jsonObject.getString("id");
            }
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }
}
