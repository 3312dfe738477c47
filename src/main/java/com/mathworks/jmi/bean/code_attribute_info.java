/*
 * Holds a Code attribute: the operand stack and local variable limits, the bytecode, the exception
 * handler table and nested attributes. It is either read through attribute_info.getAttributeInfo,
 * which has already consumed the header, or built from a byte array to be written out. clone and
 * writeValues walk both tables by their stored lengths, not by array length.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class code_attribute_info extends attribute_info implements Cloneable
{
    public int max_stack;
    public int max_locals;
    public int code_length;
    public byte[] code;
    public int exception_table_length;
    public exception_table_info[] exception_table;
    public int attributes_count;
    public attribute_info[] attributes;

    public code_attribute_info()
    {
    };

    /**
     * Builds an attribute with no handlers and no nested attributes; attribute_name_index stays at
     * 0 and writeValues writes it as it stands.
     */
    public code_attribute_info(byte[] code, int max_locals, int max_stack)
    {
        // stack, locals and code length, code, exception table length, attributes count
        attribute_length = 8 + code.length + 2 + 2;

        this.max_stack = max_stack;
        this.max_locals = max_locals;
        code_length = code.length;
        this.code = new byte[code_length];
        // The argument is copied, so later changes to the caller's array do not reach this
        // attribute.
        System.arraycopy(code,0,this.code,0,code_length);
        exception_table_length = 0;
        exception_table = null;
        attributes_count = 0;
        attributes = null;
    }

     public Object clone() throws CloneNotSupportedException
     {
         // Only the two tables get new arrays; the code byte array is still shared with the
         // original.
         code_attribute_info result = (code_attribute_info) super.clone();

         // Sized by the stored length, so a null table from the building constructor, whose length
         // is 0, clones to an empty array.
         result.exception_table = new exception_table_info[exception_table_length];
         for (int i = 0; i < exception_table_length; i++)
         {
             result.exception_table[i] = (exception_table_info)exception_table[i].clone();
         }

         result.attributes = new attribute_info[attributes_count];
         for (int i = 0; i < attributes_count; i++)
         {
              result.attributes[i] = (attribute_info)attributes[i].clone();
         }

         return result;
     }

    /**
     * Read member values
     * @exception IOException
     */
    public void readValues(cp_info[] constantPool, RandomAccessFile raf) throws IOException
    {
         max_stack = raf.readUnsignedShort();
         max_locals = raf.readUnsignedShort();
         // Read as a signed int, so a value with the high bit set becomes negative and the
         // allocation below throws NegativeArraySizeException.
         code_length = raf.readInt();
         code = new byte[code_length];
         // readFully reads all code_length bytes or throws EOFException if the file ends first.
         raf.readFully(code);
         exception_table_length = raf.readUnsignedShort();
         exception_table = new exception_table_info[exception_table_length];
         for (int i = 0; i < exception_table_length; i++)
         {
             exception_table[i] = new exception_table_info();
             exception_table[i].readValues(raf);
         }
         attributes_count = raf.readUnsignedShort();
         attributes = new attribute_info[attributes_count];
         for (int i = 0; i < attributes_count; i++)
         {
             // Nested attributes resolve their names against the same pool that was passed in.
             attributes[i] = attribute_info.getAttributeInfo(constantPool,raf);
         }

    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
        // Header first, then the body in the same order that readValues consumed it.
        super.writeValues(dos);
        dos.writeShort(max_stack);
        dos.writeShort(max_locals);
        dos.writeInt(code_length);
        // Writes the whole array, so code_length must equal code.length or the written length will
        // not match the bytes that follow.
        dos.write(code);
        dos.writeShort(exception_table_length);
        for (int i = 0; i < exception_table_length; i++)
        {
            exception_table[i].writeValues(dos);
        }
        dos.writeShort(attributes_count);
        for (int i = 0; i < attributes_count; i++)
        {
            attributes[i].writeValues(dos);
        }
    }

    public void displayInfo(cp_info[] constantPool)
    {
        String tmp = "";
        for (int i = 0; i < code_length; i++)
        {
            // Masking with 0xFF maps a negative byte into 0 to 255, so each byte prints as at most
            // two hex digits; for example the byte -79 prints as b1.
            tmp += Integer.toHexString(code[i]&0xFF) + " ";
        }
        System.out.println("        Code: " + tmp);

        tmp = "";
        for (int i = 0; i < exception_table_length; i++)
        {
            tmp += exception_table[i] + " ";
        }
        System.out.println("            Exceptions: " + tmp);

        System.out.println(
        "            Attribute Count: " + attributes_count + " max stack: " + max_stack + " max locals: " + max_locals);
    }
}
