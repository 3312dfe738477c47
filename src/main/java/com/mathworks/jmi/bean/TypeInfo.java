package com.mathworks.jmi.bean;

import java.util.Hashtable;

/**
 * The class-file view of a Java type named in source form, e.g. "int", "double[]" or
 * "java.awt.Rectangle".
 */
public class TypeInfo {
	// descriptor, e.g. "I", "[D", "Ljava/awt/Rectangle;"
	public String typeName;
	// 1 boolean, 2 byte, 3 char, 4 short, 5 int, 6 long, 7 double, 8 float, 9 object (arrays too)
	public int storageClass;
	// the name a class reference takes: "java/awt/Rectangle", or the descriptor for an array
	public String className;

	// primitive name to descriptor letter and storage class
	private static Hashtable sPrimitiveTable = new Hashtable();

	static {
		sPrimitiveTable.put("boolean", new TypeInfo("Z", 1, null));
		sPrimitiveTable.put("byte", new TypeInfo("B", 2, null));
		sPrimitiveTable.put("char", new TypeInfo("C", 3, null));
		sPrimitiveTable.put("short", new TypeInfo("S", 4, null));
		sPrimitiveTable.put("int", new TypeInfo("I", 5, null));
		sPrimitiveTable.put("long", new TypeInfo("J", 6, null));
		sPrimitiveTable.put("double", new TypeInfo("D", 7, null));
		sPrimitiveTable.put("float", new TypeInfo("F", 8, null));
	}

	private TypeInfo(String typeName, int storageClass, String className) {
		this.typeName = typeName;
		this.storageClass = storageClass;
		this.className = className;
	}

	public static TypeInfo getTypeInfoFromName(String name) {
		// Each trailing "[]" adds one array dimension: "int[][]" gives "[[I".
		String dims = "";
		while (name.endsWith("[]")) {
			dims += "[";
			name = name.substring(0, name.length() - 2);
		}

		TypeInfo prim = (TypeInfo) sPrimitiveTable.get(name);
		String element = (prim != null) ? prim.typeName
										: "L" + name.replace('.', '/') + ";";
		if (dims.length() > 0) {
			return new TypeInfo(dims + element, 9, dims + element);
		}
		if (prim != null) {
			return prim;
		}
		return new TypeInfo(element, 9, name.replace('.', '/'));
	}
}
