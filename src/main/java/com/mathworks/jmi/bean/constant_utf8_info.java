/*
 * Constant pool entry holding text, and attribute_info.getAttributeInfo casts to this type when it
 * resolves attribute names. readUTF and writeUTF use a 2-byte length prefix and modified UTF-8,
 * the same encoding as the class file's Utf8 entries.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constant_utf8_info extends cp_info implements Cloneable
{
    public String name;

    public constant_utf8_info()
    {
    };

    public constant_utf8_info(String name)
    {
        tag = 1; // CONSTANT_Utf8
        this.name = new String(name);
    }

    public Object clone() throws CloneNotSupportedException
    {
        constant_utf8_info result = (constant_utf8_info)super.clone();
        result.name = new String(name);
        return result;
    }

    /**
    * Read member values
    * @exception IOException
    */
    public void readValues(RandomAccessFile raf) throws IOException
    {
        name = raf.readUTF();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         super.writeValues(dos);
         // writeUTF throws UTFDataFormatException if the encoded text is longer than 65535 bytes.
         dos.writeUTF(name);
    }

    public String toString()
    {
        return "UTF8: " + name;
    }
}
