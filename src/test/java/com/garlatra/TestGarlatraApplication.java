package com.garlatra;

import static org.robolectric.Shadows.shadowOf;

import com.garlatra.stubs.StubServer;

/**
 * Robolectric uses this in place of GarlatraApplication: each test starts from fresh singletons,
 * with the stand-in server answering for the app's base URLs and notifications allowed, so that
 * the main screen starts no permission request.
 */
public class TestGarlatraApplication extends GarlatraApplication {

    @Override
    public void onCreate() {
        AppRunner.resetSingletons();
        StubServer.start();
        shadowOf(this).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        super.onCreate();
    }
}
