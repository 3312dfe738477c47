/*
 * Wraps a native lexer that tracks parsing state line by line. The library is loaded once at class
 * initialisation. When it is missing, each method returns a fixed fallback: handles are
 * NONEXISTENT_POINTER, isStatementStart is false, isEquivalent is true and dispose does nothing. A
 * caller starts from getInitialHandle and passes each line together with the previous line's
 * handle to getStateHandle, chaining one state per line. The caller must dispose each handle it
 * obtained.
 */
package com.mathworks.jmi;

public class MLexer {
    public static final long NONEXISTENT_POINTER = 1L;
    
    /**
     * Set only if loadLibrary succeeds; every wrapper checks it before calling a native method.
     */
    private static boolean sNativeLibraryExists = false;
    static {
        try {
            System.loadLibrary("nativejmi");
            sNativeLibraryExists = true;
        }
        catch (Throwable t) { }
    }
    
    public static boolean nativeLibraryExists()
    {
        return sNativeLibraryExists;
    }

    private MLexer() {
    }
    
    public static long getInitialHandle() {
        long result = NONEXISTENT_POINTER;
        if (sNativeLibraryExists)
            result = nativeGetBOF();
        return result;
    }
    
    /**
     * The text range must lie inside text, or getBytesFromCharBuffer throws
     * ArrayIndexOutOfBoundsException. Without the native library the text is not converted at all.
     */
    public static long getStateHandle(char [] text, 
                                    int beginIndex, 
                                    int length, 
                                    long handle) {
        long result = NONEXISTENT_POINTER;
        if (sNativeLibraryExists) {
            byte [] textB = getBytesFromCharBuffer(text, beginIndex, length);
            result = nativeGetStateHandle(textB, handle);
        }
        return result;
    }
    
    public static boolean isStatementStart(long handle) {
        boolean result = false;
        if (sNativeLibraryExists)
            result = nativeIsStatementStart(handle);
        return result;
    }
    
    public static boolean isEquivalent(long handle1, long handle2) {
        boolean result = true;
        if (sNativeLibraryExists)
            result = nativeIsEquivalent(handle1, handle2);
        return result;
    }
    
    public static void dispose(long handle) {
        if (sNativeLibraryExists)
            nativeDispose(handle);
    }
    
    private static byte[] getBytesFromCharBuffer(char [] text, 
                                               int beginIndex, int length) {
        // Example: length 3 yields a 4-byte array whose last byte is 0.
        byte[] result = new byte[length+1]; // add 1 for null terminator
        for (int i = 0; i < length; i++) {
            char ch = text[i + beginIndex];
            // Non-ASCII chars become '#', so each char maps to exactly one byte. Example: 'é'
            // (0xE9) becomes '#', while 'a' stays 0x61.
            result[i] = (ch > 0x7f) ? (byte)'#' : (byte)ch;
        }
        result[length] = (byte)0; // null terminator
        return result;
    }
    
    private static native long nativeGetStateHandle(byte [] text, 
                                                    long handle);
    private static native void nativeDispose(long handle);
    private static native boolean nativeIsStatementStart(long handle);
    public static native long nativeGetBOF();
    
    private static native boolean nativeIsEquivalent(long handle1, long handle2);
    
    
    /**
     * Runs the chain over four lines that continue with "..." and prints the results. It repeats
     * the whole chain, including disposal, on each iteration.
     */
    public static void test(int iterations) {
        char [] lineA = "a=[ ...".toCharArray();
        char [] lineB = "  3 c ...".toCharArray();
        char [] lineC = "  4 c ...".toCharArray();
        char [] lineD = " ];".toCharArray();
        
        for (int i = 0; i < iterations; i++) {
            long handleBOF, handle2, handle3, handle4, handle5;

            handleBOF = getInitialHandle();
            handle2 = getStateHandle(lineA, 0, lineA.length, handleBOF);
            handle3 = getStateHandle(lineB, 0, lineB.length, handle2);
            handle4 = getStateHandle(lineC, 0, lineC.length, handle3);
            handle5 = getStateHandle(lineD, 0, lineD.length, handle4);

            boolean result1 = isStatementStart(handleBOF);
            System.out.println(new String(lineA) + "       is " + (result1 ? " " : "not") + " a stmt start");
            isEquivalent(handleBOF, handle2);
            isEquivalent(handle2, handle3);
            System.out.println("handle3: " + handle3);
            System.out.println("handle4: " + handle4);
            isEquivalent(handle3, handle4);
            result1 = isStatementStart(handle2);
            System.out.println(new String(lineB) + "       is " + (result1 ? " " : "not") + " a stmt start");
            result1 = isStatementStart(handle3);
            System.out.println(new String(lineC) + "       is " + (result1 ? " " : "not") + " a stmt start");
            result1 = isStatementStart(handle4);
            System.out.println(new String(lineD) + "       is " + (result1 ? " " : "not") + " a stmt start");

            // Expects the start-of-file state to begin a statement; without the native library
            // isStatementStart returns false, so this message is printed.
            if (!isStatementStart(handleBOF)) {
                System.out.println("bad return from isStatementStart with handle " + handleBOF);
            }

            // Each handle created in this iteration is disposed exactly once.
            dispose(handleBOF);
            dispose(handle2);
            dispose(handle3);
            dispose(handle4);
            dispose(handle5);
        }
    }

    
}
