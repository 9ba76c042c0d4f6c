package com.garlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.garlatra.activities.MainActivity;
import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.fragments.home.HomeFragment;
import com.garlatra.handlers.DBHandler;
import com.garlatra.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void pointBackAtStandInServer() {
        System.setProperty(AppSettings.PROPERTY_BASE_URL, StubServer.start());
    }

    @Test
    public void offlineStartInstallsBundledEnglishAndShowsHome() {
        // Nothing listens on port 1: the version check fails and the bundled zip is installed.
        System.setProperty(AppSettings.PROPERTY_BASE_URL, "http://127.0.0.1:1");

        MainActivity main = AppRunner.startApp();

        assertNotNull("the splash opens the main screen", main);
        assertTrue(DBHandler.getInstance().tablesExist(main));
        assertEquals("In the beginning, God created the heavens and the earth.",
                DBHandler.getInstance().getStrippedVerse(main, 1, 1, 1).trim());
        boolean homeShown = false;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            homeShown |= fragment instanceof HomeFragment && fragment.isVisible();
        }
        assertTrue("home is shown", homeShown);
    }

    @Test
    public void newerServerZipIsDownloadedAndInstalled() {
        MainActivity main = AppRunner.startApp();

        assertNotNull(main);
        assertEquals("In the beginning God created the heaven and the earth.",
                DBHandler.getInstance().getStrippedVerse(main, 1, 1, 1).trim());
    }
}
