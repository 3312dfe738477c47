/*
 * Pairs a registered class with its lazily built, cached ClassInfo.
 */
package com.mathworks.jmi.bean;

class ClassWrapper {

	public Class theClass = null;
	public ClassInfo cInfo = null;
	public ClassWrapper(Class theClass) {
		this.theClass = theClass;
		cInfo = null;
	}
}
