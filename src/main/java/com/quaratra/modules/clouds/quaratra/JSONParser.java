/*
 * Turns server JSON into FileObject models. parseFileObjectsList walks the "files" array and
 * parseFileObjectFromString reads a single object, and both hand each object to
 * parseFileObjectFromJson, which copies known keys into a new FileObject and marks it done. Nested
 * "blocks" and "permissions" values are decoded with Gson into typed lists, while every other key
 * uses org.json getters. Parse failures are logged rather than thrown, so callers receive an empty
 * or partial list, or a null object, instead of an exception.
 */
package com.quaratra.modules.clouds.quaratra;

import android.util.Log;

import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.ReceiverUsers;
import com.quaratra.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
    private static final String LOG_TAG = JSONParser.class.getSimpleName();

    public  JSONParser(){}

    /*
     parse JSON to list of FileObjects
    */
    public ArrayList<FileObject> parseFileObjectsList(String jsonObject) {

        // The list is created before parsing, so a malformed body or a missing "files" key returns
        // whatever was added so far; if the failure happens up front, that is an empty list.
        ArrayList<FileObject> listFO = new ArrayList<FileObject>();

        try {
            JSONObject jsonObj = new JSONObject(jsonObject);
            JSONArray fileArray = jsonObj.getJSONArray("files");

            // get entries array
            int filesCount = fileArray.length();

            // get each entry
            for (int i = 0; i < filesCount; i++) {

                JSONObject ent = fileArray.getJSONObject(i);

                // A null from the per-entry parser is still added, so the returned list can hold
                // null entries.
                FileObject fileObject = parseFileObjectFromJson(ent);

                listFO.add(fileObject);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        return listFO;
    }

    /*
     parse JSON to fileObject
    */
    public FileObject parseFileObjectFromString(String jsonObject) {
        // Stays null when the text is not valid JSON or when parseFileObjectFromJson rejects the
        // object.
        FileObject fileObject = null;

        try {
            JSONObject ent = new JSONObject(jsonObject);
            fileObject = parseFileObjectFromJson(ent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fileObject;
    }

    /*
     parse JSON object to FileObject
    */
    private FileObject parseFileObjectFromJson(JSONObject jsonObj)throws JSONException {
        FileObject fileObject = new FileObject();

        try {

            // When both "id" and "fileId" are present, the later "fileId" wins; for
            // {"id":"a","fileId":"b"} the stored id is "b".
            if (jsonObj.has("id")) {
                fileObject.setFileId(jsonObj.getString("id"));
            }

            if (jsonObj.has("fileId")) {
                fileObject.setFileId(jsonObj.getString("fileId"));
            }

            if (jsonObj.has("username")) {
                fileObject.setUserId(jsonObj.getString("username"));
            }

            // These four keys are required: a missing one throws JSONException, which is caught
            // below, and the whole object becomes null.
            fileObject.setParent(jsonObj.getString("parent"));
            fileObject.setType(jsonObj.getInt("type"));
            fileObject.setSize(jsonObj.getLong("size"));
            fileObject.setName(parseName(jsonObj.getString("name")));

            // Timestamp errors are caught separately, so a missing "createdDatetime" is only
            // logged and the rest of the object is kept.
            try {
                fileObject.setCreated_datetime(jsonObj.getLong("createdDatetime"));
                fileObject.setUpdate_datetime(jsonObj.getLong("createdDatetime"));
            } catch (Exception e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }

            if (jsonObj.has("encryptedEncodingString")) {
                fileObject.setEncryptedEncodingString(jsonObj.getString("encryptedEncodingString"));
            }

            if (jsonObj.has("checkSum")) {
                fileObject.setCheck_sum(jsonObj.getString("checkSum"));
            }

            if (jsonObj.has("blocks")) {
                // The value's text form is re-read by Gson; malformed block JSON raises
                // JsonSyntaxException, and the method then returns null.
                ArrayList<BlockContainer> blocks = new Gson().fromJson(jsonObj.getString("blocks"), new TypeToken<ArrayList<BlockContainer>>(){}.getType());
                fileObject.setBlocks(blocks);
            }

            if (jsonObj.has("permissions")) {
                if (jsonObj.getString("permissions") != null){
                    ArrayList<ReceiverUsers> permissions = new Gson().fromJson(jsonObj.getString("permissions"), new TypeToken<ArrayList<ReceiverUsers>>(){}.getType());
                    fileObject.setPermissions(permissions);
                }
            }

            if (jsonObj.has("encryptRSAEncodingString")){
                fileObject.setEncryptRSAEncodingString(jsonObj.getString("encryptRSAEncodingString"));
            }
            // Every parsed object is marked done.
            fileObject.setStatus(Constants.STATUS_FILE_DONE);


        }catch (JSONException | JsonSyntaxException e){
            e.printStackTrace();
            return null;
        }
        return  fileObject;
    }

    /*
     parse path to name
    */
    private String parseName(String str) {
        // Keeps the last path segment: "docs/report.pdf" gives "report.pdf", and "report.pdf"
        // stays unchanged. "docs/sub/" gives "sub" because split drops trailing empty strings.
        String[] temp = str.split("/");
        return temp[temp.length-1];
    }
}
