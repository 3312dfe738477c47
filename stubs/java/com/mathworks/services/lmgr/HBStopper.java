// Stand-in for the licence server's heartbeat stopper: a plain stand-in that always refuses.
// No licence is granted, so there are no heartbeats to stop.
package com.mathworks.services.lmgr;

import com.mathworks.jmi.MatlabEvent;
import com.mathworks.jmi.MatlabListener;

/**
 * The quit listener that stops the licence heartbeats.
 */
public class HBStopper implements MatlabListener {

    /**
     * On quit (event type 1) there is nothing running to stop.
     */
    public void matlabEvent(MatlabEvent event) {
    }
}
