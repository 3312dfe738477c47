package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.services.message.MWMessage;
import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Engine;

/** Requests from Java to the engine: eval, feval, the mt* calls, interrupt, keys and runnables. */
public class MatlabRequestTest {
    static final int POST_KEY = -13, SET_WINDOW_SIZE = -14;
    /**
     * One Matlab instance is shared by all tests and created after Host.start has run.
     */
    static Matlab ml;

    @BeforeAll
    static void start() {
        Host.start();
        ml = new Matlab();
    }

    /** Notes each completion, and each MatlabEvent with the thread it came on. */
    static class Rec implements CompletionObserver, MatlabListener {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        public void completed(int status, Object result) {
            got.add(status + ":" + result);
        }
        public void matlabEvent(MatlabEvent e) {
            // Notes whether the event came on the AWT dispatch thread, then the event type, status
            // and result.
            got.add((EventQueue.isDispatchThread() ? "awt " : "other ") + e.getEventType() + " "
                    + e.getStatus() + ":" + e.getResult());
        }
        String next() throws InterruptedException {
            // Waits up to five seconds and gives null on timeout, so the comparison fails instead
            // of hanging.
            return got.poll(5, TimeUnit.SECONDS);
        }
    }

    /** Makes the call, waits until the engine has taken what it posted, gives the last message of the type. */
    static MWMessage post(int type, Runnable call) {
        call.run();
        // The empty engine task returns only after the engine has handled the earlier posts, so
        // Engine.last sees the new message.
        Engine.invokeAndWait(() -> { });
        return Engine.last(type);
    }

    /** Asserts the message carries this string, and these flags (null: no flags field). */
    static MWMessage sent(MWMessage msg, String string, Integer flags) {
        assertEquals(string, msg.findData(Matlab.STRING_STR));
        // A null flags argument asserts that the FLAGS_STR field is absent.
        assertEquals(flags, msg.findData(Matlab.FLAGS_STR), string);
        return msg;
    }

    @Test
    void asyncEvalAndFevalBuildTheirFlagsAndReportReplies() throws Exception {
        Rec r = new Rec();
        CompletionObserver co = r;
        MatlabListener li = r;
        int E = Matlab.EVAL, F = Matlab.FEVAL;
        // Console-output evals send no flags. With an observer, the reply is status 0 with a null
        // result.
        sent(post(E, () -> ml.evalConsoleOutput("c1")), "c1", null);
        sent(post(E, () -> ml.evalConsoleOutput("c2", co)), "c2", null);
        assertEquals("0:null", r.next());
        sent(post(E, () -> ml.evalConsoleOutput("c3", li)), "c3", null);
        // A listener gets a MatlabEvent of type 3 on the AWT thread instead of a completion.
        assertEquals("awt 3 0:null", r.next());
        // Flags given here lose their low byte, so 0x4FF is sent as 0x400.
        sent(post(E, () -> ml.evalConsoleOutput("c4", co, 0x4FF)), "c4", 0x400);
        assertEquals("0:null", r.next());
        // No-output evals send 516 (0x204) by default. With flags given, the low byte is replaced
        // by the default's bits, so 0x1234 becomes 0x1200 | 0x204 = 0x1204.
        sent(post(E, () -> ml.evalNoOutput("c5")), "c5", 516);
        sent(post(E, () -> ml.evalNoOutput("c6", 0x1234)), "c6", 0x1204);
        // Stream-output evals set 2, and with no options given, RESULT_STR is left empty. Given
        // flags keep their high bits, so 0x3FF becomes 0x300 | 2 = 0x302.
        sent(post(E, () -> ml.evalStreamOutput("c7", null)), "c7", 2);
        assertNull(Engine.last(E).findData(Matlab.RESULT_STR));
        sent(post(E, () -> ml.evalStreamOutput("c8", co, 0x3FF)), "c8", 0x302);
        assertEquals("0:null", r.next());
        MWMessage opts = new MWMessage(0);
        // A given options message is carried unchanged under RESULT_STR, for Matlab and MatlabMCR
        // alike.
        assertSame(opts, sent(post(E, () -> ml.evalStreamOutput("c9", co, opts)), "c9", 2).findData(Matlab.RESULT_STR));
        assertEquals("0:null", r.next());
        MatlabMCR mcr = new MatlabMCR();
        assertSame(opts, sent(post(E, () -> mcr.evalStreamOutput("c10", co, opts, 0x1FF)), "c10", 0x102)
                         .findData(Matlab.RESULT_STR));
        assertEquals("0:null", r.next());
        // bit 1 asks for the output back
        sent(post(E, () -> ml.eval("c11", co)), "c11", 1);
        assertEquals("0:c11", r.next());
        sent(post(E, () -> ml.eval("c12", li)), "c12", 1);
        assertEquals("awt 3 0:c12", r.next());
        // With 0x400 in the flags, the low byte is cleared, no output bit is added and the
        // observer gets no reply. The 0x1FF and 0x800 cases below do get bit 1 added.
        sent(post(E, () -> ml.eval("c13", co, 0x4FF)), "c13", 0x400);   // posted without the observer
        sent(post(E, () -> ml.eval("c14", co, 0x1FF)), "c14", 0x101);
        assertEquals("0:c14", r.next());
        sent(post(E, () -> ml.eval("c15", li, 0x400)), "c15", 0x400);   // the listener stays
        assertEquals("awt 3 0:null", r.next());
        sent(post(E, () -> ml.eval("error('bad')", li, 0x800)), "error('bad')", 0x801);
        // A failing command gives status -1 and the error text as its result.
        assertEquals("awt 3 -1:bad", r.next());
        sent(post(E, () -> ml.eval("error('worse')", co)), "error('worse')", 1);
        assertEquals("-1:worse", r.next());

        Object[] args = { 1.0, "a" };
        // Feval sends 516 whether or not an observer is given, and sends NLHS_STR only when a
        // count is passed.
        sent(post(F, () -> ml.fevalNoOutput("f1", args)), "f1", 516);
        MWMessage m = sent(post(F, () -> ml.feval("f2", args, co)), "f2", 516);
        assertNull(m.findData(Matlab.NLHS_STR));
        assertSame(args, m.findData(Matlab.ARGUMENTS_STR));
        assertEquals("0:f2(1.0, a)", r.next());
        assertEquals(2, sent(post(F, () -> ml.feval("f3", args, 2, co)), "f3", 516).findData(Matlab.NLHS_STR));
        assertEquals("0:f3(1.0, a)", r.next());
        assertEquals(2, sent(post(F, () -> ml.feval("f4", args, 2, li)), "f4", 516)
                        .findData(Matlab.NLHS_STR));
        assertEquals("awt 3 0:f4(1.0, a)", r.next());
        assertEquals(1, sent(post(F, () -> ml.fevalConsoleOutput("f5", args, 1, co)), "f5", null)
                        .findData(Matlab.NLHS_STR));
        assertEquals("0:f5(1.0, a)", r.next());
        // Null arguments leave ARGUMENTS_STR out, and the reply shows an empty call.
        sent(post(F, () -> ml.fevalConsoleOutput("f6", null, 1, li)), "f6", null);
        assertEquals("awt 3 0:f6()", r.next());
        assertNull(sent(post(F, () -> ml.fevalConsoleOutput("f7", null)), "f7", null).findData(Matlab.ARGUMENTS_STR));
        // Listener events come through the AWT queue, so flushing it first lets any stray reply
        // arrive before the emptiness check.
        EventQueue.invokeAndWait(() -> { });
        assertTrue(r.got.isEmpty(), "no reply beyond those asked for: " + r.got);
    }

    @Test
    void syncEvalAndFevalWaitForTheReply() throws Exception {
        // The synchronous eval trims surrounding blanks and sends flag 1. A blank command gives an
        // empty result.
        assertEquals("x = 1", ml.eval("  x = 1 \n"));
        assertEquals(1, Engine.last(Matlab.EVAL).findData(Matlab.FLAGS_STR));
        assertEquals("", ml.eval("   "));
        assertEquals("max(3.0, 4.0)", ml.feval("max", new Object[] { 3.0, 4.0 }));
        MWMessage m = sent(Engine.last(Matlab.FEVAL), "max", 516);
        assertNull(m.findData(Matlab.NLHS_STR));
        assertEquals("pi()", ml.feval("pi", null, 2));
        assertEquals(2, Engine.last(Matlab.FEVAL).findData(Matlab.NLHS_STR));
        assertNull(Engine.last(Matlab.FEVAL).findData(Matlab.ARGUMENTS_STR));
        // a negative status throws; the engine's message stays with the engine
        assertThrows(MatlabException.class, () -> ml.eval("error('boom')"));
        assertEquals("boom", Engine.lastError());
        assertThrows(MatlabException.class, () -> ml.feval("error", new Object[] { "bust" }));
        assertEquals("bust", Engine.lastError());
        // the AWT thread may wait for a reply unless the check level says otherwise
        MatlabMCR mcr = new MatlabMCR();
        String[] got = new String[1];
        EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> { got[0] = mcr.eval("y"); }));
        assertEquals("y", got[0]);
        // setThreadSafetyCheckLevel returns the previous level, 0. At level 1, an eval on the AWT
        // thread fails an assertion, which is checked only when assertions are enabled for
        // MatlabMCR.
        assertEquals(0, mcr.setThreadSafetyCheckLevel(1));
        if (MatlabMCR.class.desiredAssertionStatus())
            EventQueue.invokeAndWait(() -> assertThrows(AssertionError.class, () -> mcr.eval("z")));
    }

    @Test
    void mtCallsAndTabCompletionsAnswerInPlace(@TempDir Path dir) throws Exception {
        assertEquals("disp(1.0)", Matlab.mtFeval("disp", new Object[] { 1.0 }, 0));
        MWMessage m = sent(Engine.last(Matlab.SEND), "disp", 516);
        assertEquals(Matlab.MT_FEVAL, m.findData(Matlab.CMD_STR));
        assertEquals(0, m.findData(Matlab.NLHS_STR));
        assertEquals("size(1.0)", MatlabMCR.mtFevalConsoleOutput("size", new Object[] { 1.0 }, 2));
        assertEquals(2, sent(Engine.last(Matlab.SEND), "size", null).findData(Matlab.NLHS_STR));
        // mtEval is sent as a call of "eval" with the command as its only argument. It sends flag
        // 1 with CAPTURE_OUTPUT and 516 in the one-argument form below.
        assertEquals("a = 2", MatlabMCR.mtEval("a = 2", Matlab.CAPTURE_OUTPUT));
        assertArrayEquals(new Object[] { "a = 2" }, (Object[]) sent(Engine.last(Matlab.SEND), "eval", 1)
                                                               .findData(Matlab.ARGUMENTS_STR));
        MatlabMCR.mtEval("b = 3");
        sent(Engine.last(Matlab.SEND), "eval", 516);
        // A negative reply becomes a MatlabException carrying the engine's message.
        MatlabException e = assertThrows(MatlabException.class, () -> Matlab.mtEval("error('no')", 0));
        assertEquals("no", e.getMessage());

        double h = 41.5;
        MatlabMCR.mtSet(h, "Color", "red");
        sent(Engine.last(Matlab.SEND), "set", 516);
        Matlab.mtSet(h, new String[] { "A", "B" }, new Object[] { 1.0, "b" });
        // Values set above through either class are read back through the same handle.
        assertEquals("red", MatlabMCR.mtGet(h, "Color"));
        assertEquals(Matlab.MT_GET, Engine.last(Matlab.SEND).findData(Matlab.CMD_STR));
        assertArrayEquals(new Object[] { 1.0, "b" }, (Object[]) Matlab.mtGet(h, new String[] { "A", "B" }));
        // A null property name asks for every property in a single argument. The reply pairs a
        // name array with a value array, in the order the properties were set.
        Object[] all = (Object[]) Matlab.mtGet(h, (String) null);
        assertEquals(1, ((Object[]) Engine.last(Matlab.SEND).findData(Matlab.ARGUMENTS_STR)).length);
        assertArrayEquals(new String[] { "Color", "A", "B" }, (String[]) all[0]);
        assertArrayEquals(new Object[] { "red", 1.0, "b" }, (Object[]) all[1]);

        Object[] args = { "x" };
        e = assertThrows(MatlabException.class, () -> Matlab.mtSend(Matlab.MT_LICENSE_CHECK, args));
        assertEquals("unknown command 6", e.getMessage());
        assertSame(args, Engine.last(Matlab.SEND).findData(Matlab.ARGUMENTS_STR));

        String cwd = System.getProperty("user.dir");
        try {
            for (String f : new String[] { "alpha.m", "alps.txt", "beta.m" })
                Files.createFile(dir.resolve(f));
            System.setProperty("user.dir", dir.toString());
            MatlabMCR mcr = new MatlabMCR();
            // Only names that start with the prefix are returned.
            assertArrayEquals(new String[] { "alpha.m", "alps.txt" }, Matlab.mtFindAllTabCompletions("al"));
            assertEquals("aalpha.m", Matlab.mtFormTabCompletion(1));
            assertEquals(1, Engine.last(Matlab.SEND).findData(Matlab.STATUS_STR));
            assertArrayEquals(new String[] { "beta.m" }, mcr.mtFindAllTabCompletions("b"));
            // Without a count, VALUE_STR is 0. With a count it carries that count, and the "1"
            // variant sends no VALUE_STR at all.
            assertEquals(0, Engine.last(Matlab.SEND).findData(Matlab.VALUE_STR));
            assertArrayEquals(new String[] { "beta.m" }, mcr.mtFindAllTabCompletions("be", 3));
            assertEquals(3, Engine.last(Matlab.SEND).findData(Matlab.VALUE_STR));
            assertArrayEquals(new String[] { "alps.txt" }, mcr.mtFindAllTabCompletions1("alps"));
            assertNull(Engine.last(Matlab.SEND).findData(Matlab.VALUE_STR));
            assertEquals("alps.txt", mcr.mtFormTabCompletion(0));
            assertEquals(Matlab.MT_FORM_TAB_COMPLETIONS, Engine.last(Matlab.SEND).findData(Matlab.CMD_STR));
            assertEquals(64, mcr.maxTabCompletions());
        }
        finally {
            System.setProperty("user.dir", cwd);
        }
    }

    @Test
    void interruptKeysWindowSizeAndRunnables() throws Exception {
        List<String> seen = new ArrayList<>();
        // Records the event type together with the INTERRUPT count at the moment the listener
        // runs.
        MatlabListener l = e -> seen.add(e.getEventType() + "@" + Engine.count(Matlab.INTERRUPT));
        int n = Engine.count(Matlab.INTERRUPT);
        Matlab.addListener(l);
        try {
            ml.interrupt();
        }
        finally {
            Matlab.removeListener(l);
        }
        // MatlabMCR tells the listeners once, before it posts
        assertEquals(List.of("2@" + n), seen);
        assertEquals(n + 1, Engine.count(Matlab.INTERRUPT));

        // The character is sent as its code, so 'a' arrives as 97.
        assertEquals(97, post(POST_KEY, () -> ml.eval('a')).findData(Matlab.ARGUMENTS_STR));
        MatlabMCR mcr = new MatlabMCR();
        MWMessage m = post(SET_WINDOW_SIZE, () -> ml.setWindowSize(80, 24));
        // Width 80 and height 24 travel as ARGUMENTS_STR and LINENO_STR. With height 0, MatlabMCR
        // sends the width in LINENO_STR and no ARGUMENTS_STR.
        assertEquals(24, m.findData(Matlab.LINENO_STR));
        assertEquals(80, m.findData(Matlab.ARGUMENTS_STR));
        m = post(SET_WINDOW_SIZE, () -> mcr.setWindowSize(30, 0));
        assertEquals(30, m.findData(Matlab.LINENO_STR));
        assertNull(m.findData(Matlab.ARGUMENTS_STR));

        List<String> ran = new ArrayList<>();
        // Each runnable records whether it ran on the engine thread. Once the empty task has
        // passed, the list shows that all three ran there in the order posted.
        Matlab.whenMatlabReady(() -> ran.add("ready " + NativeMatlab.nativeIsMatlabThread()));
        mcr.whenMatlabIdle(() -> ran.add("idle " + NativeMatlab.nativeIsMatlabThread()));
        mcr.whenMatlabReady(() -> ran.add("mcr " + NativeMatlab.nativeIsMatlabThread()));
        Engine.invokeAndWait(() -> { });
        assertEquals(List.of("ready true", "idle true", "mcr true"), ran);
    }
}
