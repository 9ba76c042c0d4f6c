package com.garlatra.helpers.api;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

/**
 * A text response handler for the JSON API. Both callbacks log the answer, so subclasses call
 * through super and then handle the JSON text themselves.
 */
public class JsonTextHttpResponseHandler extends TextHttpResponseHandler {
    private static final String TAG = JsonTextHttpResponseHandler.class.getSimpleName();

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.d(TAG, String.format(Locale.ENGLISH, "onSuccess: %d %s", statusCode, responseString));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.w(TAG, String.format(Locale.ENGLISH, "onFailure: %d %s", statusCode, responseString), throwable);
    }
}
