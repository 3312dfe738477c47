/*
 * Constant pool entry for a class reference that holds only the pool index of the class name. It
 * reads and writes that 2-byte unsigned index, and writing happens after the superclass's output.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constant_class_info extends cp_info implements Cloneable
{
    public int name_index;

    public constant_class_info()
    {
    };

    public constant_class_info(int name_index)
    {
        tag = 7; // CONSTANT_Class
        this.name_index = name_index;
    }

    /**
    * Read member values
    * @exception IOException
    */
    public void readValues(RandomAccessFile raf) throws IOException
    {
        // Only the 2-byte body is read here, as an unsigned value from 0 to 65535.
        name_index = raf.readUnsignedShort();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         super.writeValues(dos);
         dos.writeShort(name_index);
    }

    public String toString()
    {
        return "Class: " + name_index;
    }
}
