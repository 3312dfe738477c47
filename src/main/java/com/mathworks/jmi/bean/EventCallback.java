/*
 * Handler called with dispatch object, bean index, callback slot and data.
 */
package com.mathworks.jmi.bean;

public interface EventCallback {
	public void executeCallback(Object theDispatchObject, int theBeanIndex, int theCallbackIndex, Object eventData);
}
