package com.garlatra.asyncTask;

import android.content.Context;
import android.util.Log;

import com.garlatra.data.model.settings.Settings;
import com.garlatra.handlers.AsyncDatabaseResponseHandler;
import com.garlatra.helpers.FileManager;
import com.garlatra.helpers.api.DatabaseClient;

import java.io.IOException;
import java.util.Locale;

/**
 * Downloads the language zip from the database server and, when installAfterDownload is set,
 * installs it as the app's database. The zip already in storage is kept aside while this runs: it
 * is deleted once all went well and put back if any step failed.
 */
public class AsyncDownloadDatabase extends AsyncChangeDatabase {

    final boolean mInstallAfterDownload;

    public AsyncDownloadDatabase(Context context, Locale locale, int titleResId, boolean installAfterDownload,
                                 AsyncDatabaseResponseHandler handler) {
        super(context, locale, titleResId, handler);
        mInstallAfterDownload = installAfterDownload;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String langCode = mLocale.getLanguage();
        boolean keptOldZip = false;

        try {
            // An empty size means the server could not be reached or has no file for the language.
            String langFileSize = Settings.getInstance().getLangFileSize(mContext, mLocale);
            if (langFileSize.equals("")) {
                throw new IOException("No database file size for " + langCode);
            }
            if (!FileManager.hasSpaceForFile(langFileSize)) {
                throw new IOException("Not enough space for " + langFileSize + " MB");
            }

            FileManager.renameDBZipToOld(mContext, langCode);
            keptOldZip = true;

            DatabaseClient.downloadDBFile(mContext, mLocale);
            if (mInstallAfterDownload) {
                installDatabase();
            }

            FileManager.deletedDBZipOld(mContext, langCode);
            return true;
        } catch (Exception ex) {
            onError(ex);

            if (keptOldZip) {
                try {
                    FileManager.replaceDBZipToOld(mContext, langCode);
                } catch (IOException e) {
                    Log.e("AsyncDownloadDatabase", "Unable to put back the old zip of " + langCode, e);
                }
            }
            return false;
        }
    }
}
