package com.mathworks.util;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls an ActionListener every delay milliseconds. The timing runs on a thread of its own
 * with the given name and priority; each tick is handed to the AWT event thread, so a busy
 * event thread shows as late callbacks. At most maxPending ticks wait there at once; ticks
 * beyond that are dropped.
 */
public class Timer implements Runnable {
    private int fDelay;
    private ActionListener fListener;
    private int fPriority;
    private int fMaxPending;
    private String fName;
    private int fPending = 0;
    private Thread fThread = null;

    /**
     * @param delay      milliseconds between callbacks, also before the first one
     * @param listener   called on the AWT event thread
     * @param priority   priority of the timing thread (Thread.MIN_PRIORITY to MAX_PRIORITY)
     * @param maxPending callbacks that may wait on the event thread at once
     * @param name       name of the timing thread
     */
    public Timer(int delay, ActionListener listener, int priority, int maxPending, String name) {
        fDelay = delay;
        fListener = listener;
        fPriority = priority;
        fMaxPending = maxPending;
        fName = name;
    }

    /**
     * Starts the timing thread. It is a daemon and runs until stop().
     */
    public void start() {
        Thread thread = new Thread(this, fName);
        fThread = thread;
        thread.setPriority(fPriority);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the timing thread; a tick already handed to the event thread still runs.
     */
    public void stop() {
        fThread.interrupt();
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(fDelay);
            }
            catch (InterruptedException e) {
                return;
            }
            if (takePending())
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        releasePending();
                        fListener.actionPerformed(
                            new ActionEvent(Timer.this, ActionEvent.ACTION_PERFORMED, null));
                    }
                });
        }
    }

    private synchronized boolean takePending() {
        if (fPending >= fMaxPending)
            return false;
        fPending++;
        return true;
    }

    private synchronized void releasePending() {
        fPending--;
    }
}
