/*
 * Constant pool entry pairing a name index with a descriptor index, and the reference entries
 * point here through name_and_type_index. Both indices are read and written as unsigned 2-byte
 * values.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constant_nameandtype_info extends cp_info implements Cloneable
{
    public int name_index;
    public int descriptor_index;

    public constant_nameandtype_info()
    {
    };

    public constant_nameandtype_info(int name_index, int descriptor_index)
    {
        tag = 12; // CONSTANT_NameAndType
        this.name_index = name_index;
        this.descriptor_index = descriptor_index;
    }

    /**
    * Read member values
    * @exception IOException
    */
    public void readValues(RandomAccessFile raf) throws IOException
    {
        // The name index comes first and the descriptor index second, as writeValues emits them.
        name_index = raf.readUnsignedShort();
        descriptor_index = raf.readUnsignedShort();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         super.writeValues(dos);
         dos.writeShort(name_index);
         dos.writeShort(descriptor_index);
    }

    public String toString()
    {
        return "NameAndType: " + name_index + ", " + descriptor_index ;
    }
}
