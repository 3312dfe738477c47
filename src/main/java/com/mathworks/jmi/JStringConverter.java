package com.mathworks.jmi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 *
 * <p>
 * JStringConverter is a class which converts a Java string to an array of
 * bytes (suitable for representing a C string).
 * </p>
 */
public class JStringConverter
{
    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    /**
     * Min. number of bytes.
     */
    private static final int MIN_SIZE = 256;

    /**
     * Max. number of bytes to cache.
     */
    private static final int MAX_SIZE = 4096;

    /**
     * Amount to increment internal buffer.
     */
    private static final int INC_SIZE = 4096;

    /**
     * OutputStream writer object that writes to a ByteStream
     */
    OutputStreamWriter fWriter;

    /**
     * Our own customized OutputStream object.
     */
    ByteStream fStream;
    
    // constructors
    
    /**
     * Empty constructor.
     */
    public JStringConverter()
    {
        this(MIN_SIZE, MAX_SIZE);
    }

    /**
     * The main constructor for this class, accepts as input two ints
     * specifying the initial buffer size and the maximum size of the
     * buffer that is kept for reuse.
     */
     public JStringConverter(int min, int max)
     {
         fStream = new ByteStream(this, min, max);
         // Encodes with the platform default charset.
         fWriter = new OutputStreamWriter(fStream);
     }
     
     /**
      * Get the read bytes.
      */
     public byte[] getBytes()
     {
          return fStream.getBytes();
     }
     
     /**
      * Reset the contents of the buffer.
      */
     public void reset()
     {
         fStream.reset();
     }
     
     /**
      * Get the number of bytes written.
      */
     public int size()
     {
         return fStream.size();
     }

    // java.io.OutputStreamWriter methods
    // Make this class behave somewhat like an OutputStreamWriter
    public void write(int c) throws IOException
    {
        // Not flushed, so the encoded bytes may stay in fWriter until a later write(String).
        fWriter.write(c);
    }

    public int write(String str) throws IOException
    {
        fWriter.write(str, 0, str.length());
        // Flushing pushes the encoded bytes into fStream before size() is read. The result is the
        // total byte count since the last reset, not the length of str.
        fWriter.flush();

        return size();
    }
    
    // ---------------------------------------------------------------------
    // ByteStream
    // ---------------------------------------------------------------------
    
    /**
     * In order to convert Java strings to byte streams, we need to slightly modify
     * the output stream to which we write.  This class serves that purpose.  Rather
     * than cloning the byte array which it is given to write, it simply writes directly
     * on the output array.  This cuts down on allocation and copy cycles.
     */
    private static class ByteStream extends OutputStream
    {
        // instance variables
        
        private byte[] fFixedBuf = null;
        private byte[] fBuf = null;
        private int fMax = 0;
        private int fLen = 0;
        private JStringConverter converter;

        // constructors

        public ByteStream(JStringConverter converter, int min, int max)
        {
            this.converter = converter;
            if (min < 64) {
                min = 64;
            }
            if (max < min) {
                max = min;
            }
            fMax = max;
            fLen = 0;
            // One extra byte for the terminating zero; min is at least 64 and max at least min.
            fFixedBuf = new byte[min+1];
            fBuf = fFixedBuf;
            fBuf[0] = 0;
        }
        
        // public methods

        /**
         * Get the read bytes.
         */
        byte[] getBytes()
        {
            // Returns the internal array, not a copy; it is zero-terminated at size() and is
            // replaced when the buffer grows or on reset().
            return fBuf;
        }

        /**
         * Reset the contents of the buffer.
         */
        synchronized void reset()
        {
            if (fBuf != fFixedBuf)
            {
                fBuf = fFixedBuf;
            }
            fLen = 0;
            fBuf[0] = 0;
        }

        /**
         * Get the number of bytes written.
         */
        int size()
        {
            return fLen;
        }
        
        // private methods

        /**
         * Ensure capacity for the buffer.
         */
        private void ensureCapacity(int capacity)
        {
            // Every buffer is one byte longer than its capacity to hold the zero after the last
            // byte. Below fMax the capacity doubles; at or above it, or when doubling passes fMax,
            // it is rounded up to a multiple of INC_SIZE. With min 256 and max 4096, a need of 300
            // gives 600, 3000 gives 6000 rounded to 8192, and 5000 gives 8192.
            if (capacity >= fBuf.length) {

                // calculate new internal capacity
                int newcapacity = capacity < fMax ? capacity * 2 : capacity;
                if (newcapacity > fMax) {
                    newcapacity = ((newcapacity + INC_SIZE - 1) / INC_SIZE) * INC_SIZE;
                }

                // allocate new internal buffer
                byte[] oldbuf = fBuf;
                fBuf = new byte[newcapacity + 1];
                // Copies fLen + 1 bytes so the terminating zero moves too.
                System.arraycopy(oldbuf, 0, fBuf, 0, fLen + 1);

                // create new fixed internal buffer
                if (newcapacity <= fMax) {
                    // Only buffers no larger than fMax become the reusable buffer; bigger ones are
                    // dropped by reset().
                    fFixedBuf = fBuf;
                }
            }
        }

        // overriding OutputStream methods

        public void write(int b)
        {
            ensureCapacity(fLen + 1);
            fBuf[fLen++] = (byte)b;
            // 
            // Rather than writing a null terminator on the string, we NULL terminate
            // at the read point...that is, the stream is C string safe at the read/write
            // point.
            // 
            fBuf[fLen] = 0;
        }

        public void write(byte[] b)
        {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len)
        {
            // Nothing is written for a non-positive length or a negative offset.
            if (len <= 0 || off < 0) {
                return;
            }
            ensureCapacity(fLen + len);
            System.arraycopy(b, off, fBuf, fLen, len);
            fLen += len;
            // 
            // Rather than writing a null terminator on the string, we NULL terminate
            // at the read point...that is, the stream is C string safe at the read/write
            // point.
            // 
            fBuf[fLen] = 0;
        }

    } // class ByteStream

} // class JStringConverter
