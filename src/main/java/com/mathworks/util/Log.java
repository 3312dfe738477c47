package com.mathworks.util;

/**
 * A switchable log on the standard output. log and printLn write only while logging is on;
 * logException always writes, to the standard error.
 */
public class Log {
    private static boolean sLogging = false;

    private Log() {
    }

    public static synchronized boolean isLogging() {
        return sLogging;
    }

    public static synchronized void setLogging(boolean logging) {
        sLogging = logging;
    }

    /**
     * Writes text without ending the line.
     */
    public static synchronized void log(String text) {
        if (sLogging) {
            System.out.print(text);
            System.out.flush();
        }
    }

    /**
     * Writes text and ends the line.
     */
    public static synchronized void printLn(String text) {
        if (sLogging)
            System.out.println(text);
    }

    /**
     * Writes the throwable and its stack trace.
     */
    public static void logException(Throwable t) {
        t.printStackTrace();
    }
}
