/*
 * Lists the main drawer's screens as constants, each tied to a string resource for its title, and
 * keeps one static selection shared by every caller in the process. The drawer's order is the
 * order of the constants. getNavItemsForCurrentLanguage filters that order by flags that Settings
 * reports for the current language at the moment of the call.
 */
package com.garlatra.helpers.enums;

import android.content.Context;

import com.garlatra.R;
import com.garlatra.data.model.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens of the main navigation drawer, with the one currently selected.
 */
public enum MainNavigationItem {
	HOME(R.string.nav_home),
	NOTIFICATIONS(R.string.nav_notifications),
	CUSTOMIZE(R.string.nav_customize),
	SETTINGS(R.string.nav_settings),
	WHATS_NEW(R.string.nav_whats_new),
	ACCOUNT(R.string.nav_account),
	ABOUT_APP(R.string.nav_about_app),
	TOOLS(R.string.nav_tools),
	ABOUT_US(R.string.nav_about_us),
	DONATE(R.string.nav_donate),
	SHARE_APP(R.string.nav_share_app),
	HIGHLIGHTS(R.string.nav_highlights),
	NOTES(R.string.nav_notes),
	ADD_CHURCH(R.string.nav_add_church),
	LANGUAGES_DEMO(R.string.nav_languages_demo),
	CHURCH(R.string.nav_church);

	/**
	 * This field is static, so it holds one value for the whole process and starts as HOME when
	 * the enum class first loads; setSelectedNavItem stores whatever it is given, null included.
	 */
	private static MainNavigationItem mSelectedNavItem = HOME;

	private final int mTitleResId;

	MainNavigationItem(int titleResId) {
		mTitleResId = titleResId;
	}

	/**
	 * The resource is looked up at call time, so the text follows the given context's current
	 * resources and language.
	 */
	public String title(Context context) {
		return context.getString(mTitleResId);
	}

	public static MainNavigationItem getSelectedNavItem() {
		return mSelectedNavItem;
	}

	public static void setSelectedNavItem(MainNavigationItem selectedNavItem) {
		mSelectedNavItem = selectedNavItem;
	}

	/**
	 * The drawer's items, in order, without those the current language leaves out. CHURCH is not
	 * in the drawer: the action bar and the home screen's button open it.
	 */
	public static List<MainNavigationItem> getNavItemsForCurrentLanguage() {
		// Settings is read on each call, so the list reflects the language at that moment; a list
		// kept across a language change goes stale and must be built again.
		Settings settings = Settings.getInstance();
		List<MainNavigationItem> navItems = new ArrayList<>();
		for (MainNavigationItem item : values()) {
			boolean shown;
			switch (item) {
				case ACCOUNT:
					shown = settings.currentLangHasAccounts();
					break;
				case ABOUT_APP:
					shown = settings.currentLangShowsAboutTheApp();
					break;
				case TOOLS:
					shown = settings.currentLangShowsTools();
					break;
				case ABOUT_US:
					shown = settings.currentLangShowsAboutUs();
					break;
				case DONATE:
					shown = settings.currentLangShowsDonate();
					break;
				case SHARE_APP:
					shown = settings.currentLangShowShareApp();
					break;
				case HIGHLIGHTS:
					shown = settings.currentLangShowsHighlights();
					break;
				case NOTES:
					shown = settings.currentLangShowsNotes();
					break;
				case ADD_CHURCH:
					shown = settings.currentLangShowsRegisterChurch();
					break;
				case LANGUAGES_DEMO:
					shown = settings.currentLangShowsLanguagesDemo();
					break;
				case CHURCH:
					shown = false;
					break;
				// HOME, NOTIFICATIONS, CUSTOMIZE, SETTINGS and WHATS_NEW land here and are always
				// listed, as would any constant added later without its own case.
				default:
					shown = true;
					break;
			}
			if (shown) {
				navItems.add(item);
			}
		}
		return navItems;
	}
}
