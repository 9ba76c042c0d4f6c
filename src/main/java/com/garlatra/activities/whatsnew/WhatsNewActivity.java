/*
 * Shows one fixed layout under a title taken from a string resource, with no other logic of its
 * own.
 */
package com.garlatra.activities.whatsnew;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.garlatra.R;

/**
 * What changed in this version of the app.
 */
public class WhatsNewActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whats_new);
		setTitle(R.string.nav_whats_new);
	}
}
