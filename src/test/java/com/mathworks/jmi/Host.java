package com.mathworks.jmi;

/**
 * Starts the library on the engine stand-in once for the whole test run, as the host does.
 */
public class Host {
    private static boolean sStarted = false;

    public static synchronized void start() {
        if (!sStarted) {
            standin.Main.start();
            sStarted = true;
        }
    }
}
