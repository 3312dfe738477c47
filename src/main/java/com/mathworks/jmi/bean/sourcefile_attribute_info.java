/*
 * Holds an attribute whose body is one unsigned 16-bit constant-pool index. readValues reads that
 * index, writeValues emits the superclass part and then the index, and displayInfo prints it
 * unresolved.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class sourcefile_attribute_info extends attribute_info implements
Cloneable {
    public int /* u2 */ source_file_index;

    public sourcefile_attribute_info() {
        super();
    }

    public sourcefile_attribute_info(
        int /* u2 */ name_ndx,
        int /* u2 */ source_ndx)
    {
        super();

        attribute_name_index = name_ndx;
        // The length is 2 because the body is exactly that one 16-bit index.
        attribute_length = 2;
        source_file_index = source_ndx;
    }

    public void readValues(
        cp_info constant_pool[],
        RandomAccessFile in)
       throws IOException
    {
        // Only the body is read; the name index and length are not read here.
        source_file_index = in.readUnsignedShort();
    }

    public void writeValues(
        DataOutputStream out)
        throws IOException
    {
        super.writeValues(out);

        out.writeShort(source_file_index);
    }

    public void displayInfo(
        cp_info constant_pool[])
    {
        System.out.println("     SourceFile: " + source_file_index);
    }
}
