/*
 * Robolectric tests of the account flows. They cover logging in from the navigation drawer,
 * registering and then editing a profile, WPClient sync calls made with password or Facebook-id
 * credentials, User JSON read through UserGson, and how RestClient joins URLs. Answer records the
 * status and body from a response handler, and await blocks until a callback has set the status.
 * The other helpers drive views by id and read outcomes from the latest alert dialog,
 * AccountManager and User.currentUser(). Two tests replace WPClient's static mClient by reflection
 * and put the saved client back before going on.
 */
package com.garlatra.accounts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.Activity;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.*;

import com.garlatra.AppRunner;
import com.garlatra.R;
import com.garlatra.activities.MainActivity;
import com.garlatra.activities.user.*;
import com.garlatra.data.model.bible.*;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.data.model.user.*;
import com.garlatra.helpers.api.*;
import com.garlatra.helpers.enums.MainNavigationItem;
import com.garlatra.stubs.StubServer;

import cz.msebera.android.httpclient.Header;
import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Response handler that keeps what a request produced. A null status means no callback has run
	 * yet. Because onSuccess delegates to onFailure, status and text are set whichever way the
	 * call ends.
	 */
	static class Answer extends JsonTextHttpResponseHandler {
		Integer status;
		String text;
		User user;

		@Override
		public void onSuccess(int s, Header[] h, String t) {
			// Captured at callback time, so tests can see which User object was current when the
			// handler ran, as the assertNotSame below does.
			user = User.currentUser();
			onFailure(s, h, t, null);
		}

		@Override
		public void onFailure(int s, Header[] h, String t, Throwable e) {
			status = s;
			text = t;
		}
	}

	/**
	 * Polls for up to 10 seconds for any callback and fails the test if none arrives; returns the
	 * same Answer so calls can be chained, e.g. await(...).text.
	 */
	static Answer await(Answer a) {
		assertTrue(AppRunner.waitFor(() -> a.status != null, 10000));
		return a;
	}

	/**
	 * Returns false on a 10-second timeout rather than failing, so callers wrap it in assertTrue;
	 * it matches only the message of the most recent alert dialog.
	 */
	static boolean hudShows(Context c, int res) {
		return AppRunner.waitFor(() -> c.getString(res).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000);
	}

	static <T extends Activity> T openAccount(MainActivity main, Class<T> cls) {
		// The ACCOUNT position is looked up, not fixed, because the drawer's item list depends on
		// the current language.
		int pos = MainNavigationItem.getNavItemsForCurrentLanguage().indexOf(MainNavigationItem.ACCOUNT);
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, pos, pos);
		// The activity class the caller expects decides the check: LoginActivity while logged out,
		// RegisterEditActivity once a user is current.
		return AppRunner.startedActivity(cls);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the registration form and sends it. */
	static void register(Activity a, String name, String password) {
		type(a, R.id.register_et_username, name);
		type(a, R.id.register_et_email, name + "@example.org");
		type(a, R.id.register_et_password, password);
		click(a, R.id.user_btn_right);
	}

	static int colour(Activity a) {
		// The cast needs the button background to be a ColorDrawable; the tests expect light_gray
		// while fields are empty and tell_me_more once both are filled.
		return ((ColorDrawable) a.findViewById(R.id.login_btn_login).getBackground()).getColor();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String savedPassword(Context c, String name) {
		// The account type is the app's package name, so this finds only accounts the app saved
		// under that name.
		return AccountManager.get(c).getPassword(new Account(name, c.getPackageName()));
	}

	/**
	 * Registers through WPClient directly, skipping the UI, with no Facebook id; the returned text
	 * is the server's response body, which a later step can make the current user.
	 */
	static Answer createUser(Context c, String name, String password) {
		User u = new User();
		u.setUsername(name);
		u.setEmail(name + "@example.org");
		// Double-brace initialisation: the anonymous Answer's initialiser starts the request, so
		// this is the handler await then waits on.
		return await(new Answer() {{ WPClient.createUser(c, u, password, null, this); }});
	}

	@Test
	public void loginFromDrawerMovesPhoneDataToAccount() throws Exception {
		MainActivity main = AppRunner.startApp();
		// The user must exist on the server before the correct-password login near the end can
		// succeed.
		createUser(main, "ann", "pw1");
		// Seeds bookmark and formatting data kept only on the phone; after login they should sit
		// in the account and the local copies should be gone. commit writes synchronously, so the
		// data is stored before login starts.
		main.getSharedPreferences(Settings.SHARED_PREFERENCES, 0).edit()
				.putString(Bookmark.PREFS_BIBLE_BOOKMARK, "{'verse':3}")
				.putString(BibleUserFormatting.PREFS_BIBLE_FORMAT, "{'1-1-1':'yellow'}").commit();

		LoginActivity login = openAccount(main, LoginActivity.class);
		// With both fields empty the login button is grey.
		assertEquals(login.getResources().getColor(R.color.light_gray), colour(login));
		// Pressing it with empty fields shows the incomplete-fields alert instead of sending a
		// request.
		click(login, R.id.login_btn_login);
		assertEquals(login.getString(R.string.user_login_alert_fields_incomplete_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		type(login, R.id.login_et_username_or_email, "ann@example.org");
		type(login, R.id.login_et_password, "wrong");
		// Filling both fields changes the button colour.
		assertEquals(login.getResources().getColor(R.color.tell_me_more), colour(login));
		click(login, R.id.login_btn_login);
		assertTrue(hudShows(login, R.string.user_login_progress_invalid_login));

		// Any other failure, here rest_no_route, gets the generic message.
		Field client = WPClient.class.getDeclaredField("mClient");
		client.setAccessible(true);
		// The live client is kept so it can be restored before the correct-password login, which
		// must reach the real server.
		Object live = client.get(null);
		client.set(null, new RestClient(StubServer.start() + "/wp-json/wp-newlife/v2/users"));
		click(login, R.id.login_btn_login);
		assertTrue(hudShows(login, R.string.user_login_progress_failed_login));
		// So does a body that is not JSON, here the plain text "Not Found".
		client.set(null, new RestClient(StubServer.start() + "/db"));
		click(login, R.id.login_btn_login);
		assertTrue(hudShows(login, R.string.user_login_progress_failed_login));
		// Restores the saved client; without this the next login and later tests would still go to
		// StubServer.
		client.set(null, live);

		type(login, R.id.login_et_password, "pw1");
		click(login, R.id.login_btn_login);
		assertTrue(hudShows(login, R.string.user_login_progress_successful_login));
		// A successful login stores the password in AccountManager under the username.
		assertEquals("pw1", savedPassword(main, "ann"));
		assertEquals(3, User.currentUser().getBibleBookmark().getInt("verse"));
		assertEquals("yellow", User.currentUser().getBibleFormat().getString("1-1-1"));
		assertNull(Bookmark.localBookmark(main));
		assertNull("the account holds it", BibleUserFormatting.localFormat(main));
		// Runs the main looper two seconds ahead so delayed work can run; the login screen is
		// expected to be finishing only after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerFromLoginThenEditProfile() {
		MainActivity main = AppRunner.startApp();
		LoginActivity login = openAccount(main, LoginActivity.class);
		// The left button on the login screen closes it.
		click(login, R.id.user_btn_left);
		assertTrue(login.isFinishing());

		MainActivity.showNotLoggedInAlert(main, "bookmark");
		// Button -1 is DialogInterface.BUTTON_POSITIVE, the log-in choice; idling runs the queued
		// start of LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		login = AppRunner.startedActivity(LoginActivity.class);
		// The right button leaves login for the registration screen.
		click(login, R.id.user_btn_right);
		assertTrue(login.isFinishing());

		RegisterEditActivity register = AppRunner.startedActivity(RegisterEditActivity.class);
		// Non-ASCII letters check that the last name comes back from the server unchanged.
		type(register, R.id.register_et_last_name, "Bergström 李");
		register(register, "bob", "pw2");
		assertTrue(hudShows(register, R.string.user_register_progress_successful_registration));
		assertEquals("pw2", savedPassword(main, "bob"));
		assertEquals("as the server holds it", "Bergström 李", User.currentUser().getLastName());

		// With a user logged in, the drawer's account item opens RegisterEditActivity for editing.
		RegisterEditActivity edit = openAccount(main, RegisterEditActivity.class);
		type(edit, R.id.register_et_first_name, "Róbert");
		click(edit, R.id.user_btn_right);
		assertTrue(hudShows(edit, R.string.user_register_progress_successful_update));
		assertEquals("Róbert", User.currentUser().getFirstName());
	}

	@Test
	public void syncCallsUseTheRightCredentials() throws Exception {
		MainActivity main = AppRunner.startApp();
		// The sync methods take their context through a WeakReference.
		WeakReference<Context> ref = new WeakReference<>(main);
		// The response body is kept so this password user can be made current again later.
		String dan = createUser(main, "dan", "pw3").text;

		// Registered with Facebook: the id stands in for the password, with the header.
		User cat = new User();
		cat.setUsername("cat");
		cat.setEmail("cat@example.org");
		// An empty password with a Facebook id registers a Facebook user, as the last test shows
		// createUser clears password and keeps fb_id in that case.
		User.updateCurrentUserForResponseString(await(new Answer() {{ WPClient.createUser(main, cat, "", "fb-42", this); }}).text);
		// Copies the fb_id that createUser set on the request object onto the current user so
		// isFacebookUser holds.
		User.currentUser().fb_id = cat.fb_id;
		assertTrue(User.currentUser().isFacebookUser());
		User before = User.currentUser();
		before.setBibleBookmark(new JSONObject("{'verse':7}"));
		Answer a = await(new Answer() {{ WPClient.syncCurrentUserBookmark(ref, this); }});
		// The handler sees a different User object, so the current user was replaced from the
		// response before the callback ran.
		assertNotSame("updated before the handler runs", before, a.user);
		assertEquals(7, a.user.getBibleBookmark().getInt("verse"));
		// A password login drops the header; the next Facebook sync puts it back.
		assertEquals(200, (int) await(new Answer() {{ WPClient.login(main, "dan", "pw3", null, null, this); }}).status);
		User.currentUser().setBibleFormat(new JSONObject("{'1-1-1':'blue'}"));
		a = await(new Answer() {{ WPClient.syncCurrentUserBibleFormat(ref, this); }});
		assertEquals("blue", a.user.getBibleFormat().getString("1-1-1"));

		// A password user's sync removes it.
		User.updateCurrentUserForResponseString(dan);
		// Storing this user's real password lets the next sync authenticate.
		User.currentUser().saveCurrentUserPasswordWithAccountManager(main, "pw3");
		User.currentUser().setFavoriteChurchesStatus(new JSONObject("{'12':true}"));
		a = await(new Answer() {{ WPClient.syncCurrentUserFavoriteChurches(ref, this); }});
		assertTrue(a.user.getFavoriteChurchesStatus().getBoolean("12"));

		// A password that no longer matches makes the next sync fail with 401 and show the
		// unauthorized alert.
		User.currentUser().saveCurrentUserPasswordWithAccountManager(main, "changed elsewhere");
		assertEquals(401, (int) await(new Answer() {{ WPClient.syncCurrentUser(ref, this); }}).status);
		assertTrue(hudShows(main, R.string.user_register_progress_registration_failed_unauthorized_access_title));

		// With no active network the request is not sent; waitFor on a condition that never holds
		// simply waits 300 ms, after which no callback has set status.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Answer offline = new Answer();
		WPClient.syncCurrentUserInspirationGroup(ref, offline);
		AppRunner.waitFor(() -> false, 300);
		assertNull(offline.status);

		a = await(new Answer() {{ WPClient.getInspirations(this); }});
		assertEquals("the two for android", 2, new org.json.JSONArray(a.text).length());
	}

	@Test
	public void userDeserializerListsAndDefaults() {
		// The device zone is restored in finally so later tests see the default zone again.
		TimeZone device = TimeZone.getDefault();
		String json = "{'id':1,'first_name':'','last_name':'','username':'u','email':'e','which_faith':'','is_of_faith':''"
				+ ",'roles':['editor','author','editor',null,'admin'],'simplefavorites':[5,6,5],'faith_engagement':''}";
		User a = null;
		try {
			// Pairs of a zone id and the user timezone expected when the JSON has none: New York
			// gives -5 and Santiago -4, their standard offsets in hours.
			String[] zones = {"America/New_York", "-5", "America/Santiago", "-4"};
			for (int i = 0; i < zones.length; i += 2) {
				TimeZone.setDefault(TimeZone.getTimeZone(zones[i]));
				a = UserGson.build().fromJson(json, User.class);
				assertEquals("standard offset of " + zones[i], zones[i + 1], a.getUserTimezone());
			}
		} finally {
			TimeZone.setDefault(device);
		}
		// Replaces everything from roles to the end: one role, null favourites and an explicit
		// timezone of -3, which is kept as given.
		User b = UserGson.build().fromJson(json.replaceFirst(",'roles.*", ",'roles':['editor'],'simplefavorites':null,'user_timezone':'-3'}"), User.class);
		User c = UserGson.build().fromJson(json.replaceFirst(",'roles.*", ",'roles':null,'simplefavorites':[]}"), User.class);
		// Roles editor, author, editor, null, admin give two: the duplicate is dropped and the
		// null entry ends the list, so admin is never stored.
		assertEquals(2, a.getRoles().size());
		assertEquals("author", a.getRoles().get(1).getRole());
		// Each role name maps to a single Role object, shared across users.
		assertSame("one Role per name", a.getRoles().get(0), b.getRoles().get(0));
		assertNull("the null entry ends the list", Realm.getDefaultInstance().where(Role.class).equalTo("mRole", "admin").findFirst());
		// Favourites [5, 6, 5] give 5 then 6, with the repeat dropped.
		assertEquals(6, (int) a.getFavoriteChurches().get(1).getId());
		assertEquals(2, a.getFavoriteChurches().size());
		assertNull(b.getFavoriteChurches());
		assertNull(c.getRoles());
		assertTrue(c.getFavoriteChurches().isEmpty());
		// An empty faith_engagement string reads as 1.
		assertEquals(1, a.getFaithEngagement());
		assertEquals(1, c.getFaithEngagement());
		assertEquals("-3", b.getUserTimezone());
	}

	@Test
	public void createUserExclusivityAndRestClientUrls() {
		Context context = RuntimeEnvironment.getApplication();
		User u = new User();
		u.fb_id = "fb-1";
		Answer a;
		// With both a password and a Facebook id, the password is kept and fb_id is cleared; the
		// fields change on the spot, before the request completes.
		WPClient.createUser(context, u, "pw", "fb-2", a = new Answer());
		assertEquals("pw", u.password);
		assertNull(u.fb_id);
		// Waits for the first request before the same User object is reused.
		await(a);
		// An empty password selects the Facebook id and nulls the password.
		WPClient.createUser(context, u, "", "fb-2", a = new Answer());
		assertNull(u.password);
		assertEquals("fb-2", u.fb_id);
		await(a);

		// One slash between base and path, whether both or neither have it.
		String base = StubServer.start(), path = "/wp-json/wp-newlife/v2/inspirations";
		assertEquals(200, (int) await(new Answer() {{ new RestClient(base + "/").get(path, null, this); }}).status);
		assertEquals(200, (int) await(new Answer() {{ new RestClient(base).get(path.substring(1), null, this); }}).status);
		for (String empty : new String[]{"", null}) {
			// Both an empty base and a null base make get throw instead of sending a request.
			assertThrows(RuntimeException.class, () -> new RestClient(empty).get(path, null, new Answer()));
		}
	}
}
