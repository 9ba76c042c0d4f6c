/*
 * Runs the main screen: the first page of a view pager shows one navigation fragment at a time,
 * picked from a side drawer, while moving to page 1 locks the drawer closed. onCreate registers
 * the daily notification, asks for notification permission on newer Android, builds the action bar
 * and drawer, then shows home; onPostCreate then syncs the drawer toggle and routes the launch
 * intent's extras, and onNewIntent repeats that routing for later intents. Navigation runs through
 * showFragment, which updates the selected item kept in MainNavigationItem, sets the action bar
 * title and up icon, shows a fragment or starts another activity, and closes the drawer. refresh
 * reapplies settings to the visible fragment and drawer on resume and on night-mode changes.
 */
package com.garlatra.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garlatra.R;
import com.garlatra.activities.home.QuestionWebActivity;
import com.garlatra.activities.parent.ViewPagerMasterActivity;
import com.garlatra.activities.user.LoginActivity;
import com.garlatra.activities.user.RegisterEditActivity;
import com.garlatra.activities.whatsnew.WhatsNewActivity;
import com.garlatra.adapters.DrawerListAdapter;
import com.garlatra.customViews.FontTextSizeTextView;
import com.garlatra.data.model.category.CategoryRoot;
import com.garlatra.data.model.notification.VerseNotification;
import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.data.model.user.User;
import com.garlatra.fragments.about.AboutUsFragment;
import com.garlatra.fragments.aboutApp.AboutAppFragment;
import com.garlatra.fragments.addChurch.AddChurchFragment;
import com.garlatra.fragments.church.ChurchFragment;
import com.garlatra.fragments.customize.CustomizeFragment;
import com.garlatra.fragments.donate.DonateFragment;
import com.garlatra.fragments.highlights.HighlightsFragment;
import com.garlatra.fragments.home.HomeFragment;
import com.garlatra.fragments.languages.LanguagesDemoListFragment;
import com.garlatra.fragments.notes.NotesFragment;
import com.garlatra.fragments.notifications.NotificationsFragment;
import com.garlatra.fragments.settings.SettingsFragment;
import com.garlatra.fragments.tools.ToolsFragment;
import com.garlatra.handlers.DBHandler;
import com.garlatra.helpers.ActionBarHelper;
import com.garlatra.helpers.enums.MainNavigationItem;
import com.garlatra.helpers.notifications.NotificationHelper;
import com.garlatra.helpers.utility.AndroidUtil;
import com.garlatra.interfaces.Fragments.IFragment;

public class MainActivity extends ViewPagerMasterActivity implements SettingsFragment.SettingsFragmentListener {
	public static final String EXTRA_BIBLE_NAV_WRITER_ID = "EXTRA_BIBLE_NAV_WRITER_ID";
	public static final String EXTRA_BIBLE_NAV_CHAPTER_ID = "EXTRA_BIBLE_NAV_CHAPTER_ID";
	public static final String EXTRA_BIBLE_NAV_VERSE_ID = "EXTRA_BIBLE_NAV_VERSE_ID";
	public static final String EXTRA_ARTICLE_NAV_CATEGORY_INDEX = "EXTRA_ARTICLE_NAV_CATEGORY_INDEX";
	public static final String EXTRA_ARTICLE_NAV_TOPIC_INDEX = "EXTRA_ARTICLE_NAV_TOPIC_INDEX";
	public static final String EXTRA_ARTICLE_NAV_QUESTION_INDEX = "EXTRA_ARTICLE_NAV_QUESTION_INDEX";
	public static final int NO_ANIMATION = 0;
	/**
	 * Request code sent with the notification permission request; it only has to differ from this
	 * activity's other request codes.
	 */
	private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 1021;

	LinearLayout mChurchButton;
	FontTextSizeTextView mChurchText;

	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * Assigned each time HOME is shown; saveSettings refreshes it, so it relies on home having
	 * been shown once, which loadInitialView does in onCreate.
	 */
	private HomeFragment mHomeFrag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NotificationHelper.addDailyNotificationToList(this);
		// From Android 13 the daily verse shows only once the person allows notifications.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) {
			// The request is asynchronous, so onCreate carries on building the screen while the
			// system prompt is up.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION_PERMISSION);
		}

		// Action bar and drawer must exist before loadInitialView, because showFragment sets the
		// action bar title and closes mDrawerLayout.
		setUpActionBar();
		setUpDrawer();

		mChurchButton = (LinearLayout) findViewById(R.id.home_button_find_church);
		mChurchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(MainNavigationItem.CHURCH);
			}
		});
		mChurchText = (FontTextSizeTextView) findViewById(R.id.home_text_find_church);
		mChurchText.refresh();
		loadInitialView();

		// Setting this listener replaces the pager's own one, so every callback is passed on to
		// mOnPageChangeListener to keep the parent class's page handling.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Page 0 frees the drawer and page 1 locks it closed so an edge swipe cannot open
				// it; any other position keeps the previous lock mode.
				if (position == 0) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				} else if (position == 1) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
				mOnPageChangeListener.onPageSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				mOnPageChangeListener.onPageScrollStateChanged(state);
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after onCreate's state restore makes the drawer indicator match whether the
		// drawer is open or closed.
		mDrawerToggle.syncState();
		// Runs after onCreate has shown home, so navigation requested by the launch intent lands
		// on top of it.
		handleIntent(getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The database connection is opened on every resume, before refresh redraws the visible
		// fragment and drawer.
		DBHandler.getInstance().openDBConnection(this);
		refresh();
	}

	@Override
	public void onBackPressed() {
		// On page 0, Back leaves the activity from home and otherwise returns to home instead of
		// the earlier fragment; other pages use the parent behaviour.
		if (mViewPager.getCurrentItem() == 0) {
			if ((mVisibleFrag != null && mVisibleFrag instanceof HomeFragment)) {
				finish();
			} else {
				MainNavigationItem.setSelectedNavItem(MainNavigationItem.HOME);
				showFragment(MainNavigationItem.getSelectedNavItem());
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent makes later getIntent calls return it rather than the launch
		// intent.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Checks three extras in priority order (notification, Bible position, article) and acts only
	 * on the first one present. Missing secondary values default to 1, so an intent carrying only
	 * writer id 5 opens switchToBible(5, 1, 1).
	 */
	private void handleIntent(Intent intent) {
		// Handle notification and navigation extras
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().containsKey(NotificationHelper.EXTRA_NOTIFICATION)) {
				VerseNotification verseNotification = (VerseNotification) intent.getExtras().get(NotificationHelper.EXTRA_NOTIFICATION);
				switchToBible(verseNotification);
			} else if (intent.getExtras().containsKey(EXTRA_BIBLE_NAV_WRITER_ID)) {
				int writerId = intent.getIntExtra(EXTRA_BIBLE_NAV_WRITER_ID, 1);
				int chapterId = intent.getIntExtra(EXTRA_BIBLE_NAV_CHAPTER_ID, 1);
				int verseId = intent.getIntExtra(EXTRA_BIBLE_NAV_VERSE_ID, 1);
				switchToBible(writerId, chapterId, verseId);
			} else if (intent.getExtras().containsKey(EXTRA_ARTICLE_NAV_CATEGORY_INDEX)) {
				int categoryIndex = intent.getIntExtra(EXTRA_ARTICLE_NAV_CATEGORY_INDEX, 1);
				int topicIndex = intent.getIntExtra(EXTRA_ARTICLE_NAV_TOPIC_INDEX, 1);
				int questionIndex = intent.getIntExtra(EXTRA_ARTICLE_NAV_QUESTION_INDEX, 1);

				Intent articleIntent = new Intent(this, QuestionWebActivity.class);
				// The article screen takes a category key, so the numeric index is converted
				// through CategoryRoot before starting it.
				articleIntent.putExtra(QuestionWebActivity.EXTRA_CATEGORY_KEY, CategoryRoot.categoryKeyForIndex(categoryIndex));
				articleIntent.putExtra(QuestionWebActivity.EXTRA_TOPIC_ID, topicIndex);
				articleIntent.putExtra(QuestionWebActivity.EXTRA_QUESTION_ID, questionIndex);
				startActivity(articleIntent);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for ids not matched below, so the call reports them as unhandled.
		boolean handled = false;
		switch (item.getItemId()) {

			case android.R.id.home:
				// The home icon toggles the drawer only when home is visible on page 0; another
				// fragment returns to home, and page 1 moves the pager back to page 0.
				if (mViewPager.getCurrentItem() == 0) {
					if (mVisibleFrag instanceof HomeFragment) {
						mDrawerToggle.onOptionsItemSelected(item);
					} else {
						showFragment(MainNavigationItem.HOME);
					}
				} else if (mViewPager.getCurrentItem() == 1) {
					mViewPager.setCurrentItem(0);
				}
				handled = true;
				break;

			case R.id.menu_church:
				showFragment(MainNavigationItem.CHURCH);
				handled = true;
				break;

			case R.id.menu_bible:
				// The Bible item is left to the parent activity, and its result is returned as is.
				handled = super.onOptionsItemSelected(item);
				break;

			default:
				break;

		}

		return handled;
	}

	private void loadInitialView() {
		loadHomePage();
	}

	/**
	 * Makes the pager visible and hides the splash view before home is shown into it.
	 */
	private void loadHomePage() {
		findViewById(R.id.fragment_view_pager).setVisibility(View.VISIBLE);
		findViewById(R.id.one_time_splash).setVisibility(View.GONE);
		showFragment(MainNavigationItem.HOME);
	}

	@Override
	public void saveSettings() {
		Settings.getInstance().save(this);
		mHomeFrag.refresh();
	}

	@Override
	public void didUpdateNightMode() {
		refresh();
	}

	private void setUpActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Static so any context can show it. The action string picks one of five title, message and
	 * button sets; a null action throws on equals, and any other value shows a dialog with none of
	 * them set. Positive opens login, negative opens registration, and the neutral button has no
	 * listener, so it only dismisses.
	 */
	public static void showNotLoggedInAlert(final Context context, final String action) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);

		final DialogInterface.OnClickListener registerOnClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, RegisterEditActivity.class);
				context.startActivity(intent);
			}
		};

		final DialogInterface.OnClickListener loginOnClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			}
		};

		if (action.equals("bookmark")) {
			alert.setTitle(R.string.bible_chapter_alert_bookmark_functionailty_disabled_title)
					.setMessage(R.string.bible_chapter_alert_bookmark_functionailty_disabled_msg)
					.setNeutralButton(R.string.bible_chapter_alert_bookmark_functionailty_disabled_cancel, null)
					.setPositiveButton(R.string.bible_chapter_alert_bookmark_functionailty_disabled_log_in, loginOnClick)
					.setNegativeButton(R.string.bible_chapter_alert_bookmark_functionailty_disabled_register, registerOnClick);

		} else if (action.equals("highlight")) {
			alert.setTitle(R.string.bible_chapter_alert_highlight_functionailty_disabled_title)
					.setMessage(R.string.bible_chapter_alert_highlight_functionailty_disabled_msg)
					.setNeutralButton(R.string.bible_chapter_alert_highlight_functionailty_disabled_cancel, null)
					.setPositiveButton(R.string.bible_chapter_alert_highlight_functionailty_disabled_log_in, loginOnClick)
					.setNegativeButton(R.string.bible_chapter_alert_highlight_functionailty_disabled_register, registerOnClick);
		} else if (action.equals("note")) {
			alert.setTitle(R.string.bible_chapter_alert_note_functionailty_disabled_title)
					.setMessage(R.string.bible_chapter_alert_note_functionailty_disabled_msg)
					.setNeutralButton(R.string.bible_chapter_alert_note_functionailty_disabled_cancel, null)
					.setPositiveButton(R.string.bible_chapter_alert_note_functionailty_disabled_log_in, loginOnClick)
					.setNegativeButton(R.string.bible_chapter_alert_note_functionailty_disabled_register, registerOnClick);
		} else if (action.equals("inspiration")) {
			alert.setTitle(R.string.bible_chapter_alert_inspiration_functionailty_disabled_title)
					.setMessage(R.string.bible_chapter_alert_inspiration_functionailty_disabled_msg)
					.setNeutralButton(R.string.bible_chapter_alert_inspiration_functionailty_disabled_cancel, null)
					.setPositiveButton(R.string.bible_chapter_alert_inspiration_functionailty_disabled_log_in, loginOnClick)
					.setNegativeButton(R.string.bible_chapter_alert_inspiration_functionailty_disabled_register, registerOnClick);
		} else if (action.equals("churches")) {
			alert.setTitle(R.string.bible_chapter_alert_churches_functionailty_disabled_title)
					.setMessage(R.string.bible_chapter_alert_churches_functionailty_disabled_msg)
					.setNeutralButton(R.string.bible_chapter_alert_churches_functionailty_disabled_cancel, null)
					.setPositiveButton(R.string.bible_chapter_alert_churches_functionailty_disabled_log_in, loginOnClick)
					.setNegativeButton(R.string.bible_chapter_alert_churches_functionailty_disabled_register, registerOnClick);
		}

		alert.show();
	}

	private void setUpDrawer() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_layout_app);
		// White background set on the drawer layout itself; refresh later recolours only the
		// drawer list.
		mDrawerLayout.setBackgroundResource(R.color.white);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// The adapter is built once from the nav items for the current language; refresh only
		// tells it to redraw.
		final DrawerListAdapter adapter = new DrawerListAdapter(this, MainNavigationItem.getNavItemsForCurrentLanguage());
		mDrawerList.setAdapter(adapter);

		// set a item click listener for menu navigation
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				MainNavigationItem selectedNavItem = adapter.getItem(position);
				showFragment(selectedNavItem);
			}
		});

		// setup drawer toggle
		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// On close the title goes back to the selected item: home shows the app name only
				// when the current language uses the default regular font, and any other item
				// shows its own title.
				if (MainNavigationItem.getSelectedNavItem().equals(MainNavigationItem.HOME)) {
					if (Settings.getInstance().currentLangRegularFont().equals(Settings.DEFAULT_REGULAR_FONT)) {
						getSupportActionBar().setTitle(getString(R.string.app_name));
					}
				} else {
					getSupportActionBar().setTitle(MainNavigationItem.getSelectedNavItem().title(getApplicationContext()));
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// While open, the app name is shown under the same default-font condition as home.
				if (Settings.getInstance().currentLangRegularFont().equals(Settings.DEFAULT_REGULAR_FONT)) {
					getSupportActionBar().setTitle(getString(R.string.app_name));
				}
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	/**
	 * ACCOUNT, SHARE_APP and WHATS_NEW start other activities, so they leave the title and the
	 * selected item unchanged and the drawer keeps pointing at the previous screen.
	 */
	public void showFragment(MainNavigationItem item) {

		if (!item.equals(MainNavigationItem.ACCOUNT) && !item.equals(MainNavigationItem.SHARE_APP) && !item.equals(MainNavigationItem.WHATS_NEW)) {
			getSupportActionBar().setTitle(item.title(this));
			MainNavigationItem.setSelectedNavItem(item);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Tests the stored selection, not item, so after sharing from home the home up icon stays
		// in place.
		if (MainNavigationItem.getSelectedNavItem().equals(MainNavigationItem.HOME)) {
			if (Settings.getInstance().currentLangRegularFont().equals(Settings.DEFAULT_REGULAR_FONT)) {
				getSupportActionBar().setTitle(getString(R.string.app_name));
			}
			// Home gets its own up indicator; null on other items puts back the default one.
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_newlife);
		} else {
			getSupportActionBar().setHomeAsUpIndicator(null);
		}

		switch (item) {
			case HOME:
				findOrCreateAndShowFragment(HomeFragment.class);
				// findOrCreateAndShowFragment leaves the shown fragment in mVisibleFrag, so the
				// cast keeps the home instance for saveSettings.
				mHomeFrag = (HomeFragment) mVisibleFrag;
				break;

			case NOTIFICATIONS:
				findOrCreateAndShowFragment(NotificationsFragment.class);
				break;

			case CUSTOMIZE:
				findOrCreateAndShowFragment(CustomizeFragment.class);
				break;

			case SETTINGS:
				findOrCreateAndShowFragment(SettingsFragment.class);
				break;

			case WHATS_NEW:
				startActivity(new Intent(this, WhatsNewActivity.class));
				break;

			case ACCOUNT:
				// Logged-in users go to profile editing, everyone else to login.
				if (User.isLoggedIn()) {
					startActivity(new Intent(this, RegisterEditActivity.class));
				} else {
					startActivity(new Intent(this, LoginActivity.class));
				}
				break;

			case ABOUT_APP:
				findOrCreateAndShowFragment(AboutAppFragment.class);
				break;

			case TOOLS:
				findOrCreateAndShowFragment(ToolsFragment.class);
				break;

			case ABOUT_US:
				findOrCreateAndShowFragment(AboutUsFragment.class);
				break;

			case DONATE:
				findOrCreateAndShowFragment(DonateFragment.class);
				break;

			case SHARE_APP:
				// On BlackBerry 10 the share text is built here with one of two hosts chosen by
				// AppSettings.isCanadianApp; other devices use the share intent from
				// ActionBarHelper.
				if (AndroidUtil.isBlackBerry10Device()) {
					String subject = getString(R.string.share_verse_image_subject);
					String text = String.format("%s %s", getString(R.string.share_app_message), (AppSettings.isCanadianApp(this) ? "www.share-ca.example" : "www.share-intl.example"));

					startActivity(Intent.createChooser(AndroidUtil.createShareIntent(subject, text, null), getApplicationContext().getString(R.string.share_using)));
				} else {
					startActivity(Intent.createChooser(ActionBarHelper.getShareAppIntent(getApplicationContext()), getApplicationContext().getString(R.string.share_using)));
				}
				break;

			case HIGHLIGHTS:
				findOrCreateAndShowFragment(HighlightsFragment.class);
				break;

			case NOTES:
				findOrCreateAndShowFragment(NotesFragment.class);
				break;

			case ADD_CHURCH:
				findOrCreateAndShowFragment(AddChurchFragment.class);
				break;

			case LANGUAGES_DEMO:
				findOrCreateAndShowFragment(LanguagesDemoListFragment.class);
				break;

			case CHURCH:
				findOrCreateAndShowFragment(ChurchFragment.class);
				break;

			default:
				break;
		}

		// The drawer is closed after every item, including those that start another activity.
		mDrawerLayout.closeDrawer(GravityCompat.START);

	}

	/**
	 * The visible fragment is refreshed only if it is attached to an activity and implements
	 * IFragment; the drawer part is skipped until setUpDrawer has set mDrawerList.
	 */
	@Override
	public void refresh() {
		//Refresh Fragment View
		if (mVisibleFrag != null && mVisibleFrag.getActivity() != null && mVisibleFrag instanceof IFragment)
			((IFragment) mVisibleFrag).refresh();

		//Refresh Left Menu Drawer
		if (mDrawerList != null) {
			// Background follows the current mode colour, and notifyDataSetChanged makes the rows
			// redraw with it.
			mDrawerList.setBackgroundColor(Settings.getInstance().getCurrentModeBackgroundColor(this));
			((DrawerListAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
		}
	}

}
