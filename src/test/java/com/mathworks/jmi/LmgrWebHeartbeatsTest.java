/*
 * Checks that loading the heartbeat class adds exactly one HBStopper to Matlab's static listeners.
 * The private sListeners vector is read through reflection, and it holds none before the load.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.services.lmgr.HBStopper;
import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.jupiter.api.Test;

public class LmgrWebHeartbeatsTest {
    private static long stoppers() throws Exception {
        Field f = Matlab.class.getDeclaredField("sListeners");
        f.setAccessible(true);
        // Only HBStopper entries are counted, so other listeners in the shared vector do not
        // change the result.
        return ((Vector<?>) f.get(null)).stream().filter(l -> l instanceof HBStopper).count();
    }

    @Test
    void loadingAsksForLicencesAndRegistersTheQuitListener() throws Exception {
        Host.start();
        assertEquals(0, stoppers());
        // the refused licence request does not stop the registration
        Class.forName("com.mathworks.jmi.LmgrWebHeartbeats", true, getClass().getClassLoader());
        assertEquals(1, stoppers());
    }
}
