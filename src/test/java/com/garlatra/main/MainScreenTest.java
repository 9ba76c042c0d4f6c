/*
 * Robolectric tests of MainActivity on a 320x240 dp screen. They cover drawer navigation, back and
 * up across pager pages and fragments, opening the Bible page at a chapter and verse from launch
 * extras, and verse notifications being scheduled, posted and tapped. They also cover the buttons
 * of the not-logged-in alert and which drawer items a language shows. settle drives drawer
 * animations by idling the main looper around computeScroll. visibleFragment and string look up
 * the shown fragment and a string resource by name.
 */
package com.garlatra.main;

import static android.content.DialogInterface.*;
import static com.garlatra.AppRunner.startApp;
import static com.garlatra.AppRunner.startedActivity;
import static com.garlatra.helpers.enums.MainNavigationItem.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.widget.*;

import com.garlatra.R;
import com.garlatra.activities.MainActivity;
import com.garlatra.activities.home.QuestionWebActivity;
import com.garlatra.activities.user.*;
import com.garlatra.activities.whatsnew.WhatsNewActivity;
import com.garlatra.data.model.notification.VerseNotification;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.data.model.user.User;
import com.garlatra.fragments.about.AboutUsFragment;
import com.garlatra.fragments.church.ChurchFragment;
import com.garlatra.fragments.home.HomeFragment;
import com.garlatra.fragments.settings.SettingsFragment;
import com.garlatra.helpers.enums.MainNavigationItem;
import com.garlatra.helpers.notifications.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** A short screen, so that a verse is in view only when the Bible page brings it there. */
@Config(qualifiers = "w320dp-h240dp")
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() throws Exception {
        MainActivity main = startApp();
        ListView drawer = find(main, R.id.left_drawer);
        DrawerLayout drawerLayout = find(main, R.id.main_layout_app);
        // The default language lists 15 drawer items.
        assertEquals(15, drawer.getCount());
        for (int position = 0; position < drawer.getCount(); position++) {
            MainNavigationItem item = (MainNavigationItem) drawer.getItemAtPosition(position);
            // Kept to check that items which launch an activity leave the title unchanged.
            CharSequence titleBefore = main.getSupportActionBar().getTitle();
            drawerLayout.openDrawer(GravityCompat.START);
            // Opening and closing the drawer animates, so the state is read only after settle.
            settle(drawerLayout);
            assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
            drawer.performItemClick(null, position, position);
            settle(drawerLayout);
            assertFalse(item + " closes the drawer", drawerLayout.isDrawerOpen(GravityCompat.START));
            // Null for items that show a fragment in place.
            Intent started = shadowOf(mApp).getNextStartedActivity();
            // Three items start an activity; Share app starts a chooser, so its action is compared
            // instead of a component.
            if (item == WHATS_NEW || item == ACCOUNT || item == SHARE_APP) {
                Class<?> expected = item == WHATS_NEW ? WhatsNewActivity.class : LoginActivity.class;
                assertEquals(item == SHARE_APP ? Intent.ACTION_CHOOSER : expected.getName(),
                        item == SHARE_APP ? started.getAction() : started.getComponent().getClassName());
                assertEquals(titleBefore, main.getSupportActionBar().getTitle());
            } else {
                assertNull(started);
                Fragment shown = visibleFragment(main);
                TextView shownTitle = shown.getView().findViewById(R.id.fragment_title_text);
                // Settings and About are checked by type; the other screens by their title text.
                assertTrue(item + " shows its screen", item == SETTINGS ? shown instanceof SettingsFragment
                        : item == ABOUT_US ? shown instanceof AboutUsFragment
                        : shownTitle.getText().toString().equals(item.title(main)));
                // Home shows the app name in the action bar, every other item its own title.
                assertEquals(item == HOME ? main.getString(R.string.app_name) : item.title(main),
                        main.getSupportActionBar().getTitle());
            }
        }

        // Putting a blank User into the private static field makes the app treat someone as logged
        // in, so ACCOUNT now opens RegisterEditActivity.
        Field currentUser = User.class.getDeclaredField("mCurrentUser");
        currentUser.setAccessible(true);
        currentUser.set(null, new User());
        main.showFragment(ACCOUNT);
        assertEquals(RegisterEditActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // Home's find-church button shows the church screen and sets its title.
        main.findViewById(R.id.home_button_find_church).performClick();
        assertTrue(visibleFragment(main) instanceof ChurchFragment);
        assertEquals(CHURCH.title(main), main.getSupportActionBar().getTitle());
    }

    @Test
    public void backAndUpFollowThePages() {
        MainActivity main = startApp();
        ViewPager pager = find(main, R.id.fragment_view_pager);
        DrawerLayout drawerLayout = find(main, R.id.main_layout_app);

        // On Home, up opens the drawer instead of going back.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawerLayout);
        assertTrue("up on home opens the drawer", drawerLayout.isDrawerOpen(GravityCompat.START));

        main.showFragment(TOOLS);
        // From any other fragment, back and up both return to Home.
        main.onBackPressed();
        assertTrue(visibleFragment(main) instanceof HomeFragment);
        main.showFragment(NOTES);
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(visibleFragment(main) instanceof HomeFragment);

        // Switching to the Bible moves the pager to page 1; back returns to page 0 without
        // finishing.
        main.switchToBible(new VerseNotification(1, 1, 2, 0));
        assertEquals(1, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue("back on home finishes", main.isFinishing());

        // A rotation rebuilds the screen on Home, and the screen shown before stays hidden.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        rotated.get().showFragment(SETTINGS);
        rotated.recreate();
        assertFalse(rotated.get().getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.class.getName()).isVisible());
    }

    @Test
    public void biblePageShowsTheAskedChapterAndVerse() {
        MainActivity main = startApp();
        ViewPager pager = find(main, R.id.fragment_view_pager);
        ListView verses = find(main, R.id.bible_verse_list);

        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bible)));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Genesis 1", ((TextView) find(main, R.id.bible_book_title)).getText().toString());
        // The chapter loaded has five verses.
        assertEquals(5, verses.getCount());
        assertEquals("1 In the beginning God created the heaven and the earth.", verses.getItemAtPosition(0));
        // Gives the list a second to lay out before visible positions are read.
        idle(1);
        // Not all five verses fit on the small screen, so the later in-view checks prove the page
        // scrolled.
        assertTrue("the small screen shows some verses only", verses.getLastVisiblePosition() < 4);

        // the launch extras reach switchToBible(writer, chapter, verse)
        assertInView(openedBible(new Intent(mApp, MainActivity.class).putExtra(MainActivity.EXTRA_BIBLE_NAV_WRITER_ID, 1)
                .putExtra(MainActivity.EXTRA_BIBLE_NAV_CHAPTER_ID, 1).putExtra(MainActivity.EXTRA_BIBLE_NAV_VERSE_ID, 5)), 4);

        // These article extras open QuestionWebActivity on top with that question's page.
        Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)
                .putExtra(MainActivity.EXTRA_ARTICLE_NAV_CATEGORY_INDEX, 0)
                .putExtra(MainActivity.EXTRA_ARTICLE_NAV_TOPIC_INDEX, 1)
                .putExtra(MainActivity.EXTRA_ARTICLE_NAV_QUESTION_INDEX, 2)).setup();
        QuestionWebActivity article = startedActivity(QuestionWebActivity.class);
        assertEquals("How can my faith grow?", article.getTitle().toString());
        WebView web = find(article, R.id.question_web_view);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Faith grows by hearing"));
    }

    @Test
    public void savedNotificationsAreScheduledPostedAndOpenTheirVerse() {
        Settings.getInstance().setNotifications(mApp, Collections.singletonList(new VerseNotification(1, 1, 5, 0)));
        String[] permission = {android.Manifest.permission.POST_NOTIFICATIONS};
        // Denying POST_NOTIFICATIONS makes the app ask for it when it starts.
        shadowOf(mApp).denyPermissions(permission);
        MainActivity main = startApp();
        // The permission request shows up as a started activity carrying the requested names.
        assertArrayEquals("SDK 35 asks to post them", permission, shadowOf(mApp).getNextStartedActivity()
                .getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        List<VerseNotification> saved = Settings.getInstance().getNotifications(mApp);
        // Starting the app adds the daily verse, so two are saved, and the second has verse id 1.
        assertEquals("the daily verse is added", 2, saved.size());
        assertEquals(1, saved.get(1).getVerseId());
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // One alarm is scheduled per saved notification.
        assertEquals(2, alarms.size());

        // Only the verse-5 alarm is fired, by handing its saved intent straight to the receiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (((VerseNotification) fired.getSerializableExtra(NotificationHelper.EXTRA_NOTIFICATION)).getVerseId() == 5) {
                new NotificationReceiver().onReceive(mApp, fired);
            }
        }
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Genesis 1:5", shadowOf(posted).getContentTitle().toString());
        // Opening the posted notification's intent brings verse 5 (position 4) into view.
        assertInView(openedBible(shadowOf(posted.contentIntent).getSavedIntent()), 4);

        main.finish();
        // A second start must find the daily verse already saved.
        assertNotNull(startApp());
        assertEquals("the daily verse is not added twice", 2, Settings.getInstance().getNotifications(mApp).size());
    }

    @Test
    public void notLoggedInAlertOffersLogInAndRegister() {
        MainActivity main = startApp();
        // buttons and names pair up by index: positive is log in, negative register, neutral
        // cancel.
        int[] buttons = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
        String[] names = {"log_in", "register", "cancel"};
        String[] actions = {"bookmark", "highlight", "note", "inspiration", "churches"};
        for (int a = 0; a < actions.length; a++) {
            String prefix = "bible_chapter_alert_" + actions[a] + "_functionailty_disabled_";
            MainActivity.showNotLoggedInAlert(main, actions[a]);
            AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(string(main, prefix + "title"), shadowOf(alert).getTitle().toString());
            assertEquals(string(main, prefix + "msg"), shadowOf(alert).getMessage().toString());
            for (int b = 0; b < 3; b++) {
                assertEquals(string(main, prefix + names[b]), alert.getButton(buttons[b]).getText().toString());
            }
            // Log in (positive) and Register (negative), by turns
            alert.getButton(buttons[a % 2]).performClick();
            idle(0);
            assertEquals((a % 2 == 0 ? LoginActivity.class : RegisterEditActivity.class).getName(),
                    shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void languageRulesAndHarmlessLaunchIntent() {
        startApp();
        // An extra the activity does not know leaves it on page 0 showing Home and starts nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(mApp, MainActivity.class).putExtra("unrelated", 1)).setup().get();
        assertEquals(0, ((ViewPager) find(main, R.id.fragment_view_pager)).getCurrentItem());
        assertTrue(visibleFragment(main) instanceof HomeFragment);
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // With Spanish selected, the drawer drops Account and Donate but keeps Settings and Notes.
        Settings.getInstance().setCurrentLangLocale(new Locale("es"));
        ListView drawer = find(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.left_drawer);
        List<MainNavigationItem> items = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            items.add((MainNavigationItem) drawer.getItemAtPosition(i));
        }
        assertFalse(items.contains(ACCOUNT) || items.contains(DONATE));
        assertTrue(items.contains(SETTINGS) && items.contains(NOTES));
    }

    /** The verse list of a MainActivity launched with intent, which must show page 1. */
    private ListView openedBible(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) find(main, R.id.fragment_view_pager)).getCurrentItem());
        return find(main, R.id.bible_verse_list);
    }

    private static void assertInView(ListView verses, int position) {
        // Idles a second so the list finishes scrolling, then checks that position lies between
        // the first and last visible rows.
        idle(1);
        assertTrue(verses.getFirstVisiblePosition() <= position && position <= verses.getLastVisiblePosition());
    }

    /** Lets a drawer animation run to its end, as the frames drawing it would. */
    private static void settle(DrawerLayout drawerLayout) {
        // One second of idling lets the animation start, computeScroll moves the drawer's scroller
        // to its end, and the final idle runs work that posted.
        idle(1);
        drawerLayout.computeScroll();
        idle(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Returns the first visible fragment in the manager's order, or null if none is visible.
     */
    private static Fragment visibleFragment(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    private static String string(Context context, String name) {
        // An unknown name gives id 0, for which getString throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock ahead and runs the tasks that fall due; 0 runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
