/*
 * Constant pool entry holding a signed 64-bit long, read and written as 8 big-endian bytes.
 * class_file counts it as two pool indices and leaves the following slot null.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constant_long_info extends cp_info implements Cloneable
{
    public long number;

    public constant_long_info()
    {
    };

    public constant_long_info(long number)
    {
        tag = 5; // CONSTANT_Long
        this.number = number;
    }

    /**
    * Read member values
    * @exception IOException
    */
    public void readValues(RandomAccessFile raf) throws IOException
    {
        // readLong consumes exactly 8 bytes, matching writeLong below.
        number = raf.readLong();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         super.writeValues(dos);
         dos.writeLong(number);
    }

    public String toString()
    {
        return "Long " + number;
    }
}
