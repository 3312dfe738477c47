/*
 * Reads one constant-pool entry from a class file and writes it back. getConstantPoolInfo reads
 * the unsigned tag byte, picks the matching subclass, stores the tag in it and lets that
 * subclass's readValues consume the rest of the entry. At this level writeValues emits only the
 * tag byte, and clone is the shallow Object.clone copy.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class cp_info implements Cloneable , ClassFileConstants {
    public int /* u1 */ tag;

    public Object clone()
        throws CloneNotSupportedException
    {

        return (super.clone());
    }

    public void readValues(
        RandomAccessFile in)
        throws IOException
    {
    }

    public void writeValues(
        DataOutputStream out)
        throws IOException
    {
        out.writeByte(tag);
    }

    public static cp_info getConstantPoolInfo(
        RandomAccessFile in)
        throws IOException
    {
        int tag;
        cp_info entry;

        // The tag is read as one unsigned byte, so it lies in 0 to 255.
        tag = in.readUnsignedByte();
        entry = null;

        switch (tag) {
        case 7:
            entry = new constant_class_info();
            break;
        case 9:
            entry = new constant_fieldref_info();
            break;
        case 10:
            entry = new constant_methodref_info();
            break;
        case 11:
            entry = new constant_interfaceref_info();
            break;
        case 8:
            entry = new constant_string_info();
            break;
        case 3:
            entry = new constant_integer_info();
            break;
        case 4:
            entry = new constant_float_info();
            break;
        case 5:
            entry = new constant_long_info();
            break;
        case 6:
            entry = new constant_double_info();
            break;
        case 12:
            entry = new constant_nameandtype_info();
            break;
        case 1:
            entry = new constant_utf8_info();
            break;
        }

        // A tag with no case leaves entry null, so only the tag byte has been consumed and the
        // caller receives null, which it must check before use.
        if (entry != null) {
            entry.tag = tag;
            entry.readValues(in);
        }

        return (entry);
    }

    public String toString()
    {
        return "";
    }
}
