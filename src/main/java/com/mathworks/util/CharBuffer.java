package com.mathworks.util;

/**
 * A growable char array. The capacity is always a multiple of the alignment given at
 * construction.
 */
public class CharBuffer {
    private char[] fBuf;
    private int fSize = 0;
    private int fAlign;

    /**
     * @param size  the initial capacity in chars
     * @param align the capacity grows in steps of this many chars (at least 1)
     */
    public CharBuffer(int size, int align) {
        fAlign = Math.max(align, 1);
        fBuf = new char[roundUp(size)];
    }

    /**
     * The backing array itself; only the first size chars are in use.
     */
    public char[] getRawBuf() {
        return fBuf;
    }

    /**
     * Sets the number of chars in use, growing the array if needed. When keep is true the
     * chars in use are copied into a grown array; otherwise its content is undefined.
     */
    public void setSize(int size, boolean keep) {
        if (size > fBuf.length) {
            char[] buf = new char[roundUp(size)];
            if (keep)
                System.arraycopy(fBuf, 0, buf, 0, fSize);
            fBuf = buf;
        }
        fSize = size;
    }

    private int roundUp(int size) {
        return ((size + fAlign - 1) / fAlign) * fAlign;
    }
}
