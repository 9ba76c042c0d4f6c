package com.garlatra.activities.about;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.garlatra.R;

/**
 * Opened from the About us screen: a short text about the current translation.
 */
public class AboutTranslationActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_translation);
		setTitle(R.string.about_translation_title);
	}
}
