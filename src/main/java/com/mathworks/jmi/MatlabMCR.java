package com.mathworks.jmi;

import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.QueueEvent;

import java.awt.EventQueue;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This Java class provides facilities for posting evaluation requests to
 * MATLAB within a MATLAB Compiled Runtime (MCR).
 */
public class MatlabMCR {

    // My dispatch thread for MATLAB-bound messages
    private MatlabLooper fDispatcher;
    
    // debugging level
    private int fThreadSafetyCheckLevel = 0;
    
    // Table of interest handlers by interest object
    private Hashtable fInterests;
    /**
     * Source of interest tickets: 0, 1, 2 and so on. It is never reset, not even by unregisterAll,
     * so a ticket is not reissued while the counter keeps counting up.
     */
    private int fNextHash = 0;

    /**
     * Constructor
     */
    public MatlabMCR() {
        // Every request from this instance goes through this dispatcher, including interest
        // releases sent later by InterestHandler.
        fDispatcher = new MatlabLooper();
    }

    /**
     * Execute the specified MATLAB expression asynchronously without providing 
     * completion notification (requests capture of output string as console output).
     * @param str The expression to execute.
     * @see  #evalConsoleOutput(String,CompletionObserver)
     * @see  #evalConsoleOutput(String,MatlabListener)
     */
    public void evalConsoleOutput(String str){
        assert(str != null) : "evalConsoleOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        Matlab.debugEcho(str);
        // No handler is attached, so the caller gets no reply.
        postMatlabMessage(msg);
    }
    
    /**
     * Execute the specified MATLAB expression asynchronously with completion 
     * notification (requests capture of output string as console output).
     * @param str The expression to execute.
     * @param completion A CompletionObserver to receive notification when 
     *                   the operation is complete.
     * @see  #evalConsoleOutput(String)
     * @see  #evalConsoleOutput(String,MatlabListener)
     */
    public void evalConsoleOutput(String str, CompletionObserver completion) {
        assert( str != null) : "evalConsoleOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        postAsync(msg,completion,null);
    }
    
    /**
     * Execute the specified MATLAB expression asynchronously with completion 
     * notification (requests capture of output string as console output).
     * @param str The expression to execute.
     * @param completion A MatlabListener to receive notification when 
     *                   the operation is complete.
     * @see  #evalConsoleOutput(String)
     * @see  #evalConsoleOutput(String,CompletionObserver)
     */
    public void evalConsoleOutput(String str, MatlabListener completion) {
        assert( str != null) : "evalConsoleOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        postAsync(msg,null,completion);
    }
    
    /**
     * Execute the specified MATLAB expression asynchronously with completion 
     * notification.
     * @param str The expression to execute.
     * @param completion A CompletionObserver to receive notification when 
     *                   the operation is complete.
     * @param flags Flags that modify the evaluation; the low byte is ignored.
     */
    public void evalConsoleOutput(String str, CompletionObserver completion, int flags) {
        assert( str != null) : "evalConsoleOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        // Clears the low byte of the caller's flags, e.g. 0x4FF is sent as 0x400. Unlike the two-
        // and three-argument overloads, this one sends a "flags" entry.
        msg.addInteger("flags",flags&(~0xff));
        postAsync(msg,completion,null);
    }

    
    /**
     * Execute the specified MATLAB expression synchronously.
     * @param str The expression to execute.
     * @return The output of the command, trimmed.
     * @exception InterruptedException If the wait on the result is interrupted.
     * @exception MatlabException If the MATLAB engine reports a failure status.
     */
    public String eval(String str) throws InterruptedException, MatlabException {
        assert( str != null) : "eval requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        // The output is captured into the reply. postSync blocks until the reply arrives.
        msg.addInteger("flags",Matlab.CAPTURE_OUTPUT);
        String ret = (String) postSync(msg);
        // A reply without a result becomes an empty string, so callers never get null back.
        if (ret == null) {ret="";}
        return ret.trim();
    }

    /**
     * Execute the specified MATLAB expression asynchronously without providing 
     * completion notification.
     * @param str The expression to execute.
     */
    public void evalNoOutput(String str){
        assert(str != null) : "evalNoOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        // The two-argument overload below sends the same bits.
        msg.addInteger("flags",Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        Matlab.debugEcho(str);
        postMatlabMessage(msg);
    }
    
    /**
     * Execute the specified MATLAB expression asynchronously without providing 
     * completion notification.
     * @param str The expression to execute.
     * @param flags Additional flags to modify the action; the low byte is ignored.
     */
    public void evalNoOutput(String str, int flags){
        assert(str != null) : "evalNoOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        // & binds tighter than |, so this is 0x204 | (flags & ~0xff). For example, flags 0x1234
        // gives 0x1200 | 0x204 = 0x1204.
        msg.addInteger("flags",Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT | flags&(~0xff));
        Matlab.debugEcho(str);
        postMatlabMessage(msg);
    }
    
    /**
     * Execute the specified MATLAB expression asynchronously with streamed output.
     * If no CompletionObserver is given, the request is posted without 
     * completion notification.
     *
     * @param str The statement to execute.
     * @param completion A CompletionObserver to receive notification when the 
     *                   operation is complete, or null.
     * @see  #evalNoOutput(String)
     */
    public void evalStreamOutput(String str, CompletionObserver completion){
        assert(str != null) : "evalStreamOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        msg.addInteger("flags",Matlab.STREAM_OUTPUT);
        // With no observer the message goes out with no handler at all. postAsync would do the
        // same for a null observer, but it would also echo the message.
        if (completion == null) {
            postMatlabMessage(msg);
        }
        else {
            postAsync(msg,completion,null);
        }
    }
    
    /**
     * Execute the specified MATLAB expression asynchronously with streamed output
     * and additional flags.
     * @param str The statement to execute.
     * @param completion A CompletionObserver to receive notification.
     * @param flags Additional flags; the low byte is ignored.
     */
    public void evalStreamOutput(String str, CompletionObserver completion, int flags) {
        assert(str != null) : "evalStreamOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        // STREAM_OUTPUT is always set. The caller's low byte is dropped, e.g. flags 0x3FF gives
        // 0x302.
        msg.addInteger("flags",Matlab.STREAM_OUTPUT | (flags & ~0xff));
        postAsync(msg,completion,null);
    }

    /**
     * Execute the specified MATLAB expression asynchronously with streamed output,
     * attaching optional post-evaluation options to the request.
     * @param str The statement to execute.
     * @param idleExecutor A CompletionObserver to receive notification.
     * @param postEvalOptions Post-evaluation options, or null.
     */
    public void evalStreamOutput(String str, CompletionObserver idleExecutor, 
                                 MWMessage postEvalOptions) {
        assert(str != null) : "evalStreamOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        msg.addInteger("flags",Matlab.STREAM_OUTPUT);
        // Sent under the "result" key only when given. Otherwise the message has no such entry.
        if (postEvalOptions != null) msg.addData("result",postEvalOptions);
        postAsync(msg,idleExecutor,null);
    }

    /**
     * Execute the specified MATLAB expression asynchronously with streamed output,
     * attaching optional post-evaluation options and additional flags to the request.
     * @param str The statement to execute.
     * @param idleExecutor A CompletionObserver to receive notification.
     * @param postEvalOptions Post-evaluation options, or null.
     * @param flags Additional flags; the low byte is ignored.
     */
    public void evalStreamOutput(String str, CompletionObserver idleExecutor, 
                                 MWMessage postEvalOptions, int flags) {
        assert(str != null) : "evalStreamOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        msg.addInteger("flags",Matlab.STREAM_OUTPUT | (flags & ~0xff));
        if (postEvalOptions != null) msg.addData("result",postEvalOptions);
        postAsync(msg,idleExecutor,null);
    }

    /**
     * Post a single character to MATLAB.
     * @param c The character to post.
     */
    public void eval(char c) {
        MWMessage msg = new MWMessage(Matlab.POST_KEY);
        // The char is widened to its int code, e.g. 'a' is sent as 97.
        msg.addInteger("arguments",c);
        postMatlabMessage(msg);
    }

    /**
     * Execute the specified MATLAB expression asynchronously with completion
     * notification.
     * @param str The expression to execute.
     * @param completion A CompletionObserver for asynchronous notification of 
     *                   completion, or null if you wish to specify a MatlabListener 
     *                   for AWT dispatch of completion.
     */
    public void eval(String str, CompletionObserver completion) {
        assert( str != null) : "eval requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        msg.addInteger("flags",Matlab.CAPTURE_OUTPUT);
        postAsync(msg,completion,null);
    }

    /**
     * Execute the specified MATLAB expression asynchronously with completion 
     * notification.
     * @param str The expression to execute.
     * @param completion A MatlabListener for AWT-based dispatching of completion, or null 
     *                   if you wish to specify a CompletionObserver for asynchronous 
     *                   notification of completion.
     */
    public void eval(String str, MatlabListener completion) {
        // Unlike the CompletionObserver overloads, this one has no assertion on str.
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        msg.addInteger("flags",Matlab.CAPTURE_OUTPUT);
        postAsync(msg,null,completion);
    }

    /**
     * Execute the specified MATLAB expression asynchronously with completion 
     * notification.
     * @param str The expression to execute.
     * @param completion A CompletionObserver for asynchronous notification of 
     *                   completion, or null if you wish to specify a MatlabListener 
     *                   for AWT dispatch of completion.
     * @param flags Flags that modify the evaluation; the low byte is ignored.
     */
    public void eval(String str, CompletionObserver completion, int flags) {
        assert( str != null) : "eval requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        // With DEBUG_EVAL set the request is posted without completion notification
        if ((flags & Matlab.DEBUG_EVAL) == Matlab.DEBUG_EVAL) {
            Matlab.debugEcho(msg);
            msg.addInteger("flags",(flags&(~0xff)));
            postMatlabMessage(msg);
        }
        else {
            msg.addInteger("flags",Matlab.CAPTURE_OUTPUT | (flags&(~0xff)));
            postAsync(msg,completion,null);
        }
    }

    /**
     * Execute the specified MATLAB expression asynchronously with completion 
     * notification.
     * @param str The expression to execute.
     * @param completion A MatlabListener for AWT-based dispatching of 
     *                   completion, or NULL if you wish to specify 
     *                   a CompletionObserver for asynchronous notification of completion.
     * @param flags Flags that modify the evaluation; the low byte is ignored.
     */
    public void eval(String str, MatlabListener completion, int flags) {
        assert( str != null) : "eval requires non-null string";
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.addData("string",str);
        // With DEBUG_EVAL set, only CAPTURE_OUTPUT is left out. The listener is still attached
        // here, unlike the CompletionObserver overload above.
        if ((flags & Matlab.DEBUG_EVAL) == Matlab.DEBUG_EVAL)
            msg.addInteger("flags",flags&(~0xff));
        else
            msg.addInteger("flags",Matlab.CAPTURE_OUTPUT | (flags&(~0xff)));
        postAsync(msg,null,completion);
    }

    /**
     * Synchronously return the result of evaluating the specified MATLAB function. 
     * @param str The function to execute.
     * @param npargout The arguments to the function.
     * @exception InterruptedException If waiting for a result is interrupted.
     * @return The result of the MATLAB function.
     */
    Object feval(String str, Object[] npargout) throws InterruptedException, MatlabException {
        assert(str != null) : "feval requires non-null string";
        MWMessage msg = new MWMessage(Matlab.FEVAL);
        msg.addData("string",str);
        // Same flags as the asynchronous feval overloads. No "nlhs" entry is sent
        // here.
        msg.addInteger("flags",Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);

        // A null argument array leaves out the "arguments" entry entirely rather than sending an
        // empty one.
        if (npargout != null)
            msg.addData("arguments",npargout);
        return postSync(msg);
    }

    /**
     * Synchronously return the result of evaluating the specified MATLAB function. 
     * @param str The function to execute.
     * @param npargout The arguments to the function.
     * @param numArgs The requested number of returns.
     * @exception InterruptedException If waiting for a result is interrupted.
     * @return The result of the MATLAB function.
     */
    Object feval(String str, Object[] npargout, int numArgs) throws InterruptedException, MatlabException {
        assert(str != null) : "feval requires non-null string";
        MWMessage msg = new MWMessage(Matlab.FEVAL);
        msg.addData("string",str);
        // The return count is sent as given. This method does not check its range.
        msg.addInteger("nlhs",numArgs);
        msg.addInteger("flags",Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);

        if (npargout != null)
            msg.addData("arguments",npargout);
        return postSync(msg);
    }

    /**
     * Execute the specified MATLAB function asynchronously with completion notification.
     * @param npfunction The function to execute.
     * @param npargout The arguments to the function.
     * @param completion A CompletionObserver for asynchronous notification 
     *                   of completion.
     */
    public void feval(String npfunction, Object[] npargout, CompletionObserver completion) {
        assert( npfunction != null) : "feval requires non-null string";
        MWMessage msg = new MWMessage(Matlab.FEVAL);
        msg.addData("string",npfunction);
        msg.addInteger("flags",Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        if (npargout != null)
            msg.addData("arguments",npargout);
        postAsync(msg,completion,null);
    }
    
    /**
     * Execute the specified MATLAB function asynchronously with completion 
     * notification.
     * @param npfunction The function to execute.
     * @param npargout The arguments to the function.
     * @param nlhs The number of return values this function is expecting.
     * @param completion A CompletionObserver for asynchronous notification 
     *                   of completion, or NULL if you wish to specify a MatlabListener for AWT dispatch of completion.
     */
    public void feval(String npfunction, Object[] npargout, int nlhs, 
                      CompletionObserver completion) {
        assert( npfunction != null) : "feval requires non-null string";
        MWMessage msg = new MWMessage(Matlab.FEVAL);   
        msg.addData("string",npfunction);
        msg.addInteger("nlhs",nlhs);
        msg.addInteger("flags",Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        if (npargout != null)
            msg.addData("arguments",npargout);
        postAsync(msg,completion,null);
    }

    /**
     * Execute the specified MATLAB function asynchronously without completion notification.
     * @param npfunction The function to execute.
     * @param npargout The arguments to the function.
     */
    public void fevalNoOutput(String npfunction, Object[] npargout) {
        assert(npfunction != null) : "fEvalNoOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.FEVAL);
        msg.addData("string",npfunction);
        msg.addInteger("flags", Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        if (npargout != null) 
            msg.addData("arguments",npargout);        
        // With both callbacks null, postAsync attaches no handler, so nothing sees the reply.
        postAsync(msg,null,null);
    }

    /**
     * Execute the specified MATLAB function asynchronously with completion notification
     * and specify how many return results are expected.  
     * @param npfunction The function to execute.
     * @param npargout The arguments to the function.
     * @param nlhs The specified number of return values.
     * @param completion A MatlabListener for AWT dispatching of completion, or null 
     *                   if you wish to specify a CompletionObserver for asynchronous 
     *                   notification of completion.
     */
    public void feval(String npfunction, Object[] npargout, int nlhs, 
                      MatlabListener completion) {
        assert( npfunction != null) : "feval requires non-null string";
        MWMessage msg = new MWMessage(Matlab.FEVAL);   
        msg.addData("string",npfunction);
        msg.addInteger("flags", Matlab.BEEPLESS_EVAL | Matlab.NO_OUTPUT);
        msg.addInteger("nlhs",nlhs);        
        if (npargout != null)
            msg.addData("arguments",npargout);
       
        postAsync(msg,null,completion);

    }

    /**
     * Execute the specified MATLAB function asynchronously with completion notification
     * and specify how many return results are expected, capturing console output.
     * @param npfunction The function to execute.
     * @param npargout The arguments to the function.
     * @param nlhs The specified number of return values.
     * @param completion A CompletionObserver for asynchronous notification 
     *                   of completion, or NULL if you wish to specify a 
     *                   MatlabListener for AWT dispatch of completion.
     */
    public void fevalConsoleOutput(String npfunction, Object[] npargout, int nlhs, 
                                   CompletionObserver completion) {
        // Differs from feval with the same arguments only in having no "flags" entry.
        assert( npfunction != null) : "fevalConsoleOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.FEVAL);   
        msg.addData("string",npfunction);
        msg.addInteger("nlhs",nlhs);        
        if (npargout != null)
            msg.addData("arguments",npargout);
       
        postAsync(msg,completion,null);

    }

    /**
     * Execute the specified MATLAB function asynchronously with completion notification
     * and specify how many return results are expected, capturing console output.
     * @param npfunction The function to execute.
     * @param npargout The arguments to the function.
     * @param nlhs The specified number of return values.
     * @param completion A MatlabListener for AWT dispatching of completion, or null 
     *                   if you wish to specify a CompletionObserver for asynchronous 
     *                   notification of completion.
     */
    public void fevalConsoleOutput(String npfunction, Object[] npargout, int nlhs, 
                                   MatlabListener completion) {
        assert( npfunction != null) : "fevalConsoleOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.FEVAL);   
        msg.addData("string",npfunction);
        msg.addInteger("nlhs",nlhs);        
        if (npargout != null)
            msg.addData("arguments",npargout);
       
        postAsync(msg,null,completion);

    }
    
    /**
     * Execute the specified MATLAB function asynchronously without completion notification,
     * capturing console output.
     * @param npfunction The function to execute.
     * @param npargout The arguments to the function.
     */
    public void fevalConsoleOutput(String npfunction, Object[] npargout) {
        assert(npfunction != null) : "fevalConsoleOutput requires non-null string";
        MWMessage msg = new MWMessage(Matlab.FEVAL);
        msg.addData("string",npfunction);      
    
        if (npargout != null)
            msg.addData("arguments",npargout);

        // No "flags" entry and no handler, so the reply is dropped.
        postAsync(msg,null,null);

    }

    /**
     * Post a string to MATLAB's standard error stream.
     * @param str The string to post.
     */
    void stderrString(String str) {
        assert(str != null) : "stderrString requires non-null string";
        MWMessage msg = new MWMessage(Matlab.STD_ERR);
        msg.addData("string",str);
        // Posted without a handler. The string is not echoed to the debug stream by this method,
        // but postAsync echoes the message.
        postAsync(msg,null,null);
    }

    /**
     * Post a string to MATLAB's standard output stream.
     * @param str The string to post.
     */
    void stdoutString(String str) {
        assert(str != null) : "stdoutString requires non-null string";
        MWMessage msg = new MWMessage(Matlab.STD_OUT);
        msg.addData("string",str);
        postAsync(msg,null,null);
    }

    /**
     * Register an interest in a MATLAB event.
     * @param family The family of interests.
     * @param event The event that is of interest.
     * @param completion The CompletionObserver to be notified.
     * @return An object that can be used to unregister the interest.
     * @see #unregisterInterest(Object) 
     */
    public Object registerInterest(int family, int event, CompletionObserver completion) {
        // Created lazily with an initial capacity of 17.
        if (fInterests == null) fInterests = new Hashtable(17);
        MWMessage msg = new MWMessage(Matlab.REGISTER_INTEREST);
        msg.addInteger("familyid",family);
        msg.addInteger("eventid",event);
        // The autoboxed counter value is the ticket the caller must keep, because it is the only
        // key unregisterInterest accepts.
        Integer opaque = fNextHash++;
        InterestHandler handler = new InterestHandler(completion,null);
        // Stored before posting, so the handler is in the table before any reply can reach it.
        fInterests.put(opaque,handler);
        // Posted straight to the dispatcher with the interest handler attached, bypassing
        // postAsync. The handler receives the ID reply and later event messages.
        fDispatcher.postMatlabMessage(msg,handler);
        return opaque;
    }

    /**
     * Enable or disable echo of function calls.
     * @param flag The new echo setting.
     * @return The result of Matlab.setEchoEval.
     */
    public static boolean setEchoEval(boolean flag) {
        return Matlab.setEchoEval(flag);
    }

    /**
     * Unregister a previously registered interest.
     * @param reticket The ticket of that which is to be unregistered.
     * @see #registerInterest(int,int,CompletionObserver) 
     */
    public void unregisterInterest(Object reticket) {
        // Unregistering before any registration, or after unregisterAll, does nothing.
        if (fInterests == null) return;
        InterestHandler t = (InterestHandler)fInterests.get(reticket);
        if (t == null) return;                       // bogus ticket
        // An ID of 0 means the ID reply has not arrived yet. Marking the handler cancelled makes
        // it send the release itself when the ID comes. Locked so the ID cannot arrive in between.
        synchronized (t) {
            if (t.getInterestID() == 0) {
                // No ID yet; the release is sent once the ID arrives
                t.cancelInterest();
            }
            else {
                MWMessage msg = new MWMessage(Matlab.UNREGISTER_INTEREST);
                msg.addInteger("interest",t.getInterestID());
                postMatlabMessage(msg);
            }
        }
        // The entry is removed in both cases, so a second call with the same ticket does nothing.
        fInterests.remove(reticket);
    }

    /**
     * Release and remove all of the registered interests.
     */
    public void unregisterAll() {
        if (fInterests == null) return;
        // Releases each interest the same way unregisterInterest does, then drops the whole table
        // at once instead of removing entries one by one.
        Enumeration elms = fInterests.elements();
        while (elms.hasMoreElements()) {
            InterestHandler h = (InterestHandler)elms.nextElement();
            synchronized (h) {
                if (h.getInterestID() == 0) {
                    h.cancelInterest();
                }
                else {
                    MWMessage msg = new MWMessage(Matlab.UNREGISTER_INTEREST);
                    msg.addInteger("interest",h.getInterestID());
                    postMatlabMessage(msg);
                }
            }
        }
        // A later registerInterest creates a new table. Tickets keep counting from where fNextHash
        // left off.
        fInterests = null;
    }
    
    private void postMatlabMessage(MWMessage msg){
        fDispatcher.postMatlabMessage(msg,null);
    }

    /**
     * Posts an interrupt message to the MATLAB engine.
     */
    public void interrupt() {
        // Local listeners are told about the interrupt before the interrupt message is posted.
        Matlab.fireEvent(new MatlabEvent(2));
        MWMessage msg = new MWMessage(Matlab.INTERRUPT);
        postMatlabMessage(msg);
    }

    /**
     * Set the size of the text window.
     * @param pagerows The number of rows per page.
     * @param pagecols The number of columns per page; only sent if > 0.
     */
    public void setWindowSize(int pagerows,int pagecols) {
        // Does nothing, and sends nothing, when MATLAB is not available.
        if (!Matlab.isMatlabAvailable()) return;
        MWMessage msg = new MWMessage(Matlab.SET_WINDOW_SIZE);
        msg.addInteger("lineno",pagerows);
        // With pagecols of zero or less, only the row count is sent.
        if (pagecols > 0)
            msg.addInteger("arguments",pagecols);
        postMatlabMessage(msg);
    }

    /**
     * This method allows for posting runnables to be executed when MATLAB is idle.  
     * @param toPost the runnable to post
     */
    public void whenMatlabIdle(Runnable toPost) {
        // true selects the idle queue. whenMatlabReady passes false for the same dispatcher.
        fDispatcher.postMatlabRunnable(toPost,true);
    }

    /**
     * This method allows for posting runnables to be executed when MATLAB is ready.  
     * @param toPost the runnable to post
     */
    public void whenMatlabReady(Runnable toPost) {
        fDispatcher.postMatlabRunnable(toPost,false);
    }
    
    /**
     * These static methods pass straight through to Matlab. They build no message and do not use
     * any instance's dispatcher.
     */
    public static void mtEval(String command) throws Exception {
        Matlab.mtEval(command);
    }
    
    public static Object mtEval(String command, int flags) throws Exception {
        return Matlab.mtEval(command, flags);
    }
    
    public static Object mtFeval(String executable, Object[] args, int nargout) throws Exception {
        return Matlab.mtFeval(executable, args, nargout);
    }
    
    public static Object mtFevalConsoleOutput(String executable, Object[] args, int nargout) throws Exception {
        return Matlab.mtFevalConsoleOutput(executable, args, nargout);
    }
    
    public static Object mtGet(double handles, String[] names) throws Exception {
        return Matlab.mtGet(handles, names);
    }

    public static Object mtGet(double handle, String name) throws Exception {
        return Matlab.mtGet(handle, name);
    }

    public static void mtSet(double handle, String[] propertyNames, Object[] values) throws Exception {
        Matlab.mtSet(handle, propertyNames, values);
    }

    public static void mtSet(double handle, String name, Object value) throws Exception {
        Matlab.mtSet(handle, name, value);
    }

    /**
     * Return the maximum number of tab completions.
     * @return The maximum number of tab completions
     */
    public int maxTabCompletions(){
        MWMessage msg = new MWMessage(Matlab.MAX_TAB_COMPLETIONS);
        // Answered in place: the "result" entry stands in this message when interruptMatlab returns.
        MatlabLooper.interruptMatlab(msg);
        return ((Integer) msg.findData("result")).intValue();
    }
    
    /**
     * Populate the list of tab-completions for the given filter.
     * @param filter The string of which to find all possible tab completions.
     * @return The list of tab-completions for the given filter.
     */
    public String[] mtFindAllTabCompletions1(String filter) throws Exception {
        // Same request as mtFindAllTabCompletions but without the "value" entry. It is sent
        // through MatlabLooper's static send, not through this instance's dispatcher.
        assert( filter != null) : "mtFindAllTabCompletions1 requires non-null string";
        MWMessage msg = new MWMessage(Matlab.SEND);
        msg.addInteger("cmd",Matlab.MT_FIND_ALL_TAB_COMPLETIONS);
        msg.addData("string",filter);
        return (String[]) MatlabLooper.sendMatlabMessage(msg);
    }

    /**
     * Populate the list of tab-completions for the given filter.
     * @param filter The string of which to find all possible tab completions.
     * @return The list of tab-completions for the given filter.
     */
    public String[] mtFindAllTabCompletions(String filter) throws Exception {
        // Passes 0 as the additional value.
        return mtFindAllTabCompletions(filter,0);
    }
    
    /**
     * Populate the list of tab-completions for the given filter.
     * @param filter The string of which to find all possible tab completions.
     * @param cmderror An additional value passed with the request.
     * @return The list of tab-completions for the given filter.
     */
    public String[] mtFindAllTabCompletions(String filter, int cmderror) throws Exception {
        assert( filter != null) : "mtFindAllTabCompletions requires non-null string";
        MWMessage msg = new MWMessage(Matlab.SEND);
        msg.addInteger("cmd",Matlab.MT_FIND_ALL_TAB_COMPLETIONS);
        msg.addData("string",filter);
        // Unlike "cmd" and "string", the value is added as a boxed Integer data entry, not through
        // addInteger.
        msg.addData("value",new Integer(cmderror));
        return (String[]) MatlabLooper.sendMatlabMessage(msg);
    }

    /**
     * This method forms a completion that can be used to complete an expression.
     * @param cmderror The status value passed with the request.
     * @return The new command
     */
    public String mtFormTabCompletion(int cmderror) throws Exception {
        MWMessage msg = new MWMessage(Matlab.SEND);
        // MT_FORM_TAB_COMPLETIONS with a "status" entry, where the completion lookups above use
        // MT_FIND_ALL_TAB_COMPLETIONS with a filter string.
        msg.addInteger("cmd",Matlab.MT_FORM_TAB_COMPLETIONS);
        msg.addInteger("status",cmderror);
        return (String) MatlabLooper.sendMatlabMessage(msg);
    }
    
    /**
     * Posts the message asynchronously and blocks the calling thread until 
     * the reply arrives, returning its result.
     */
    private Object postSync(MWMessage message) throws MatlabException, InterruptedException {
        // The caller blocks in waitForReply until the reply arrives. The message points callers on
        // the MATLAB thread to mtFeval instead. This check applies whenever assertions are
        // enabled.
        assert(!NativeMatlab.nativeIsMatlabThread()) :
              "Must not call this synchronous method from the MATLAB main thread. " +
              "Consider using mtFeval.";
       // The AWT check runs only after setThreadSafetyCheckLevel is set to a nonzero value, and
       // only with assertions enabled.
       if (fThreadSafetyCheckLevel > 0) { 
            assert(!EventQueue.isDispatchThread()) : 
                   "Must not call this synchronous method from the AWT event dispatch thread. " +
                   "Consider using a MatlabWorker."; 
       }
        BlockingObserver completion = new BlockingObserver();
        // Goes through postAsync, so the blocking observer is wrapped in a CompletionHandler. Only
        // a RESULT reply releases the wait.
        postAsync(message,completion,null);
        completion.waitForReply();
        // Any negative status becomes a MatlabException, and the result carried with it is
        // dropped.
        if (completion.getStatus() < 0) {
            throw new MatlabException();
        }
        return completion.getResult();
    }

    /***
     * An implementation of an MWHandler that is used to hold interests in 
     * particular events.
     *
     *******************************************************************/
    private class InterestHandler extends MWHandler {
        private CompletionObserver fObserver;
        private MatlabListener fListener;
        /**
         * 0 means no ID has arrived yet. -1 means the interest was cancelled before it arrived.
         * Any other value is the ID received.
         */
        private int fInterestID;
        private boolean fHaveID = false;
        InterestHandler(CompletionObserver observer,MatlabListener listener) {
            super();
            fObserver = observer;
            fListener = listener;
        }
        public void messageReceived(MWMessage msg) {
            if (msg.getType() == Matlab.INTEREST_REPLY) {
                // Only the first message of this type supplies the ID. Later ones are forwarded
                // without touching fInterestID.
                if (!fHaveID) {
                    fHaveID = true;
                    Integer id = (Integer)msg.findData("interest");
                    // If the reply has no "interest" entry, the ID stays 0.
                    if (id != null) {
                        synchronized (this) {
                            if (fInterestID == -1) {
                                // We had an explicit cancellation earlier, and now we have the ID
                                // Send the cancellation message to the event service
                                MWMessage msg2 = new MWMessage(Matlab.UNREGISTER_INTEREST);
                                msg2.addInteger("interest",id);
                                postMatlabMessage(msg2);
                            }
                            else {
                                fInterestID = id.intValue();
                            }
                        }
                    }
                }
                // The observer takes precedence. The listener is used only when no observer was
                // given.
                if (fObserver != null) {
                    fObserver.completed(0,msg);
                }
                else {
                    if (fListener != null) {
                        QueueEvent.postQueueEvent(new AWTReplyEvent(fListener,0,msg));
                    }
                }
            }
        }
        int getInterestID() { return fInterestID; }
        /**
         * Overwrites the "no ID yet" 0 with -1, so messageReceived sends the release once the ID
         * arrives.
         */
        void cancelInterest() { fInterestID = -1; }
    }

    /**
     * This is the handler that passes the result of a request on to the 
     * CompletionObserver or MatlabListener.
     */
    private class CompletionHandler extends MWHandler {
        private CompletionObserver fObserver;
        private MatlabListener fListener;
        CompletionHandler(CompletionObserver co,MatlabListener ml) {
            fObserver = co;
            fListener = ml;
        }
        public void messageReceived(MWMessage msg) {
            if (msg.getType() == Matlab.RESULT &&
                (fObserver != null || fListener != null) ) {
               Object data = msg.findData("result");
                int status = 0;
                Integer stat = (Integer)msg.findData("status");
                // A reply without a "status" entry is reported as status 0.
                if (stat != null) status = stat.intValue();
                if (fObserver != null) {
                    // Called on whatever thread delivers the message. Only the listener path is
                    // moved onto the AWT queue.
                    fObserver.completed(status,data);
                }
                else {
                    if (fListener != null) {
                        QueueEvent.postQueueEvent(new AWTReplyEvent(fListener,status,data));
                    }
                }
            }
            
        }
    }
    
    /**
     * This is a CompletionObserver that can be used to make an asynchronous
     * evaluation into a synchronous one.
     */
    private final class BlockingObserver implements CompletionObserver {
        private boolean fCompleted = false;
        private int fStatus;
        private Object fResult;
        BlockingObserver() {
            
        }
        public synchronized void completed(int status,Object result) {
            fStatus = status;
            fResult = result;
            fCompleted = true;
            notifyAll();
        }
        synchronized void waitForReply() throws InterruptedException {
            // The loop makes a wakeup that happens before completion go back to waiting.
            while (!fCompleted) {
                wait();
            }
        }
        /**
         * Read without the lock. This is safe only after waitForReply has returned, because the
         * monitor hand-off makes the values written in completed visible.
         */
        int getStatus() {
            return fStatus;
        }
        Object getResult() {
            return fResult;
        }
    }
    
    /**
     * This is a reply event that can be used to put the result of 
     * an expression evaluation on the AWT thread.
     */
    private class AWTReplyEvent extends com.mathworks.util.QueueEvent {
        private int fStatus;
        private Object fResult;
        private MatlabListener fListener;
        public AWTReplyEvent(MatlabListener listener, int status, Object result) {
            fListener = listener;
            fResult = result;
            fStatus = status;
        }
        /**
         * Runs on the AWT queue and wraps the status and result in a MatlabEvent of type 3.
         */
        public void dispatch() {
            if (fListener != null) {
                fListener.matlabEvent(new MatlabEvent(3,fStatus,fResult));
            }
        }
    }
    
    
    /**
     * Standard utility method to hand messages off to MATLAB
     * @param msg The message to deliver to MATLAB
     * @param co The observer to notify of the results of the operation, or null.
     * @param cl The listener to notify on the AWT thread, or null.
     */
    private void postAsync(MWMessage msg, CompletionObserver co,
                             MatlabListener cl) {
        // The message is echoed before a handler is chosen, so even requests posted without
        // callbacks are echoed.
        Matlab.debugEcho(msg);
        MWHandler handler = null;

        // Without an observer or a listener, no handler is attached and the reply is not delivered
        // anywhere.
        if (co != null || cl != null) {
            handler = new CompletionHandler(co,cl);
            
        }
        fDispatcher.postMatlabMessage(msg,handler);  
            
    }
   
    /**
     * Set the level of thread-safety checking done by various calls 
     * to this MatlabMCR.
     * @param level 0 means don't do any checks, nonzero means to 
     *      include checks for proper threading if assertions are enabled.
     * @return The value of the previous threading check level.
     */
    public int setThreadSafetyCheckLevel(int level) {
        int was = fThreadSafetyCheckLevel;
        fThreadSafetyCheckLevel = level;
        return was;
    }

}
