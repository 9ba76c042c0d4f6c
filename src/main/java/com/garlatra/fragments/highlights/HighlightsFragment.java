/*
 * A TitleFragment page whose title text is the nav_highlights string.
 */
package com.garlatra.fragments.highlights;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

public class HighlightsFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_highlights;
	}
}
