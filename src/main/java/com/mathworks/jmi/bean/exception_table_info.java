/*
 * Holds one row of a method's exception table as four unsigned 16-bit values, read and written in
 * the same fixed order, eight bytes in all; clone is a shallow copy since every field is a
 * primitive.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class exception_table_info implements Cloneable {
    public int /* u2 */ start_pc;
    public int /* u2 */ end_pc;
    public int /* u2 */ handler_pc;
    public int /* u2 */ catch_type;

    public Object clone()
        throws CloneNotSupportedException
    {

        return super.clone();
    }

    public void readValues(
        RandomAccessFile in)
        throws IOException
    {
        // Order matters here: writeValues emits the fields in this same sequence.
        start_pc = in.readUnsignedShort();
        end_pc = in.readUnsignedShort();
        handler_pc = in.readUnsignedShort();
        catch_type = in.readUnsignedShort();
    }

    public void writeValues(
        DataOutputStream out)
        throws IOException
    {
        out.writeShort(start_pc);
        out.writeShort(end_pc);
        out.writeShort(handler_pc);
        out.writeShort(catch_type);
    }
}
