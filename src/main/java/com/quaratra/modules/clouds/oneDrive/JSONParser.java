/*
 * Turns JSON text from the drive service into the app's CloudInfo and Item models. Parse errors
 * are caught and logged, so callers get an empty or partly filled object instead of an exception.
 * parseFileList runs each element of a listing's value array through parseObject. OneDriveCloud
 * uses parseUserDriveInfo, parseFileList and parseObject for account details, folder lookup and
 * folder creation.
 */
package com.quaratra.modules.clouds.oneDrive;

import android.util.Log;

import com.quaratra.application.model.CloudInfo;
import com.quaratra.application.model.Item;
import com.quaratra.utils.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

  private static final String TAG = JSONObject.class.getSimpleName();

  /**
   * The setters run only after both name and emails.preferred have been read. A name without an
   * emails object therefore yields a CloudInfo with neither field set.
   */
  public CloudInfo parseUserInfo(String data) {
    CloudInfo cloudInfo = new CloudInfo();
    JSONObject jsonObject = null;
    JSONObject jsonEmails;
    try {
      jsonObject = new JSONObject(data);
    } catch (JSONException e) {
      Log.e("JSON Parser", "Error parsing data " + e.toString());
    }

    if (jsonObject != null) {
      try {
        String userName = jsonObject.getString("name");
        jsonEmails = jsonObject.getJSONObject("emails");
        String email = jsonEmails.getString("preferred");
        cloudInfo.setUser_name(userName);
        cloudInfo.setEmail(email);
      } catch (JSONException e) {
        Log.e(TAG, Log.getStackTraceString(e));
      }
    }

    return cloudInfo;
  }

  /**
   * Unlike the other parsers, this one stores the sizes even when reading stops midway. For quota
   * {"total":100} with no used, total is 100 and used stays 0. The cloud id is set only if the
   * text parsed as JSON.
   */
  public CloudInfo parseCloudInfo(String data) {
    CloudInfo cloudInfo = new CloudInfo();
    JSONObject jObj = null;
    try {
      jObj = new JSONObject(data);
    } catch (JSONException e) {
      Log.e("JSON Parser", "Error parsing data " + e.toString());
    }

    if (jObj != null) {
      long totalSize = 0;
      long usedSize = 0;
      JSONObject jsonQuota;
      try {
        jsonQuota = jObj.getJSONObject("quota");
        totalSize = jsonQuota.getLong("total");
        usedSize = jsonQuota.getLong("used");
        Log.i("JSON Parser", "totalSize " + totalSize);
        Log.i("JSON Parser", "usedSize " + usedSize);
      } catch (JSONException e) {
        Log.e("JSON Parser", "Error parsing data " + e.toString());
        e.printStackTrace();
      }
      cloudInfo.setTotal_size(totalSize);
      cloudInfo.setUsed_size(usedSize);
      cloudInfo.setCloud(Constants.CLOUD_ID_ONE_DRIVE);
    }
    return cloudInfo;
  }

  /**
   * Copies only the keys that are present. The cloud id is set before the try, so it is always
   * there. A value that can't be read as a string ends the copying at that key.
   */
  public Item parseObject(JSONObject jObj) {
    Item item = new Item();
    item.setCloud(Constants.CLOUD_ID_ONE_DRIVE);
    try {
      if (jObj.has("id")) {
        item.setId(jObj.getString("id"));
      }
      if (jObj.has("name")) {
        item.setName(jObj.getString("name"));
      }
      if (jObj.has("type")) {
        item.setMimeType(jObj.getString("type"));
      }
      if (jObj.has("updated_time")) {
        item.setModifiedDate(jObj.getString("updated_time"));
      }
      if (jObj.has("parent_id")) {
        item.setParent(jObj.getString("parent_id"));
      }
    } catch (Exception e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
    return item;
  }

  /**
   * A missing value array gives an empty list. An element that is not an object stops the loop
   * there, so a three-element array whose second entry is a number yields one Item.
   */
  public ArrayList<Item> parseFileList(JSONObject jSOnObject) {
    ArrayList<Item> list = new ArrayList<>();
    JSONArray jSONArraySource = null;
    try {
      jSONArraySource = jSOnObject.getJSONArray("value");
      for (int i = 0; i < jSONArraySource.length(); i++) {
        JSONObject jSONObject = jSONArraySource.getJSONObject(i);
        Item item = parseObject(jSONObject);
        list.add(item);
      }
    } catch (JSONException e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
    return list;
  }

  /**
   * Requires owner.user.displayName. emailAddress defaults to an empty string, and both sizes
   * default to 0 when quota is absent. owner, user and quota are read as strings and then parsed
   * again as objects. All setters run after the last read, so a missing displayName leaves the
   * CloudInfo empty, without even the cloud id.
   */
  public CloudInfo parseUserDriveInfo(String data) {
    CloudInfo cloudInfo = new CloudInfo();
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(data);
    } catch (JSONException e) {
      Log.e("JSON Parser", "Error parsing data " + e.toString());
    }

    if (jsonObject != null) {
      try {
        String dataJSONObject;
        String userName;
        String email = "";
        long totalSize = 0;
        long usedSize = 0;
        JSONObject jsonOwner;
        JSONObject jsonUser;
        dataJSONObject = jsonObject.getString("owner");
        jsonOwner = new JSONObject(dataJSONObject);
        dataJSONObject = jsonOwner.getString("user");
        jsonUser = new JSONObject(dataJSONObject);
        userName = jsonUser.getString("displayName");
        if (jsonUser.has("emailAddress")) {
          email = jsonUser.getString("emailAddress");
        }
        if (jsonObject.has("quota")) {
          dataJSONObject = jsonObject.getString("quota");
          JSONObject jsonQuota = new JSONObject(dataJSONObject);
          totalSize = jsonQuota.getLong("total");
          usedSize = jsonQuota.getLong("used");
        }
        cloudInfo.setUser_name(userName);
        cloudInfo.setEmail(email);
        cloudInfo.setTotal_size(totalSize);
        cloudInfo.setUsed_size(usedSize);
        cloudInfo.setCloud(Constants.CLOUD_ID_ONE_DRIVE);
      } catch (JSONException e) {
        Log.e(TAG, Log.getStackTraceString(e));
      }
    }
    return cloudInfo;
  }
}
