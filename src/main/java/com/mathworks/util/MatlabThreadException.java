package com.mathworks.util;

/**
 * Thrown when a wait on the engine thread cannot be done.
 */
public class MatlabThreadException extends Exception {
    public MatlabThreadException(String message) {
        super(message);
    }
}
