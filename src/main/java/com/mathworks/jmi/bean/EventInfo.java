/*
 * Records an event method's name and registers the class of its first parameter.
 */
package com.mathworks.jmi.bean;

import java.lang.reflect.Method;

public class EventInfo {
	public String eventName;
	public int eventType;
	
	public EventInfo(Method event) {
		eventName = event.getName();
		Class types[] = event.getParameterTypes();
		eventType = ClassInfoServer.addClass(types[0]);
	}
}
