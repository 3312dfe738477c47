/*
 * Shared layout of field and method entries: three unsigned 16-bit header values, a count, then
 * that many attributes. readValues parses them in that order, asking
 * attribute_info.getAttributeInfo for each attribute, and writeValues emits the same order, so an
 * entry that was read writes back in the same layout. clone copies each attribute as well.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class generic_info implements Cloneable {
    public int /* u2 */ access_flags;
    public int /* u2 */ name_index;
    public int /* u2 */ descriptor_index;
    public int /* u2 */ attributes_count;
    public attribute_info attributes[];

    public Object clone()
        throws CloneNotSupportedException
    {
        generic_info result;
        int /* u2 */ i;

        result = (generic_info) super.clone();
        // The copy holds clones of each attribute rather than shared references; attributes must
        // have at least attributes_count non-null entries.
        result.attributes = new attribute_info[attributes_count];
        for (i = 0; i < attributes_count; i++) {
            result.attributes[i] = (attribute_info) attributes[i].clone();
        }

        return (result);
    }

    public void readValues(
        cp_info constant_pool[],
        RandomAccessFile in)
       throws IOException
    {
        int /* u2 */ i;

        access_flags = in.readUnsignedShort();
        name_index = in.readUnsignedShort();
        descriptor_index = in.readUnsignedShort();
        attributes_count = in.readUnsignedShort();
        // A count of zero gives an empty array, and the loop reads nothing.
        attributes = new attribute_info[attributes_count];

        for (i = 0; i < attributes_count; i++) {
            attributes[i] = attribute_info.getAttributeInfo(
                constant_pool, in);
        }
    }

    public void writeValues(
        cp_info constant_pool[],
        DataOutputStream out)
        throws IOException
    {
        int /* u2 */ i;

        out.writeShort(access_flags);
        out.writeShort(name_index);
        out.writeShort(descriptor_index);
        out.writeShort(attributes_count);

        for (i = 0; i < attributes_count; i++) {
            attributes[i].writeValues(out);
        }
    }

    public void displayInfo(
        cp_info constant_pool[])
    {
        int /* u2 */ i;

        // name_index must point at a UTF-8 entry or the cast throws; the descriptor is printed as
        // its raw index only.
        System.out.println("    access: " + 
            Integer.toHexString(access_flags) + ", name: " + 
            name_index + ", " +
            "name: " + ((constant_utf8_info) constant_pool[name_index]).name + ", " +
            "descriptor: " +descriptor_index + ", " +
            "attributes_count: " + attributes_count);

        for (i = 0; i < attributes_count; i++) {
            attributes[i].displayInfo(constant_pool);
        }
    }
}
