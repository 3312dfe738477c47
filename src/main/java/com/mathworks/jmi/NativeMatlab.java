package com.mathworks.jmi;

import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.MatlabThreadException;

/**
 * The native face of the engine that hosts this JVM; every method is answered by the
 * engine through the library nativejmi.
 */
public class NativeMatlab {
    static {
        try {
            System.loadLibrary("nativejmi");
        }
        catch (Throwable t) { }
    }

    private NativeMatlab() {
    }

    public static native boolean nativeIsMatlabThread();

    static native boolean useJava(int level);

    static native boolean wasJavaLevelRequested(int level);

    /**
     * The row of this platform in Support's tables; the checksum keeps both sides in step.
     */
    static native int platformIndex(long checksum);

    static native long retrieveMCRID();

    static native void restoreMatlabWindows();

    static native void disableMatlabWindows();

    static native boolean processPendingEvents();

    static native boolean processExposeEvents();

    static native boolean matlabWait() throws MatlabThreadException;

    static native void matlabNotify();

    /**
     * Queues the message for the engine thread; the reply, if any, goes to the handler there.
     */
    static native void postMatlabMessage(MWMessage message, MWHandler handler);

    /**
     * Queues the runnable for the engine thread, on the idle queue when idle is true.
     */
    static native void postMatlabRunnable(Runnable runnable, boolean idle);

    /**
     * Runs the message on the engine thread and waits for its reply.
     */
    static native MWMessage sendMatlabMessage(MWMessage message);

    /**
     * Answers the message at once, leaving the answer in it under "result".
     */
    static native void interruptMatlab(MWMessage message);
}
