package com.mathworks.jmi;

/**
 * An error raised by M code; its message is passed back to MATLAB unchanged.
 */
public class MatlabErrorException extends Exception {
    public MatlabErrorException(String message) {
        super(message);
    }
}
