package com.mathworks.jmi;

import com.mathworks.services.lmgr.HBStopper;
import com.mathworks.services.lmgr.WebData;

/**
 * Container for methods that interface the web services for the lmgr
 * services client. 
 *
 */
public class LmgrWebHeartbeats {
    
    /**
     * Not instantiable; the class only runs its static initializer and exposes static helpers.
     */
    private LmgrWebHeartbeats() {}

    /**
     * Obtain web licenses by configuring the feature data for the MATLAB root.
     */
    public static void getWebLicenses() {        
        new WebData().configFeatureData(Matlab.matlabRoot());
    }
    
    
    /**
     * Register a quit listener that stops the license heartbeats upon exit.
     */
    public static void registerQuitHBThread() {       
        Matlab.registerQuitListener(new HBStopper());
    }
    
    //Call to initialize web licenses
    static {
        // Runs once, on first use of this class, so licenses are configured before the stopper
        // that ends their heartbeats on quit is registered.
        getWebLicenses();
        registerQuitHBThread();
    }

}
