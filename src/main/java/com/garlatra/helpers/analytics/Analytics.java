package com.garlatra.helpers.analytics;

/**
 * Named analytics events of the app, sent through the default GAI tracker.
 */
public class Analytics {

    private static final String CATEGORY_SEARCH = "Search";

    /**
     * Sends a "Search" event whose action is the screen searched on and whose label is the term.
     */
    public static void logSearch(String screen, String term) {
        GAI.sendEvent(CATEGORY_SEARCH, screen, term);
    }
}
