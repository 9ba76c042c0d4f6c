package com.garlatra.asyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.handlers.AsyncDatabaseResponseHandler;
import com.garlatra.handlers.DBHandler;

import java.io.IOException;
import java.util.Locale;

/**
 * Installs the language zip already in storage as the app's database, on a worker thread, under a
 * progress dialog titled titleResId. The handler hears whether it worked.
 */
public class AsyncChangeDatabase extends AsyncTask<Void, Void, Boolean> {

    final Context mContext;
    final Locale mLocale;
    final int mTitleResId;
    final AsyncDatabaseResponseHandler mHandler;
    ProgressDialog mProgressDialog;
    Exception mEx;

    /**
     * The context shows the progress dialog, so it must be an activity.
     */
    public AsyncChangeDatabase(Context context, Locale locale, int titleResId, AsyncDatabaseResponseHandler handler) {
        super();
        mContext = context;
        mLocale = locale;
        mTitleResId = titleResId;
        mHandler = handler;
        mEx = null;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(mTitleResId);
        mProgressDialog.setMessage(Settings.getListFormatFor(mLocale));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            installDatabase();
            return true;
        } catch (Exception ex) {
            onError(ex);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean didSucceed) {
        mProgressDialog.dismiss();
        if (didSucceed) {
            mHandler.onSuccess();
        } else {
            mHandler.onFailure(mEx);
        }
    }

    //************************************************************//
    //************************** HELPERS *************************//
    //************************************************************//

    /**
     * Copies the stored zip of the language into the app's database.
     */
    void installDatabase() throws IOException {
        if (!DBHandler.getInstance().changeDatabase(mContext, mLocale.getLanguage())) {
            throw new IOException("Database failed to install: " + mLocale.getLanguage());
        }
    }

    /**
     * Kept for onPostExecute, which hands it to the handler.
     */
    void onError(Exception ex) {
        Crashlytics.logException(ex);
        mEx = ex;
        Log.e(getClass().getSimpleName(), String.valueOf(ex.getMessage()), ex);
    }
}
