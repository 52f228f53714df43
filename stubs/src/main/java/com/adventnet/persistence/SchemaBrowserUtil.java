// Stand-in for the framework's schema browser helper: setReady only keeps the flag it is given.
package com.adventnet.persistence;

public class SchemaBrowserUtil {
    private static volatile boolean ready;

    public static void setReady(boolean isReady) {
        ready = isReady;
    }
}
