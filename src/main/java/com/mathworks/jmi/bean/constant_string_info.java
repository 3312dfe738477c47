/*
 * Constant pool entry for a string literal that stores only the pool index of the entry holding
 * the text. It reads and writes that index as one unsigned 2-byte value.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constant_string_info extends cp_info implements Cloneable
{
    public int string_index;

    public constant_string_info()
    {
    };

    public constant_string_info(int string_index)
    {
        tag = 8; // CONSTANT_String
        this.string_index = string_index;
    }

    /**
    * Read member values
    * @exception IOException
    */
    public void readValues(RandomAccessFile raf) throws IOException
    {
        string_index = raf.readUnsignedShort();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         super.writeValues(dos);
         dos.writeShort(string_index);
    }

    public String toString()
    {
        // Prints the index rather than the text, because the pool cannot be reached from this
        // entry.
        return "StringInfo: " + string_index;
    }
}
