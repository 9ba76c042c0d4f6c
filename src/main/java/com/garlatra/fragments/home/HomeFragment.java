package com.garlatra.fragments.home;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

/**
 * The first screen of the main screen. MainActivity refreshes it after settings are saved.
 */
public class HomeFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_home;
	}
}
