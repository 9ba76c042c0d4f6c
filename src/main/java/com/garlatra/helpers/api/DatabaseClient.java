/*
 * Fetches per-language database archives from the server and reads their Last-Modified and
 * Content-Length headers, all against the URL that makeDBFileUrl builds from the base, DB_VERSION,
 * debug mode and the locale's language. downloadDBFile streams the archive into FileManager and
 * then records the installed version in Settings. downloadOnlineDBVersions stores the server's
 * modification time per language in Settings, and getLangFileSize reports the size in megabytes as
 * text. Each request opens its own URLConnection with a 10 s connect timeout and a 5 s read
 * timeout.
 */
package com.garlatra.helpers.api;

import android.content.Context;
import android.util.Log;

import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.helpers.FileManager;
import com.garlatra.helpers.Validation;
import com.garlatra.helpers.utility.MathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

public class DatabaseClient {
    private static final String GIDEON_SPEAKFEEL_DB_PATH = "db/";
    private static final String DB_VERSION = "3.2";
    private static final String DB_FILE_FORMAT = "garlatra_db_%s.zip";

    private static final String BASE_URL_GARLATRA_SPEAKFEEL = "https://db.example/";
    private static final String HEADER_KEY_CONTENT_SIZE = "Content-Length";
    private static final String HEADER_KEY_LAST_MODIFIED = "Last-Modified";

    /**
     * Decimal megabytes: 2,500,000 bytes divide to 2.5.
     */
    private static final int CONVERSION_BYTE_TO_MEGABYTE = 1000000;

    /**
     * Settings is updated and saved only after saveDBFromStream returns, so a failed download or
     * save throws to the caller and leaves the recorded version unchanged.
     */
    public static void downloadDBFile(Context context, Locale locale)
            throws MalformedURLException, IOException {
        String dbUrl = makeDBFileUrl(context, locale);
        InputStream inputStream = openStreamToUrl(dbUrl);
        FileManager.saveDBFromStream(context, inputStream, locale.getLanguage());
        Settings.getInstance().updateDbCurrentVersion(locale.getLanguage());
        Settings.getInstance().save(context);
    }

    public static boolean downloadOnlineDBVersions(Context context, String preferredLang) {
        // A language not among the available codes is checked as "en", and the result is then
        // stored under "en" rather than under the requested code.
        if(!Settings.getInstance().getAvailableLangCodes().contains(preferredLang)){
            preferredLang = "en";
        }

        boolean isDownloadSuccess = false;
        try {
            String url = makeDBFileUrl(context, new Locale(preferredLang));
            final Long modifiedDate = getFileModifiedDate(url);
            Settings.getInstance().addDBWebVersion(preferredLang, modifiedDate);

            isDownloadSuccess = true;//this line runs only when the above code succeeds
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Any failure records 0 for the language, the same value stored when the server omits
            // Last-Modified, so the two cases look alike in Settings.
            Settings.getInstance().addDBWebVersion(preferredLang, 0L);
        } catch (IOException e) {
            e.printStackTrace();
            Settings.getInstance().addDBWebVersion(preferredLang, 0L);
        }
        return isDownloadSuccess;
    }

    public static String getLangFileSize(Context context, Locale locale) {
        String dbSize = "";
        try {
            String dbUrl = makeDBFileUrl(context, locale);
            double contentLength = getFileContentLength(dbUrl);
            // Returns "" on any I/O failure or when the length is missing or comes out as 0;
            // otherwise returns the rounded megabyte figure as text, e.g. "2.5".
            dbSize = contentLength == 0 ? "" : String.valueOf(contentLength);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dbSize;
    }

    protected static InputStream openStreamToUrl(String url) throws IOException {
        Log.i("RestClient.openStreamToUrl()", "Opening connection to " + url);
        URL targetUrl = new URL(url);
        URLConnection urlConnection = targetUrl.openConnection();

        urlConnection.setReadTimeout(5000);
        urlConnection.setConnectTimeout(10000);

        return urlConnection.getInputStream();
    }

    private static Long getFileModifiedDate(String url) throws IOException {
        Log.i("RestClient.getFileModifiedDate()", "Opennig connection to " + url);
        URL targetUrl = new URL(url);
        URLConnection urlConnection = targetUrl.openConnection();

        urlConnection.setReadTimeout(5000);
        urlConnection.setConnectTimeout(10000);
        // connect() performs the request so that getHeaderField can read the response headers.
        urlConnection.connect();

        String lastModificationDate = urlConnection.getHeaderField(HEADER_KEY_LAST_MODIFIED);
        // The header is an HTTP date string parsed by the deprecated Date(String) constructor into
        // epoch milliseconds; a missing or empty header gives 0.
        return Validation.isStringNullOrEmpty(lastModificationDate)
                ? 0
                : new Date(lastModificationDate).getTime();
    }

    private static double getFileContentLength(String url) throws IOException {
        Log.i("RestClient.getFileContentLength()", "Opening connection to " + url);
        URL targetUrl = new URL(url);
        URLConnection urlConnection = targetUrl.openConnection();

        urlConnection.setReadTimeout(5000);
        urlConnection.setConnectTimeout(10000);
        urlConnection.connect();

        String contentLength = urlConnection.getHeaderField(HEADER_KEY_CONTENT_SIZE);
        // A missing header gives 0; otherwise the bytes are divided by 1,000,000 and passed to
        // MathUtils.round with 2, e.g. 1234567 bytes become 1.234567 before rounding.
        if(Validation.isStringNullOrEmpty(contentLength))
            return 0;
        else
            return
                    MathUtils.round(
                            Double.valueOf(contentLength) / CONVERSION_BYTE_TO_MEGABYTE, 2);
    }

    /**
     * For language "fr" in debug mode, the part after the base is db/3.2/dev/garlatra_db_fr.zip.
     * Only the language is used, so country variants share one file.
     */
    private static String makeDBFileUrl(Context context, Locale locale) {
        StringBuilder dbUrl = new StringBuilder();
        dbUrl.append(AppSettings.baseUrl(BASE_URL_GARLATRA_SPEAKFEEL));
        dbUrl.append(GIDEON_SPEAKFEEL_DB_PATH);

        dbUrl.append(String.format(Locale.ENGLISH, "%s/", DB_VERSION));

        // Debug builds read from a separate dev/ folder under the same version folder.
        dbUrl.append(AppSettings.isDebugMode(context) ? "dev/" : "");
        dbUrl.append(String.format(DB_FILE_FORMAT, locale.getLanguage()));

        return dbUrl.toString();
    }
}
