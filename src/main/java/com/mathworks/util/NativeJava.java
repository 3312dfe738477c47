package com.mathworks.util;

/**
 * Calls into the optional native library "nativejava". The native calls may only be made when
 * nativeLibraryExists() is true.
 */
public class NativeJava {
    private static boolean sNativeLibraryExists = false;
    static {
        try {
            System.loadLibrary("nativejava");
            sNativeLibraryExists = true;
        }
        catch (Throwable t) { }
    }

    private NativeJava() {
    }

    public static boolean nativeLibraryExists() {
        return sNativeLibraryExists;
    }

    /**
     * Tells the native library that the engine has finished starting.
     */
    public static native void MatlabInitialized();
}
