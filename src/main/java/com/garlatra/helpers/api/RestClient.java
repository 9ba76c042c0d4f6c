/*
 * Sends asynchronous HTTP requests through one static AsyncHttpClient shared by every RestClient,
 * while each instance keeps its own base URL for resolving relative paths. setUpClient must run
 * before any instance method, because those methods call the static client directly. Timeouts,
 * auth or headers set on the shared client apply to all instances. Each request checks the base
 * URL, logs, joins the URL and hands off to the client, which delivers results to the handler.
 */
package com.garlatra.helpers.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

public class RestClient {
    private static final String TAG = RestClient.class.getSimpleName();

    private static AsyncHttpClient client = null;
    private String baseUrl = "";

    private static final int DEFAULT_TIMEOUT = 10000;
    private static final int SECOND_TO_MILLISECONDS = 1000;

    public RestClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Creates the client only once, but resets the timeout to 10,000 ms on every call, overriding
     * an earlier setTimeout.
     */
    public static AsyncHttpClient setUpClient() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        client.setTimeout(DEFAULT_TIMEOUT);

        return client;
    }

    /**
     * Converts seconds to milliseconds, e.g. 30 becomes 30000; inputs above 2,147,483 overflow
     * int.
     */
    public void setTimeout(int timeoutInSeconds) {
        client.setTimeout(timeoutInSeconds * SECOND_TO_MILLISECONDS);
    }

    protected AsyncHttpClient getClient() {
        return client;
    }

    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        validateBaseUrl();

        Log.d(TAG, "Get:" + getAbsoluteUrl(url));
        Log.d(TAG, "Params:" + params);
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        validateBaseUrl();

        Log.d(TAG, "Post:" + getAbsoluteUrl(url));
        Log.d(TAG, "Params:" + params);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public void post(Context ctx,
                     String url,
                     HttpEntity httpEntity,
                     String contentType,
                     AsyncHttpResponseHandler responseHandler) {
        validateBaseUrl();

        Log.d(TAG, "Post: " + getAbsoluteUrl(url));
        Log.d(TAG, "HttpEntity: " + httpEntity);
        Log.d(TAG, "Content Type: " + contentType);
        client.post(ctx, getAbsoluteUrl(url), httpEntity, contentType, responseHandler);
    }

    public void post(Context ctx,
                     String url,
                     Header[] headers,
                     HttpEntity httpEntity,
                     String contentType,
                     AsyncHttpResponseHandler responseHandler) {
        validateBaseUrl();

        Log.d(TAG, "Post:" + getAbsoluteUrl(url));
        StringBuilder sbHeader = new StringBuilder();
        // headers must be non-null; they are only formatted one per line for the log and then
        // passed on unchanged.
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
            sbHeader.append("\n");
            sbHeader.append(header.getName() + ": " + header.getValue());
        }
        Log.d(TAG, "Headers: " + sbHeader.toString());
        Log.d(TAG, "HttpEntity: " + httpEntity);
        Log.d(TAG, "Content Type: " + contentType);
        client.post(ctx, getAbsoluteUrl(url), headers, httpEntity, contentType, responseHandler);
    }

    private String getAbsoluteUrl(String relativeUrl) {
        if (this.baseUrl.endsWith("/") && relativeUrl.startsWith("/")) {
            return this.baseUrl + relativeUrl.substring(1);
        } else if (!this.baseUrl.endsWith("/") && !relativeUrl.startsWith("/")) {
            return this.baseUrl + "/" + relativeUrl;
        } else {
            return this.baseUrl + relativeUrl;
        }
    }

    private void validateBaseUrl() {
        // Throws an unchecked exception before any logging or network work when the base is null
        // or empty.
        if (this.baseUrl == null || this.baseUrl.equals("")) {
            throw new RuntimeException("You must set the Base url to use the RestClient");
        }
    }
}
