package com.mathworks.jmi.bean;

/**
 * The handlers installed for one bean, one slot per callback index.
 */
public class CallbackInfo {
	public EventCallback[] callbacks;

	public CallbackInfo(int numCallbacks) {
		callbacks = new EventCallback[numCallbacks];
	}
}
