/*
 * Holds a whole Java class file in memory, one field per item in file order. readValues fills it
 * from a RandomAccessFile and reads the constant pool first, because fields, methods and
 * attributes then read through that pool. writeValues emits the same layout to a DataOutputStream.
 * clone builds a copy with fresh arrays, and displayFile dumps every item to standard output.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class class_file implements Cloneable
{
     public int magic;
     public int minor_version;
     public int major_version;
     /**
      * One more than the highest pool index: valid indices run from 1 to constant_pool_count - 1,
      * and the array is sized to this count so index 0 stays null.
      */
     public int constant_pool_count;
     public cp_info[] constant_pool;
     public int access_flags;
     public int this_class;
     public int super_class;
     public int interfaces_count;
     public int[] interfaces; // constant_pool index
     public int fields_count;
     public field_info[] fields;
     public int methods_count;
     public method_info[] methods;
     public int attributes_count;
     public attribute_info[] attributes;

     public void displayFile()
     {
         System.out.println("magic: " + Integer.toHexString(magic));
         System.out.println("minor_version: " + minor_version);
         System.out.println("major_version: " + major_version);
         System.out.println("constant_pool_count: " + constant_pool_count);

         // Slots after a long or double entry are null and print as "null".
         for (int i = 1; i < constant_pool_count; i++)
            System.out.println("Constant[" + i + "]: " + constant_pool[i]);

         System.out.println("access_flags: " + access_flags);
         System.out.println("this_class: " + this_class);
         System.out.println("super_class: " + super_class);
         System.out.println("interfaces_count: " + interfaces_count);

         for (int i = 0; i < interfaces_count; i++)
             System.out.println("interfaces[" + i + "]: " + interfaces[i]);

         System.out.println("fields_count: " + fields_count);

         for (int i = 0; i < fields_count; i++)
         {
             System.out.println("Field[" + i + "]: ");
             fields[i].displayInfo(constant_pool);
         }

         System.out.println("methods_count: " + methods_count);

         for (int i = 0; i < methods_count; i++)
         {
             System.out.println("Method[" + i + "]: ");
             methods[i].displayInfo(constant_pool);
         }

         System.out.println("attributes_count: " + attributes_count);

         for (int i = 0; i < attributes_count; i++)
         {
             System.out.println("Attribute[" + i + "]:");
             attributes[i].displayInfo(constant_pool);
         }

     }

    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies the counts and scalar fields, and each array below is then replaced
        // so the copy and the original share none of these arrays.
        class_file result = (class_file) super.clone();
        result.constant_pool = new cp_info[constant_pool_count];

         // index 0 of the constant pool is unused
         for (int i = 1; i < constant_pool_count; i++)
         {
              if (constant_pool[i] != null) // the slot after a long or double is left empty
                  result.constant_pool[i] = (cp_info)constant_pool[i].clone();
         }

         result.interfaces = new int[interfaces_count];
         for (int i = 0; i < interfaces_count; i++)
         {
             result.interfaces[i] = interfaces[i];
         }

         result.fields = new field_info[fields_count];
         for (int i = 0; i < fields_count; i++)
         {
              result.fields[i] = (field_info)fields[i].clone();
         }

         result.methods = new method_info[methods_count];
         for (int i = 0; i < methods_count; i++)
         {
              result.methods[i] = (method_info)methods[i].clone();
         }

         result.attributes = new attribute_info[attributes_count];
         for (int i = 0; i < attributes_count; i++)
         {
              result.attributes[i] = (attribute_info)attributes[i].clone();
         }

         return result;
    }


    public void readValues(RandomAccessFile raf) throws IOException
    {
         // Reads in class-file order, and each read consumes exactly its item's bytes, so skipping
         // or reordering any read would misalign everything after it.
         magic = raf.readInt();
         minor_version = raf.readUnsignedShort();
         major_version = raf.readUnsignedShort();
         constant_pool_count = raf.readUnsignedShort();
         constant_pool = new cp_info[constant_pool_count];

         // index 0 of the constant pool is unused
         for (int i = 1; i < constant_pool_count; i++)
         {
              // Example with constant_pool_count 8: a long at index 4 fills slots 4 and 5, so the
              // next entry is read into 6 and slot 5 stays null; a long or double in the last
              // usable slot ends the loop with i past the end.
              constant_pool[i] = cp_info.getConstantPoolInfo(raf);

              // double and long are index followed by unused slot
              if (constant_pool[i] instanceof constant_double_info ||
                  constant_pool[i] instanceof constant_long_info)
                  i++;
         }

         access_flags = raf.readUnsignedShort();
         this_class = raf.readUnsignedShort();
         super_class = raf.readUnsignedShort();
         interfaces_count = raf.readUnsignedShort();
         interfaces = new int[interfaces_count];
         for (int i = 0; i < interfaces_count; i++)
         {
             interfaces[i] = raf.readUnsignedShort();
         }


         fields_count = raf.readUnsignedShort();
         fields = new field_info[fields_count];

         for (int i = 0; i < fields_count; i++)
         {
              fields[i] = new field_info();
              fields[i].readValues(constant_pool, raf);
         }

         methods_count = raf.readUnsignedShort();
         methods = new method_info[methods_count];
         for (int i = 0; i < methods_count; i++)
         {
             methods[i] = new method_info();
             methods[i].readValues(constant_pool,raf);
         }
         // Class-level attributes go through the same factory as nested ones, which resolves their
         // names in the pool, so the pool must be complete by this point.
         attributes_count = raf.readUnsignedShort();
         attributes = new attribute_info[attributes_count];
         for (int i = 0; i < attributes_count; i++)
         {
             attributes[i] = attribute_info.getAttributeInfo(constant_pool,raf);
         }
    }

   /**
    * Write member values
    * @exception IOException
    */
    public void writeValues(DataOutputStream dos) throws IOException
    {
        // Mirrors readValues byte for byte, so reading and then writing reproduces the layout as
        // long as each count still matches its array.
        dos.writeInt(magic);
        dos.writeShort(minor_version);
        dos.writeShort(major_version);
        dos.writeShort(constant_pool_count);

        // index 0 of the constant pool is unused
        for (int i = 1; i < constant_pool_count; i++)
        {
             // Must skip exactly as readValues did, because without the skip the null slot after a
             // long or double would be dereferenced.
             constant_pool[i].writeValues(dos);

             // double and long are index followed by unused slot
             if (constant_pool[i] instanceof constant_double_info ||
                 constant_pool[i] instanceof constant_long_info)
                i++;
        }

        dos.writeShort(access_flags);
        dos.writeShort(this_class);
        dos.writeShort(super_class);
        dos.writeShort(interfaces_count);

        for (int i = 0; i < interfaces_count; i++)
        {
            dos.writeShort(interfaces[i]);
        }

        dos.writeShort(fields_count);
        for (int i = 0; i < fields_count; i++)
        {
              // Fields and methods receive the pool when written, while attributes at this level
              // write without it.
              fields[i].writeValues(constant_pool, dos);
        }


        dos.writeShort(methods_count);
       for (int i = 0; i < methods_count; i++)
        {
             methods[i].writeValues(constant_pool, dos);
        }

        dos.writeShort(attributes_count);
        for (int i = 0; i < attributes_count; i++)
        {
            attributes[i].writeValues(dos);
        }
    }
}
