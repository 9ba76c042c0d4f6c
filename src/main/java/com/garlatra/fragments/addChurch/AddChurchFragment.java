/*
 * A TitleFragment page whose title text is the nav_add_church string.
 */
package com.garlatra.fragments.addChurch;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

public class AddChurchFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_add_church;
	}
}
