/*
 * Robolectric tests that drive the settings screen and the Settings singleton: night mode, text
 * size, changing language (which downloads or reinstalls a database zip), the failure paths of
 * that download, and the rules for languages and database versions. Each UI test starts the app
 * through AppRunner, opens the settings fragment with showSettings, and picks items from the
 * latest dialog with choose. Some tests point the base URL property or the stub server's files
 * directory elsewhere, so an @After method puts both back before the next test.
 */
package com.garlatra.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.garlatra.AppRunner;
import com.garlatra.R;
import com.garlatra.activities.MainActivity;
import com.garlatra.asyncTask.AsyncDownloadDatabase;
import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.fragments.home.HomeFragment;
import com.garlatra.fragments.settings.SettingsFragment;
import com.garlatra.handlers.AsyncDatabaseResponseHandler;
import com.garlatra.handlers.DBHandler;
import com.garlatra.helpers.FileManager;
import com.garlatra.helpers.enums.MainNavigationItem;
import com.garlatra.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Relative path, so it is resolved against the working directory the tests run from.
     */
    private static final File SERVER_FILES = new File("stubs/server/files");
    /**
     * The French zip the stub server serves; tests also copy it into app storage as a zip kept
     * from an earlier download.
     */
    private static final File SERVER_FR_ZIP = new File(SERVER_FILES, "db/3.2/garlatra_db_fr.zip");

    /**
     * Runs after every test, because failedDownloadsKeepWhatWasThere leaves the base URL on a
     * stopped server or the files directory on an empty one if it fails midway.
     */
    @After
    public void pointBackAtStandInServer() {
        // The stub server's returned address becomes the base URL that downloads are fetched from.
        System.setProperty(AppSettings.PROPERTY_BASE_URL, StubServer.start());
        StubServer.setFilesDir(SERVER_FILES);
    }

    @Test
    public void nightModeRedrawsScreenAndDrawer() {
        MainActivity main = AppRunner.startApp();
        View settings = showSettings(main);

        settings.findViewById(R.id.settings_night_mode).performClick();

        // Both the settings view and the left drawer must take this colour, so the drawer is
        // redrawn too and not only the current screen.
        int night = main.getResources().getColor(R.color.night_mode_on_background);
        assertTrue(Settings.getInstance().isNightMode(main));
        assertEquals(night, ((ColorDrawable) settings.getBackground()).getColor());
        assertEquals(night, ((ColorDrawable) main.findViewById(R.id.left_drawer).getBackground()).getColor());
    }

    @Test
    public void textSizeIsSavedAndShown() {
        MainActivity main = AppRunner.startApp();
        View settings = showSettings(main);

        // Item 5 of a list that starts at 10 and steps by 2 is 10 + 5 * 2 = 20.
        choose(settings.findViewById(R.id.settings_text_size), 5); // 10, 12, ... 20

        // getTextSize reports pixels, so each expected size in sp is multiplied by scaledDensity.
        float sp = main.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(20, Settings.getInstance().getTextSize(main));
        assertEquals(20 * sp, textSize(settings, R.id.settings_language_label), 0.01);
        View home = main.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName()).getView();
        // The home title is expected at 24 sp, four above the chosen 20, so sizes on other
        // fragments follow the setting as well.
        assertEquals(24 * sp, textSize(home, R.id.fragment_title_text), 0.01);
    }

    @Test
    public void newLanguageIsDownloadedAndInstalled() {
        // Gives the data directory 50000 available blocks; with no stats registered, the download
        // is refused for lack of space, as the failure test shows.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        MainActivity main = AppRunner.startApp();
        View settings = showSettings(main);
        assertFalse(FileManager.doesDBZipFileExist(main, "fr"));

        chooseFrenchAndCheck(main, settings, "Downloading language database");
        assertTrue(FileManager.doesDBZipFileExist(main, "fr"));

        // Chosen again while the server has nothing newer, the kept zip is installed.
        choose(settings.findViewById(R.id.settings_language), Settings.getInstance().getAvailableLangCodes().indexOf("en"));
        // Waiting for English first matters: if the locale were still French, the wait in
        // chooseFrenchAndCheck would pass at once, before the second install had run.
        assertTrue(AppRunner.waitFor(() -> Locale.getDefault().getLanguage().equals("en"), 20000));
        chooseFrenchAndCheck(main, settings, "Changing language database");
    }

    @Test
    public void keptLanguageZipIsInstalledOffline() throws Exception {
        MainActivity main = AppRunner.startApp();
        // Places the served zip in app storage as if it had been downloaded earlier.
        FileManager.saveDBFromStream(main, new FileInputStream(SERVER_FR_ZIP), "fr");
        // A null active network makes the device look offline, so French can only come from the
        // kept zip, which the "Changing" title confirms.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        View settings = showSettings(main);

        chooseFrenchAndCheck(main, settings, "Changing language database");
    }

    @Test
    public void failedDownloadsKeepWhatWasThere() throws Exception {
        MainActivity main = AppRunner.startApp();
        View settings = showSettings(main);
        // Saved to prove later that a failed change leaves the English database in place.
        String englishVerse = DBHandler.getInstance().getStrippedVerse(main, 1, 1, 1);

        // The server has no French file, so it gives no size: the language stays, and says so.
        StubServer.setFilesDir(new File(SERVER_FILES, "none"));
        chooseFrench(settings);
        // The progress dialog shows first; the wait ends only once the newest dialog is a
        // different one that is showing, which is the error alert checked next.
        assertTrue(AppRunner.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Unable to change the language to Français/French."));
        assertEquals("English", ((TextView) settings.findViewById(R.id.settings_language)).getText().toString());
        assertEquals(englishVerse, DBHandler.getInstance().getStrippedVerse(main, 1, 1, 1));
        StubServer.setFilesDir(SERVER_FILES);

        // No space on the device (no stats registered): nothing is downloaded.
        assertEquals(Boolean.FALSE, downloadFrench(main));
        assertFalse(FileManager.doesDBZipFileExist(main, "fr"));

        // The download itself fails: the kept zip is put back as it was.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        FileManager.saveDBFromStream(main, new FileInputStream(SERVER_FR_ZIP), "fr");
        // Port 0 lets the system pick a free port, read back at the next setProperty call.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // A 500 status with a full 6000-byte body, so the download fails on the status even
            // though data arrives.
            exchange.sendResponseHeaders(500, 6000);
            exchange.getResponseBody().write(new byte[6000]);
            exchange.close();
        });
        failing.start();
        System.setProperty(AppSettings.PROPERTY_BASE_URL, "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            assertEquals(Boolean.FALSE, downloadFrench(main));
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            failing.stop(0);
        }
        // The stored zip is named after the language's English display name and must match the
        // served zip byte for byte; the _old copy made during the download must be gone.
        assertArrayEquals(Files.readAllBytes(SERVER_FR_ZIP.toPath()),
                Files.readAllBytes(main.getFileStreamPath("garlatra_db_French.zip").toPath()));
        assertFalse(main.getFileStreamPath("garlatra_db_French_old.zip").exists());
    }

    @Test
    public void languageRules() {
        Context app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance();

        // Each pair is a locale tag and the code it is fixed to; an unknown tag such as xx falls
        // back to en. The tag doubles as the failure message.
        String[][] fixes = {{"zh-TW", "zh"}, {"fil", "tl"}, {"xx", "en"}};
        for (String[] fix : fixes) {
            settings.setCurrentLangLocale(Locale.forLanguageTag(fix[0]));
            settings.fixCurrentLocale(app);
            assertEquals(fix[0], fix[1], settings.getCurrentLangCode());
        }

        // List entries read "native name/English name"; English shows only once.
        assertEquals("Tagalog (Filipino)/Tagalog", Settings.getListFormatFor(new Locale("fil")));
        assertEquals("فارسی/Persian (Farsi)", Settings.getListFormatFor(new Locale("fa")));
        assertEquals("English", Settings.getListFormatFor(new Locale("en")));

        // {language, text, term, the word found}: each language's own letters bound a word.
        String[][] searches = {{"en", "In God, we", "god", "God,"},
                {"de", "Und Gott sprach", "gott", "Gott"}, {"en", "a Godly man", "god", null}};
        for (String[] search : searches) {
            settings.setCurrentLangLocale(new Locale(search[0]));
            // Android's regex (ICU) names a script \p{Latin} (the JVM: \p{IsLatin}).
            String pattern = settings.getRegexPatternForCurrentLanguage().replace("p{Latin", "p{IsLatin");
            // The pattern has a slot for the search term, and group 2 holds the matched word. In
            // "a Godly man" the term "god" is followed by the Latin letter l, so nothing is found
            // and the expected value is null.
            Matcher matcher = Pattern.compile(String.format(pattern, search[2])).matcher(search[1]);
            assertEquals(search[1], search[3], matcher.find() ? matcher.group(2) : null);
        }

        // Each row is a language, then its regular and bold font files.
        String[][] fonts = {{"hi", "K010.ttf", "K11.ttf"}, {"fr", "Lato-Regular.ttf", "Lato-Bold.ttf"}};
        for (String[] font : fonts) {
            settings.setCurrentLangLocale(new Locale(font[0]));
            assertEquals(font[1], settings.currentLangRegularFont());
            assertEquals(font[2], settings.currentLangBoldFont());
        }
    }

    @Test
    public void databaseVersionRules() {
        Context app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance();

        // With no web version recorded for French, an update is assumed.
        assertTrue("an unknown version counts as an update", settings.hasDBFileUpdate("fr"));
        settings.addDBWebVersion("fr", 7L);
        settings.updateDbCurrentVersion("fr", 5L);
        assertTrue(settings.hasDBFileUpdate("fr"));
        // Without a version argument, the current version is set to the recorded web version 7, so
        // no update remains.
        settings.updateDbCurrentVersion("fr");
        assertFalse(settings.hasDBFileUpdate("fr"));
        assertTrue(settings.isNewVersion(app));
        // Records the app's version code, so isNewVersion turns false.
        settings.updateLastVersionCode(app);
        assertFalse(settings.isNewVersion(app));
        // The version is stored in the shared preferences under a key built from the language's
        // English name, not its code.
        assertEquals(7L, app.getSharedPreferences(Settings.SHARED_PREFERENCES, 0).getLong("garlatra_French", 0));

        // Reset and reload prove the version code and the French database version survive through
        // shared preferences; German was never stored, so it reads 0.
        settings.reset();
        settings = Settings.getInstance();
        settings.load(app);
        settings.loadLocalVersions(app);
        assertFalse(settings.isNewVersion(app));
        assertEquals(7L, (long) settings.getCurrentDBVersion("fr"));
        assertEquals(0L, (long) settings.getCurrentDBVersion("de"));
    }

    private static View showSettings(MainActivity main) {
        main.showFragment(MainNavigationItem.SETTINGS);
        // Fragments are added with their class name as tag, so the view is found by that name.
        return main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()).getView();
    }

    private static void choose(View button, int item) {
        // The click opens a list dialog; clickOnItem then picks the item at that index.
        button.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void chooseFrench(View settings) {
        // The index in the available codes is assumed to match the position in the language
        // dialog.
        choose(settings.findViewById(R.id.settings_language), Settings.getInstance().getAvailableLangCodes().indexOf("fr"));
    }

    /** Chooses French, waits for the locale to follow and checks the progress title and the verses. */
    private static void chooseFrenchAndCheck(MainActivity main, View settings, String progressTitle) {
        chooseFrench(settings);
        assertTrue(AppRunner.waitFor(() -> Locale.getDefault().getLanguage().equals("fr"), 20000));
        // The title tells a fresh download ("Downloading …") from an install of a kept zip
        // ("Changing …").
        assertEquals(progressTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("fr", Settings.getInstance().getCurrentLangCode());
        // The first verse of the French database, which shows that the French data is the one now
        // read.
        assertEquals("Au commencement, Dieu créa les cieux et la terre.",
                DBHandler.getInstance().getStrippedVerse(main, 1, 1, 1).trim());
        assertEquals("Français/French", ((TextView) settings.findViewById(R.id.settings_language)).getText().toString());
    }

    private static float textSize(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getTextSize();
    }

    private static Boolean downloadFrench(MainActivity main) {
        // A one-element array, because the anonymous handler can only capture effectively final
        // variables but must hand back its result.
        final Boolean[] result = new Boolean[1];
        new AsyncDownloadDatabase(main, Locale.FRENCH, R.string.download_database_title, true,
                new AsyncDatabaseResponseHandler() {
                    @Override
                    public void onSuccess() {
                        result[0] = true;
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        result[0] = false;
                    }
                }).execute();
        // The return value of waitFor is ignored; on a timeout result[0] stays null and is
        // returned as null.
        AppRunner.waitFor(() -> result[0] != null, 20000);
        return result[0];
    }
}
