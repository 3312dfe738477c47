package com.mathworks.jmi.bean;

/**
 * One queued callback: the bean that fired, the slot it fires into and the event. EventQueue
 * coalesces entries whose bean and slot match by merging their event data.
 */
public class CallbackData {
	public Object beanObject;
	public int beanIndex;
	public int callbackIndex;
	public Object eventData;
}
