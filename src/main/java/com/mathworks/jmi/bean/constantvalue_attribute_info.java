/*
 * Holds a ConstantValue attribute, whose whole body is one constant-pool index. getAttributeInfo
 * creates it when an attribute's name is ConstantValue, and it reads and writes that index as 2
 * unsigned bytes after the shared header.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constantvalue_attribute_info extends attribute_info implements Cloneable
{
    public int constant_value_index;

    public constantvalue_attribute_info()
    {
    };

    public constantvalue_attribute_info(int constant_value_index)
    {
        // The body is the single 2-byte index, so the length is always 2; attribute_name_index
        // stays at 0 and is written as it stands.
        attribute_length = 2;
        this.constant_value_index = constant_value_index;
    }

    /**
     * Read member values
     * @exception IOException
     */
    public void readValues(cp_info[] constantPool, RandomAccessFile raf) throws IOException
    {
         constant_value_index = raf.readUnsignedShort();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
        super.writeValues(dos);
        dos.writeShort(constant_value_index);
    }

    public void displayInfo(cp_info[] constantPool)
    {
        System.out.println("     ConstantValue: " + constant_value_index);
    }
}
