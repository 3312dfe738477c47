package com.mathworks.jmi;

import com.mathworks.util.Log;

import java.util.Hashtable;

/**
 * This class is responsible for retrieving the right MatlabMCR instance for the
 * current MCR.  MatlabMCR's are kept correlated with specific MCR instances.
 */
public class MatlabMCRFactory {
    /**
     * One MatlabMCR per MCR ID. Entries are never removed.
     */
    private static Hashtable mcrs = new Hashtable(11);

    public static synchronized MatlabMCR getForCurrentMCR() {
        MatlabMCR mcr = null;
        
        // Only logs a warning. An instance is still returned.
        if (!NativeMatlab.nativeIsMatlabThread() &&
            Matlab.getRuntimeVariant() == Matlab.STUDENT) {
            Log.logException(new Exception("Warning: getting a MatlabMCR when not on MATLAB thread."));
        }
        
        // The key comes from the MCR ID the native layer reports for the calling thread.
        Long mcrId = new Long(NativeMatlab.retrieveMCRID());
        
          
        try {
            mcr = (MatlabMCR)mcrs.get(mcrId);
        } catch(NullPointerException ne) {
            /* is handled below */
            Log.logException(ne);
        }

        // The first request for an ID creates its instance, and later requests reuse it.
        if (mcr == null) {
            mcr = new MatlabMCR();
            mcrs.put(mcrId,mcr);
        }
        return mcr;
    }
}
