package com.mathworks.util;

import java.awt.EventQueue;

/**
 * Work to be done on the AWT event thread.
 */
public abstract class QueueEvent {

    /**
     * Runs on the AWT event thread.
     */
    public abstract void dispatch();

    /**
     * Queues event; its dispatch runs later on the AWT event thread, in posting order.
     */
    public static void postQueueEvent(final QueueEvent event) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                event.dispatch();
            }
        });
    }
}
