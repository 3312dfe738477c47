package com.mathworks.jmi;

import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;

/**
 * Hands messages and runnables over to the engine thread.
 */
public class MatlabLooper {

    public MatlabLooper() {
    }

    public void postMatlabMessage(MWMessage message) {
        postMatlabMessage(message, null);
    }

    /**
     * The reply reaches the handler's messageReceived; a null handler drops it.
     */
    public void postMatlabMessage(MWMessage message, MWHandler handler) {
        NativeMatlab.postMatlabMessage(message, handler);
    }

    public void postMatlabRequest(Runnable runnable) {
        postMatlabRunnable(runnable, false);
    }

    public void postMatlabRunnable(Runnable runnable, boolean idle) {
        NativeMatlab.postMatlabRunnable(runnable, idle);
    }

    public static Object sendThreadMessage(MWMessage message) throws Exception {
        return sendMatlabMessage(message);
    }

    /**
     * Blocks until the engine has answered; a negative status throws a MatlabException with the
     * error text.
     */
    public static Object sendMatlabMessage(MWMessage message) throws Exception {
        MWMessage reply = NativeMatlab.sendMatlabMessage(message);
        Integer status = (Integer) reply.findData(Matlab.STATUS_STR);
        if (status != null && status.intValue() < 0)
            throw new MatlabException((String) reply.findData(Matlab.RESULT_STR));
        return reply.findData(Matlab.RESULT_STR);
    }

    /**
     * Answered in place: the answer stands in the message under "result" when this returns.
     */
    public static void interruptMatlab(MWMessage message) {
        NativeMatlab.interruptMatlab(message);
    }
}
