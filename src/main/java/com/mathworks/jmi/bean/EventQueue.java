package com.mathworks.jmi.bean;

/**
 * Slot array whose event id is the slot index; it grows by MAX_EVENTS when the next slot is still
 * occupied.
 */
public class EventQueue {

	private Object [] fQueue = null;
	private int       fEventCounter;
	private int		  fNumEventsInQueue;

	static final int MAX_EVENTS = 1024;

	public EventQueue(){
		fQueue = new Object[MAX_EVENTS];
		fEventCounter = 0;
		fNumEventsInQueue = 0;
	}
	
	/** Try to match the event to an existing event of the same type in the
	 *  queue.  If a match is found, then do not queue it as being unique.
 	 *
	 * @param newEvent the event to try and match.
	 * @return true if a matching event was found to coalesce against,
	 *          false otherwise.
	 */
	public final boolean tryToCoalesceCallback(CallbackData newEvent) {
		if (!(newEvent.eventData instanceof Coalesceable)) {
			return false;
		}
		// A match needs the same bean object, bean index and callback index, and the queued data
		// must also be Coalesceable.
		for (int i=0; i < fQueue.length; i++) {
			if (fQueue[i] != null && fQueue[i] instanceof CallbackData) {
				CallbackData callBack = (CallbackData)fQueue[i];
				if (	callBack.beanObject == newEvent.beanObject
					 && callBack.beanIndex == newEvent.beanIndex
					 && callBack.callbackIndex == newEvent.callbackIndex
					 && callBack.eventData instanceof Coalesceable) {
					Object o = ((Coalesceable)(callBack.eventData)).coalesce(newEvent.eventData);
					if (o != null) {
						callBack.eventData = o;
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public final int queueCapacity() {
		return fQueue.length;
	}
	
	public final int add( Object theEvent){
		// When the next slot is occupied, the array grows and writing continues at the first new
		// slot, so existing ids stay valid.
		if(fQueue[fEventCounter] != null){
			Object[] temp = new Object[fQueue.length+MAX_EVENTS];
			System.arraycopy(fQueue, 0, temp, 0, fQueue.length);
			fEventCounter = fQueue.length;
			fQueue = temp;
		}
		fQueue[fEventCounter] = theEvent;

		int eventId = fEventCounter;
		fEventCounter++;
		fNumEventsInQueue++;
		// Wrap around to reuse slots freed by remove.
		if(fEventCounter==fQueue.length)
			fEventCounter = 0;

		return(eventId);
	}

	public final Object remove(int theEventId){
		Object theEvent = null;
		// Ids at or beyond the current length are ignored and return null.
		if(theEventId<fQueue.length){
			theEvent = fQueue[theEventId];
			fQueue[theEventId] = null;     
			fNumEventsInQueue--;
		}

		// Once the queue is empty, it shrinks back to its initial size.
		if(fNumEventsInQueue==0 && fQueue.length>MAX_EVENTS){
			fQueue = new Object[MAX_EVENTS];
			fEventCounter = 0;
		}
		
		return(theEvent);
	}

}
