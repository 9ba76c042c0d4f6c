/*
 * A TitleFragment page whose title text is the nav_languages_demo string.
 */
package com.garlatra.fragments.languages;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

public class LanguagesDemoListFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_languages_demo;
	}
}
