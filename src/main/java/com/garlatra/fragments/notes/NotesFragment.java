/*
 * A TitleFragment page whose title is the nav_notes string.
 */
package com.garlatra.fragments.notes;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

public class NotesFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_notes;
	}
}
