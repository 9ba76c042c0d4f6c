/*
 * Prepares the app's content database in the background while a splash screen is shown, then
 * reports a result code to a callback. In order, it loads notifications and settings and sets up
 * file storage. It wipes the database after an app version change and copies a bundled English or
 * Chinese zip from assets when none is stored. When the server reports a newer file it downloads
 * one, keeping the previous zip aside. If no zip can be had for the current language, it falls
 * back to Chinese or English, with an alert in the non-Chinese app. Last it switches the database
 * handler to the current language and loads categories and definitions. Any exception yields -1
 * and is kept for the callback. On the UI thread, onPostExecute refreshes the locale and calls the
 * handler.
 */
package com.garlatra.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.garlatra.R;
import com.garlatra.data.model.DataModel;
import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.handlers.DBHandler;
import com.garlatra.helpers.DebugHelper;
import com.garlatra.helpers.FileManager;
import com.garlatra.helpers.api.DatabaseClient;
import com.garlatra.helpers.notifications.NotificationHelper;
import com.garlatra.helpers.utility.AndroidUtil;

import java.io.IOException;
import java.util.Locale;

public class AsyncSplashDatabaseLoading extends AsyncTask<Void, Integer, Integer> {

    /**
     * When false, the whole download and fallback block is skipped and the task only installs
     * whatever database is already stored.
     */
    boolean mDownloadDatabase = true;

    /**
     * The activity is used only for UI work (dialogs, view lookup, runOnUiThread); the application
     * context below serves file and settings calls.
     */
    final Activity mActivity;
    final Context mContext;
    final AsyncSplashDatabaseLoadingHandler mHandler;
    DebugHelper mDbug;
    /**
     * Exception that ended doInBackground, or null when it finished; handed to the callback with
     * the result code.
     */
    Exception mEx;

    public AsyncSplashDatabaseLoading(Activity activity, AsyncSplashDatabaseLoadingHandler handler) {
        super();
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mHandler = handler;
        mDbug = new DebugHelper(activity, false);
        mEx = null;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // 1 means success; the outer catch replaces it with -1 on any exception.
        Integer result = 1;

        try {
            synchronized (this) {
                NotificationHelper.loadNotifications(mContext);

                mDbug.showToastText("SplashViewTask:doInBackground - Started");

                final Settings settings = Settings.getInstance();
                mDbug.showToastText("SplashViewTask:doInBackground - Settings Loaded");

                FileManager.setup();
                settings.loadLocalVersions(mContext);
                mDbug.showToastText("SplashViewTask:doInBackground - Downloaded DB Versions");

                // The new-version check has to run before updateLastVersionCode records the
                // current version, so the database is deleted only on the first launch after an
                // update.
                if (settings.isNewVersion(mContext)) {
                    DBHandler.getInstance().deleteDatabase(mContext);
                }
                settings.updateLastVersionCode(mContext);

                // defaulting to English because there are no localized database files currently downloaded
                if (!AppSettings.isChineseApp(mContext) && settings.getCurrentLangCode().startsWith("en")
                        && !FileManager.doesDBZipFileExist(mContext, "en")) {
                    defaultToLanguage("en", false);
                }
                // defaulting to Chinese because there are no localized database files currently downloaded
                else if (AppSettings.isChineseApp(mContext) && settings.getCurrentLangCode().startsWith("zh")
                        && !FileManager.doesDBZipFileExist(mContext, "zh")) {
                    defaultToLanguage("zh", false);
                }

                if (mDownloadDatabase) {

                    // Short-circuits, so versions are fetched only with a network, and the else
                    // branch below runs both when offline and when fetching versions fails.
                    if(AndroidUtil.isNetworkAvailable(mContext) && DatabaseClient.downloadOnlineDBVersions(mContext, settings.getCurrentLangCode())) {

                        // a newer database file is available for the current language
                        if (settings.hasDBFileUpdate(settings.getCurrentLangCode())) {

                            try {
                                Log.i("MainActivity.SplashViewTask.doInBackground()",
                                        "Updating database from server to local storage!");

                                mDbug.showToastText("SplashViewTask:doInBackground - Updating DB from server to local storage..");

                                String langFileSize = DatabaseClient.getLangFileSize(mContext, settings.getCurrentLangLocale());

                                // An empty size is treated as a download failure and sent to the
                                // catch, before the stored zip is touched.
                                if(langFileSize.equals(""))
                                {
                                    throw new Exception();
                                }

                                // The zip in use is kept aside until the new one is whole.
                                FileManager.renameDBZipToOld(mContext, settings.getCurrentLangCode());
                                DatabaseClient.downloadDBFile(mContext, settings.getCurrentLangLocale());
                                FileManager.deletedDBZipOld(mContext, settings.getCurrentLangCode());
                                mDbug.showToastText("SplashViewTask:doInBackground - DB Downloaded.");

                                mDbug.showToastText("SplashViewTask:doInBackground - Installing...");
                            } catch (Exception ex) {
                                // Any download failure lands here. A zip for the current language
                                // that was in use is put back, and then no fallback happens.
                                Crashlytics.logException(ex);
                                // Restores whatever zip was renamed aside. If the failure came
                                // before the rename, nothing was moved.
                                FileManager.replaceDBZipToOld(mContext, settings.getCurrentLangCode());

                                // we dont have a database to use at all, defaulting to English or Chinese
                                if (!FileManager.doesDBZipFileExist(mContext, settings.getCurrentLangCode()))
                                {
                                    // The Chinese app falls back to Chinese silently, while the
                                    // other path tells the user and falls back to English.
                                    if(AppSettings.isChineseApp(mContext))
                                    {
                                        defaultToLanguage("zh", true);
                                    }
                                    else
                                    {
                                        // we can't complete downloading the database due probably to no internet connectivity
                                        final String message = String.format(
                                                mContext.getString(R.string.unable_to_download), settings.getCurrentLangAsEnglish(), settings.getCurrentLangCode());

                                        // doInBackground runs on a worker thread, so the dialog is
                                        // posted to the UI thread, and the task carries on without
                                        // waiting for it to be dismissed.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                builder.setMessage(message)
                                                        .setNegativeButton(R.string.continue_button, null);
                                                builder.create().show();
                                            }
                                        });

                                        // Passing true forces the current locale to English, so
                                        // the install that follows looks for the English database.
                                        defaultToLanguage("en", true);
                                    }
                                }

                                ex.printStackTrace();
                            }
                        } // if the database is a new file
                    } // if the network is available

                    else {
                        // we don't have a database to use at all, defaulting to English or Chinese
                        if (!FileManager.doesDBZipFileExist(mContext, settings.getCurrentLangCode())) {
                            if(AppSettings.isChineseApp(mContext))
                            {
                                defaultToLanguage("zh", true);
                            }
                            else {
                                // we can't complete downloading the database due probably to no internet connectivity
                                final String message = String.format(
                                        mContext.getString(R.string.unable_to_download), settings.getCurrentLangAsEnglish(), settings.getCurrentLangCode());

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                        builder.setMessage(message)
                                                .setNegativeButton(R.string.continue_button, null);
                                        builder.create().show();
                                    }
                                });

                                defaultToLanguage("en", true);
                            }
                        }
                    } // if the network is not available

                } // if we have to download the database


                // we expect the current database to be installed here,
                // if it is not here then there is a problem
                boolean didInstall = installDatabaseForCurrentLocale();

                // Sends an install failure to the outer catch, so the categories and definitions
                // below load only from an installed database.
                if(!didInstall)
                    throw new Exception("Database failed to install.");

                mDbug.showToastText("SplashViewTask:doInBackground - DB installed.");

                DataModel.getInstance().loadCategories(mContext);

                DataModel.getInstance().loadDefinitions(mContext);

                mDbug.showToastText("SplashViewTask:doInBackground - Loading complete.");
            } // synchronized


        } catch (Exception ex) {
            Crashlytics.logException(ex);

            mEx = ex;

            result = -1;
            Log.e("SplashViewTask", ex.getMessage(), ex);

            mDbug.showToastText("SplashViewTask:Exception - " + ex.getMessage());
        }

        return result;
    }


    @Override
    protected void onPostExecute(Integer result) {
        mDbug.showToastText("SplashViewTask:onPostExecute - Started");
        Settings.getInstance().updateLocale(mContext);
        if (mHandler != null)
            mHandler.onPostExecute(result, mEx);
        mDbug.showToastText("SplashViewTask:onPostExecute - Complete");
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Shows the step on the splash screen that started this task.
        TextView progressText = (TextView) mActivity.findViewById(R.id.splash_progress_text);
        // progress[0] is one of the PROGRESS_ codes; in this class only PROGRESS_INSTALL_LANGUAGE
        // is published.
        progressText.setText(getMessageForProgress(progress[0]));
    }

    //************************************************************//
    //************************** HELPERS *************************//
    //************************************************************//

    private boolean installDatabaseForCurrentLocale() {
        // Returns false without other effects when the handler cannot switch; on success it
        // records the installed version for the current language code.
        boolean didInstall = false;

        mDbug.showToastText("installDatabaseForCurrentLocale - Start");

        // try to use the existing database
        if (DBHandler.getInstance().changeDatabase(mActivity, Settings.getInstance().getCurrentLangCode()))
        {
            mDbug.showToastText("changed database, updating current version.");

            Settings.getInstance().updateDbCurrentVersion(Settings.getInstance().getCurrentLangCode());
            didInstall = true;
        }

        return didInstall;
    }

    /**
     * When shouldForceLocale is false, the caller has already checked that the current language
     * starts with langCode, so the locale is left alone. A zip is copied from assets only if none
     * is stored, which keeps a previously downloaded file. A failed switch is only logged here;
     * the install check in doInBackground turns it into an error.
     */
    private void defaultToLanguage(String langCode, boolean shouldForceLocale) throws IOException
    {
        Log.e("AsyncSplashDatabaseLoading", "Defaulting to locale " + langCode );
        if(shouldForceLocale)
            Settings.getInstance().setCurrentLangLocale(new Locale(langCode));

        Log.i("MainActivity.SplashViewTask.doInBackground()",
                "Transferring database from assets to storage!");

        mDbug.showToastText("SplashViewTask:doInBackground - No DB and on English or Chinese");

        // Called from the worker thread; AsyncTask delivers it to onProgressUpdate on the UI
        // thread.
        publishProgress(PROGRESS_INSTALL_LANGUAGE);

        if(!FileManager.doesDBZipFileExist(mContext, langCode)) {
            Log.i("MainActivity.SplashViewTask.doInBackground()",
                    "Transferring from assets...");

            mDbug.showToastText("SplashViewTask:doInBackground - Transfering from assets...");

            FileManager.transferDBZipToStorageFromAssets(mContext, langCode);
        }

        Log.i("MainActivity.SplashViewTask.doInBackground()",
                "Changing database...");

        mDbug.showToastText("SplashViewTask:doInBackground - Changing database...");

        boolean didInstall = installDatabaseForCurrentLocale();
        if(!didInstall)
        {
            Log.i("MainActivity.SplashViewTask.doInBackground()",
                    "Changing database FAILED, downloading and installing...");

            mDbug.showToastText("SplashViewTask:doInBackground - Changing database FAILED!");
        }
    }

    //************************************************************//
    //************************ CALLBACKS **************************//
    //************************************************************//

    public static interface AsyncSplashDatabaseLoadingHandler {
        /**
         * resultCode is 1 with a null exception on success, or -1 with the exception that stopped
         * the task.
         */
        public void onPostExecute(int resultCode, Exception ex);
    }

    //************************************************************//
    //******************** PROGRESS TEXT *************************//
    //************************************************************//



    private static final int PROGRESS_CREATE_FILE_MANAGER = 0;
    /**
     * Step codes passed to publishProgress and turned into splash text by getMessageForProgress.
     */
    private static final int PROGRESS_CONNECT_CLIENT = 5;
    private static final int PROGRESS_LOAD_SETTINGS = 10;
    private static final int PROGRESS_DOWNLOAD_LANGUAGE = 20;
    private static final int PROGRESS_INSTALL_LANGUAGE = 50;
    private static final int PROGRESS_LOAD_CATEGORIES = 80;
    private static final int PROGRESS_LOAD_DEFINITIONS = 95;
    private static final int PROGRESS_COMPLETE = 100;

    /**
     * A code with no case, such as PROGRESS_COMPLETE (100), gives an empty string, which clears
     * the splash text.
     */
    private String getMessageForProgress(int progress) {
        String message = "";

        switch (progress) {
            case PROGRESS_CREATE_FILE_MANAGER:
                message = mActivity.getResources().getString(R.string.main_create_file_manager);
                break;
            case PROGRESS_CONNECT_CLIENT:
                message = mActivity.getResources().getString(R.string.main_connect_client);
                break;
            case PROGRESS_LOAD_SETTINGS:
                message = mActivity.getResources().getString(R.string.main_loading_settings);
                break;
            case PROGRESS_DOWNLOAD_LANGUAGE:
                message = mActivity.getResources().getString(R.string.main_downloading_language);
                break;
            case PROGRESS_INSTALL_LANGUAGE:
                message = mActivity.getResources().getString(R.string.main_installing_language);
                break;
            case PROGRESS_LOAD_CATEGORIES:
                message = mActivity.getResources().getString(R.string.main_loading_categories);
                break;

            case PROGRESS_LOAD_DEFINITIONS:
                message = mActivity.getResources().getString(R.string.main_loading_definitions);
                break;
        }

        return message;
    }
}
