/*
 * Opens the app's SQLite database through a nested SQLiteOpenHelper and reads the stopstatus
 * table, whose rows hold an autoincrement id and an integer stopped flag. open must run before
 * getStopStatus, because database stays null until then, and close releases the helper's
 * connection.
 */
package com.ixlavik.ssldroid.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The tunnel database: one row in stopstatus asks the tunnels to stay stopped.
 */
public class SSLDroidDbAdapter {
    private static final String DATABASE_NAME = "ssldroid.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for a database file that already exists.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_STOP_STATUS = "stopstatus";
    private final Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public SSLDroidDbAdapter(Context context) {
        this.context = context;
    }

    public SSLDroidDbAdapter open() {
        dbHelper = new DatabaseHelper(context);
        // Creates the file and runs onCreate on first use.
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public Cursor getStopStatus() {
        // Returns every row, unfiltered and unordered; the caller closes the cursor.
        return database.query(TABLE_STOP_STATUS, new String[]{"_id", "stopped"}, null, null, null, null, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE_STOP_STATUS + " (_id integer primary key autoincrement, stopped integer not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
