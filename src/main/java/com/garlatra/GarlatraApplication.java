package com.garlatra;

import android.app.Application;

import com.garlatra.data.model.settings.Settings;
import com.garlatra.helpers.analytics.GAI;
import com.garlatra.helpers.api.RestClient;

/**
 * Sets up what every screen relies on before the first activity starts.
 */
public class GarlatraApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The shared HTTP client must exist before any request is made.
		RestClient.setUpClient();
		GAI.setUpDefaultTracker(this, getString(R.string.gai_tracker_id));

		Settings settings = Settings.getInstance();
		settings.load(this);
		// Maps the system locale to a supported language before any currentLang* lookup.
		settings.fixCurrentLocale(this);
	}
}
