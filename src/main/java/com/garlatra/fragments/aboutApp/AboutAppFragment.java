/*
 * A TitleFragment page whose title is the nav_about_app string.
 */
package com.garlatra.fragments.aboutApp;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

public class AboutAppFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_about_app;
	}
}
