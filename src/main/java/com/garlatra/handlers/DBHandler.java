/*
 * Wraps the app's single SQLite database behind a lazily created shared handler that opens a
 * writable connection on demand and hands out cursors, inserts and deletes. Read methods take a
 * Context so openDBConnection can build the helper and reopen the connection. Insert, exec and
 * delete use the current connection directly and need an earlier open. changeDatabase closes the
 * connection, has FileManager overwrite the database file with the chosen language's zipped copy,
 * reopens it and confirms the Passages table is present. The lookup methods build fixed SELECT
 * statements for verses, writer names and chapter or verse counts, returning null, empty text or
 * zero when no row matches.
 */
package com.garlatra.handlers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.garlatra.data.model.settings.Settings;
import com.garlatra.helpers.DBHelper;
import com.garlatra.helpers.DebugHelper;
import com.garlatra.helpers.FileManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DBHandler {

	/**
	 * Holds the shared handler; closeDBConnection sets it back to null, so the next getInstance
	 * call builds a fresh handler with no helper or connection.
	 */
	private static DBHandler mInstance = null;

	public static DBHandler getInstance(){
		if(mInstance == null){
			mInstance = new DBHandler();
		}

		return mInstance;
	}


	private SQLiteDatabase mDBConnection;
	private DBHelper mDBHelper;
	public static final String AUTHORITY = "com.garlatra";

	/**
	 * Builds the helper once with the first Context given, then opens a writable connection only
	 * when none is open. A SQLiteException is printed and swallowed, so callers must check the
	 * returned flag, which is true only for an open connection.
	 */
	public boolean openDBConnection(Context context) {
		if(mDBHelper == null) {
			mDBHelper = new DBHelper(context);
		} 
		if(mDBConnection == null || !mDBConnection.isOpen()) {
			try {
				mDBConnection = mDBHelper.getWritableDatabase();		
			} catch(SQLiteException sqliteException) {
				System.out.println(sqliteException.toString());
			}	
		}
		return mDBConnection != null && mDBConnection.isOpen();
	}


	public void closeDBConnection() {
		Log.i("DBHandler", "Closing Database");
		if(mDBConnection != null && mDBConnection.isOpen()){
			mDBConnection.close();
			// Only reached when a connection was open; afterwards getInstance returns a new
			// handler, while this object keeps its closed connection until openDBConnection
			// reopens it.
			mInstance = null;
		}
	}

	public boolean deleteDatabase(Context context){
		// The connection is closed before Context.deleteDatabase removes the file; the result is
		// whether the database was deleted.
		closeDBConnection();
		return context.deleteDatabase(DBHelper.DATABASE_NAME);
	}

	public boolean databaseExists(Context context){
		// True only when a connection opens and the Passages table is found.
		return openDBConnection(context) && tablesExist(context);
	}

	public boolean changeDatabase(Context context, String language){
		// Passes a null Activity to the full overload, which hands it on to DebugHelper.
		return changeDatabase(null, context, language);
	}
	/**
	 *	This function will change the db in app to the language that is passed in.
	 * 	@param context
	 * 			- Context of caller.
	 * 	@param language
	 * 			- Language to copy over.
	 * 	@return
	 * 			- Returns true if the transfer is successful, false otherwise.
	 */
	public boolean changeDatabase(Activity activity, Context context, String language){
		// Stays false unless the Passages table is found after the copy; an IOException from
		// copying also leaves it false, while other exceptions propagate.
		boolean success = false;

		DebugHelper dbug = new DebugHelper(activity);

		Log.i("DBHandler.changeDatabase()", "Creating Database.");
		dbug.showToastText("DBHandler:changeDatabase - changing db");

		try {
			// The connection must be closed before the database file is overwritten by the copy
			// below.
			DBHandler.getInstance().closeDBConnection();

			dbug.showToastText("DBHandler:changeDatabase - Copying zip to database");
			FileManager.copyZipToDatabase(context, language);

			dbug.showToastText("DBHandler:changeDatabase - Opening DB connection");
			DBHandler.getInstance().openDBConnection(context);

			if(DBHandler.getInstance().tablesExist(context)){
				dbug.showToastText("DBHandler:changeDatabase - Table exists");
				Log.i("DBHandler.changeDatabase()", "Successfully transferred database to sqlite! Current Version: " + language + " " + Settings.getInstance().getCurrentDBVersion(language));
				success = true;
			} else {
				dbug.showToastText("DBHandler:changeDatabase - Table does not exists");
				Log.e("DBHandler.changeDatabase()", "Failed to copy over database!");
			}
		} catch (IOException ioException) {
			Log.e("DBHandler.changeDatabase() IOException", ioException.toString());
			ioException.printStackTrace();
		}

		return success;
	}

	/**
	 * Checks sqlite_master for a table named Passages, the table the verse lookup reads; a null
	 * cursor from a failed open counts as absent.
	 */
	public boolean tablesExist(Context context){
		openDBConnection(context);
		Cursor cursor = rawQuery(context, "SELECT DISTINCT tbl_name FROM sqlite_master where tbl_name = 'Passages'");
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}

		return false;
	}
	public void insert(List<ContentValues> contentValues, String tableName) {
		// Drops null entries from the caller's list in place before inserting.
		contentValues.removeAll(Collections.singletonList(null));
		for(ContentValues contentValue : contentValues) {
			insert(contentValue, tableName);
		}
	}

	public void insert(ContentValues contentValue, String tableName) {
		// CONFLICT_REPLACE deletes any existing row that collides on a unique or primary key and
		// inserts the new one; the connection must already be open.
		mDBConnection.insertWithOnConflict(tableName, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE);		
	}

	public Cursor query(Context context, String tableName) {	
		return query(context, tableName, null, null, null, null, null, null);
	}

	public Cursor query(Context context, String tableName, String selection) {	
		return query(context, tableName, null, selection, null, null, null, null);
	}

	public Cursor query(Context context, String tableName, String selection, String[] selectionArgs) { 
		return query(context, tableName, null, selection, selectionArgs, null, null, null);
	}

	public Cursor query(Context context, String tableName, String[] columns, String selection) {
		return query(context, tableName, columns, selection, null, null, null, null);
	}

	/**
	 * Two String arguments after the table name resolve to this orderBy overload, not to the ones
	 * taking selectionArgs or columns.
	 */
	public Cursor query(Context context, String tableName, String selection, String orderBy) {
		return query(context, tableName, null, selection, null, null, null, orderBy );
	}

	public Cursor query(Context context, String tableName, 
			String[] columns,  String selection,
			String[] selectionArgs, String groupBy, 
			String having, String orderBy) {

		Cursor cursor = null;

		// Returns null when the connection cannot be opened, so callers must check for null.
		if(openDBConnection(context)) {			

			cursor = mDBConnection.query(
					tableName, 
					columns, 
					selection,
					selectionArgs, 
					groupBy,
					having,
					orderBy);
		}

		return cursor;			
	}

	public Cursor rawQuery(Context context, String rawQuery){
		Log.i("DBHandler.rawQuery", "Running Query: " + rawQuery);
		Cursor cursor = null;

		// Runs the statement without bind arguments, so any values must already be embedded in the
		// text.
		if(openDBConnection(context)){
			cursor = mDBConnection.rawQuery(rawQuery, null);
		}

		return cursor;
	}

	public void exec(String query){
		// Uses the current connection without opening it first, as do both delete overloads.
		mDBConnection.execSQL(query);
	}

	public void delete(String tableName) {
		delete(tableName, null, null);
	}

	public void delete(String tableName, String whereClause, String[] whereArgs) {
		mDBConnection.delete(tableName, whereClause, whereArgs);
	}

	public String getStrippedVerse(Context context, int bookId, int chapterId, int verseId){
		String verse = null;

		// bookId is matched against the writerId column; Locale.ENGLISH keeps the integers in
		// ASCII digits.
		String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = %d AND %s = %d AND %s = %d LIMIT 1", 
				"content", "Passages",
				"writerId", bookId,
				"chapterId", chapterId,
				"verseId", verseId);

		Cursor cursor = rawQuery(context, query);


		if(cursor.moveToFirst()){
			verse = cursor.getString(0);

			// Anchor elements become a single space, and paragraphs whose class begins with
			// ignoreSpanWrappingElement are removed along with their contents.
			verse = verse.replaceAll("<a.*?</a>", " ")
					.replaceAll("<p class=\"ignoreSpanWrappingElement.*?</p>", "");

			// For verseId 3 this is the span of class vn whose ref and text are both 3, marking
			// where the verse text begins.
			String verseSpan = String.format(Locale.ENGLISH, "<span class=\"vn\" ref=\"%d\">%d</span>", verseId, verseId);

			// Remove everything before the verseSpan in the String
			verse = verse.substring(verse.indexOf(verseSpan) + verseSpan.length());
			// If that span is missing, indexOf gives -1 and the cut above starts at
			// verseSpan.length() minus one instead.
			StringBuilder resultingVerse = new StringBuilder();
			boolean isInsideHtmlTag = false;
			// Drops every character from each opening angle bracket through the next closing one,
			// keeping only text outside tags, so a bold tag around In followed by ' the' becomes
			// 'In the'.
			for(int stringIndex = 0; stringIndex < verse.length(); stringIndex++){

				final char charAtI = verse.charAt(stringIndex);

				if(charAtI == '<')
					isInsideHtmlTag = true;

				else if(charAtI == '>')
					isInsideHtmlTag = false;

				else if(!isInsideHtmlTag)
					resultingVerse.append(charAtI);
			}
			verse = resultingVerse.toString();
		}
		// The cursor is closed whether or not a row matched; with no row the result stays null.
		cursor.close();

		return verse;
	}

	public String getBookName(Context context, int bookID){
		// Stays empty when no Writers row has this writerId.
		String bookName = "";

		String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = %d LIMIT 1", 
				"writerName", "Writers", "writerId", bookID);

		Cursor cursor = rawQuery(context, query);

		if(cursor.moveToFirst()){
			bookName = cursor.getString(0);
		}
		cursor.close();

		return bookName;
	}

	public int getChapterCount(Context context, int bookId){
		int chapterCount = 0;

		// Reads chapterCount from the same Writers row; the result is 0 when none matches.
		String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = %d LIMIT 1", 
				"chapterCount", "Writers", "writerId", bookId);

		Cursor cursor = rawQuery(context, query);

		if(cursor.moveToFirst()){
			chapterCount = cursor.getInt(0);
		}
		cursor.close();

		return chapterCount;
	}
	public int getVerseCount(Context context, int bookId, int chapterId){
		int verseCount = 0;

		// VerseCounts is keyed by writerId and chapterId; the result is 0 when no row matches.
		String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = %d AND %s = %d LIMIT 1", 
				"verseCount", "VerseCounts", 
				"writerId", bookId,
				"chapterId", chapterId);

		Cursor cursor = rawQuery(context, query);

		if(cursor.moveToFirst()){
			verseCount = cursor.getInt(0);
		}
		cursor.close();

		return verseCount;
	}
}
