/*
 * Models one class-file attribute as a constant-pool name index and a byte length, followed by a
 * body that subclasses read and write. getAttributeInfo reads the 6-byte header, looks the name up
 * in the pool and picks the subclass, so each subclass's readValues handles only the body.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class attribute_info implements Cloneable
{
    public int attribute_name_index;
    public int attribute_length;

    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone gives a field-by-field copy, and at this level that is just the two int
        // header fields.
        return super.clone();
    }

    /**
     * Read member values
     * @exception IOException
     */
    public void readValues(cp_info[] constantPool, RandomAccessFile raf) throws IOException
    {
        
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         // Writes the 2-byte name index and the 4-byte length, then subclasses append their body,
         // so attribute_length must already match that body's size.
         dos.writeShort(attribute_name_index);
         dos.writeInt(attribute_length);
    }

   /**
    * Read the next attribute and create the attribute_info matching its name
    * @param constantPool
    * @param raf
    * @return attribute_info
    */
    static public attribute_info getAttributeInfo(cp_info[] constantPool, RandomAccessFile raf) throws IOException
    { 
        attribute_info attribute;
        int index = raf.readUnsignedShort();
        int length = raf.readInt();

        // The index must name a Utf8 entry: any other entry type fails here with
        // ClassCastException, and a null pool slot fails with NullPointerException.
        constant_utf8_info entry = (constant_utf8_info)constantPool[index];
        if (entry.name.equals("SourceFile"))
        {
            attribute = new sourcefile_attribute_info();
        }
        else if (entry.name.equals("ConstantValue"))
        {
            attribute = new constantvalue_attribute_info();
        }
        else if (entry.name.equals("Code"))
        {
            attribute = new code_attribute_info();
        }
        else if (entry.name.equals("Exceptions"))
        {
            attribute = new exceptions_attribute_info();
        }
        else
        {
            attribute = new generic_attribute_info();
        }
         
        attribute.attribute_name_index = index;
        attribute.attribute_length = length;
        // The header fields are set before readValues runs, so a subclass body reader can already
        // rely on attribute_length.
        attribute.readValues(constantPool, raf); 

        return attribute;
    }

    public void displayInfo(cp_info[] constantPool)
    {
    }
}
