/*
 * Keeps, for each bean index, an array of handlers sized by the bean interface's callback count,
 * and dispatches events to the handler in the matching slot.
 */
package com.mathworks.jmi.bean;

import com.mathworks.util.IntHashtable;

public class EventServer {

	private MatlabBeanInterface fBeanInterface;
	private IntHashtable fListenerTable;

	public EventServer(MatlabBeanInterface beanInterface)
	{
		fListenerTable = new IntHashtable();
		fBeanInterface = beanInterface;
	}
	
	public void addCallback(int beanIndex, int callbackIndex, EventCallback handler)
	{
		CallbackInfo cb = (CallbackInfo) fListenerTable.get(beanIndex);
		if (cb == null) {
			// The slot count is read once, when a bean's first handler is added.
			int numCallbacks = fBeanInterface.getNumberOfCallbacks();
			cb = new CallbackInfo(numCallbacks);
			fListenerTable.put(beanIndex, cb);			
		}
		cb.callbacks[callbackIndex] = handler;
	}
	
	public void removeCallback(int beanIndex, int callbackIndex)
	{
		CallbackInfo cb = (CallbackInfo) fListenerTable.get(beanIndex);
		if (cb != null) {
			cb.callbacks[callbackIndex] = null;
			int i = 0;
			for (i=0; i < cb.callbacks.length; i++) {
				if (cb.callbacks[i] != null) {
					break;
				}
			}
			// The loop stops at the first handler still set; reaching the end means none remain,
			// so the bean's entry is dropped.
			if (i == cb.callbacks.length) {
				fListenerTable.remove(beanIndex);
			}
		}
	}

	public void executeCallback(Object theDispatchObject, int theBeanIndex, int theEventTypeIndex, int theEventDataIndex, Object eventData) {				
		CallbackInfo cb = (CallbackInfo) fListenerTable.get(theBeanIndex);
		if (cb != null) {
			// The bean interface maps the event type and data indices to a slot; if the bean has
			// no table or that slot is empty, the event is ignored.
			int cidx = fBeanInterface.getCallbackIndex(theEventTypeIndex, theEventDataIndex);
			if (cb.callbacks[cidx] != null) {
				cb.callbacks[cidx].executeCallback(theDispatchObject, theBeanIndex, cidx, eventData);
			}
		}
	}
	
}
