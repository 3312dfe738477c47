/*
 * Represents an attribute listing exception classes as unsigned 16-bit constant-pool indices. It
 * is either built from an index array or filled by readValues, which reads the count and then that
 * many indices. writeValues emits the superclass part first, then the same count and indices.
 * displayInfo resolves each index through the constant pool to a class name for printing.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class exceptions_attribute_info extends attribute_info implements
Cloneable {
    int /* u2 */ number_of_exceptions;
    int /* u2 */ exception_index_table[];

    public exceptions_attribute_info() {
        super();
    }

    public exceptions_attribute_info(int /* u2 */ exceptions[]) {
        super();

        // The length counts the body only: a 2-byte count plus 2 bytes per index, so three
        // exceptions give 2 + 6 = 8.
        attribute_length = 2 + 2*exceptions.length;
        number_of_exceptions = exceptions.length;
        exception_index_table = new int /* u2 */[number_of_exceptions];

        System.arraycopy(exceptions, 0, exception_index_table, 0, 
            number_of_exceptions);
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        exceptions_attribute_info result;
        int /* u2 */ i;

        result = (exceptions_attribute_info) super.clone();
        // A fresh array keeps the clone from sharing its index table with the original.
        result.exception_index_table = new int /* u2 */[number_of_exceptions];
        for (i = 0; i < number_of_exceptions; i++) {
            result.exception_index_table[i] = exception_index_table[i];
        }

        return (result);
    }

    public void readValues(
        cp_info constant_pool[],
        RandomAccessFile in)
       throws IOException
    {
        int /* u2 */ i;

        // Reading starts at the count; the name index and length are not read here.
        number_of_exceptions = in.readUnsignedShort();
        exception_index_table = new int /* u2 */[number_of_exceptions];

        for (i = 0; i < number_of_exceptions; i++) {
            exception_index_table[i] = in.readUnsignedShort();
        }
    }

    public void writeValues(
        DataOutputStream out)
        throws IOException
    {
        int /* u2 */ i;

        super.writeValues(out);

        out.writeShort(number_of_exceptions);
        for (i = 0; i < number_of_exceptions; i++) {
            out.writeShort(exception_index_table[i]);
        }
    }

    public void displayInfo(
        cp_info constant_pool[])
    {
        int /* u2 */ i, classIndex;
        String className;

        System.out.println("        ExceptionTable(" + attribute_length + 
            "): " + 
            number_of_exceptions);

        for (i = 0; i < number_of_exceptions; i++) {
            // Each index must name a class entry whose name_index names a UTF-8 entry; any other
            // entry type throws ClassCastException.
            classIndex = ((constant_class_info) constant_pool[
                exception_index_table[i]]).name_index;
            className = 
                ((constant_utf8_info) constant_pool[classIndex]).name;

            System.out.println("              " + exception_index_table[i] + 
                ": " + className);
        }
    }
}
