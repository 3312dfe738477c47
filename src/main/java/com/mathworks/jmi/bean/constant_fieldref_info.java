/*
 * Constant pool entry for a field reference that holds two pool indices, one to the owning class
 * entry and one to a name-and-type entry, each read and written as an unsigned 2-byte value. The
 * method and interface method reference entries share this layout and differ only in tag and
 * label.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class constant_fieldref_info extends cp_info implements Cloneable
{
    public int class_index;
    public int name_and_type_index;

    public constant_fieldref_info()
    {
    };

    public constant_fieldref_info(int class_index, int name_and_type_index)
    {
        tag = 9; // CONSTANT_Fieldref
        this.class_index = class_index;
        this.name_and_type_index = name_and_type_index;
    }

    /**
    * Read member values
    * @exception IOException
    */
    public void readValues(RandomAccessFile raf) throws IOException
    {
        // The class index comes first and the name-and-type index second, matching writeValues.
        class_index = raf.readUnsignedShort();
        name_and_type_index = raf.readUnsignedShort();
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
         super.writeValues(dos);
         dos.writeShort(class_index);
         dos.writeShort(name_and_type_index);
    }

    public String toString()
    {
        return "FieldRef: " + class_index + ", NameAndType: " + name_and_type_index;
    }
}
