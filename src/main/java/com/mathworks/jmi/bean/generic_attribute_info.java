/*
 * Keeps an attribute body it has no specific type for as raw bytes, copying them through
 * unchanged.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class generic_attribute_info extends attribute_info implements Cloneable {
    public byte /* u1 */ info[];

    public void readValues(
        cp_info constant_pool[],
        RandomAccessFile in)
        throws IOException
    {
        // attribute_length must be set before this call; readFully fails with EOFException if the
        // stream ends first.
        info = new byte /* u1 */[attribute_length];
        in.readFully(info);
    }

    public void writeValues(
        DataOutputStream out)
        throws IOException
    {
        super.writeValues(out);

        out.write(info);
    }

    public void displayInfo(
        cp_info constant_pool[])
    {
        System.out.println("     Unrecognized attribute");
    }
}
