/*
 * Merges a newer event into this one; EventQueue keeps non-null results.
 */
package com.mathworks.jmi.bean;

public interface Coalesceable {
	public Object coalesce(Object newEvent);
}
