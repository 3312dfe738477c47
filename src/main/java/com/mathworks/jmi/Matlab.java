/*
 * Serves as the Java entry point to MATLAB, made of a static registry of status and listeners,
 * instance eval and feval methods that hand each call to the instance's own MatlabMCR, and static
 * mt* methods that pack a request into a SEND MWMessage and return whatever
 * MatlabLooper.sendThreadMessage gives back. setMatlabAvailable records availability, runtime
 * variant, name length limit and root, then initMatlab registers the quit listener, installs the
 * FactoryUtils and ClassLoaderBridge hooks and, for the COMMERCIAL and STUDENT variants only,
 * starts a keep-alive timer. The flag sItsAlive is shared state: LMKeepAlive raises it and the
 * timer task lowers it after posting a message. Static decoders split one status word into code
 * block, prompt, execution, HG and profiler fields.
 */
package com.mathworks.jmi;

import com.mathworks.mwt.window.WindowRegistry;
import com.mathworks.services.Prefs;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.ClassLoaderBridge;
import com.mathworks.util.ClassLoaderSupplier;
import com.mathworks.util.FactoryUtilAdapter;
import com.mathworks.util.FactoryUtilSupplier;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.Log;
import com.mathworks.util.MatlabThreadException;
import com.mathworks.util.NativeJava;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Matlab {
    // control data
    public static final int EVAL                   = -1;
    /**
     * The non-negative values are output modes and eval flags that go into the FLAGS_STR field and
     * can be ORed, e.g. BEEPLESS_EVAL | NO_OUTPUT = 512 + 4 = 516 is the default that mtFeval and
     * mtEval send.
     */
    public static final int CONSOLE_OUTPUT         =  0;
    public static final int CAPTURE_OUTPUT         =  1;
    public static final int STREAM_OUTPUT          =  2;
    public static final int NO_OUTPUT              =  4;
    public static final int CELL_EVAL              = 256;
    public static final int BEEPLESS_EVAL          = 512;
    public static final int DEBUG_EVAL             = 1024;
    public static final int SIM_DEBUG_EVAL         = 2048;
    /**
     * The negative values are message types: SEND, KEEP_ALIVE, GET_CWD and JAVA_SUPPORT_QUERY are
     * passed to the MWMessage constructor in this class, and debugEcho compares EVAL and FEVAL
     * against a message's getType().
     */
    public static final int RESULT                 = -2;
    public static final int FEVAL                  = -3;
    public static final int STD_OUT                = -4;
    public static final int STD_ERR                = -5;
    public static final int SEND                   = -6;
    public static final int INTERRUPT              = -7;
    public static final int REGISTER_INTEREST      = -8;
    public static final int UNREGISTER_INTEREST    = -9;
    public static final int INTEREST_REPLY         = -10;
    static final int POST_KEY                      = -13;
    static final int SET_WINDOW_SIZE               = -14;
    static final int GET_CWD                       = -17;
    static final int MAX_TAB_COMPLETIONS           = -18;
    static final int JAVA_SUPPORT_QUERY            = -19;
    static final int KEEP_ALIVE                    = -20;
    private static final int LAST_MESSAGE_ID       = -21;

    // tuning parameters
    static final int KEEP_ALIVE_PERIOD             = 5;         //  seconds

    // Event family constants
    public static final int DEBUG_FAMILY           = 1;
    /**
     * Each event id in a family is a single bit counting down from bit 31 (0x80000000 is
     * Integer.MIN_VALUE), while the *_ALL_EVENTS value uses bit 0.
     */
    public static final int DEBUG_BP_ADD           = 0x80000000;
    public static final int DEBUG_BP_CLEAR         = 0x40000000;
    public static final int DEBUG_BP_DELETE        = 0x20000000;
    public static final int DEBUG_EXIT             = 0x10000000;
    public static final int DEBUG_GO               = 0x08000000;
    public static final int DEBUG_STOP             = 0x04000000;
    public static final int DEBUG_STOPIF           = 0x02000000;
    public static final int DEBUG_UPDOWN           = 0x01000000;
    public static final int DEBUG_ALL_EVENTS       = 1;

    public static final int PATH_FAMILY            = 2;
    public static final int PATH_CHANGE            = 0x80000000;
    public static final int PATH_CWD_CHANGE        = 0x40000000;
    public static final int PATH_ALL_EVENTS        = 1;

    public static final int WORKSPACE_FAMILY       = 3;
    public static final int WS_SCOPE               = 0x80000000;
    public static final int WS_ADD                 = 0x40000000;
    public static final int WS_CLEAR               = 0x20000000;
    public static final int WS_DELETE              = 0x10000000;
    public static final int WS_ARRAY_CHANGE        = 0x08000000;
    public static final int WS_ARRAY_ALL           = 1;

    public static final int GENERAL_FAMILY         = 5;
    /**
     * Unlike the other families, these general command codes are zero and negative counters rather
     * than bit masks.
     */
    public static final int GEN_CMD_TEXT           = 0;
    public static final int GEN_CMD_CLC            = -1;
    public static final int GEN_CMD_HOME           = -2;
    public static final int GEN_CMD_PROMPT         = -3;
    public static final int GEN_CMD_STATUS_TEXT    = -4;

    /**
     * Stop conditions are distinct powers of two, so several can be held in one int.
     */
    public static final int DEBUG_STOPIF_ERROR     = 1;
    public static final int DEBUG_STOPIF_WARNING   = 2;
    public static final int DEBUG_STOPIF_CATCH     = 4;
    public static final int DEBUG_STOPIF_NANINF    = 8;
    public static final int DEBUG_STOPIF_ALLERROR  = 16;

    // message fields names
    public static final String STRING_STR          = "string";
    public static final String FLAGS_STR           = "flags";
    public static final String RESULT_STR          = "result";
    public static final String STATUS_STR          = "status";
    public static final String ARGUMENTS_STR       = "arguments";
    public static final String NLHS_STR            = "nlhs";
    public static final String VALUE_STR           = "value";
    public static final String ANONYMOUS_STR       = "anonymous";
    public static final String HANDLE_STR          = "handle";
    public static final String FAMILYID_STR        = "familyid";
    public static final String EVENTID_STR         = "eventid";
    public static final String INTEREST_STR        = "interest";
    public static final String LEVEL_STR           = "level";
    public static final String LINENO_STR          = "lineno";
    public static final String CMD_STR             = "cmd";

    /**
     * Listeners are held in a synchronized Vector; resetMatlab replaces the whole Vector rather
     * than clearing it, which also drops the quit listener that initMatlab added.
     */
    private static Vector sListeners = new Vector();

    // runtime variants
    public static final int COMMERCIAL = 1;
    public static final int RUNTIME = 2;
    public static final int STUDENT = 3;
    public static final int STANDALONE = 4;
    public static final int DMLWORKER = 5;

    /**
     * The availability flags, root and variant stay at their defaults until setMatlabAvailable
     * assigns them.
     */
    private static boolean sMatlabAvailable;
    private static boolean sSimulinkAvailable;
    private static String sMatlabRoot;
    private static int sRuntimeVariant = COMMERCIAL;
    /**
     * 63 is used only until setMatlabAvailable supplies the real limit.
     */
    private static int sNameLengthMax = 63;
    /**
     * Gates all three debugEcho overloads; when false they log nothing.
     */
    private static boolean sEchoEval = false;

    /**
     * Each Matlab object owns its own MatlabMCR, and every instance method in this class forwards
     * to it.
     */
    private MatlabMCR fMatlabMCR = null;

    public static final int NO = 0;
    public static final int YES = 1;

    // execution status values
    public static final int EXECUTION_SUCCESS  = 0;
    public static final int COMPILE_ERROR      = 1;
    public static final int RUNTIME_ERROR      = 2;
    public static final int EXECUTION_DBQUIT   = 3;
    public static final int EXECUTION_CTRLC    = 4;
    public static final int STREAM_STATUS      = 33;
    public static final int EXECUTION_PARK     = 34;
    public static final int EXECUTION_UNPARK   = 35;

    // prompt types
    public static final int NO_PROMPT          = -1;
    /**
     * These are the values getInputRequester extracts from bits 8 to 15, with the byte 0xff mapped
     * to NO_PROMPT.
     */
    public static final int BASE_PROMPT        = 0;
    public static final int DEBUG_PROMPT       = 1;
    public static final int INPUT_PROMPT       = 2;
    public static final int KEYBOARD_PROMPT    = 3;
    public static final int PAUSE_PROMPT       = 4;
    public static final int MORE_PROMPT        = 5;
    public static final int BANG_PROMPT        = 6;
    public static final int CTRLC_PROMPT       = 7;
    public static final int SIMULINK_DEBUG_PROMPT = 8;

    /**
     * These are the values getCodeBlockStatus reads from the low byte of a status word.
     */
    public static final int COMPLETE_CODE_BLOCK    = 0;
    public static final int INCOMPLETE_CODE_BLOCK  = 1;
    public static final int INVALID_CODE_BLOCK     = 2;

    /**
     * These masks apply to the value getHGStatus returns, after the status word has been shifted
     * right by 24.
     */
    public static final int HG_FIGURE_CREATED      = 0x00000001;
    public static final int HG_RENDERING           = 0x00000002;
    public static final int HG_CALLBACK_RUNNING    = 0x00000004;

    /**
     * Bit 4 of the shifted byte, i.e. bit 28 of the status word; getHGStatus clears it and
     * getProfilerStatus keeps only it.
     */
    private static final int PROFILER_ON           = 0x00000010;

    // thread run modes
    static final int MT_FEVAL      = 0;
    static final int MT_GET        = 1;
    static final int MT_SET        = 2;
    static final int MT_FORM_TAB_COMPLETIONS = 5;
    static final int MT_LICENSE_CHECK = 6;
    static final int MT_LICENSE_CHECKOUT = 7;
    static final int MT_FIND_ALL_TAB_COMPLETIONS = 8;


    public Matlab() {
        fMatlabMCR = new MatlabMCR();
    }

    /**
     * Does nothing unless sMatlabAvailable is already true, so setMatlabAvailable must assign the
     * flag and the runtime variant before calling this.
     */
    private static void initMatlab()
    {
        if (isMatlabAvailable())
        {
            // one listener always present
            addListener(new MatlabQuitListener());

            // enable FactoryUtils stuff
            FactoryUtils.setDirectorySeed(new MatlabDirSeed());
            FactoryUtils.setCSHelpViewer(new MatlabCSHelpViewer());

            // Windows and X Windows only
            if (PlatformInfo.isWindows() || PlatformInfo.isXWindows())
            {
                FactoryUtils.setRestoreMatlabWindows(new RestoreMatlabWindows());
                FactoryUtils.setDisableMatlabWindows(new DisableMatlabWindows());
            }
            FactoryUtils.setProcessPendingEvents(new ProcessPendingEvents());
            FactoryUtils.setProcessExposeEvents(new ProcessExposeEvents());
            FactoryUtils.setMatlabWait(new MatlabWait());
            FactoryUtils.setMatlabNotify(new MatlabNotify());

            // for ClassLoaderBridge
            ClassLoaderBridge.setSupplier(new ClassLoaderSupplier() {
                public Class findClass(String className) throws ClassNotFoundException {
                    return ClassLoaderManager.findClass(className);
                }
            });
            
            // The native initialization call is made only when the native library is present and
            // the platform is WINDOWS.
            if(NativeJava.nativeLibraryExists() && PlatformInfo.getPlatform() == PlatformInfo.WINDOWS)
            {
              NativeJava.MatlabInitialized();
            }
            
            //
            // set up keep alive message
            //
            switch (getRuntimeVariant())
            {
                case COMMERCIAL:
                case STUDENT:
                    // Only COMMERCIAL and STUDENT start the timer; other variants leave
                    // sKeepAliveTimer null, so resetMatlab skips its cancel block for them.
                    sKeepAliveMsg = new MWMessage(KEEP_ALIVE);
                    sKeepAliveTimer = new Timer();
                    // First run after 5000 ms, then every 5000 ms, from KEEP_ALIVE_PERIOD = 5
                    // seconds times 1000.
                    sKeepAliveTimer.schedule(new TimerTask() {

                        public void run() {
                            // Posts at most one keep-alive per period, and only if LMKeepAlive was
                            // called since the last post; e.g. three LMKeepAlive calls within one
                            // period still produce a single message.
                            if (sItsAlive)  {
                                sDispatcher.postMatlabMessage(sKeepAliveMsg);
                                sItsAlive = false;
                            }
                        } }, KEEP_ALIVE_PERIOD * 1000, KEEP_ALIVE_PERIOD * 1000);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The assignment order matters: initMatlab reads sMatlabAvailable and sRuntimeVariant, so both
     * are set before it runs.
     */
    private static void setMatlabAvailable(boolean available, int runtimeVariant,
                                           int nameLengthMax, String root)
    {
        sMatlabAvailable = available;
        sRuntimeVariant = runtimeVariant;
        sNameLengthMax = nameLengthMax;

        // A null root keeps the previous value, so sMatlabRoot may still be null here and
        // matlabRoot() then turns it into an empty string.
        if (root != null)
            sMatlabRoot = new String(root);

        initMatlab();

        // Simulink is available if its toolbox directory exists
        File simulinkDir = new File(matlabRoot() + "/toolbox/simulink/simulink");
        sSimulinkAvailable = simulinkDir.exists() && simulinkDir.isDirectory();
    }

    public static boolean isMatlabAvailable() {
        return sMatlabAvailable;
    }

    public static boolean isSimulinkAvailable() {
        return sSimulinkAvailable;
    }

    public static final boolean isStudentVersion() {
        return (sRuntimeVariant == STUDENT);
    }

    public static final boolean isRuntimeVersion() {
        return (sRuntimeVariant == RUNTIME);
    }

    public static final int getRuntimeVariant() {
        return sRuntimeVariant;
    }

    public static final int getNameLengthMax() {
        return sNameLengthMax;
    }

    public static String matlabRoot() {
        // Lazily replaces null with an empty string, so callers never receive null.
        if (sMatlabRoot == null)
            sMatlabRoot = new String();
        return sMatlabRoot;
    }

    // listener stuff

    public static void addListener(MatlabListener l) {
        sListeners.addElement(l);
    }

    /**
     * Cancels and nulls the timer so that LMKeepAlive has no effect until a new timer exists;
     * sItsAlive is lowered only when a timer was running.
     */
    private static void resetMatlab() {
        // clear the listeners and stop the keep alive timer
        sListeners = new Vector();

        if (sKeepAliveTimer != null) {
            sKeepAliveTimer.cancel();
            sKeepAliveTimer = null;
            sItsAlive = false;
        }
    }

    public static void removeListener(MatlabListener l) {
        sListeners.removeElement(l);
    }

    public static void fireEvent(MatlabEvent ev) {
        // The size is read again on every pass, so a listener added during dispatch is also
        // called; an exception thrown by a listener stops the remaining ones.
        for (int i=0; i < sListeners.size(); i++) {
            MatlabListener l = (MatlabListener) sListeners.elementAt(i);
            l.matlabEvent(ev);
        }
    }

    /**
     * Returns the old setting so a caller can restore it after a temporary change.
     */
    public static boolean setEchoEval(boolean echo) {
        boolean previous = sEchoEval;
        sEchoEval = echo;
        return previous;
    }

    /**
     * The listener gets event type 1 when MATLAB quits.
     */
    public static void registerQuitListener(MatlabListener l) {
        addListener(l);
    }

    /**
     * Returns 0 to let the quit go ahead and 1 to veto it; the event with type 1 reaches listeners
     * only when nothing vetoed.
     */
    private static int matlabQuitting() {
        int result = 0;

        //
        // allow the desktop to shutdown first
        //
        try
        {
            // The desktop is reached by reflection, so any exception here (for example the class
            // not being found) is logged and leaves result at 0, letting the window check decide.
            Class desktopClass = Class.forName("com.mathworks.mde.desk.MLDesktop");
            if (desktopClass != null)
            {
                Method method = desktopClass.getMethod("getInstance", new Class[]{});
                if (method != null)
                {
                    Object desktop = method.invoke(null, new Object[]{});
                    if (desktop != null)
                    {
                        method = desktopClass.getMethod("canClose", new Class[]{});
                        if (method != null)
                        {
                            Boolean bRet = (Boolean)method.invoke(desktop, new Object[]{});
                            // A false canClose vetoes; otherwise close() is invoked on the desktop
                            // before the Java windows are checked.
                            if (bRet.booleanValue() == false)
                            {
                                // veto
                                result = 1;
                            }
                            else
                            {
                                // let it shutdown
                                method = desktopClass.getMethod("close", new Class[]{});
                                method.invoke(desktop, new Object[]{});
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {Log.logException(e);}

        // if desktop didn't prevent shutdown
        if (result == 0)
        {
            //
            // don't allow the shutdown if not all Java windows could be closed
            //
            if (WindowRegistry.getRegistry().closeAllJavaWindows() != 0)
            {
                result = 1;
            }
            else
            {
                // MatlabQuitListener saves preferences on this event and Prefs.save() runs again
                // right after, so preferences are saved once per call plus once per listener that
                // saves.
                fireEvent(new MatlabEvent(1));
                Prefs.save();
            }
        }

        return result;
    }


    /**
     * Obtain the HG status flags from a MATLAB status word.
     *
     * <p>Flags describing recent HG activity are encoded starting at bit 24.
     * Bit 24 represents <code>HG_FIGURE_CREATED</code>, bit 25
     * represents <code>HG_RENDERING</code>,
     * and bit 26 represents <code>HG_CALLBACK_RUNNING</code>.
     *
     * @param status The MATLAB status word
     *
     * @return int The HG status of MATLAB.
     *
     * @see #HG_FIGURE_CREATED
     * @see #HG_RENDERING
     * @see #HG_CALLBACK_RUNNING
     */
    public static final int getHGStatus(int status) {
        // Example: status 0x15000000 shifts to 0x15, the 0x7f mask keeps 0x15, and clearing
        // PROFILER_ON (0x10) gives 0x05, i.e. HG_FIGURE_CREATED | HG_CALLBACK_RUNNING; bits 27, 29
        // and 30 also pass through.
        return (status >>> 24) & 0x007f & ~PROFILER_ON;
    }

    /**
     * Obtain the profiler status from a MATLAB status word.
     *
     * <p>
     * The bit 28 represents if the profiler is on
     *
     * @param status The MATLAB status word
     *
     * @return int The profiler running status of MATLAB.
     *
     * @see #getHGStatus(int status)
     */
    public static final int getProfilerStatus(int status) {
        // Returns 0x10 rather than 1 when the profiler bit is set; e.g. 0x15000000 gives 0x15 &
        // 0x10 = 0x10, so callers should test for nonzero.
        return (status >>> 24) & PROFILER_ON;
    }

    /**
     * Obtain the execution status from a MATLAB status word.
     *
     * <p>The execution status can be <code>EXECUTION_SUCCESS</code>,
     * <code>COMPILE_ERROR</code>, <code>RUNTIME_ERROR</code>,
     * <code>EXECUTION_DBQUIT</code>, or <code>EXECUTION_CTRLC</code>.
     *
     *
     * @param status The MATLAB status word.
     *
     * @return int The execution status of MATLAB.
     *
     * @see #EXECUTION_SUCCESS
     * @see #COMPILE_ERROR
     * @see #RUNTIME_ERROR
     * @see #EXECUTION_DBQUIT
     * @see #EXECUTION_CTRLC
     */
    public static final int getExecutionStatus(int status) {
        // Seven bits are kept, enough for the status codes up to EXECUTION_UNPARK = 35; e.g.
        // 0x00020000 gives 2, RUNTIME_ERROR.
        return (status >>> 16) & 0x007f;
    }

    /**
     * Obtain the input requester from a MATLAB status word.
     *
     * <p>
     * Legal return values are prompt type integers.
     *
     * @param status The MATLAB status word
     *
     * @return int the prompt type of the matlab requester
     *
     * @see #NO_PROMPT
     * @see #DEBUG_PROMPT
     * @see #INPUT_PROMPT
     * @see #KEYBOARD_PROMPT
     * @see #PAUSE_PROMPT
     * @see #MORE_PROMPT
     * @see #BANG_PROMPT
     * @see #CTRLC_PROMPT
     * @see #SIMULINK_DEBUG_PROMPT
     */
    public static final int getInputRequester(int status) {
        // Example: 0x00000100 gives 1, DEBUG_PROMPT, while 0x0000ff00 gives 0xff, which becomes
        // NO_PROMPT (-1) below.
        int result = (status >>> 8) & 0x00ff;

        // 0xff encodes "no prompt"
        if (result == 0xff)
            result = NO_PROMPT;
        return result;
    }

    /**
     * Obtain the code block status from a MATLAB status word.
     *
     * <p>
     * Legal return values are:
     *          <li><code>COMPLETE_CODE_BLOCK</code>
     *          <li><code>INCOMPLETE_CODE_BLOCK</code>
     *          <li><code>INVALID_CODE_BLOCK</code>
     *
     *
     * @param status The MATLAB status word.
     *
     * @return int the status of an input code block
     *
     * @see #COMPLETE_CODE_BLOCK
     * @see #INCOMPLETE_CODE_BLOCK
     * @see #INVALID_CODE_BLOCK
     */
    public static final int getCodeBlockStatus(int status) {
        // Only the low byte is kept, e.g. 0x12340001 gives 1, INCOMPLETE_CODE_BLOCK.
        return status & 0x00ff;
    }

    // API


    public void evalConsoleOutput(String command)
    {
        // All eval, feval and interest methods below only forward their arguments unchanged to
        // fMatlabMCR; the overloads differ in which observer type and options they pass.
        fMatlabMCR.evalConsoleOutput(command);
    }


    public void evalConsoleOutput(String command,
                                  CompletionObserver eo)
    {
        fMatlabMCR.evalConsoleOutput(command, eo);
    }

    public void evalConsoleOutput(String command,
                                  MatlabListener mol) {
        fMatlabMCR.evalConsoleOutput(command, mol);
    }

    public void evalConsoleOutput(String command,
                                  CompletionObserver eo,
                                  int opts)
    {
        fMatlabMCR.evalConsoleOutput(command, eo, opts);
    }

    public void evalNoOutput(String command) {
        fMatlabMCR.evalNoOutput(command);
    }

    public void evalNoOutput(String command, int opts) {
        fMatlabMCR.evalNoOutput(command, opts);
    }

    public void evalStreamOutput(String command,
				 CompletionObserver obs) {
       fMatlabMCR.evalStreamOutput(command, obs);
    }

    public void evalStreamOutput(String command,
                                 CompletionObserver completionObserver,
                                 int opts) {
        fMatlabMCR.evalStreamOutput(command, completionObserver, opts);
    }

    public void evalStreamOutput(String command,
                                 CompletionObserver completionObserver,
                                 MWMessage connectionId) {
        fMatlabMCR.evalStreamOutput(command, completionObserver, connectionId);
    }

    public void eval(char ch) {
        fMatlabMCR.eval(ch);
    }

    public void eval(String command,
                     CompletionObserver obs) {
        fMatlabMCR.eval(command, obs);
    }

    public void eval(String command,
                     MatlabListener mol) {
        fMatlabMCR.eval(command, mol);
    }

    public void eval(String command,
                     CompletionObserver obs,
                     int opts) {
        fMatlabMCR.eval(command, obs, opts);
    }

    public void eval(String command,
                     MatlabListener mol,
                     int opts) {
        fMatlabMCR.eval(command, mol, opts);
    }

    public void fevalNoOutput(String command, Object[] args) {
        fMatlabMCR.fevalNoOutput(command, args);
    }

    public void feval(String functionName, Object[] args, CompletionObserver obs) {
        fMatlabMCR.feval(functionName, args, obs);
    }

    public void feval(String functionName, Object[] args, int nargout,
                      CompletionObserver obs) {
        fMatlabMCR.feval(functionName, args, nargout, obs);
    }

    public void feval(String functionName, Object[] args, int nargout,
                      MatlabListener mol) {
        fMatlabMCR.feval(functionName, args, nargout, mol);
    }

    public void fevalConsoleOutput(String functionName, Object[] args, int nargout,
                      CompletionObserver obs) {
        fMatlabMCR.fevalConsoleOutput(functionName, args, nargout, obs);
    }

    public void fevalConsoleOutput(String functionName, Object[] args, int nargout,
                      MatlabListener mol) {
        fMatlabMCR.fevalConsoleOutput(functionName, args, nargout, mol);
    }


    public void fevalConsoleOutput(String functionName, Object[] args) {
        fMatlabMCR.fevalConsoleOutput(functionName, args);
    }

    public String eval(String command)
            throws InterruptedException, MatlabException {
      // Unlike the observer forms, this one and the two feval forms below return a value and
      // declare InterruptedException and MatlabException.
      return fMatlabMCR.eval(command);
    }

    public Object feval(String functionName, Object[] args)
	throws InterruptedException, MatlabException {
        return fMatlabMCR.feval(functionName, args);
     }

     public Object feval(String functionName, Object[] args, int nargout)
	throws InterruptedException, MatlabException {
        return fMatlabMCR.feval(functionName, args, nargout);
     }

    public Object registerInterest(int familyId,
                                   int eventId,
                                   CompletionObserver obs) {
        return fMatlabMCR.registerInterest(familyId, eventId, obs);
    }

    public void unregisterInterest(Object handle) {
        fMatlabMCR.unregisterInterest(handle);
    }

    public void unregisterAll() {
        fMatlabMCR.unregisterAll();
    }

    /**
     * The interrupt is forwarded; MatlabMCR gives listeners event type 2.
     */
    public void interrupt() {
        fMatlabMCR.interrupt();
    }

    public void setWindowSize(int columns, int rows) {
        // The public signature takes columns first, but MatlabMCR.setWindowSize receives rows
        // first.
        fMatlabMCR.setWindowSize(rows, columns);
    }

    public static void LMKeepAlive() {
        // Only raises the flag; the timer task does the posting and lowers it, and nothing is
        // posted if no timer is running.
        sItsAlive = true;
    }

    public static void whenMatlabReady(Runnable runnable)
    {
        // Hands the Runnable to the shared MatlabLooper, which the window restore and disable
        // hooks use to run their native calls.
        sDispatcher.postMatlabRequest(runnable);
    }

    // *************************************************************************
    // multi-threaded matlab interfaces, i.e. calls directly from the Java-GUI
    // thread and returns
    // *************************************************************************

    public static Object mtFeval(String function, Object[] args, int nargout)
 	throws Exception
    {
        // send thread message
        MWMessage message = new MWMessage(SEND);
        // Flags are fixed to 516 (BEEPLESS_EVAL | NO_OUTPUT); mtFevalConsoleOutput builds the same
        // message without a FLAGS_STR field.
        message.addInteger(CMD_STR, MT_FEVAL);
        message.addData(STRING_STR, function);
        message.addInteger(NLHS_STR, nargout);
        message.addInteger(FLAGS_STR, BEEPLESS_EVAL | NO_OUTPUT);
        // With null args the ARGUMENTS_STR field is left out entirely rather than sent as an empty
        // array.
        if (args != null)
            message.addData(ARGUMENTS_STR, args);

        debugEcho(function, args);

        return MatlabLooper.sendThreadMessage(message);
    }

    public static void mtEval(String command)
 	throws Exception
    {
        mtEval(command, BEEPLESS_EVAL | NO_OUTPUT);
    }

    /**
     * Runs the command through eval on the MATLAB thread, like mtFeval.
     */
    public static Object mtEval(String command, int flags)
 	throws Exception
    {
        MWMessage message = new MWMessage(SEND);
        // The command travels as the single argument of an "eval" call with nlhs 0, using the same
        // MT_FEVAL mode as mtFeval.
        message.addInteger(CMD_STR, MT_FEVAL);
        message.addData(STRING_STR, "eval");
        message.addInteger(NLHS_STR, 0);
        message.addInteger(FLAGS_STR, flags);
        message.addData(ARGUMENTS_STR, new Object[] { command });

        // Logs with the "eval: " prefix and skips empty or "\n" commands, unlike the function form
        // used by mtFeval.
        debugEcho(command);

        return MatlabLooper.sendThreadMessage(message);
    }

    public static Object mtFevalConsoleOutput(String function, Object[] args, int nargout)
 	throws Exception
    {
        // send thread message
        MWMessage message = new MWMessage(SEND);
        message.addInteger(CMD_STR, MT_FEVAL);
        message.addData(STRING_STR, function);
        message.addInteger(NLHS_STR, nargout);
        if (args != null)
            message.addData(ARGUMENTS_STR, args);

        debugEcho(function, args);

        return MatlabLooper.sendThreadMessage(message);
    }

    //
    // get properties of a MATLAB handle
    //
    public static Object mtGet(double handle, String[] properties)
        throws Exception
    {
        // send thread message
        MWMessage message = new MWMessage(SEND);
        Object[] arguments;
        // With null properties the argument array holds only the handle; otherwise it is [handle,
        // properties], e.g. mtGet(3.0, "Name") sends {3.0, {"Name"}}.
        if (properties == null)
            arguments = new Object[1];
        else
        {
            arguments = new Object[2];
            arguments[1] = properties;
        }
        arguments[0] = new Double(handle);

        message.addInteger(CMD_STR, MT_GET);
        message.addData(STRING_STR, "get");
        message.addData(ARGUMENTS_STR, arguments);
        // One output is requested, so the return value is that single result.
        message.addInteger(NLHS_STR, 1);

        return MatlabLooper.sendThreadMessage(message);
    }

    public static Object mtGet(double handle, String property)
        throws Exception
    {
        String[] properties = null;
        // A null property gives a null array, which mtGet(double, String[]) turns into the
        // one-element argument form.
        if (property != null)
        {
            properties = new String[1];
            properties[0] = property;
        }
        return mtGet(handle, properties);
    }

    public static void mtSet(double handle, String[] properties,
                              Object[] values)
        throws Exception
    {
        // The call becomes set(handle, properties, values) through mtFeval, so it inherits the 516
        // flags, nargout 0 and the mtFeval debug logging.
        Object[] arguments = new Object[3];

        arguments[0] = new Double(handle);
        arguments[1] = properties;
        arguments[2] = values;

        mtFeval("set", arguments, 0);
    }

    public static void mtSet(double handle, String property,
                              Object value)
        throws Exception
    {
        // Wraps the single pair into one-element arrays, so both forms reach set with the same
        // argument layout.
        String[] properties = new String[1];
        Object[] values = new Object[1];

        properties[0] = property;
        values[0] = value;

        mtSet(handle, properties, values);
      }

    public static Object mtSend(int command, Object[] arguments)
        throws Exception
    {
        // send thread message
        MWMessage message = new MWMessage(SEND);
        // Sends the caller's command code as given, with no STRING_STR, NLHS_STR or FLAGS_STR
        // fields.
        message.addInteger(CMD_STR, command);
        message.addData(ARGUMENTS_STR, arguments);

        return MatlabLooper.sendThreadMessage(message);
    }

    public static boolean useJava(String moduleName)
    {
        // Returns true without asking when MATLAB is not available.
        boolean ok = true;

        if (isMatlabAvailable())
        {
            // send interrupt message
            MWMessage message = new MWMessage(JAVA_SUPPORT_QUERY);
            message.addData(STRING_STR, moduleName);
            // The answer is read back from the same message object, so this relies on
            // interruptMatlab leaving a Boolean in RESULT_STR before it returns.
            MatlabLooper.interruptMatlab(message);
            ok = ((Boolean)message.findData(RESULT_STR)).booleanValue();
        }
        return ok;
    }

    public static String[] mtFindAllTabCompletions(String input)
        throws Exception
    {
        MWMessage message = new MWMessage(SEND);
        message.addInteger(CMD_STR, MT_FIND_ALL_TAB_COMPLETIONS);
        message.addData(STRING_STR, input);
        // The result is cast to String[], so a reply of any other type throws ClassCastException
        // here.
        return (String[])MatlabLooper.sendThreadMessage(message);
    }

    public static String mtFormTabCompletion(int replaceStartOffset)
        throws Exception
    {
        MWMessage message = new MWMessage(SEND);
        message.addInteger(CMD_STR, MT_FORM_TAB_COMPLETIONS);
        // The replace offset is carried in the STATUS_STR field, since this message has no other
        // integer slot for it.
        message.addInteger(STATUS_STR, replaceStartOffset);
        return (String)MatlabLooper.sendThreadMessage(message);
    }

    // *************************************************************************

    private static MatlabLooper sDispatcher = new MatlabLooper();

    // keep alive stuff
    private static MWMessage sKeepAliveMsg = null;
    private static Timer sKeepAliveTimer = null;
    private static boolean sItsAlive = false;


    // *************************************************************************
    // helper functions
    // *************************************************************************

    static void debugEcho(String expr) {
        // Null, empty and "\n" commands are not logged; logging is forced on for the one line and
        // then set back to its previous state.
        if (sEchoEval && (expr != null) && (!expr.equals("") && !expr.equals("\n"))) {
            // enable logging
            boolean prevState = Log.isLogging();
            Log.setLogging(true);
            Log.printLn("eval: " + expr);

            // restore the previous logging state
            Log.setLogging(prevState);
        }
    }

    static void debugEcho(MWMessage message) {
        if (sEchoEval && (message != null)) {
            // enable logging
            boolean prevState = Log.isLogging();
            Log.setLogging(true);

            int cmd = message.getType();
            String data;

            // Only EVAL and FEVAL messages are logged; any other type only toggles the logging
            // state on and back off.
            if ((cmd == EVAL) || (cmd == FEVAL)) {
                data = (String)message.findData(STRING_STR);
                if (data != null && (!data.equals("") && !data.equals("\n"))) {
                    if (cmd == EVAL)
                        Log.printLn("eval: " +  data);
                    else
                        Log.printLn("feval: " +  data);
                }
            }

            // restore the previous logging state
            Log.setLogging(prevState);
        }
    }


    static void debugEcho(String function, Object[] args) {
        if (sEchoEval) {
            // enable logging
            boolean prevState = Log.isLogging();
            Log.setLogging(true);

            Log.log("mtFeval: " + function);

            // Builds "mtFeval: f(a, b)" in pieces, e.g. function "f" with args {"x", 3} writes
            // "mtFeval: f", "(", "x", ", ", "3", ")" and then ends the line; with null or empty
            // args no parentheses are written.
            int nargin = (args == null) ? 0 : args.length;
            if (nargin > 0)
            {
                Log.log("(");
                for (int i = 0; i < nargin; i++)
                {
                    // String.valueOf avoids an exception for null elements, and arrays print as
                    // their type and hash rather than their contents.
                    Log.log(String.valueOf(args[i]));
                    if (i < (nargin-1))
                        Log.log(", ");
                }
                Log.log(")");
            }
            Log.printLn("");

            // restore the previous logging state
            Log.setLogging(prevState);
        }
    }


    // *************************************************************************
    // FactoryUtils related classes
    // *************************************************************************

    private static class MatlabDirSeed extends FactoryUtilAdapter {

        /**
         * Asks for the current working directory by interrupting with a GET_CWD message and
         * returns whatever was stored under RESULT_STR, which may be null.
         */
        public Object getValue() {
            // get CWD
            MWMessage message = new MWMessage(GET_CWD);
            MatlabLooper.interruptMatlab(message);

            return message.findData(RESULT_STR);
        }
    }


    private static class MatlabCSHelpViewer extends FactoryUtilAdapter {

        /**
         * Resolved on first use and cached; if getSupplier returns null, the lookup is tried again
         * on the next call.
         */
        FactoryUtilSupplier fTarget;

        public void callVoidMethod(Object value) {
            // configure MATLAB's CSHelpViewer
            if (fTarget == null) {
                fTarget = getSupplier("com.mathworks.ide.help.CSHelpViewer",
                                      "getTheViewer");
            }

            if (fTarget != null)
                fTarget.callVoidMethod(value);
        }
    }

    // a listener class for basic tasks
    private static class MatlabQuitListener
        implements MatlabListener {

        /**
         * Event type 1 is the one matlabQuitting fires after the quit has passed both veto checks.
         */
        public void matlabEvent(MatlabEvent event) {
            if (event.getEventType() == 1) {
                // save preference state
                Prefs.save();
            }
        }
    }

    private static class RestoreMatlabWindows
        extends FactoryUtilAdapter
        implements Runnable
    {
        public void callVoidMethod(Object value) {
            // Posts the restore unless all three hold: the native library exists, the platform is
            // WINDOWS, and the vendor is VENDOR_MICROSOFT. In that one case nothing is done.
            if (!NativeJava.nativeLibraryExists() ||
                (PlatformInfo.getPlatform() != PlatformInfo.WINDOWS) ||
                (PlatformInfo.getVendor() != PlatformInfo.VENDOR_MICROSOFT))
                Matlab.whenMatlabReady(this);
        }

        public void run() {
            NativeMatlab.restoreMatlabWindows();
        }
    }

    private static class DisableMatlabWindows
        extends FactoryUtilAdapter
        implements Runnable
    {
        /**
         * Uses the same condition as RestoreMatlabWindows: the disable is posted unless the native
         * library exists on WINDOWS with VENDOR_MICROSOFT.
         */
        public void callVoidMethod(Object value) {
            if (!NativeJava.nativeLibraryExists() ||
                (PlatformInfo.getPlatform() != PlatformInfo.WINDOWS) ||
                (PlatformInfo.getVendor() != PlatformInfo.VENDOR_MICROSOFT))
                Matlab.whenMatlabReady(this);
        }

        /**
         * Runs later through whenMatlabReady, not on the thread that called callVoidMethod.
         */
        public void run() {
            NativeMatlab.disableMatlabWindows();
        }
    }

    private static class ProcessPendingEvents
        extends FactoryUtilAdapter {

        /**
         * The argument is ignored; the result comes straight from the native call.
         */
        public boolean callBooleanMethod(Object value) {
            return NativeMatlab.processPendingEvents();
        }
    }

    private static class ProcessExposeEvents
        extends FactoryUtilAdapter {

        public boolean callBooleanMethod(Object value) {
            return NativeMatlab.processExposeEvents();
        }
    }

    private static class MatlabWait
        extends FactoryUtilAdapter {

        /**
         * Holds the exception message from the most recent callBooleanMethod, so getValue is
         * meaningful only right after that call and is shared by every caller of this one
         * instance.
         */
        private String msg;

        public Object getValue() {
            return msg;
        }

        public boolean callBooleanMethod(Object value) {
            boolean ret = false;
            // Cleared first, so a successful wait leaves getValue returning null.
            msg = null;
            try {
                ret = NativeMatlab.matlabWait();
            }
            catch (MatlabThreadException t) {
                // A MatlabThreadException is turned into a false return, with its message kept for
                // getValue.
                msg = t.getMessage();
            }
            return ret;
        }
    }

    private static class MatlabNotify
        extends FactoryUtilAdapter {

        public void callVoidMethod(Object value) {
            // The argument is ignored; this only forwards to the native notify.
            NativeMatlab.matlabNotify();
        }
    }
}
