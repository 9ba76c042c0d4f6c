/*
 * A TitleFragment page whose title is the nav_donate string.
 */
package com.garlatra.fragments.donate;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

public class DonateFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_donate;
	}
}
