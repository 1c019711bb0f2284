/*
 * Opens the local youwen.db at schema version 1, creating a record table of article ids with an
 * integer time, and can delete all of its rows.
 */
package com.beltania.youwen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地阅读记录库
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "youwen.db";
    private static final String TABLE_RECORD = "record";

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_RECORD + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, articleid TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void clearRecord() {
        // A null where clause deletes every row; AUTOINCREMENT ids are not reused afterwards.
        getWritableDatabase().delete(TABLE_RECORD, null, null);
    }
}
