/*
 * Holds what is known of one method: its name, argument type names, return type name and two
 * native handles kept as longs, all fixed at construction and read back through final getters.
 */
package com.mathworks.jmi.bean;

public class UDDMethodDescription {
    private String fName;

    private String[] fTypes;
    private String fReturnType;

    private long fMethodPointer;
    private long fSigPointer;

    public UDDMethodDescription(String method_name,
				String[] method_types,
				String method_return_type,
				long method_pointer,
				long signature_pointer) {
	fName = method_name;
	fTypes = method_types;
	fReturnType = method_return_type;
	fMethodPointer = method_pointer;
	fSigPointer = signature_pointer;
    }

    public final String getName() {
	return fName;
    }

    public final int getNumberOfArguments() {
	// The argument count is the length of the type array, so getType accepts indexes 0 to count
	// minus one.
	return fTypes.length;
    }

    public final String getType(int which) {
	return fTypes[which];
    }

    public final String getReturnType() {
	return fReturnType;
    }

    public final long getMethodInfo() {
	return fMethodPointer;
    }

    public final long getSignature() {
	return fSigPointer;
    }
}
