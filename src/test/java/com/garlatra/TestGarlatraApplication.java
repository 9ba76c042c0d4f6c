package com.garlatra;

import com.garlatra.stubs.StubServer;

/**
 * Robolectric uses this in place of GarlatraApplication: each test starts from fresh singletons,
 * with the stand-in server answering for the app's base URLs.
 */
public class TestGarlatraApplication extends GarlatraApplication {

    @Override
    public void onCreate() {
        AppRunner.resetSingletons();
        StubServer.start();
        super.onCreate();
    }
}
