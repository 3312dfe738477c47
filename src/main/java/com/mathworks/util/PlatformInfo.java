package com.mathworks.util;

/**
 * Tells the operating system and the Java vendor this program runs on.
 */
public class PlatformInfo {
    /** Values of getPlatform. */
    public static final int WINDOWS   = 1;
    public static final int MACINTOSH = 2;
    public static final int XWINDOWS  = 3;

    /** Values of getVendor, taken from the java.vendor property. */
    public static final int VENDOR_OTHER     = 0;
    public static final int VENDOR_SUN       = 1;
    public static final int VENDOR_APPLE     = 2;
    public static final int VENDOR_MICROSOFT = 3;

    private static final String sOSName = System.getProperty("os.name", "");
    private static final String sVendor = System.getProperty("java.vendor", "");

    private PlatformInfo() {
    }

    public static boolean isWindows() {
        return sOSName.startsWith("Windows");
    }

    public static boolean isMacintosh() {
        return sOSName.startsWith("Mac");
    }

    /**
     * Every system that is neither Windows nor Macintosh draws its windows with X.
     */
    public static boolean isXWindows() {
        return !isWindows() && !isMacintosh();
    }

    /**
     * WINDOWS, MACINTOSH or XWINDOWS.
     */
    public static int getPlatform() {
        if (isWindows())
            return WINDOWS;
        if (isMacintosh())
            return MACINTOSH;
        return XWINDOWS;
    }

    /**
     * VENDOR_MICROSOFT, VENDOR_APPLE, VENDOR_SUN (Sun or Oracle) or VENDOR_OTHER.
     */
    public static int getVendor() {
        if (sVendor.startsWith("Microsoft"))
            return VENDOR_MICROSOFT;
        if (sVendor.startsWith("Apple") || sVendor.startsWith("Mac OS"))
            return VENDOR_APPLE;
        if (sVendor.startsWith("Sun") || sVendor.startsWith("Oracle"))
            return VENDOR_SUN;
        return VENDOR_OTHER;
    }
}
