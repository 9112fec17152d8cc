package com.parse;

/** Parse keeps its setup in static state: each test's application initializes it anew. */
public final class ParseTestHelper {

    public static void reset() {
        Parse.destroy();
    }
}
