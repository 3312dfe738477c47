package com.mathworks.util;

/**
 * The outcome of a request: ok with a value, or not ok when no answer came.
 */
public class Result {
    private boolean fOk;
    private Object fValue;

    private Result(boolean ok, Object value) {
        fOk = ok;
        fValue = value;
    }

    /**
     * An ok result holding value.
     */
    public static Result ok(Object value) {
        return new Result(true, value);
    }

    /**
     * A result that is not ok and holds nothing.
     */
    public static Result failed() {
        return new Result(false, null);
    }

    public boolean isOk() {
        return fOk;
    }

    /**
     * The value; null when not ok.
     */
    public Object get() {
        return fValue;
    }
}
