/*
 * Replaces System.out and System.err with print streams that gather all text into one shared
 * static StringBuffer, and ask native code to collect it; the ByteArrayOutputStream each stream is
 * built on receives nothing from the overridden methods. Every print, println and write appends
 * under the buffer's monitor and then calls flushBuffer. flushBuffer makes one native request and
 * sets sFlush. Until retrieveBuffer drains the text and clears sFlush, later writes only
 * accumulate. Both streams share sBuffer and sFlush, but each has its own enable flag, and a
 * disabled stream drops its output.
 */
package com.mathworks.jmi;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class CmdPrintStream extends PrintStream
{
    /**
     * The two instances installed as System.out and System.err; enableOutStream and
     * enableErrStream act on them.
     */
    static CmdPrintStream sOutStream, sErrStream;
    /**
     * Shared by both streams; its monitor also guards sFlush. It is created only by the static
     * block's non-"Mac OS" branch, and every write locks on it.
     */
    static StringBuffer sBuffer;
    /**
     * True from the first native flush request until retrieveBuffer empties the buffer, so a burst
     * of writes causes one native call.
     */
    static boolean sFlush;
    
    /**
     * Per-stream switch: when false, every print, println and write returns without appending, and
     * flushBuffer makes no request.
     */
    boolean fEnable = true;
    boolean fErr;

    static {
        String vendor = System.getProperty("java.vendor");
        // Loading failures are swallowed, so class initialisation continues without the library.
        if (vendor.startsWith("Microsoft")) {
            try {
                System.loadLibrary("rnimatlab");
            } catch (Throwable e) {
            }
        }
        if (!vendor.startsWith("Mac OS"))
        {
            sBuffer = new StringBuffer(256);
            sOutStream = new CmdPrintStream(new ByteArrayOutputStream());
            System.setOut(sOutStream);
    
            sErrStream = new CmdPrintStream(new ByteArrayOutputStream());
            // fEnable already defaults to true, so this leaves the error stream enabled.
            sErrStream.enableStream(true);
            System.setErr(sErrStream);
        }
    }
    
    public CmdPrintStream(OutputStream out) {
        this(out, false);
    }

    public CmdPrintStream(OutputStream out, boolean autoFlush) {
        super(out, autoFlush);
    }
    
    /**
     * Returns the previous state so a caller can restore it after temporarily silencing output.
     */
    public static boolean enableErrStream(boolean f) {
        return sErrStream.enableStream(f);
    }
    
    public static boolean enableOutStream(boolean f) {
        return sOutStream.enableStream(f);
    }

    public static native void nativeFlushPrintStream();

    /**
     * Takes and clears the text in one locked step, then re-arms the flush request. Example:
     * print("a") posts one native flush, print("b") posts none, retrieveBuffer returns "ab", and
     * the next print posts again.
     */
    public static String retrieveBuffer() {
        synchronized (sBuffer)
        {
            String result = sBuffer.toString();
            sBuffer.setLength(0);
            sFlush = false;
            return result;
        }
    }

    private final void flushBuffer() {
        // A flush is only posted if none has been posted since the buffer
        // was last retrieved.
        if (!sFlush && fEnable) {
            sFlush = true;
            nativeFlushPrintStream();
        }
    }

    /**
     * Only posts a native request; it does not touch the underlying stream.
     */
    public void flush() {
        synchronized(sBuffer) {
            flushBuffer();
        }
    }

    /**
     * Reports and clears the error flag, so a second call returns false until setError runs again.
     */
    public boolean checkError() {
        boolean result = fErr;
        fErr = false;
        return result;
    }

    /**
     * Intentionally empty, so closing System.out or System.err has no effect.
     */
    public void close() {
    }
    
    public boolean enableStream(boolean f) {
        boolean result = fEnable;
        fEnable = f;
        return result;
    }

    public void print(boolean b) {
        if (fEnable) {
            synchronized (sBuffer) {
                sBuffer.append(b);
                flushBuffer();
            }
        }
    }

    public void print(char c) {
        if (fEnable) {
            synchronized (sBuffer) {
                sBuffer.append(c);
                flushBuffer();
            }
        }
    }

    public void print(int i) {
        if (fEnable) {
            synchronized (sBuffer) {
                sBuffer.append(i);
                flushBuffer();
            }
        }
    }
    
    public void print(long l) {
        if (fEnable) {
            synchronized (sBuffer) {
                sBuffer.append(l);
                flushBuffer();
            }
        }
    }
    
    public void print(float f) {
        if (fEnable) {
            synchronized (sBuffer) {
                sBuffer.append(f);
                flushBuffer();
            }
        }
    }
    
    public void print(double d) {
        if (fEnable) {
            synchronized (sBuffer) {
                sBuffer.append(d);
                flushBuffer();
            }
        }
    }

    public void print(char[] s) {
        if (fEnable) {
            synchronized (sBuffer) {
                sBuffer.append(s);
                flushBuffer();
            }
        }
    }

    public void print(String s) {
        if (fEnable) {
            synchronized (sBuffer) {
                sBuffer.append(s);
                flushBuffer();
            }
        }
    }

    public void print(Object obj) {
        if (fEnable) {
            synchronized (sBuffer) {
                sBuffer.append(obj);
                flushBuffer();
            }
        }
    }
    
    /**
     * Delegates to print(char), so the newline is appended and flushed on the same path.
     */
    public void println() {
        print('\n');
    }

    public void println(boolean x) {
        if (fEnable) {
            synchronized(sBuffer) {
                sBuffer.append(x);
                sBuffer.append('\n');
                flushBuffer();
            }
        }
    }

    public void println(char x) {
        if (fEnable) {
            synchronized(sBuffer) {
                sBuffer.append(x);
                sBuffer.append('\n');
                flushBuffer();
            }
        }
    }

    public void println(int x) {
        if (fEnable) {
            synchronized(sBuffer) {
                sBuffer.append(x);
                sBuffer.append('\n');
                flushBuffer();
            }
        }
    }
    
    public void println(long x) {
        if (fEnable) {
            synchronized(sBuffer) {
                sBuffer.append(x);
                sBuffer.append('\n');
                flushBuffer();
            }
        }
    }
    
    public void println(float x) {
        if (fEnable) {
            synchronized(sBuffer) {
                sBuffer.append(x);
                sBuffer.append('\n');
                flushBuffer();
            }
        }
    }
    
    public void println(double x) {
        if (fEnable) {
            synchronized(sBuffer) {
                sBuffer.append(x);
                sBuffer.append('\n');
                flushBuffer();
            }
        }
    }

    public void println(char[] x) {
        if (fEnable) {
            synchronized(sBuffer) {
                sBuffer.append(x);
                sBuffer.append('\n');
                flushBuffer();
            }
        }
    }

    public void println(String x) {
        if (fEnable) {
            synchronized(sBuffer) {
                sBuffer.append(x);
                sBuffer.append('\n');
                flushBuffer();
            }
        }
    }

    public void println(Object x) {
        if (fEnable) {
            synchronized(sBuffer) {
                sBuffer.append(x);
                sBuffer.append('\n');
                flushBuffer();
            }
        }
    }

    public void write(int b) {
        if (fEnable) {
            synchronized(sBuffer) {
                // Keeps the low 8 bits and maps each byte to a char of the same value (0–255),
                // without decoding any character set. Example: 0x1C3 becomes 0xC3.
                sBuffer.append((char)(b & 0xff));
                flushBuffer();
            }
        }
    }

    public void write(byte[] b) { 
        if (fEnable) {
            write(b, 0, b.length);
        }
    }

    public void write(byte[] b, int off, int len) {
        if (fEnable) {
            synchronized(sBuffer) {
                int end = off + len;
                // Clamps to the array end. Example: off 2, len 10, length 5 appends indexes 2 to
                // 4.
                if (end > b.length) end = b.length; 
                for (int i = off; i < end; ++i) {
                    sBuffer.append((char)(b[i] & 0xff));
                }
                flushBuffer();
            }
        }
    }
    
    protected void setError() {
        fErr = true;
    }
}
