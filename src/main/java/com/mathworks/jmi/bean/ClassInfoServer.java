/*
 * Keeps one process-wide registry that numbers classes from 1 upward and maps each index back to
 * its class, its name and a ClassInfo built on demand. Both tables are read and written only while
 * holding the lock on sTypeToIndexTable, and each index is handed out once. The static block
 * registers primitives and common types first, so their indices are fixed when the class loads.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.Support;

import java.util.Hashtable;

public class ClassInfoServer {

	public static final int INVALID_TYPE = -1;
	private static Hashtable  sTypeToIndexTable = new Hashtable();
	private static Hashtable  sIndexToTypeTable = new Hashtable();
	private static ClassInfoServer clsHolder = null;
	/**
	 * Index 0 is never assigned; with the static block, byte gets 1, boolean 2 and so on up to
	 * double at 8, and String gets 9.
	 */
	private static int sNumTypes = 1;		// start at 1 as 0 is NULL class;
	
	static {
		addClass(byte.class);
		addClass(boolean.class);
		addClass(char.class);
		addClass(short.class);
		addClass(int.class);
		addClass(long.class);
		addClass(float.class);
		addClass(double.class);

		// Add a few other very generic classes.
		try {
			addClass(Class.forName("java.lang.String"));
            // The AWT classes are registered only when AWT is in use, so the indices after String
            // differ between the two cases.
            if (Support.useAWT()) {
                addClass(Class.forName("java.awt.Color"));
                addClass(Class.forName("java.awt.Point"));
                addClass(Class.forName("java.awt.Rectangle"));
            }
			addClass(new double[1].getClass());
			addClass(new double[1][1].getClass());
			addClass(new String[1].getClass());
			addClass(Class.forName("com.mathworks.jmi.types.MLArrayRef"));
		} catch (Exception x) {
			x.printStackTrace();
		}
		clsHolder = new ClassInfoServer();
	}
	
	public static final int addClass(Class theClass) {
		int v = INVALID_TYPE;

	    synchronized(sTypeToIndexTable) {	
			if(sTypeToIndexTable.containsKey(theClass)){
				v = ((Integer)sTypeToIndexTable.get(theClass)).intValue();
			} else {
				// A new class takes the next number and gets a fresh wrapper; registering the same
				// class again returns its existing number.
				sTypeToIndexTable.put(theClass, new Integer(sNumTypes));
				ClassWrapper cw = new ClassWrapper(theClass);
				sIndexToTypeTable.put(new Integer(sNumTypes), cw);
				v = sNumTypes;
				sNumTypes++;
			}
		}
		return(v);
	}
		
	public static final int getClassIndex(Class theClass) {	  
		// INVALID_TYPE is returned for a class never registered; unlike addClass, this lookup
		// never registers.
		int v = INVALID_TYPE;
		synchronized(sTypeToIndexTable){
			Integer theIndex = (Integer)sTypeToIndexTable.get(theClass);	
			if(theIndex != null)
				v = theIndex.intValue();
		}
		return(v);
	}

	public static final Class getClass(int theIndex) {
		Class theClass = null;
		synchronized(sTypeToIndexTable){
			ClassWrapper cw = (ClassWrapper)sIndexToTypeTable.get(new Integer(theIndex));
			if(cw != null)
				theClass = cw.theClass;
		}
		return(theClass);
	}

	public static final String getClassName(int theIndex) {
		String theClassName = null;
		synchronized(sTypeToIndexTable){
			ClassWrapper cw = (ClassWrapper)sIndexToTypeTable.get(new Integer(theIndex));	
			// Dots become slashes, so java.lang.String is returned as java/lang/String.
			if(cw != null && cw.theClass != null)
				theClassName = cw.theClass.getName().replace('.', '/');
		}
		return(theClassName);
	}

	public static final ClassInfo getClassInfo(int theIndex) {
		ClassWrapper cw = null;
		ClassInfo c = null;
		synchronized(sTypeToIndexTable){
			cw = (ClassWrapper)sIndexToTypeTable.get(new Integer(theIndex));		
		}
		// The ClassInfo is built on first request, outside the lock, and cached in the wrapper;
		// its constructor only registers member types without building their ClassInfo, so a class
		// that refers to itself does not recurse.
		if (cw != null) {
			if (cw.cInfo == null){
				cw.cInfo = new ClassInfo(cw.theClass);
			}
			c = cw.cInfo;
		}
		return c;
	}

	public static final boolean isClassArray( int theIndex ){
		boolean v = false;
		synchronized(sTypeToIndexTable){
			ClassWrapper cw = (ClassWrapper)sIndexToTypeTable.get(new Integer(theIndex));	
			if( cw != null && cw.theClass != null )
				v = cw.theClass.isArray();
		}
		return(v);
	}

}
