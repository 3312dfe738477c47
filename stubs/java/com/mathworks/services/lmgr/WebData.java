// Stand-in for the licence server's web licence client: a plain stand-in that always refuses.
// It configures no licence, so the licence check stays in force.
package com.mathworks.services.lmgr;

/**
 * Feature data from the licence server for an installation root.
 */
public class WebData {

    /**
     * Configures no licence and answers false: the licence server is refused here.
     */
    public static boolean configFeatureData(String root) {
        return false;
    }
}
