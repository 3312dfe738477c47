package com.mathworks.jmi;

/**
 * An error raised by M code; its message is passed back to the engine unchanged.
 */
public class MatlabErrorException extends Exception {
    public MatlabErrorException(String message) {
        super(message);
    }
}
