package com.mathworks.jmi;

/**
 * An event from the engine: type 1 is quit, 2 is interrupt and 3 is a reply, which carries the status
 * and result of a request.
 */
public class MatlabEvent {
    private int fEventType;
    private int fStatus;
    private Object fResult;

    public MatlabEvent(int eventType) {
        fEventType = eventType;
    }

    public MatlabEvent(int eventType, int status, Object result) {
        fEventType = eventType;
        fStatus = status;
        fResult = result;
    }

    public int getEventType() {
        return fEventType;
    }

    public int getStatus() {
        return fStatus;
    }

    public Object getResult() {
        return fResult;
    }
}
