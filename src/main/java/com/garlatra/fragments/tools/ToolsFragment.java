/*
 * A TitleFragment page whose title is the nav_tools string.
 */
package com.garlatra.fragments.tools;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

public class ToolsFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_tools;
	}
}
