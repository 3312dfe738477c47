package com.mathworks.services.message;

/**
 * Receives the replies to a posted message.
 */
public abstract class MWHandler {
    public abstract void messageReceived(MWMessage message);
}
