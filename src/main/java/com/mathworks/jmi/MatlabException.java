package com.mathworks.jmi;

/**
 * Thrown when the engine answers a request with a failure status.
 */
public class MatlabException extends Exception {
    public MatlabException() {
        super();
    }

    public MatlabException(String message) {
        super(message);
    }
}
