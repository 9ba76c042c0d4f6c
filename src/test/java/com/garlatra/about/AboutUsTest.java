/*
 * Drives the About us screen through the real drawer. It checks the button labels, which views are
 * hidden outside the Canadian app, the intents each button starts, and how the About the
 * Translation button follows the current language. openAboutUs must run first in each test,
 * because it sets mMain, which the click helper and the language refresh both use.
 */
package com.garlatra.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garlatra.AppRunner;
import com.garlatra.R;
import com.garlatra.activities.MainActivity;
import com.garlatra.activities.about.AboutTranslationActivity;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.fragments.about.AboutUsFragment;
import com.garlatra.helpers.enums.MainNavigationItem;

import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

    private MainActivity mMain;

    /** Starts the app and picks About us in the drawer; returns the fragment shown. */
    private AboutUsFragment openAboutUs() {
        mMain = AppRunner.startApp();
        ListView drawer = (ListView) mMain.findViewById(R.id.left_drawer);
        // Matching the row by its item rather than by a fixed position keeps working when the
        // current language leaves out earlier rows.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i) == MainNavigationItem.ABOUT_US) {
                drawer.performItemClick(null, i, i);
            }
        }
        // The lookup only succeeds if the fragment was added with its class name as the tag.
        AboutUsFragment fragment = (AboutUsFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag(AboutUsFragment.class.getName());
        assertNotNull("the drawer item shows About us", fragment);
        return fragment;
    }

    private Intent clickAndTakeStarted(int buttonId) {
        mMain.findViewById(buttonId).performClick();
        // getNextStartedActivity consumes the intent it returns, so a later call does not see the
        // same start again.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int visibility(int id, View root) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void drawerOpensAboutUsAndEachButtonStartsWhatItSays() {
        View root = openAboutUs().getView();
        // The label loses its trailing colon ("Email:" -> "Email").
        assertEquals("Email", ((Button) root.findViewById(R.id.about_us_email)).getText().toString());
        assertEquals("Visit the app's website", ((Button) root.findViewById(R.id.about_us_website_app)).getText().toString());
        assertEquals("About Us", ((Button) root.findViewById(R.id.about_us_visit)).getText().toString());
        assertEquals("About the Translation", ((Button) root.findViewById(R.id.about_us_about_translation)).getText().toString());
        assertEquals("phone only in the Canadian app", View.GONE, visibility(R.id.about_us_phone, root));

        // Outside the Canadian app only the buttons stay.
        for (int id : new int[]{R.id.about_us_title, R.id.about_us_text, R.id.about_us_contact_title,
                R.id.about_us_contact_text, R.id.about_us_title_bar}) {
            assertEquals(View.GONE, visibility(id, root));
        }
        // The email button stays visible, so its click can be checked below.
        assertEquals(View.VISIBLE, visibility(R.id.about_us_email, root));

        // Web pages get http:// in front of the written address.
        Intent web = clickAndTakeStarted(R.id.about_us_website_app);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.scripture-reader.example", web.getDataString());
        assertEquals("http://www.world-ministry.example", clickAndTakeStarted(R.id.about_us_visit).getDataString());

        Intent chooser = clickAndTakeStarted(R.id.about_us_email);
        // The email button wraps its send intent in a chooser, which carries it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // Only the first recipient is checked.
        assertEquals("support@world-ministry.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        mMain.findViewById(R.id.about_us_about_translation).performClick();
        // Null here means the tap started no AboutTranslationActivity, because startedActivity
        // checks the class of the started intent.
        AboutTranslationActivity translation = AppRunner.startedActivity(AboutTranslationActivity.class);
        assertNotNull("About the Translation opens", translation);
        assertEquals("About the Translation", translation.getTitle().toString());
        // The text view must show the resource string unchanged.
        assertEquals(translation.getString(R.string.about_translation_text),
                ((TextView) translation.findViewById(R.id.about_translation_text)).getText().toString());
    }

    @Test
    public void badAddressStartsNothingAndTranslationButtonFollowsLanguage() throws Exception {
        AboutUsFragment fragment = openAboutUs();
        View root = fragment.getView();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // An address that fails validation makes the email tap do nothing.
        Method emailClicked = AboutUsFragment.class.getDeclaredMethod("emailClicked", String.class);
        emailClicked.setAccessible(true);
        // The method is private, so reflection calls it directly with an address that has no @
        // sign.
        emailClicked.invoke(fragment, "support at world-ministry");
        // Null shows the failed check started nothing, not even a chooser.
        assertNull(app.getNextStartedActivity());

        // German has About us but no About the Translation; Spanish has both.
        Settings.getInstance().setCurrentLangLocale(new Locale("de"));
        // refresh makes the shown fragment apply the new language to the same root view that is
        // checked below.
        mMain.refresh();
        assertEquals(View.GONE, visibility(R.id.about_us_about_translation, root));
        Settings.getInstance().setCurrentLangLocale(new Locale("es"));
        mMain.refresh();
        assertEquals(View.VISIBLE, visibility(R.id.about_us_about_translation, root));
    }
}
