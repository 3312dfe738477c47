/*
 * Constant pool entry holding a 32-bit float, read and written as 4 big-endian bytes in IEEE 754
 * form. Unlike a double, it fills a single pool slot in class_file.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constant_float_info extends cp_info implements Cloneable
{
    public float number;

    public constant_float_info()
    {
    };

    public constant_float_info(float number)
    {
        tag = 4; // CONSTANT_Float
        this.number = number;
    }

    /**
    * Read member values
    * @exception IOException
    */
    public void readValues(RandomAccessFile raf) throws IOException
    {
        number = raf.readFloat();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         super.writeValues(dos);
         dos.writeFloat(number);
    }

    public String toString()
    {
        // Used by displayFile, so a value of 1.5 prints as "Float 1.5".
        return "Float " + number;
    }
}
