package com.parse;

/** Parse keeps its setup in static state: each test's application initializes it anew. */
public final class ParseTestHelper {

    /**
     * Undoes an earlier initialize and local datastore so Parse.initialize can run again.
     */
    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }

    /** Parse retries a request that could not connect, the first time after this delay (1 s). */
    public static void setInitialRetryDelay(long millis) {
        ParseRequest.setDefaultInitialRetryDelay(millis);
    }
}
