/*
 * Builds and edits a JVM class file held in memory as a class_file model, then writes it out as
 * bytes or to a file. An editor starts either empty, with a one-slot constant pool and no class
 * set, or from a class file read from disk. The add methods grow the constant pool one entry at a
 * time through newConstantInfo and return the new or reused index, which callers then pass into
 * further entries. UTF8 text and class references are reused when already present; every other
 * kind of entry is appended. The change methods rewrite existing UTF8 text in place, the get
 * methods read names back out of the pool, and three cached indexes hold the shared attribute-name
 * strings.
 */
package com.mathworks.jmi.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ClassFileEditor implements Cloneable, ClassFileConstants {

	private class_file cf = null;
	/**
	 * Pool index of the "ConstantValue" name, or -1 until a field with a constant first needs it;
	 * after loading from a file the caches stay -1, and addUTF8 then finds any existing entry with
	 * that text.
	 */
	private int constantAttribute = -1;  	//	allows only single ConstantAttribute
	private int codeAttribute = -1;			//	allows only single CodeAttribute
	private int exceptionsAttribute = -1; 	//	allows only single ExceptionAttribute
	
	//-------------------------------------------------------------------------
	
	public ClassFileEditor()
	{
		super();
		
		cf = new class_file();

		cf.magic = 0xCAFEBABE;			//	0xCAFEBABE
		cf.major_version = 45;
		cf.minor_version = 3;
		
		// Slot 0 of the pool is never used, so a count of 1 with one null slot is an empty pool
		// and the first entry lands at index 1.
		cf.constant_pool_count = 1;	
		cf.constant_pool = new cp_info[cf.constant_pool_count];	
		
		cf.access_flags = 0;
	
		// -1 marks the class and superclass as unset until setClassDeclaration fills them.
		cf.this_class = -1;
		cf.super_class = -1;
	
		cf.interfaces_count = 0;
		cf.interfaces = null;
	
		cf.fields_count = 0;
		cf.fields = null;
	
		cf.methods_count = 0;
		cf.methods = null;

		cf.attributes_count = 0;
		cf.attributes = null;
	}
	//-------------------------------------------------------------------------
	
	public ClassFileEditor(String filename)
	{
		super();
		
		// A file that cannot be opened or read fails the construction, carrying the cause.
		try (RandomAccessFile fin = new RandomAccessFile(filename, "r")) {
			cf = new class_file();
			// readValues consumes the open RandomAccessFile, which try-with-resources closes
			// afterwards whether or not reading succeeded.
			cf.readValues(fin);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	//-------------------------------------------------------------------------
	
	public Object clone() throws CloneNotSupportedException
	{
		ClassFileEditor obj = (ClassFileEditor)super.clone();
		// super.clone copies the three cached indexes as they are; the copy is then given the
		// class_file's own clone instead of sharing the same reference.
		obj.cf = (class_file)cf.clone();
		return obj;
	}
	//-------------------------------------------------------------------------
	
	public void displayFile()
	{
		cf.displayFile();
	}
	//-------------------------------------------------------------------------
	
	public byte[] writeBuffer()
	{
		// A write error is thrown on, carrying the cause, rather than returning truncated bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
		
		try {
			// DataOutputStream writes multi-byte values big-endian, the byte order class files
			// use; the 1000-byte starting buffer grows as needed.
			DataOutputStream dos = new DataOutputStream(baos);
			cf.writeValues(dos);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// Reached only when writeValues finished, since any failure has already been rethrown.
		return baos.toByteArray();
	}
	//-------------------------------------------------------------------------
	
	public void writeFile(String filename)
	{
		// try-with-resources closes the file on success and on failure; after a failure the file
		// keeps whatever was written before it.
		try (FileOutputStream fout = new FileOutputStream(filename)) {
			
			DataOutputStream dos = new DataOutputStream(fout);

			cf.writeValues(dos);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	//-------------------------------------------------------------------------
	
	public void setClassDeclaration(String thisClass, String superClass, 
									String[] interfaces, int access_flags)
	{
		// Sets the class header and replaces the class attributes with a single SourceFile entry;
		// interfaces must be non-null because its length is read, though it may be empty.
		cf.access_flags = access_flags;
	
		cf.this_class = addClassRef(thisClass);
		// A null superclass defaults to java/lang/Object, in internal slash form.
		if (superClass == null) 
			superClass = new String("java/lang/Object");
		cf.super_class = addClassRef(superClass);
	
		cf.interfaces_count = interfaces.length;
		cf.interfaces = new int[cf.interfaces_count];
		for (int i = 0; i < cf.interfaces_count; ++i)
		{
			cf.interfaces[i] = addClassRef(interfaces[i]);
		}
	
		// The source name is the text after the last slash plus .java: "a/b/Widget" gives
		// "Widget.java", and a name with no slash gives lastIndexOf -1, start 0, so the whole name
		// is used.
		String SourceFile = new StringBuffer(thisClass.substring(thisClass.lastIndexOf("/")+1)).append(".java").toString();
		// Any earlier class attributes are dropped, and the SourceFile attribute always sits at
		// position 0.
		cf.attributes_count = 1;
		cf.attributes = new attribute_info[cf.attributes_count];
	
		//	add known attributes here.
		cf.attributes[0] = 
		new sourcefile_attribute_info(addUTF8("SourceFile"), addUTF8(SourceFile));
	}		
	//-------------------------------------------------------------------------
	
	public void addField(String fname, String descriptor, int access_flags,
						 int constant_value_index)
	{
		// The fields array is rebuilt one larger and the old entries copied across, so earlier
		// fields keep their positions and the new one goes at the old count.
		int count = cf.fields_count;	
		++cf.fields_count;
		field_info fis[] = cf.fields;
		cf.fields = new field_info[cf.fields_count];
		if (count > 0) {
			System.arraycopy(fis, 0, cf.fields, 0, count);
		}
		cf.fields[count] = 
		new field_info(addUTF8(fname), addUTF8(descriptor), access_flags,
					   constant_value_index);

//typedef struct
//{
//	u2 attribute_name_index;
//	u4 attribute_length;
//	u2 constantvalue_index;
//}
//constant_value_attribute; 
		if (-1 != constant_value_index) {
			// -1 means the field has no ConstantValue; otherwise the "ConstantValue" UTF8 index is
			// looked up once and cached for later fields.
			if (-1 == constantAttribute) 
			{
				constantAttribute = addUTF8("ConstantValue");
			}
			// Only the value index is passed to the field_info constructor, so the name of the
			// field's first attribute is set here.
			cf.fields[count].attributes[0].attribute_name_index = constantAttribute;
		}
	}
	//-------------------------------------------------------------------------
	
	public void addMethod(String mname, String descriptor, int access_flags, 
						  byte[] code, String[] exceptions, int max_locals, int max_stack)
	{
		// Grows the methods array the same way as addField, appending the new method after all
		// earlier ones.
		int count = cf.methods_count;	
		++cf.methods_count;
		method_info mis[] = cf.methods;
		cf.methods = new method_info[cf.methods_count];
		if (count > 0) {
			System.arraycopy(mis, 0, cf.methods, 0, count);
		}
	
		int exceptions_index[] = null;
		// A null or empty exceptions array leaves exceptions_index null and skips the Exceptions
		// naming below.
		if (exceptions != null && exceptions.length > 0)
		{
			exceptions_index = new int[exceptions.length];
			for (int i = 0; i < exceptions.length; ++i)
			{
				// Each exception class becomes a reused or new Class entry, in the given order.
				exceptions_index[i] = addClassRef(exceptions[i]);
			}
		}
		
		cf.methods[count] = 
			new method_info(addUTF8(mname), addUTF8(descriptor),
						access_flags, code, exceptions_index, 
						max_locals, max_stack);
		
		/* 
		   typedef struct {
		   u2 attribute_name_index;
		   u4 attribute_length;
		
		   u2 max_stack;				// 10 == Bean Method's Default Stack Depth
		   u2 max_locals;				// 5 == Bean Method's Default # of Local Variables
		   u4 code_length;
		   u1 *code;					// byte[]
		   u2 exception_table_length;
		
		   typedef struct {
		   u2  start_pc;
		   u2  end_pc;
		   u2  handler_pc;
		   u2  catch_type;
		   } exception;
		  
		   u2 exception_table[exception_table_length];
		   u2 attributes_count;				
		
		   attribute_info attributes[attributes_count];
		   } code_attribute;
		*/
		
		if (-1 == codeAttribute) {
			// Every method's attribute 0 is named "Code", with the UTF8 index cached after the
			// first call.
			codeAttribute = addUTF8("Code");
		}
		cf.methods[count].attributes[0].attribute_name_index = codeAttribute;
		
		// Same test as above, so attribute 1 is named only when exception indexes were passed to
		// method_info.
		if (exceptions != null && exceptions.length > 0)
		{
			//typedef struct
			//{
			//  u2 attribute_name_index;
			//  u4 attribute_length;
			//  u2 number_of_exceptions;
			//  u2 exception_index_table[];
			//}
			//exceptions_attribute;
			//
			if (-1 == exceptionsAttribute)
			{
				exceptionsAttribute = addUTF8("Exceptions");
			}
			cf.methods[count].attributes[1].attribute_name_index = exceptionsAttribute;
		}
	}
	//-------------------------------------------------------------------------
	
	public void addMethod(String mname, String descriptor, int access_flags,
						  byte[] code, String[] exceptions)
	{
		// Defaults: 5 local variables and a maximum stack depth of 10.
		addMethod(mname, descriptor, access_flags, code, exceptions, 5, 10);
	}
	//-------------------------------------------------------------------------
	
	private int newConstantInfo()
	{
		// Returns the old count as the new index and grows the pool by one null slot for the
		// caller to fill: with count 3, index 3 is returned and the pool becomes 4 long.
		int count = cf.constant_pool_count;
		++cf.constant_pool_count;
		cp_info cis[] = cf.constant_pool;
		cf.constant_pool = new cp_info[cf.constant_pool_count];
		// Copying all count entries keeps every earlier index valid.
		System.arraycopy(cis, 0, cf.constant_pool, 0, count);
		return count;
	}
	//-------------------------------------------------------------------------
	
	public int addFieldRef(int class_index, String name, String descriptor)
	{
		// The reference slot is reserved before addNameAndType runs, so with count 10 the fieldref
		// gets 10, the NameAndType 11, and new name and descriptor strings 12 and 13; identical
		// calls make duplicate entries.
		int i = newConstantInfo();
		constant_fieldref_info cfi =
			new constant_fieldref_info(class_index,
							   addNameAndType(name, descriptor));
		cf.constant_pool[i] = cfi;
		return i;
	}
	//-------------------------------------------------------------------------
	
	public int addMethodRef(int class_index, String name, String descriptor)
	{
		// Same layout as addFieldRef, with a methodref entry; getMethodsReferenced reads entries
		// tagged 10 back out.
		int i = newConstantInfo();
		constant_methodref_info cfi =
		new constant_methodref_info(class_index,
							   addNameAndType(name, descriptor));
		cf.constant_pool[i] = cfi;
		return i;
	}

	public int addInterfaceMethodRef(int class_index, String name, String descriptor)
	{
		// Same layout again for an interface method reference, always appended.
		int i = newConstantInfo();
		constant_interfaceref_info cfi =
		new constant_interfaceref_info(class_index,
							   addNameAndType(name, descriptor));
		cf.constant_pool[i] = cfi;
		return i;
	}

		
	public int addNameAndType(String name, String descriptor)
	{
		// Always appends a new NameAndType; only its two strings may be reused through addUTF8.
		int i = newConstantInfo();
		constant_nameandtype_info cfi =
		new constant_nameandtype_info(addUTF8(name),
							   addUTF8(descriptor));
		cf.constant_pool[i] = cfi;
		return i;
	}
	//-------------------------------------------------------------------------
	
	/*	Addition of a Class Ref is a two step process
		String Ref is CONSTANT_UTF8
		Class Ref is a pointer to a String
	*/
	
	public int addClassRef(String s)
	{
		// The scan starts at 1, so 0 can never be a found index and signals no match.
		int response = 0;
		// Because addUTF8 reuses text, the same class name always yields the same UTF8 index, so
		// comparing name_index is enough to find an existing Class entry.
		int si = addUTF8(s);
		for (int i = 1; i < cf.constant_pool.length; ++i)
		{
			if (cf.constant_pool[i] == null) continue;
			// Tag 7 marks a Class entry; null slots, such as the second slot of a long or double,
			// are skipped.
			if (cf.constant_pool[i].tag != 7) continue;
			constant_class_info cci = (constant_class_info)cf.constant_pool[i];
			if (cci.name_index == si) {
				// The scan does not stop at a match, so if several Class entries share the name,
				// the last one wins.
				response = i;
			}
		}
		if (response == 0)
		{
			response = newConstantInfo();
			constant_class_info cci = new constant_class_info(si);
			cf.constant_pool[response] = cci;
		}
		return response;
	}
	//-------------------------------------------------------------------------
	
	public int addConstant(int i)
	{
		// Integer constants are appended on every call and never shared.
		int rc = newConstantInfo();
		constant_integer_info cii = new constant_integer_info(i);
		cf.constant_pool[rc] = cii;
		return rc;
	}
	//-------------------------------------------------------------------------
	
	public int addConstant(long l)
	{
		// With rc 5, slot 6 stays null and the next entry gets 7; the pool scans skip that null
		// slot.
		int rc = newConstantInfo();
		constant_long_info cii = new constant_long_info(l);
		cf.constant_pool[rc] = cii;
		//	long constants take two constant pool slots
		newConstantInfo();
		return rc;
	}
	//-------------------------------------------------------------------------
	
	public int addConstant(float f)
	{
		int rc = newConstantInfo();
		constant_float_info cii = new constant_float_info(f);
		cf.constant_pool[rc] = cii;
		return rc;
	}
	//-------------------------------------------------------------------------
	
	public int addConstant(double d)
	{
		int rc = newConstantInfo();
		constant_double_info cii = new constant_double_info(d);
		cf.constant_pool[rc] = cii;
		//	double constants take two constant pool slots
		newConstantInfo();
		return rc;
	}
	//-------------------------------------------------------------------------
	
	public int addConstant(String s)
	{
		// The String entry is always new, but it points at a shared UTF8 entry for the text.
		int rc = newConstantInfo();
		constant_string_info csi = new constant_string_info(addUTF8(s));
		cf.constant_pool[rc] = csi;
		return rc;
	}
	//-------------------------------------------------------------------------
	
	/*	Returns the index of an existing UTF8 entry with this text, adding a
		new entry only if none exists, so each UTF8 appears once in the
		constant pool.
	*/
	
	public int addUTF8(String s)
	{
		// Every slot from 1 is scanned, skipping nulls and entries whose tag is not 1, the UTF8
		// tag.
		int response = 0;
		for (int i = 1; i < cf.constant_pool.length; ++i)
		{
			if (cf.constant_pool[i] == null) continue;
			if (cf.constant_pool[i].tag != 1) continue;
			constant_utf8_info cui = (constant_utf8_info)cf.constant_pool[i];
			// equals is called on s, so a null s throws NullPointerException once any UTF8 entry
			// exists; as in addClassRef, the last match is kept.
			if (s.equals(cui.name)) 
				response = i;
		}
		if (response == 0)
		{
			response = newConstantInfo();
			constant_utf8_info cui = new constant_utf8_info(s);
			cf.constant_pool[response] = cui;
		}
		return response;
	}
	//-------------------------------------------------------------------------
	
	//	Differential methods to the above
	
	public void changeClassName(String name)
	{
		((constant_utf8_info)cf.constant_pool[((constant_class_info)cf.constant_pool[cf.this_class]).name_index]).name = 
			new String(name);
			
			/// but there's more in the class file that is family name based
			//	source_file_index
			((constant_utf8_info)cf.constant_pool[((sourcefile_attribute_info)cf.attributes[0]).source_file_index]).name =
				new StringBuffer(name.substring(name.lastIndexOf("/")+1)).append(".java").toString();
	}
	//-------------------------------------------------------------------------

	public void changeInterfaceName(String name)
	{
		((constant_utf8_info)cf.constant_pool[((constant_class_info)cf.constant_pool[cf.interfaces[0]]).name_index]).name = 
			new String(name);			
	}
	//-------------------------------------------------------------------------

	/*	The method changed is at index 'i + interfaceMethodOffset' in the class. */

	/*	Also see addMethodDescriptor(), following */
	private static int interfaceMethodOffset = 2;

	/**
	 * Works in place: i is shifted by interfaceMethodOffset, so i = 0 changes methods[2], and
	 * overwriting the name's UTF8 text also renames anything else that shares that entry.
	 */
	public void changeMethodName(int i, String name, int descriptorIndex)
	{
		i += interfaceMethodOffset;
		// descriptorIndex is stored without checking that it points at a UTF8 entry.
		cf.methods[i].descriptor_index = descriptorIndex;
		((constant_utf8_info)cf.constant_pool[cf.methods[i].name_index]).name = 
			new String(name);
	}
	//-------------------------------------------------------------------------

	//	Always appends a new UTF8 entry, without reusing an existing one.
	
	//	Also see interfaceMethodOffset, preceding
	
	public int addMethodDescriptor(String mname)
	{
		// Repeats the growth steps of newConstantInfo inline and returns the old count as the new
		// index.
		int rc= cf.constant_pool_count;
		++cf.constant_pool_count;
		cp_info cis[] = cf.constant_pool;
		cf.constant_pool = new cp_info[cf.constant_pool_count];
		System.arraycopy(cis, 0, cf.constant_pool, 0, rc);

		constant_utf8_info cfi = new constant_utf8_info();
		cf.constant_pool[rc] = cfi;
		// Tag 1 is what addUTF8 scans for, so a later addUTF8 call with the same text can return
		// this entry.
		cfi.tag = 1;
		cfi.name = new String(mname);
		return rc;
	}
	//-------------------------------------------------------------------------
	
	public String getMethodDescriptor(int i)
	{
		// Returns the text of the UTF8 entry at i; the methods below use it for class and method
		// names as well as descriptors, and any other entry type throws ClassCastException.
		constant_utf8_info cfi =
		(constant_utf8_info) cf.constant_pool[i];
		return cfi.name;
	}
	//-------------------------------------------------------------------------
	
	public String[] getClassesReferenced()
	{
		// Lists every Class entry in pool order, this class included, with slashes turned to dots:
		// "java/lang/Object" becomes "java.lang.Object".
		Vector vec = new Vector();
		for (int i = 1; i < cf.constant_pool.length; ++i)
		{
			if (cf.constant_pool[i] == null) continue;
			if (cf.constant_pool[i].tag == 7) {
				constant_class_info cfi =
				(constant_class_info)cf.constant_pool[i];
				String name = getMethodDescriptor(cfi.name_index);
				vec.addElement(name.replace('/', '.'));
			}
		}
		// A pool with no Class entries yields an empty array, not null.
		String rc[] = new String[vec.size()];
		for (int i = 0; i < vec.size(); ++i)
		{
			rc[i] = (String)vec.elementAt(i);
		}
		return rc;
	}
	//-------------------------------------------------------------------------
	
	//	This method is never called in ClassFileEditor
	
	public String[] getMethodsReferenced()
	{
		Vector vec = new Vector();
		for (int i = 1; i < cf.constant_pool.length; ++i)
		{
			if (cf.constant_pool[i] == null) continue;
			if (cf.constant_pool[i].tag == 10) {
				constant_methodref_info cfi =
				(constant_methodref_info)cf.constant_pool[i];
				String name =
				getMethodDescriptor(((constant_class_info)cf.constant_pool[cfi.class_index]).name_index).replace('/','.');
				constant_nameandtype_info cnti =
				(constant_nameandtype_info)cf.constant_pool[cfi.name_and_type_index];
				String mname = getMethodDescriptor(cnti.name_index);
				// Constructors appear under the simple class name, so "<init>" ()V on
				// java.util.Vector gives "java.util.Vector.Vector()V".
				if (mname.equals("<init>"))
				{
					mname = name;
					int j = mname.lastIndexOf('.');
					// With no dot in the class name, the whole name is kept.
					if (j != -1) {
						mname = mname.substring(j + 1);
					}
				}
				String descr = getMethodDescriptor(cnti.descriptor_index);
				vec.addElement(new StringBuffer(name).append(".").append(mname).append(descr).toString());
			}
		}
		String rc[] = new String[vec.size()];
		for (int i = 0; i < vec.size(); ++i)
		{
			rc[i] = (String)vec.elementAt(i);
		}
		return rc;
	}
	//-------------------------------------------------------------------------
	
	public String getClassName()
	{
		// Reads this_class, so setClassDeclaration or a loaded file must come first; with
		// this_class still -1 the array access throws.
		return getMethodDescriptor(((constant_class_info)cf.constant_pool[cf.this_class]).name_index).replace('/', '.');
	}
	//-------------------------------------------------------------------------
	
	public String[] getPublicMethods()
	{
		Vector vec = new Vector();
		int count = cf.methods_count;
		for (int i = 0; i < count; ++i)
		{
			// A method is listed when its AccPublic bit is set, whatever other flags it carries.
			if ((cf.methods[i].access_flags & AccPublic) != 0)	//	& not =
			{
				String mname = getMethodDescriptor(cf.methods[i].name_index);
				// Public constructors are listed under the simple class name: "<init>" with "()V"
				// in a.b.Widget gives "Widget()V".
				if (mname.equals("<init>"))
				{
					mname = getClassName();
					int j = mname.lastIndexOf('.');
					if (j != -1) {
						mname = mname.substring(j + 1);
					}
				}
				// The name is followed directly by the descriptor, with no separator.
				String descr = getMethodDescriptor(cf.methods[i].descriptor_index);
				vec.addElement(new StringBuffer(mname).append(descr).toString());
			}
		}
		String rc[] = new String[vec.size()];
		for (int i = 0; i < vec.size(); ++i)
		{
			rc[i] = (String)vec.elementAt(i);
		}
		return rc;
	}
	//-------------------------------------------------------------------------
	
	private static void test1()
	{
		//	testing - read a listener file and display it.
		String f_name = "d:\\JavaExperiments\\BeanGObject\\listenerclass.tmplt";
		// Reads a fixed template path and prints its contents through displayFile.
		ClassFileEditor c = new ClassFileEditor(f_name);
		c.displayFile();
	}
	//-------------------------------------------------------------------------
	
	public static void main(String args[])
	{
		// Runs only the read-and-display check.
		test1();
	}
	//-------------------------------------------------------------------------
}
