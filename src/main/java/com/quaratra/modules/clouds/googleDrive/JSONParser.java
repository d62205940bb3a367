/*
 * Turns JSON text from Google Drive responses into the app's CloudInfo and Item models, tagging
 * each with the Google Drive cloud ID. When the JSON is malformed or incomplete, each method logs
 * the error and returns the result it has built so far instead of throwing. The account methods
 * read nested objects as strings and parse them again, and parseFileList passes each file entry to
 * parseObject.
 */
package com.quaratra.modules.clouds.googleDrive;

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
	 * All four reads happen before any setter runs, so one missing or mistyped key leaves the
	 * returned CloudInfo with no fields set, not even the cloud ID.
	 */
	public CloudInfo parseCloudInfo(String json) {
		CloudInfo cloudInfo = new CloudInfo();
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}
		if (jObj != null) {
			try {
				String userName = jObj.getString("name");
				String userObject = jObj.getString("user");
				String email  = new JSONObject(userObject).getString("emailAddress");
				long total_size  = jObj.getLong("quotaBytesTotal");
				long used_size = jObj.getLong("quotaBytesUsed");
				cloudInfo.setUser_name(userName);
				cloudInfo.setEmail(email);
				cloudInfo.setTotal_size(total_size);
				cloudInfo.setUsed_size(used_size);
				cloudInfo.setCloud(Constants.CLOUD_ID_GOOGLE_DRIVE);
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return cloudInfo;
	}
	
	/**
	 * Only "limit" may be absent; a missing "usage" or user field throws before any setter,
	 * leaving every field unset.
	 */
	public CloudInfo parseUserDriveInfo(String json) {
		CloudInfo cloudInfo = new CloudInfo();
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}
		if (jObj != null) {
			try {
				String user = jObj.getString("user");
				JSONObject userObject = new JSONObject(user);
				String userName = userObject.getString("displayName");
				String email  = userObject.getString("emailAddress");
				String quota = jObj.getString("storageQuota");
				JSONObject quotaObject = new JSONObject(quota);
				// -2 marks a quota without a limit
				long total_size  = -2;
				if (quotaObject.has("limit"))
					total_size = quotaObject.getLong("limit");
				long used_size = quotaObject.getLong("usage");
				cloudInfo.setUser_name(userName);
				cloudInfo.setEmail(email);
				cloudInfo.setTotal_size(total_size);
				cloudInfo.setUsed_size(used_size);
				cloudInfo.setCloud(Constants.CLOUD_ID_GOOGLE_DRIVE);
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return cloudInfo;
	}
	
	/**
	 * Only the first entry of "emails" is used; an empty array makes getJSONObject(0) throw, so no
	 * email is set.
	 */
	public CloudInfo parseEmailInfo(String json) {
		CloudInfo cloudInfo = new CloudInfo();
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}
		if (jObj != null) {
			try {
				JSONArray emails = jObj.getJSONArray("emails");
				JSONObject firstObject = emails.getJSONObject(0);
				String email = firstObject.getString("value");
				cloudInfo.setEmail(email);
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return cloudInfo;

	}
	
	/**
	 * Each field is copied only when its key is present; if a getString call throws, the fields
	 * set before it are kept.
	 */
	public Item parseObject(JSONObject parent){
		Item item = new Item();
		item.setCloud(Constants.CLOUD_ID_GOOGLE_DRIVE);
		try{
			if(parent.has("id"))
				item.setId(parent.getString("id"));
			if (parent.has("title"))
				item.setName(parent.getString("title"));
			if(parent.has("modifiedDate"))
				item.setModifiedDate(parent.getString("modifiedDate"));
			if(parent.has("downloadUrl"))
				item.setDownloadUrl(parent.getString("downloadUrl"));
			if(parent.has("mimeType"))
				item.setMimeType(parent.getString("mimeType"));
		}catch (Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return item ;
	}

	/**
	 * If an element is not an object, parsing stops and the items before it are returned; a
	 * missing "files" key gives an empty list.
	 */
	public ArrayList<Item> parseFileList(JSONObject jObj){
		ArrayList<Item> items = new ArrayList<Item>();
		try {
			JSONArray child = jObj.getJSONArray("files");
			Log.d(TAG, "parseFileLis-files =" +jObj.get("files"));
			for (int i=0; i< child.length(); i++)
				items.add(parseObject(child.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return items ;
	}

}
