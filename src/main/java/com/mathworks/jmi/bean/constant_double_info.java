/*
 * Constant pool entry holding a 64-bit double, read and written as 8 big-endian bytes. class_file
 * treats it as filling two pool indices and leaves the following slot null.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constant_double_info extends cp_info implements Cloneable
{
    public double number;

    public constant_double_info()
    {
    };

    public constant_double_info(double number)
    {
        tag = 6; // CONSTANT_Double
        this.number = number;
    }

    /**
    * Read member values
    * @exception IOException
    */
    public void readValues(RandomAccessFile raf) throws IOException
    {
        // readDouble consumes exactly 8 bytes, matching writeDouble below.
        number = raf.readDouble();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         super.writeValues(dos);
         dos.writeDouble(number);
    }

    public String toString()
    {
        return "Double " + number;
    }
}
