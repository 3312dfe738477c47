/*
 * Stores a duration as a millisecond count and returns it unchanged; negative or zero values are
 * not rejected.
 */
package com.mathworks.util;

/**
 * A length of time.
 */
public class TimeInterval {
    /**
     * Built with 1000, so getMillis returns 1000.
     */
    public static final TimeInterval ONE_SEC = new TimeInterval(1000);

    private long fMillis;

    public TimeInterval(long millis) {
        fMillis = millis;
    }

    public long getMillis() {
        return fMillis;
    }
}
