package com.mathworks.jmi.util;

import com.mathworks.jmi.Matlab;
import com.mathworks.util.Result;
import com.mathworks.util.TimeInterval;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Engine commands that answer within a time limit.
 */
public class MLCommands {

    private MLCommands() {
    }

    /**
     * The path that the engine's which gives for name; not ok when it does not answer in time or
     * fails.
     */
    public static Result which(final String name, TimeInterval timeout) {
        FutureTask task = new FutureTask(() -> Matlab.mtFeval("which", new Object[] { name }, 1));
        Thread thread = new Thread(task, "which " + name);
        thread.setDaemon(true);
        thread.start();
        try {
            return Result.ok(task.get(timeout.getMillis(), TimeUnit.MILLISECONDS));
        }
        catch (Exception e) {
            task.cancel(true);
            return Result.failed();
        }
    }
}
