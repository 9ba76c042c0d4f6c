package com.garlatra.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the installed language database. Its tables are copied in from the language zip by
 * FileManager.copyZipToDatabase, so there is nothing to create or upgrade here.
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "garlatra.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables come from the language zip.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A new database arrives as a new language zip.
	}
}
