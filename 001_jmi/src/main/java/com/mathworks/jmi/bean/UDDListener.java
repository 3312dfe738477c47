package com.mathworks.jmi.bean;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;

/**
 * Java side of a native UDD event listener; fJListenerPointer is the native handle used by enable,
 * query and dispose.
 */
public abstract class UDDListener {
    private long fJListenerPointer;

    //Constructs the native listener when run on the MATLAB thread.
    class ListenerConstructorInMatlab implements Runnable {
	private UDDListener fListener;
	private UDDObject[] fContainers;
	private UDDObject[] fSources;
	private String fEventType;
	private boolean fAutoDestroy;
	
	public boolean executed = false;
	public Exception error;
	
	public ListenerConstructorInMatlab(UDDListener listener,
					   UDDObject[] containers,
					   UDDObject[] sources,
					   String event_type,
					   boolean auto_destroy) {
	    fListener = listener;
	    fContainers = containers;
	    fSources = sources;
	    fEventType = event_type;
	    fAutoDestroy = auto_destroy;
	}

	public final void run() {
	    try {
		fListener.directConstructListener(fContainers, fSources, fEventType, fAutoDestroy);
	    }
	    catch (Exception ex) {
		error = ex;
	    }
	    
	    // Set before notifyAll, so a waiter that checks executed under the lock sees completion.
	    executed = true;
	    
	    //Notify waiting threads that the listener has been
	    //constructed.
	    synchronized(this) {
		notifyAll();
	    }
	}
    }

    private native void directConstructListener(UDDObject[] container,
						 UDDObject[] source,
						 String event_type,
						 boolean auto_destroy);

    private native void directDisposeListener(long pointer);

    private native void directEnableListener(long pointer, boolean enable);

    private native boolean directIsListenerEnabled(long pointer);

    private void constructListener(UDDObject[] container,
				   UDDObject[] source,
				   String event_type,
				   boolean auto_destroy)
    {
	// Null elements are rejected here, before anything is handed to native code. A null array
	// throws on its length access.
	for (int i = 0; i < container.length; ++i) {
	    if (container[i] == null) throw new NullPointerException();
	}
	for (int i = 0; i < source.length; ++i) {
	    if (source[i] == null) throw new NullPointerException();
	}
	if (event_type == null) throw new NullPointerException();

	// Native construction must run on the MATLAB thread. Off that thread it is queued and this
	// method returns without waiting, so the listener may not yet exist when the constructor
	// finishes.
	if (NativeMatlab.nativeIsMatlabThread())
	    directConstructListener(container, source, event_type, auto_destroy);
	else {
	    ListenerConstructorInMatlab runnable = new ListenerConstructorInMatlab(this, container, source, event_type, auto_destroy);
	    Matlab.whenMatlabReady(runnable);
	}
    }

    public UDDListener(UDDObject[] container,
		       UDDObject[] source,
		       String event_type,
		       boolean auto_detach) {
	constructListener(container, source, event_type, auto_detach);
    }

    public UDDListener(UDDObject[] container,
		       UDDObject[] source,
		       String event_type) {
	constructListener(container, source, event_type, true);
    }

    public UDDListener(UDDObject container,
		       UDDObject[] source,
		       String event_type,
		       boolean auto_detach) {
	UDDObject[] container_arr = new UDDObject[1];
	container_arr[0] = container;
	constructListener(container_arr, source, event_type, auto_detach);
    }

    public UDDListener(UDDObject container,
		       UDDObject[] source,
		       String event_type) {
	UDDObject[] container_arr = new UDDObject[1];
	container_arr[0] = container;
	constructListener(container_arr, source, event_type, true);
    }

    public UDDListener(UDDObject container,
		       UDDObject source,
		       String event_type,
		       boolean auto_detach) {
	UDDObject[] container_arr = new UDDObject[1];
	container_arr[0] = container;
	
	UDDObject[] source_arr = new UDDObject[1];
	source_arr[0] = source;

	constructListener(container_arr, source_arr, event_type, auto_detach);
    }

    public UDDListener(UDDObject container,
		       UDDObject source,
		       String event_type) {
	UDDObject[] container_arr = new UDDObject[1];
	container_arr[0] = container;
	
	UDDObject[] source_arr = new UDDObject[1];
	source_arr[0] = source;

	constructListener(container_arr, source_arr, event_type, true);
    }

    //Single object acting as both container and source
    public UDDListener(UDDObject container, String event_type) {
	UDDObject[] objs = { container };
	constructListener(objs, objs, event_type, true);
    }

    /*
     * Called when the listened-for event is fired.
     */
    public abstract void execute(final UDDObject container, final UDDObject event);

    public final void setEnabled(boolean is_enabled) {
	// Goes straight to native code with no thread hop, unlike construction and disposal.
	directEnableListener(fJListenerPointer, is_enabled);
    }

    public final boolean isEnabled() {
	return directIsListenerEnabled(fJListenerPointer);
    }

    class ListenerDispose implements Runnable {
	private UDDListener fListener;
	
	public boolean executed = false;
	public Exception error;
	
	public ListenerDispose(UDDListener listener) {
	    fListener = listener;
	}

	public final void run() {
	    try {
		fListener.directDisposeListener(fListener.fJListenerPointer);
	    }
	    catch (Exception ex) {
		error = ex;
	    }
	    
	    executed = true;

	    //Notify waiting threads that the listener has been
	    //disposed.
	    synchronized(this) {
		notifyAll();
	    }
	}
    }

    /**
     * As with construction, off the MATLAB thread disposal is queued and not awaited.
     */
    public final void dispose() {
	if (NativeMatlab.nativeIsMatlabThread())
	    directDisposeListener(fJListenerPointer);
	else {
	    ListenerDispose runnable = new ListenerDispose(this);
	    Matlab.whenMatlabReady(runnable);
	}
    }
}
