/*
 * A TitleFragment page whose title text is the nav_notifications string.
 */
package com.garlatra.fragments.notifications;

import com.garlatra.R;
import com.garlatra.fragments.parent.TitleFragment;

public class NotificationsFragment extends TitleFragment {

	@Override
	protected int titleResId() {
		return R.string.nav_notifications;
	}
}
