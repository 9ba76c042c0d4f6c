/*
 * A TitleFragment page whose title is the nav_customize string.
 */
package com.garlatra.fragments.customize;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

public class CustomizeFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_customize;
	}
}
