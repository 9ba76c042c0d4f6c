package com.garlatra.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.garlatra.R;
import com.garlatra.fragments.home.HomeSearchFragment;
import com.garlatra.helpers.utility.AndroidUtil;

/**
 * Action bar pieces shared by screens: the app share intent and the search field.
 */
public class ActionBarHelper {

	private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";

	/**
	 * A plain-text share of the app's message with its store link.
	 */
	public static Intent getShareAppIntent(Context context) {
		String subject = context.getString(R.string.share_verse_image_subject);
		String text = String.format("%s %s", context.getString(R.string.share_app_message), STORE_LINK + context.getPackageName());
		return AndroidUtil.createShareIntent(subject, text, null);
	}

	/**
	 * Adds an always-shown search item whose search field (iconified until tapped) reports its
	 * queries to the given search list.
	 *
	 * @return The search field
	 */
	public static SearchView addSearchToMenu(String hint, String title, int iconRes, ActionBar actionBar, Menu menu, HomeSearchFragment searchFragment) {
		SearchView searchView = new SearchView(actionBar.getThemedContext());
		searchView.setQueryHint(hint);
		searchView.setOnQueryTextListener(searchFragment);

		MenuItem searchItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, title);
		searchItem.setIcon(iconRes);
		MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setActionView(searchItem, searchView);

		return searchView;
	}
}
