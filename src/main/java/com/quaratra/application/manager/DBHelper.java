/*
 * Keeps two SQLite tables: one token row per cloud id with access token, expiry and refresh token,
 * and one row per cloud with folder name and total and used space. Every data method calls open()
 * first, which lazily fetches the cached db handle. Tokens stay one per cloud by deleting before
 * insert, while cloud rows are written update-then-insert. Version changes create, clear or drop
 * tables instead of migrating rows.
 */
package com.quaratra.application.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quaratra.application.model.CloudInfo;
import com.quaratra.application.model.Token;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    private static DBHelper sInstance;

    //таблица токенов для каждого из облаков
    private static final String TABLE_NAME_TOKENS = "tokens";
    private static final String COLUMN_NAME_ID = "_id";
    private static final String COLUMN_NAME_CLOUD_ID = "cloud_id";
    private static final String COLUMN_NAME_ACCESS_TOKEN = "access_token";
    private static final String COLUMN_NAME_EXPIRES = "expires_time";
    private static final String COLUMN_NAME_REFRESH_TOKEN = "refresh_token";

    //таблица с информацией по каждому из клоудов
    private static final String TABLE_NAME_CLOUDS_INFO = "clouds";
    private static final String COLUMN_NAME_FOLDER = "folder_name";
    private static final String COLUMN_NAME_SPACE_TOTAL = "total_space";
    private static final String COLUMN_NAME_SPACE_USED = "used_space";

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    //настройки самой базы
    private static final String DATABASE_NAME = "cloud_clout.db";
    /**
     * Raising it runs onUpgrade, lowering it runs onDowngrade, on the next open of an existing
     * database.
     */
    private static int DATABASE_VERSION = 3;

    /**
     * The schema has no unique constraint on cloud_id, so one row per cloud holds only because
     * addToken deletes first.
     */
    private static final String SQL_CREATE_TOKEN_TABLE =
            "CREATE TABLE " + TABLE_NAME_TOKENS + " (" +
                    COLUMN_NAME_ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    COLUMN_NAME_CLOUD_ID + INTEGER_TYPE + COMMA_SEP +
                    COLUMN_NAME_ACCESS_TOKEN + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_EXPIRES + INTEGER_TYPE + COMMA_SEP +
                    COLUMN_NAME_REFRESH_TOKEN + TEXT_TYPE +
                    " )";

    /**
     * Space columns are declared TEXT though updateCloudSize writes longs; getCloudInfo reads them
     * back with getLong.
     */
    private static final String SQL_CREATE_CLOUD_INFO_TABLE =
            "CREATE TABLE " + TABLE_NAME_CLOUDS_INFO + " (" +
                    COLUMN_NAME_ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    COLUMN_NAME_CLOUD_ID + INTEGER_TYPE + COMMA_SEP +
                    COLUMN_NAME_FOLDER + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_SPACE_TOTAL + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_SPACE_USED + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_CLOUDS_INFO_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME_CLOUDS_INFO;


    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DBHelper getInstance(Context c) {
        if (sInstance == null) {
            // The application context keeps the cached instance from holding the first caller's
            // shorter-lived context.
            sInstance = new DBHelper(c.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a new database file, which gets both tables at the current version without
        // onUpgrade.
        db.execSQL(SQL_CREATE_TOKEN_TABLE);
        db.execSQL(SQL_CREATE_CLOUD_INFO_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 had only the tokens table. Example: upgrading 1 to 3 creates the clouds table
        // here, the next check fails because oldVersion is 1, and tokens survive.
        if (oldVersion < 2){
            db.execSQL(SQL_CREATE_CLOUD_INFO_TABLE);
        }
        // Only the exact 2 to 3 step empties both tables; the clouds table already exists at
        // version 2.
        if (oldVersion == 2 && newVersion == 3){
            db.delete(TABLE_NAME_TOKENS, null, null);
            db.delete(TABLE_NAME_CLOUDS_INFO, null, null);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going from 2 or 3 down to 1 drops the clouds table, since version 1 has none; 3 to 2
        // keeps it.
        if (newVersion == 1 && oldVersion >= 2) {
            db.execSQL(SQL_DELETE_CLOUDS_INFO_TABLE);
        }
        // Every downgrade clears stored tokens. Apart from the drop above, the tables stay.
        db.delete(TABLE_NAME_TOKENS, null, null);
    }

    private SQLiteDatabase db;

    private void open() {
        // Writes below rely on getReadableDatabase giving a writable handle, which it does unless
        // the database can only open read-only.
        if (db == null || !db.isOpen()) db = getReadableDatabase();
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long addToken(Token token) {
        open();

        // Without this delete a second call for the same cloud adds a duplicate row, and getToken
        // reads whichever comes first.
        removeToken(token.getCloud_id());

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME_CLOUD_ID, token.getCloud_id());
        cv.put(COLUMN_NAME_ACCESS_TOKEN, token.getAccess_token());
        cv.put(COLUMN_NAME_EXPIRES, token.getExpires_time());
        cv.put(COLUMN_NAME_REFRESH_TOKEN, token.getRefresh_token());

        return db.insert(TABLE_NAME_TOKENS, null, cv);
    }

    /**
     * Returns rows changed; 0 means the cloud has no token row, and nothing is inserted.
     */
    public long updateToken(Token token) {
        open();

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME_ACCESS_TOKEN, token.getAccess_token());
        cv.put(COLUMN_NAME_EXPIRES, token.getExpires_time());
        // A null refresh token keeps the stored one, so an update carrying only access token and
        // expiry leaves it intact.
        if (token.getRefresh_token()!=null)
        cv.put(COLUMN_NAME_REFRESH_TOKEN, token.getRefresh_token());

        return db.update(TABLE_NAME_TOKENS,
                cv,
                COLUMN_NAME_CLOUD_ID + "=" + token.getCloud_id(),
                null);
    }

    public void removeToken(int cloud_id) {
        open();
        db.delete(TABLE_NAME_TOKENS,
                COLUMN_NAME_CLOUD_ID + "=" + cloud_id,
                null);
    }

    /**
     * Returns null for a null or empty cursor; otherwise maps the first matching row.
     */
    public Token getToken(int cloud_id) {
        Token token = null;

        open();
        Cursor c;

        String[] cols = {COLUMN_NAME_ID,
                COLUMN_NAME_CLOUD_ID,
                COLUMN_NAME_ACCESS_TOKEN,
                COLUMN_NAME_EXPIRES,
                COLUMN_NAME_REFRESH_TOKEN};

        c = db.query(TABLE_NAME_TOKENS,
                cols,
                COLUMN_NAME_CLOUD_ID + "=" + cloud_id,
                null, null, null, null);

        if (c == null) return null;
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
            c.moveToFirst();

            token = new Token();

            token.setId(c.getInt(c.getColumnIndex(COLUMN_NAME_ID)));
            token.setCloud_id(c.getInt(c.getColumnIndex(COLUMN_NAME_CLOUD_ID)));
            token.setAccess_token(c.getString(c.getColumnIndex(COLUMN_NAME_ACCESS_TOKEN)));
            token.setExpires_time(c.getLong(c.getColumnIndex(COLUMN_NAME_EXPIRES)));
            token.setRefresh_token(c.getString(c.getColumnIndex(COLUMN_NAME_REFRESH_TOKEN)));
        c.close();

        return token;
    }

    private void addCloud(ContentValues contentValues){
        open();
        db.insert(TABLE_NAME_CLOUDS_INFO, null, contentValues);
    }

    /**
     * If the update matches no row, cloud_id joins the same values and a row is inserted with NULL
     * sizes. Example: the first call for cloud 4 updates 0 rows, then inserts cloud_id 4 with its
     * folder.
     */
    public void updateCloudFolderID(int cloud_id, String folder_name){
        open();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_FOLDER, folder_name);
        if (db.update(TABLE_NAME_CLOUDS_INFO,
                contentValues,
                COLUMN_NAME_CLOUD_ID + "=" + cloud_id,
                null) == 0){
            contentValues.put(COLUMN_NAME_CLOUD_ID, cloud_id);
            addCloud(contentValues);
        }
    }

    /**
     * Same update-then-insert, but a row created here has a NULL folder.
     */
    public void updateCloudSize(int cloud_id, long total_space, long used_space){
        open();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_SPACE_TOTAL, total_space);
        contentValues.put(COLUMN_NAME_SPACE_USED, used_space);
        if (db.update(TABLE_NAME_CLOUDS_INFO,
                contentValues,
                COLUMN_NAME_CLOUD_ID + "=" + cloud_id,
                null) == 0){
            contentValues.put(COLUMN_NAME_CLOUD_ID, cloud_id);
            addCloud(contentValues);
        }
    }

    public void removeCloud(int cloud_id){
        open();
        db.delete(TABLE_NAME_CLOUDS_INFO,
                COLUMN_NAME_CLOUD_ID + "=" + cloud_id,
                null);
    }

    /**
     * Never returns null: without a row the CloudInfo holds only the id; with several, the first
     * is used.
     */
    public CloudInfo getCloudInfo(int cloud_id){
        open();
        CloudInfo info = new CloudInfo(cloud_id);
        String select = COLUMN_NAME_CLOUD_ID + "=" + cloud_id;

        Cursor cursor = db.query(TABLE_NAME_CLOUDS_INFO, null, select, null, null, null, null);
        if (cursor.moveToFirst()){
            info.setFolder(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FOLDER)));
            info.setTotal_size(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SPACE_TOTAL)));
            info.setUsed_size(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SPACE_USED)));
        }
        cursor.close();

        return info;
    }

    /**
     * One CloudInfo per row, or an empty list for an empty table.
     */
    public ArrayList<CloudInfo> getAllCloudsInfo(){
        open();
        Cursor cursor = db.query(TABLE_NAME_CLOUDS_INFO, null, null, null, null, null, null);
        ArrayList<CloudInfo> cloudsInfoList = new ArrayList<>();
        while (cursor.moveToNext()){
            CloudInfo info = new CloudInfo(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_CLOUD_ID)));
            info.setFolder(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FOLDER)));
            info.setTotal_size(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SPACE_TOTAL)));
            info.setUsed_size(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SPACE_USED)));
            cloudsInfoList.add(info);
        }
        cursor.close();
        return cloudsInfoList;
    }

    /**
     * Both deletes share one transaction; if either throws, endTransaction in finally rolls both
     * back because setTransactionSuccessful was not reached.
     */
    public void clearDB() {
        open();
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME_TOKENS, null, null);
            db.delete(TABLE_NAME_CLOUDS_INFO, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
