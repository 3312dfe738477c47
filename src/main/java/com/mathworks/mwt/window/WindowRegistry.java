package com.mathworks.mwt.window;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

/**
 * Access to the program's open Java windows.
 */
public class WindowRegistry {
    private static final WindowRegistry sRegistry = new WindowRegistry();

    private WindowRegistry() {
    }

    public static WindowRegistry getRegistry() {
        return sRegistry;
    }

    /**
     * Asks every showing window to close, as its close box would, and disposes those that
     * went. A window that stays showing although it has window listeners has refused. Runs on
     * the AWT event thread.
     *
     * @return the number of windows that refused
     */
    public int closeAllJavaWindows() {
        if (Window.getWindows().length == 0)
            return 0;
        final int[] refused = new int[1];
        Runnable closer = new Runnable() {
            public void run() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    Window w = windows[i];
                    if (!w.isShowing())
                        continue;
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                    if (w.isShowing() && w.getWindowListeners().length > 0)
                        refused[0]++;
                    else
                        w.dispose();
                }
            }
        };
        if (EventQueue.isDispatchThread()) {
            closer.run();
        }
        else {
            try {
                EventQueue.invokeAndWait(closer);
            }
            catch (InterruptedException | InvocationTargetException e) {
                // the windows could not all be asked: count that as a refusal
                return Math.max(refused[0], 1);
            }
        }
        return refused[0];
    }
}
