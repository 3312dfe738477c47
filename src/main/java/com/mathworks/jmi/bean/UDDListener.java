/*
 * Binds a Java callback to a native listener on one or more container and source objects for a
 * named event. Every constructor funnels into constructListener, wrapping single objects into
 * one-element arrays and defaulting auto-destroy to true when it is not given. Native construction
 * and disposal must run on the MATLAB thread. Called from elsewhere, the work is wrapped in a
 * runnable and queued with Matlab.whenMatlabReady, and the caller blocks in waitUntilExecuted
 * until the runnable flags completion; any captured exception is then rethrown inside a
 * RuntimeException. Enabling, querying and disposing all pass fJListenerPointer to native methods.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;
import java.util.function.BooleanSupplier;

public abstract class UDDListener {
    /**
     * Handle passed to the native enable, query and dispose calls.
     */
    private long fJListenerPointer;

    //Constructs the native listener when run on the MATLAB thread.
    class ListenerConstructorInMatlab implements Runnable {
	private UDDListener fListener;
	private UDDObject[] fContainers;
	private UDDObject[] fSources;
	private String fEventType;
	private boolean fAutoDestroy;
	
	/**
	 * Volatile so the waiting thread, which polls this through a BooleanSupplier, sees the write
	 * made on the MATLAB thread.
	 */
	public volatile boolean executed = false;
	/**
	 * Set only when native construction throws; read by the waiting thread once executed is true.
	 */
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
	    
	    // Set after error, so a thread that reads true through the volatile field also sees any
	    // stored exception.
	    executed = true;
	    
	    //Notify waiting threads that the listener has been
	    //constructed.
	    synchronized(this) {
		// notifyAll needs this monitor held, and it is the same object waitUntilExecuted locks, so
		// a waiter wakes to recheck the flag.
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
	// A null element anywhere aborts before native work starts; empty arrays pass, and a null
	// array throws when its length is read.
	for (int i = 0; i < container.length; ++i) {
	    if (container[i] == null) throw new NullPointerException();
	}
	for (int i = 0; i < source.length; ++i) {
	    if (source[i] == null) throw new NullPointerException();
	}
	if (event_type == null) throw new NullPointerException();

	// Native construction must run on the MATLAB thread. Off that thread it is queued and this
	// method waits for it, so the listener exists when the constructor finishes.
	if (NativeMatlab.nativeIsMatlabThread())
	    directConstructListener(container, source, event_type, auto_destroy);
	else {
	    ListenerConstructorInMatlab runnable = new ListenerConstructorInMatlab(this, container, source, event_type, auto_destroy);
	    Matlab.whenMatlabReady(runnable);
	    waitUntilExecuted(runnable, () -> runnable.executed);
	    // An exception from the MATLAB thread is rethrown here with its cause, so the constructor
	    // fails in the caller's thread.
	    if (runnable.error != null) throw new RuntimeException(runnable.error);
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
	// A lone container becomes a one-element array, so constructListener receives arrays.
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
	// The same one-element array serves as both container list and source list, with auto-destroy
	// on.
	UDDObject[] objs = { container };
	constructListener(objs, objs, event_type, true);
    }

    /*
     * Called when the listened-for event is fired.
     */
    public abstract void execute(final UDDObject container, final UDDObject event);

    public final void setEnabled(boolean is_enabled) {
	directEnableListener(fJListenerPointer, is_enabled);
    }

    public final boolean isEnabled() {
	return directIsListenerEnabled(fJListenerPointer);
    }

    class ListenerDispose implements Runnable {
	private UDDListener fListener;
	
	public volatile boolean executed = false;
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
     * Waits for a runnable queued on the MATLAB thread to have run; an interrupt is kept for later.
     */
    private static void waitUntilExecuted(Runnable runnable, BooleanSupplier executed) {
	// The flag is tested in a loop under the runnable's lock, so a notify that fires before wait
	// begins is not lost and a spurious wakeup just waits again.
	boolean interrupted = false;
	synchronized(runnable) {
	    while (!executed.getAsBoolean()) {
		// An interrupt does not end the wait, because the queued native work is still pending; it
		// is only recorded.
		try { runnable.wait(); } catch (InterruptedException ex) { interrupted = true; }
	    }
	}
	// Restores the interrupt status swallowed by the loop so callers can still see it.
	if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * As with construction, off the MATLAB thread disposal is queued and awaited.
     */
    public final void dispose() {
	// On the MATLAB thread the native call runs at once, and its exceptions propagate unwrapped.
	if (NativeMatlab.nativeIsMatlabThread())
	    directDisposeListener(fJListenerPointer);
	else {
	    ListenerDispose runnable = new ListenerDispose(this);
	    Matlab.whenMatlabReady(runnable);
	    waitUntilExecuted(runnable, () -> runnable.executed);
	    if (runnable.error != null) throw new RuntimeException(runnable.error);
	}
    }
}
