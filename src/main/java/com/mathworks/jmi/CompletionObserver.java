package com.mathworks.jmi;

//CompletionObserver is notified when an asynchronous call
//has been completed
public interface CompletionObserver
{
    /**
     * Receives the status code and result of a finished asynchronous call.
     */
    public void completed(int statusCode, Object result);


}//interface: CompletionObserver
