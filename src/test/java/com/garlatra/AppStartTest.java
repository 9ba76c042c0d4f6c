/*
 * Checks how the start path installs the English database. The bundled zip is used when the server
 * cannot be reached, the server's zip when it offers a newer one, and the zip in use is kept when
 * a download breaks off. Each test picks the server through the base URL system property before
 * AppRunner.startApp, and the wording of verse 1:1:1 tells which zip was installed.
 */
package com.garlatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.garlatra.activities.MainActivity;
import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.fragments.home.HomeFragment;
import com.garlatra.handlers.DBHandler;
import com.garlatra.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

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
            // The |= keeps the flag true once a visible HomeFragment is found.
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

    @Test
    public void updateBrokenOffMidwayKeepsTheZipInUse() throws Exception {
        System.setProperty(AppSettings.PROPERTY_BASE_URL, "http://127.0.0.1:1");
        MainActivity main = AppRunner.startApp();
        // These are the bytes of the zip left by the offline start, kept to compare with after the
        // broken update.
        byte[] bundled = Files.readAllBytes(main.getFileStreamPath("garlatra_db_English.zip").toPath());

        // A newer zip is offered (version, then size), but its download breaks off after 1000 bytes.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the base URL is set.
        HttpServer breaking = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        breaking.createContext("/", exchange -> {
            boolean download = requests.incrementAndGet() == 3;
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 16 Dec 2026 00:00:00 GMT");
            // A length of 0 sends a chunked body of unknown length for the download, while the
            // first two answers declare exactly 30000 bytes.
            exchange.sendResponseHeaders(200, download ? 0 : 30000);
            exchange.getResponseBody().write(new byte[download ? 1000 : 30000]);
            exchange.getResponseBody().flush();
            if (download) {
                // Throwing before the chunked body is finished cuts the connection, so the client
                // sees the download end after 1000 bytes.
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        breaking.start();
        System.setProperty(AppSettings.PROPERTY_BASE_URL, "http://127.0.0.1:" + breaking.getAddress().getPort());
        try {
            main = AppRunner.startApp();
        } finally {
            // Stopping in finally frees the port even if the start throws.
            breaking.stop(0);
        }

        // Three requests means version, size and a single download attempt.
        assertEquals(3, requests.get());
        assertNotNull("the kept zip is installed", main);
        assertArrayEquals(bundled, Files.readAllBytes(main.getFileStreamPath("garlatra_db_English.zip").toPath()));
        // No _old copy of the zip is left in the app's files.
        assertFalse(main.getFileStreamPath("garlatra_db_English_old.zip").exists());
    }
}
