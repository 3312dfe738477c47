/*
 * Constant pool entry holding a signed 32-bit int, read and written as 4 big-endian bytes, and it
 * uses one pool slot.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constant_integer_info extends cp_info implements Cloneable
{
    public int number;

    public constant_integer_info()
    {
    };

    public constant_integer_info(int number)
    {
        tag = 3; // CONSTANT_Integer
        this.number = number;
    }

    /**
    * Read member values
    * @exception IOException
    */
    public void readValues(RandomAccessFile raf) throws IOException
    {
        // Read as signed, so the bytes FF FF FF FF come back as -1.
        number = raf.readInt();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         super.writeValues(dos);
         dos.writeInt(number);
    }

    public String toString()
    {
        return "Int " + number;
    }
}
