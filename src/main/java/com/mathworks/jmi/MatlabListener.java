package com.mathworks.jmi;

/**
 * Receives the events that Matlab fires: quit (1), interrupt (2) and replies (3).
 */
public interface MatlabListener {
    public void matlabEvent(MatlabEvent event);
}
