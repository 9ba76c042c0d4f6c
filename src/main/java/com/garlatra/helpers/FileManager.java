/*
 * Manages the per-language zipped database copies and turns one into the app's SQLite file. Each
 * call checks whether external storage is mounted and then uses either a fixed folder under the
 * external storage directory or the app's private files, so a change in mount state between calls
 * switches locations. A zip reaches storage from a download stream or from the bundled assets, and
 * it can be renamed to an old name and restored. copyZipToDatabase extracts the zip's first entry
 * over the database file that DBHandler opens. Space checks report free megabytes on the same
 * location.
 */
package com.garlatra.helpers;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.data.model.settings.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.GregorianCalendar;
import java.util.zip.ZipInputStream;

public class FileManager{

	// Passages JSON path.
	public final static String PATH_PASSAGES_JSON  					= "JSON/bible_%s.json";
	public final static String PATH_PASSAGES_JOURNAL_ZIP  			= "DB/garlatra_journal.zip";
	/**
	 * Asset path filled with the lower-cased language code, unlike the stored names, which use
	 * Settings.languageToEnglish.
	 */
	public final static String PATH_PASSAGES_DB_ZIP  				= "DB/garlatra_db_%s.zip";

	public final static String PATH_DEFINITIONS_JSON  				= "JSON/definitions.json";
	public final static String PATH_CATEGORIES_JSON  				= "JSON/articles.json";
	public final static String PATH_MASTER_DB_CREATOR  				= "DBFiles/Create_And_Insert_%s.txt";
	public final static String CHURCH_LIST_JSON_PATH  				= "ChurchList/";
	public final static String CHURCH_LIST_JSON_NAME  				= "garlatra_church_list.json";
	public final static String CHURCH_LIST_JSON_NAME_OLD  			= "garlatra_church_list_old.json";
	
	/**
	 * Stored zip names, filled with the English name of the language; the _old name holds the
	 * previous copy during a swap.
	 */
	public  final static String DB_ZIP_FILE_NAME  					= "garlatra_db_%s.zip";
	public  final static String DB_ZIP_FILE_NAME_OLD  				= "garlatra_db_%s_old.zip";

	/**
	 * Creates the external zip folder when storage is mounted; getSpaceRemaining runs StatFs on
	 * that folder.
	 */
	public static void setup(){
		if(isExternalAvailable()){
			File filePath_db;

			filePath_db = new File(getExternalDbZipPath());
			if(!filePath_db.exists()){
				filePath_db.mkdirs();
			}
		}
	}
	
	public static boolean doesDBZipFileExist(Context context, String langCode){
		boolean doesDBFileExist;
		if(isExternalAvailable()){
			doesDBFileExist =  new File(getExternalDbZipPath() + getDbZipFileName(langCode)).exists();
		} else {
			doesDBFileExist =  context.getFileStreamPath(getDbZipFileName(langCode)).exists();
		}
		return doesDBFileExist;
	}
	private static boolean isExternalAvailable(){

		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private static String getExternalDbZipPath(){
		return Environment.getExternalStorageDirectory() + "/Android/data/com.garlatra/database_zips/";
	}
	
	private static String getDbZipFileName(String langCode){
		return String.format(DB_ZIP_FILE_NAME, Settings.languageToEnglish(langCode));
	}
	
	private static String getDbZipFileNameOld(String langCode){
		return String.format(DB_ZIP_FILE_NAME_OLD, Settings.languageToEnglish(langCode));
	}
	
	public static void renameDBZipToOld(Context context, String langCode) throws IOException{
		// Does nothing when the current zip is missing, so no old copy is made.
		if(doesDBZipFileExist(context, langCode)){
			File dbZipCurrent;
			File dbZipToOld;
			if(isExternalAvailable()){
				dbZipCurrent = new File(getExternalDbZipPath() + getDbZipFileName(langCode));
				dbZipToOld = new File(getExternalDbZipPath() + getDbZipFileNameOld(langCode));
			} else {
				// In private storage an empty old file is created first, then the current zip is
				// renamed onto it.
				FileOutputStream outputStream = context.openFileOutput(getDbZipFileNameOld(langCode), Context.MODE_PRIVATE);
				outputStream.close();
				dbZipCurrent = context.getFileStreamPath(getDbZipFileName(langCode));
				dbZipToOld = context.getFileStreamPath(getDbZipFileNameOld(langCode));
			}
			dbZipCurrent.renameTo(dbZipToOld);
		}
	}

	
	/**
	 * Moves the old copy back to the current name, without first checking that it exists.
	 */
	public static void replaceDBZipToOld(Context context, String langCode) throws IOException{
		File dbZipToCurrent;
		File dbZipFromOld;
		if(isExternalAvailable()){
			dbZipToCurrent = new File(getExternalDbZipPath() + getDbZipFileName(langCode));
			dbZipFromOld = new File(getExternalDbZipPath() + getDbZipFileNameOld(langCode));
		} else {
			dbZipToCurrent = context.getFileStreamPath(getDbZipFileName(langCode));
			dbZipFromOld = context.getFileStreamPath(getDbZipFileNameOld(langCode));
		}
		dbZipFromOld.renameTo(dbZipToCurrent);
	}
	
	public static boolean hasSpaceForFile(String mbSize){
		// Returns false when Validation.isDecimal rejects the text.
		if(!Validation.isDecimal(mbSize)){return false;}
		float fileSize = Float.valueOf(mbSize);
		return hasSpaceForFile(fileSize);
	}
	public static boolean hasSpaceForFile(float mbSize){
		float space = getSpaceRemaining();
		// Strictly greater, so 12.5 MB needed with exactly 12.5 MB free returns false.
		return space > mbSize;
	}

	@SuppressWarnings("deprecation")
	private static float getSpaceRemaining() {
		File path;
		if(isExternalAvailable()){
			path = new File(getExternalDbZipPath());
		} else {
			path = Environment.getDataDirectory();
		}
		StatFs stat = new StatFs(path.getPath());
		long blockSize;
		long availableBlocks;
		availableBlocks = stat.getAvailableBlocks();
		blockSize = stat.getBlockSize();
		// Bytes divided by 1048576 give megabytes, so 25600 free blocks of 4096 bytes are
		// 104857600 bytes, or 100 MB. The product is computed as a long before the float division.
		float sizeInMb = (availableBlocks * blockSize)/1048576f;
		return sizeInMb;
	}
	
	public static void saveDBFromStream(Context context, InputStream inputStream, String langCode) throws IOException{
		FileOutputStream outputStream;
		if(isExternalAvailable()){
			File file = new File(getExternalDbZipPath() + getDbZipFileName(langCode));
			outputStream = new FileOutputStream(file);
		} else {
			outputStream = context.openFileOutput(getDbZipFileName(langCode), Context.MODE_PRIVATE);
		}
		// Overwrites any current zip; copyFile closes both streams, including the caller's input.
		copyFile(inputStream, outputStream);
		outputStream.close();
	}

	public static void deletedDBZip(Context context, String langCode){
		if(isExternalAvailable()){
			new File(getExternalDbZipPath() + getDbZipFileName(langCode)).delete();
		} else {
			context.getFileStreamPath(getDbZipFileName(langCode)).delete();
		}

		// Also resets the recorded version for this language to 0; Settings.save is not called
		// here.
		Settings.getInstance().updateDbCurrentVersion(langCode, 0);
	}
	
	public static void deletedDBZipOld(Context context, String langCode){
		if(isExternalAvailable()){
			new File(getExternalDbZipPath() + getDbZipFileNameOld(langCode)).delete();
		} else {
			context.getFileStreamPath(getDbZipFileNameOld(langCode)).delete();
		}
	}
	
	public static void transferDBZipToStorageFromAssets(Context context, String langCode) throws IOException{

		Log.i("transferDBZipToStorageFromAssets()", "transfering DB from assets...");

		// Opens the bundled zip using the lower-cased language code and stores it under the
		// English-named file.
		InputStream garlatra_db_is = context.getAssets().open(String.format(FileManager.PATH_PASSAGES_DB_ZIP, langCode.toLowerCase()));
		FileManager.saveDBFromStream(context, garlatra_db_is, langCode);

		if(!AppSettings.isChineseApp(context)) {
			// Records a fixed built-in timestamp in milliseconds as the database version, a
			// different one when isChineseApp is true; GregorianCalendar months count from zero.
			// The settings are then saved.
			Settings.getInstance().updateDbCurrentVersion(langCode, new GregorianCalendar(2015,10,22,13,0).getTime().getTime());
		}else{
			Settings.getInstance().updateDbCurrentVersion(langCode, new GregorianCalendar(2016,9,12,13,0).getTime().getTime());
		}
		Settings.getInstance().save(context);
	}

	public static ZipInputStream getDBZipInputStream(Context context, String langCode) throws IOException{
		
		InputStream garlatra_db_is;
		if(isExternalAvailable()){
			File file = new File(getExternalDbZipPath() + getDbZipFileName(langCode));
			garlatra_db_is = new FileInputStream(file);
		} else {
			garlatra_db_is = context.openFileInput(getDbZipFileName(langCode));
		}

		Log.i("FileManager.getDBZipInputStream()", String.format("Getting zip input stream to %s", String.format(FileManager.PATH_PASSAGES_DB_ZIP, Settings.getInstance().getCurrentLangAsEnglish())));

		ZipInputStream garlatra_db_zip = new ZipInputStream(garlatra_db_is);
		try {
			// Positions the stream on the first entry so reads return that entry's uncompressed
			// bytes, and closes the stream before rethrowing on failure. With no entries, reads
			// return end of stream at once.
			garlatra_db_zip.getNextEntry();
		} catch (IOException e) {
			garlatra_db_zip.close();
			throw e;
		}

		return garlatra_db_zip;
	}
	
	/**
	 * Any open DBHandler connection should be closed first, as changeDatabase does, because the
	 * database file is overwritten.
	 */
	public static void copyZipToDatabase(Context context, String langCode) throws IOException{
		Log.i("FileManager.copyZipToDatabase()", String.format("Grabbing %s.", getDbZipFileName(langCode)));

		ZipInputStream garlatra_db_zip = getDBZipInputStream(context, langCode);

		Log.i("FileManager.copyZipToDatabase()", "Openning connection to passages db in data.");

		OutputStream dbToPopulate;
		try {
			// FileOutputStream truncates the existing database file, so an archive with no entries
			// leaves it empty.
			dbToPopulate = new FileOutputStream(context.getDatabasePath(DBHelper.DATABASE_NAME));
		} catch (IOException e) {
			// Closes the zip so its file handle is not left open when the output cannot be
			// created.
			garlatra_db_zip.close();
			throw e;
		}

		Log.i("FileManager.copyZipToDatabase()", "Copying passages to db file.");
		FileManager.copyFile(garlatra_db_zip, dbToPopulate);

		Log.i("FileManager.copyZipToDatabase()", "Closing db streams.");
		// Both streams were already closed by copyFile; a second close has no further effect.
		garlatra_db_zip.close();
		dbToPopulate.close();

	}
	
	private static String convertStreamToString(InputStream is) throws Exception {
		// Decodes bytes as ISO-8859-1 and appends a newline after every line, including the last.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or less, and closes both streams through
	 * closeStream whether or not the copy fails. A SocketTimeoutException is rethrown unchanged to
	 * the caller.
	 */
	private static void copyFile(InputStream fromFile, OutputStream toFile) throws IOException, SocketTimeoutException {
		byte[] buf = new byte[1024];
		int i = 0;
		try{
			while ((i = fromFile.read(buf)) > 0) {
				toFile.write(buf, 0, i);
			}
		}catch(SocketTimeoutException e){
			throw e;
		} finally { 
			closeStream(toFile, fromFile);
		}
	}

	// Flushes and closes the output, then always closes the input, even if the output fails.
	private static void closeStream(OutputStream toFile, InputStream fromFile)
			throws IOException {
		try{
			if(toFile != null){
				try{
					toFile.flush();
				}finally{
					toFile.close();
				}
			}
		}finally{
			if(fromFile != null) {
				fromFile.close();
			}
		}
	}
}
