package com.mathworks.mde.desk;

/** The desktop that Matlab.matlabQuitting asks by reflection; absent (null) unless a test sets it. */
public class MLDesktop {
    public static MLDesktop sInstance;
    public static Boolean sCanClose;
    public static int sClosed;

    public static MLDesktop getInstance() {
        return sInstance;
    }

    public Boolean canClose() {
        return sCanClose;
    }

    public void close() {
        sClosed++;
    }
}
