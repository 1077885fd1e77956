/*
 * Keeps the statistics in one SQLite database with four tables, each reached through its own
 * content URI. Each call maps the URI to a table name through sUriMatcher and passes the rest
 * straight to SQLiteDatabase, so callers write plain column selections such as "_id<=?". The
 * tables are created the first time the database file is made, with columns named like the events'
 * values.
 */
package com.zaltavia.statistics.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zaltavia.statistics.Constants;

/**
 * Stores the statistics records, one table per record type. Rows come back in "_id" order
 * unless a sort order is given; ids only grow (AUTOINCREMENT), so the uploaders can take and
 * delete a range "_id<=max".
 */
public class MyContentProvider extends ContentProvider {

    /**
     * Every content URI below is built on this authority, so it has to match the provider's
     * declared authority for resolvers to reach it.
     */
    public static final String AUTHORITY = "com.zaltavia.statistics";

    private static final String DATABASE_NAME = "statistics.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_SESSION = "session";
    private static final String TABLE_ACTIVITY = "activity";
    private static final String TABLE_APP_EVENT = "app_event";
    private static final String TABLE_ERROR_REPORT = "error_report";

    public static final Uri sContentUriSession = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SESSION);
    public static final Uri sContentUriActivity = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ACTIVITY);
    public static final Uri sContentUriAppEvent = Uri.parse("content://" + AUTHORITY + "/" + TABLE_APP_EVENT);
    public static final Uri sContentUriErrorReport = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ERROR_REPORT);

    /**
     * NO_MATCH is what match returns for any URI not added below, which getTableName turns into an
     * exception.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the bare table path is registered, so a URI with an id appended, such as the one
        // insert returns, does not match.
        sUriMatcher.addURI(AUTHORITY, TABLE_SESSION, Constants.URI.SESSION);
        sUriMatcher.addURI(AUTHORITY, TABLE_ACTIVITY, Constants.URI.ACTIVITY);
        sUriMatcher.addURI(AUTHORITY, TABLE_APP_EVENT, Constants.URI.APP_EVENT);
        sUriMatcher.addURI(AUTHORITY, TABLE_ERROR_REPORT, Constants.URI.ERROR_REPORT);
    }

    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is made here; the database file is opened or created on the first read
        // or write.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Throws IllegalArgumentException for any URI the matcher does not know, so no table is read
     * or written for it.
     */
    private String getTableName(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case Constants.URI.SESSION:
                return TABLE_SESSION;
            case Constants.URI.ACTIVITY:
                return TABLE_ACTIVITY;
            case Constants.URI.APP_EVENT:
                return TABLE_APP_EVENT;
            case Constants.URI.ERROR_REPORT:
                return TABLE_ERROR_REPORT;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        // E.g. DataManager's error lookup passes a null order and so gets the lowest matching _id
        // first.
        return db.query(getTableName(uri), projection, selection, selectionArgs, null, null,
                sortOrder == null ? "_id" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long rowId = db.insert(getTableName(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null result instead of a
        // row URI.
        return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // Returns how many rows changed; 0 when the selection matches none.
        return db.update(getTableName(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // A null selection deletes every row of the table.
        return db.delete(getTableName(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file is first created; an existing file keeps the tables it
         * has.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns follow the events' toContentValues keys.
            db.execSQL("CREATE TABLE " + TABLE_SESSION
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT,"
                    + " start_time INTEGER, duration INTEGER, is_launch INTEGER,"
                    + " interval INTEGER, is_connected INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_ACTIVITY
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, start_time INTEGER,"
                    + " duration INTEGER, session_id TEXT, refer TEXT, realtime INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_APP_EVENT
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT, event_label TEXT,"
                    + " session_id TEXT, occur_time INTEGER, para_map TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_ERROR_REPORT
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, error_time INTEGER, message TEXT,"
                    + " repeat INTEGER, short_hash_code TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
