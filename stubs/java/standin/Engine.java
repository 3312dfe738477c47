/*
 * Stand-in for the host engine (not part of the product): a plain Java engine that answers the
 * natives of NativeMatlab and CmdPrintStream through stubs/native/nativejmi.c. It runs no engine
 * language; a command's output is its own text.
 */
package standin;

import com.mathworks.jmi.CmdPrintStream;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.Support;
import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine thread and the messages it answers. Host side: invokeAndWait, fireEvent, count,
 * last and lastError.
 */
public class Engine {
    // message ids the library keeps package private in Matlab
    static final int POST_KEY = -13;
    static final int SET_WINDOW_SIZE = -14;
    static final int REF_CMD = -15;
    static final int GET_CWD = -17;
    static final int MAX_TAB_COMPLETIONS = -18;
    static final int JAVA_SUPPORT_QUERY = -19;
    static final int KEEP_ALIVE = -20;

    // SEND commands
    static final int MT_FEVAL = 0;
    static final int MT_GET = 1;
    static final int MT_SET = 2;
    static final int MT_FORM_TAB_COMPLETIONS = 5;
    static final int MT_FIND_ALL_TAB_COMPLETIONS = 8;

    /**
     * The real standard streams, taken before CmdPrintStream replaces System.out and System.err.
     */
    static final PrintStream sOut = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
    static final PrintStream sErr = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

    private static final LinkedBlockingQueue<Runnable> sQueue = new LinkedBlockingQueue<Runnable>();
    private static final Thread sThread = new Thread(Engine::loop, "standin engine");

    private static final Map<Integer, Integer> sCounts = new HashMap<Integer, Integer>();
    private static final Map<Integer, MWMessage> sLast = new HashMap<Integer, MWMessage>();
    private static String sLastError;

    // engine thread only; an interest is {handler, familyid, eventid}
    private static final Map<Integer, Object[]> sInterests = new LinkedHashMap<Integer, Object[]>();
    private static int sNextInterest = 1;
    private static final Map<Double, Map<String, Object>> sProperties = new HashMap<Double, Map<String, Object>>();
    private static String sLastInput = "";
    private static String[] sLastCompletions = new String[0];

    private static final Pattern sError = Pattern.compile("^\\s*error\\s*\\(\\s*'((?:[^']|'')*)'.*");

    static {
        sThread.setDaemon(true);
        sThread.start();
    }

    private Engine() {
    }

    private static void loop() {
        while (true) {
            try {
                sQueue.take().run();
            }
            catch (Throwable t) {
                t.printStackTrace(sErr);
            }
        }
    }

    // ---------------------------------------------------------------- host side

    /**
     * Runs r on the engine thread (in place when already on it) and waits for it.
     */
    public static void invokeAndWait(Runnable r) {
        if (nativeIsMatlabThread()) {
            r.run();
            return;
        }
        FutureTask<Object> task = new FutureTask<Object>(r, null);
        sQueue.add(task);
        try {
            task.get();
        }
        catch (Exception e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Sends an INTEREST_REPLY carrying text to the interests registered for the family.
     */
    public static void fireEvent(int family, int event, String text) {
        if (!nativeIsMatlabThread()) {
            sQueue.add(() -> fireEvent(family, event, text));
            return;
        }
        MWMessage msg = new MWMessage(Matlab.INTEREST_REPLY);
        msg.addData(Matlab.STRING_STR, text);
        msg.addInteger(Matlab.FAMILYID_STR, family);
        msg.addInteger(Matlab.EVENTID_STR, event);
        for (Object[] interest : new ArrayList<Object[]>(sInterests.values())) {
            if (((Integer) interest[1]).intValue() == family)
                ((MWHandler) interest[0]).messageReceived(msg);
        }
    }

    /**
     * How many messages of this type the engine has taken.
     */
    public static synchronized int count(int type) {
        Integer n = sCounts.get(type);
        return (n == null) ? 0 : n.intValue();
    }

    /**
     * The last message of this type the engine took, or null.
     */
    public static synchronized MWMessage last(int type) {
        return sLast.get(type);
    }

    /**
     * The message of the last error a command raised, or null.
     */
    public static synchronized String lastError() {
        return sLastError;
    }

    private static synchronized void record(MWMessage msg) {
        sCounts.put(msg.getType(), count(msg.getType()) + 1);
        sLast.put(msg.getType(), msg);
    }

    // ---------------------------------------------------------------- NativeMatlab

    public static boolean nativeIsMatlabThread() {
        return Thread.currentThread() == sThread;
    }

    /**
     * Every level is on unless the property standin.javaLevel names the highest one.
     */
    public static boolean useJava(int level) {
        return level <= Integer.getInteger("standin.javaLevel", 6).intValue();
    }

    public static boolean wasJavaLevelRequested(int level) {
        return useJava(level);
    }

    /**
     * This machine's row in Support's tables.
     */
    public static int platformIndex(long checksum) {
        String os = System.getProperty("os.name").toLowerCase();
        boolean is64 = System.getProperty("os.arch").contains("64");
        if (os.startsWith("mac"))
            return 2;
        if (os.startsWith("windows"))
            return is64 ? 4 : 3;
        return is64 ? 1 : 0;
    }

    public static long retrieveMCRID() {
        return 1L;
    }

    public static void restoreMatlabWindows() {
    }

    public static void disableMatlabWindows() {
    }

    public static boolean processPendingEvents() {
        return false;
    }

    public static boolean processExposeEvents() {
        return false;
    }

    public static boolean matlabWait() {
        return true;
    }

    public static void matlabNotify() {
    }

    public static void postMatlabMessage(MWMessage msg, MWHandler handler) {
        if (msg.getType() == Matlab.INTERRUPT && answerInPlace(msg))
            return;
        sQueue.add(() -> {
            MWMessage reply = handle(msg, handler);
            if (handler != null && reply != null)
                handler.messageReceived(reply);
        });
    }

    public static void postMatlabRunnable(Runnable runnable, boolean idle) {
        sQueue.add(runnable);
    }

    public static MWMessage sendMatlabMessage(MWMessage msg) {
        MWMessage[] reply = new MWMessage[1];
        invokeAndWait(() -> reply[0] = handle(msg, null));
        return (reply[0] != null) ? reply[0] : reply(Matlab.RESULT, 0, null);
    }

    public static void interruptMatlab(MWMessage msg) {
        if (!answerInPlace(msg))
            record(msg);
    }

    // ---------------------------------------------------------------- CmdPrintStream

    public static void nativeFlushPrintStream() {
        sQueue.add(() -> {
            sOut.print(CmdPrintStream.retrieveBuffer());
            sOut.flush();
        });
    }

    // ---------------------------------------------------------------- messages

    /**
     * The requests answered on the calling thread; false for the others.
     */
    private static boolean answerInPlace(MWMessage msg) {
        switch (msg.getType()) {
            case Matlab.INTERRUPT:
                break;
            case MAX_TAB_COMPLETIONS:
                msg.addData(Matlab.RESULT_STR, Integer.valueOf(64));
                break;
            case GET_CWD:
                msg.addData(Matlab.RESULT_STR, System.getProperty("user.dir"));
                break;
            case JAVA_SUPPORT_QUERY:
                msg.addData(Matlab.RESULT_STR, Boolean.TRUE);
                break;
            case REF_CMD: {
                Object result = EngineArrays.refCommand(msg);
                if (result != null)
                    msg.addData(Matlab.RESULT_STR, result);
                break;
            }
            default:
                return false;
        }
        record(msg);
        return true;
    }

    /**
     * Answers a message on the engine thread; the reply, or null when there is none.
     */
    private static MWMessage handle(MWMessage msg, MWHandler handler) {
        record(msg);
        switch (msg.getType()) {
            case Matlab.EVAL:
                return eval((String) msg.findData(Matlab.STRING_STR), flags(msg));
            case Matlab.FEVAL:
                return feval(msg);
            case Matlab.SEND:
                return send(msg);
            case Matlab.STD_OUT:
                sOut.print(msg.findData(Matlab.STRING_STR));
                sOut.flush();
                return null;
            case Matlab.STD_ERR:
                sErr.print(msg.findData(Matlab.STRING_STR));
                sErr.flush();
                return null;
            case Matlab.REGISTER_INTEREST: {
                int id = sNextInterest++;
                sInterests.put(id, new Object[] { handler, msg.findData(Matlab.FAMILYID_STR),
                                                  msg.findData(Matlab.EVENTID_STR) });
                MWMessage reply = new MWMessage(Matlab.INTEREST_REPLY);
                reply.addInteger(Matlab.INTEREST_STR, id);
                reply.addData(Matlab.FAMILYID_STR, msg.findData(Matlab.FAMILYID_STR));
                reply.addData(Matlab.EVENTID_STR, msg.findData(Matlab.EVENTID_STR));
                return reply;
            }
            case Matlab.UNREGISTER_INTEREST:
                sInterests.remove(msg.findData(Matlab.INTEREST_STR));
                return null;
            default:
                // INTERRUPT, POST_KEY, SET_WINDOW_SIZE, KEEP_ALIVE: only kept
                return null;
        }
    }

    private static int flags(MWMessage msg) {
        Integer flags = (Integer) msg.findData(Matlab.FLAGS_STR);
        return (flags == null) ? 0 : flags.intValue();
    }

    private static MWMessage reply(int type, int status, Object result) {
        MWMessage reply = new MWMessage(type);
        reply.addInteger(Matlab.STATUS_STR, status);
        if (result != null)
            reply.addData(Matlab.RESULT_STR, result);
        return reply;
    }

    private static MWMessage error(String message) {
        synchronized (Engine.class) {
            sLastError = message;
        }
        return reply(Matlab.RESULT, -1, message);
    }

    /**
     * A command's output is its own text: captured with CAPTURE_OUTPUT, dropped with NO_OUTPUT,
     * printed otherwise. A command calling error('...') fails with that message.
     */
    private static MWMessage eval(String command, int flags) {
        fireEvent(Matlab.GENERAL_FAMILY, Matlab.GEN_CMD_TEXT, command);
        // MATLAB would execute the command, and any statement that raises an error would fail it.
        // In this stub only a command that starts with error('...') fails, and the GEN_CMD_TEXT
        // event is fired before that check.
        Matcher m = sError.matcher(command);
        if (m.matches())
            return error(m.group(1).replace("''", "'"));
        if ((flags & Matlab.CAPTURE_OUTPUT) != 0)
            return reply(Matlab.RESULT, 0, command);
        if ((flags & Matlab.NO_OUTPUT) == 0)
            sOut.println(command);
        return reply(Matlab.RESULT, 0, null);
    }

    private static MWMessage feval(MWMessage msg) {
        String name = (String) msg.findData(Matlab.STRING_STR);
        Object[] args = (Object[]) msg.findData(Matlab.ARGUMENTS_STR);
        if (args == null)
            args = new Object[0];
        if (name.equals("eval"))
            return eval((String) args[0], flags(msg));
        try {
            return reply(Matlab.RESULT, 0, call(name, args));
        }
        catch (RuntimeException e) {
            return error(String.valueOf(e.getMessage()));
        }
    }

    private static MWMessage send(MWMessage msg) {
        switch (((Integer) msg.findData(Matlab.CMD_STR)).intValue()) {
            case MT_FEVAL:
            case MT_GET:
            case MT_SET:
                return feval(msg);
            // MATLAB also completes functions and variables. This stub offers only the names in
            // user.dir that start with the input, sorted, and keeps them and the input for a later
            // MT_FORM_TAB_COMPLETIONS.
            case MT_FIND_ALL_TAB_COMPLETIONS: {
                sLastInput = (String) msg.findData(Matlab.STRING_STR);
                List<String> found = new ArrayList<String>();
                String[] names = new File(System.getProperty("user.dir")).list();
                for (String name : (names == null) ? new String[0] : names) {
                    if (name.startsWith(sLastInput))
                        found.add(name);
                }
                sLastCompletions = found.toArray(new String[0]);
                Arrays.sort(sLastCompletions);
                return reply(Matlab.RESULT, 0, sLastCompletions);
            }
            case MT_FORM_TAB_COMPLETIONS: {
                // the input before the offset, then the first completion found for it
                if (sLastCompletions.length == 0)
                    return reply(Matlab.RESULT, 0, sLastInput);
                int offset = Math.min(((Integer) msg.findData(Matlab.STATUS_STR)).intValue(),
                                      sLastInput.length());
                return reply(Matlab.RESULT, 0, sLastInput.substring(0, Math.max(offset, 0))
                                               + sLastCompletions[0]);
            }
            default:
                return error("unknown command " + msg.findData(Matlab.CMD_STR));
        }
    }

    /**
     * set and get keep property values by handle, which finds a file in the current folder,
     * error fails, and any other function answers its call as text, as in "max(3, 4)".
     */
    private static Object call(String name, Object[] args) {
        if (name.equals("error"))
            throw new RuntimeException(String.valueOf(args.length > 0 ? args[0] : ""));
        if (name.equals("set")) {
            Map<String, Object> props = properties((Double) args[0]);
            if (args[1] instanceof String)
                props.put((String) args[1], args[2]);
            else {
                for (int i = 0; i < ((String[]) args[1]).length; i++)
                    props.put(((String[]) args[1])[i], ((Object[]) args[2])[i]);
            }
            return null;
        }
        if (name.equals("get")) {
            Map<String, Object> props = properties((Double) args[0]);
            if (args.length < 2 || args[1] == null)
                return new Object[] { props.keySet().toArray(new String[0]), props.values().toArray() };
            String[] names = (args[1] instanceof String) ? new String[] { (String) args[1] }
                                                         : (String[]) args[1];
            if (names.length == 1)
                return props.get(names[0]);
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++)
                values[i] = props.get(names[i]);
            return values;
        }
        // MATLAB's which searches the whole path and the built-in functions. This stub looks only
        // in user.dir, trying .m, then .p, then each MEX extension, and gives the first file found
        // or an empty string.
        if (name.equals("which")) {
            List<String> candidates = new ArrayList<String>(Arrays.asList(".m", ".p"));
            candidates.addAll(Arrays.asList(Support.allMexExtensions()));
            for (String ext : candidates) {
                File file = new File(System.getProperty("user.dir"), args[0] + ext);
                if (file.isFile())
                    return file.getPath();
            }
            return "";
        }
        // MATLAB would run the function and return its result. This stub joins String.valueOf of
        // each argument instead, so max with 3.0 and 4.0 gives "max(3.0, 4.0)" and an array
        // argument shows its identity string.
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
            text.append(i > 0 ? ", " : "").append(String.valueOf(args[i]));
        return text.append(')').toString();
    }

    private static Map<String, Object> properties(Double handle) {
        Map<String, Object> props = sProperties.get(handle);
        if (props == null) {
            props = new LinkedHashMap<String, Object>();
            sProperties.put(handle, props);
        }
        return props;
    }
}
