/*
 * Hands out PendingIntent request codes that no other caller in this process gets.
 */
package com.brilaRia.aghani.hazina.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new within the process.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        // The atomic increment keeps codes distinct across threads; the first is 1, and they wrap
        // past Integer.MAX_VALUE.
        return last.incrementAndGet();
    }
}
