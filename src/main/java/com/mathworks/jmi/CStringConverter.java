package com.mathworks.jmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *
 * <p>
 * CStringConverter is a class which converts an array of bytes (representing
 * a C string) into a Java string.  This class operates on the bytes in-place,
 * without additional allocation.
 * </p>
 */
/* This class is a wrapping class that accepts byte data and converts it into character
 * strings.  At the heart of this class is an InputStreamReader which converts bytes into
 * characters according to the default (local) character encoding.  To bridge the gap
 * between the bytes we receive and the InputStream that the InputStreamReader requires,
 * we use our own InputStream class (ByteToCharStream) which allows us to modify the
 * data we are converting.
 */
public class CStringConverter
{
    // instance variables

    /**
     * The InputStream from which the the InputStreamReader reads.
     */
    ByteToCharStream fStream;
    
    /**
     * The reader that gets a CString from a ByteToCharStream.
     */
    InputStreamReader fReader;
    
    // constructors
    
    /**
     * Empty constructor.
     */
    public CStringConverter()
    {
        this(null);
    }
    
    /**
     * The main constructor for this class, accepts as input a byte array
     * of data.
     */
     public CStringConverter(byte[] data)
    {
        fStream = new ByteToCharStream(this, data);
        // Decodes with the platform default charset, since none is given.
        fReader = new InputStreamReader(fStream);
    }
    
    // java.io.Reader methods

    public boolean ready() throws IOException
    {
        return fReader.ready();
    }

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        return fReader.read(cbuf, off, len);
    }
    
    /**
     * blen is an end index, not a count: bytes boff up to blen-1 are read, since available() is
     * fLen - fPos. The caller's array is read in place, so it must not change during the call.
     * fReader may still hold bytes from earlier input and return those characters first.
     */
    public int read(byte[] bbuf, int boff, int blen,
                    char[] cbuf, int coff, int clen)
                    throws IOException
    {
        fStream.setBytes(bbuf, boff, blen);
        return fReader.read(cbuf, coff, clen);
    }
    
    /**
     * Reset this CStringConverters buffer (clears out the bytes being converted).
     */
    public synchronized void reset()
    {
        // Only the byte source is cleared; characters already buffered inside fReader are kept.
        fStream.setBytes(null, 0, 0);
    }
    
    /**
     * In order to convert byte arrays to character streams, we need to slightly modify
     * the input stream from which we read.  This class serves that purpose.  Rather
     * than cloning the byte array which it is given to read, it simply reads directly
     * from the input array.  This cuts down on allocation and copy cycles.
     */
    private static class ByteToCharStream extends InputStream
    {
        private byte[] fBuf;
        private int fPos;
        private int fLen;
        private int fMark;
        
        private CStringConverter converter;

        public ByteToCharStream(CStringConverter converter, byte[] bb)
        {
            this.converter = converter;
            // Null data gives an empty stream, as setBytes also treats null.
            setBytes(bb, 0, bb == null ? 0 : bb.length);
        }
        
        // overriding methods from InputStream

        /**
         * Overridden to return the number of unread bytes.
         */
        public synchronized int available()
        {
            return fLen - fPos;
        }

        public synchronized void reset()
        {
            fPos = fMark;
        }
        
        /**
         * This is our own method to set the internal buffer (which is
         * read in from the superclass with all the InputStream operations).
         */
        void setBytes(byte[] buf, int off, int len)
        {
            if (buf == null)
            {
                off = 0;
                len = 0;
            }
            fBuf = buf;
            fPos = off;
            fLen = len;
            // The mark starts at the slice offset, so reset() rewinds to the start of the slice.
            fMark = fPos;
        }

        public void mark(int rla)
        {
            // The argument is used as an absolute position clamped to 0..fLen, not as a read
            // limit; reset() returns there.
            if (rla < 0)
            {
                fMark = 0;
            }
            else
            if (rla > fLen)
            {
                fMark = fLen;
            }
            else
            {
                fMark = rla;
            }
        }
        
        public boolean markSupported()
        {
            return true;
        }
        
        public long skip(long n)
        {
            // check bounds
            if ((fPos + n) > fLen)
            {
                // Clamps so fPos never passes fLen; the returned count is the bytes actually
                // skipped.
                n = fLen - fPos;
            }
            fPos += (int)n;
            return n;
        }

        public int read()
        {
            // Masking maps a signed byte to 0..255, so -1 is returned only at the end of the data.
            return fPos < fLen ? fBuf[fPos++] & 0xFF : -1;
        }

        public int read(byte[] b, int off, int len)
        {
            int l = 0;
            if (len <= 0 || off < 0)
            {
                return 0;
            }
            l = fLen - fPos;
            if (l > 0)
            {
                if (l > len)
                {
                    l = len;
                }
                System.arraycopy(fBuf, fPos, b, off, l);
                fPos += l;
            }
            else
            {
                l = -1;
            }
            return l;
        }
    }
}
