package com.parse;

/** Parse keeps its setup in static state: each test's application initializes it anew. */
public final class ParseTestHelper {

    public static void reset() {
        // the eventually queue's own shutdown fails under Robolectric: drop it instead
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
