/*
 * Checks what one Host start leaves in place and how the Matlab class then behaves: runtime facts
 * and FactoryUtils hooks, keep-alive sends, the quit sequence with its desktop and window vetoes,
 * module queries, status-word decoders, eval echo and the per-engine MatlabMCR. Most checks read
 * Engine's per-type message count before and after a call and compare the difference, so they hold
 * however many messages earlier tests sent. The preferences folder is a class-wide temporary
 * directory published through a system property before the start; the quit test looks there to see
 * whether prefs were saved.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.mde.desk.MLDesktop;
import com.mathworks.util.ClassLoaderBridge;
import com.mathworks.util.FactoryUtilAdapter;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.Log;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Engine;

class MatlabStartQuitTest {
    /**
     * Engine message types, passed to Engine.count and Engine.last to see which requests a call
     * sent.
     */
    static final int GET_CWD = -17, JAVA_SUPPORT_QUERY = -19, KEEP_ALIVE = -20;

    @TempDir static Path prefsDir;

    @BeforeAll
    static void start() {
        // Prefs reads the folder once, when it loads on the first quit
        System.setProperty("jmi.prefsdir", prefsDir.toString());
        Host.start();
    }

    @AfterAll
    static void clearPrefsDir() {
        // Cleared so test classes that run later in the same JVM do not pick up a folder JUnit
        // deletes after this class.
        System.clearProperty("jmi.prefsdir");
    }

    @Test
    void startSetsStateHooksAndClassBridge(@TempDir Path tmp) throws Exception {
        assertTrue(Matlab.isMatlabAvailable());
        assertEquals(Matlab.COMMERCIAL, Matlab.getRuntimeVariant());
        assertEquals(63, Matlab.getNameLengthMax());
        assertEquals(System.getProperty("user.dir"), Matlab.matlabRoot());
        assertFalse(Matlab.isSimulinkAvailable());

        // the directory seed asks the engine for its current folder
        String cwd = System.getProperty("user.dir");
        int asked = Engine.count(GET_CWD);
        // user.dir is changed only around the seed call and restored in finally, because
        // matlabRoot above and later tests compare against it.
        System.setProperty("user.dir", tmp.toString());
        try {
            assertEquals(tmp.toString(), FactoryUtils.getDirectorySeed().getValue());
        } finally {
            System.setProperty("user.dir", cwd);
        }
        assertEquals(asked + 1, Engine.count(GET_CWD));

        for (FactoryUtilAdapter hook : new FactoryUtilAdapter[] { FactoryUtils.getCSHelpViewer(),
                FactoryUtils.getProcessPendingEvents(), FactoryUtils.getProcessExposeEvents(),
                FactoryUtils.getMatlabNotify() })
            assertNotNull(hook);
        assertTrue(FactoryUtils.getMatlabWait().callBooleanMethod(null));
        assertNull(FactoryUtils.getMatlabWait().getValue());

        // on X Windows, restore and disable are posted to the engine thread, not run in place
        Field f = Engine.class.getDeclaredField("sQueue");
        f.setAccessible(true);
        Queue<?> queue = (Queue<?>) f.get(null);
        // The engine thread is kept busy so the two posted tasks stay in sQueue; an idle engine
        // could drain them before size() is read.
        Dyn.whileEngineBusy(() -> {
            int queued = queue.size();
            FactoryUtils.getRestoreMatlabWindows().callVoidMethod(null);
            FactoryUtils.getDisableMatlabWindows().callVoidMethod(null);
            assertEquals(queued + 2, queue.size());
        });

        // ClassLoaderBridge finds classes through ClassLoaderManager's class path
        ClassLoaderManager mgr = ClassLoaderManager.getClassLoaderManager();
        // bridged.K is compiled into a fresh folder on no other class path, so finding it shows
        // the lookup went through the manager's path.
        Path dir = Dyn.compile(tmp.resolve("cls"), "bridged.K", "package bridged; public class K { }");
        mgr.setClassPath(new String[] { dir.toString() });
        try {
            ClassLoaderManager.load();
            assertEquals("bridged.K", ClassLoaderBridge.findClass("bridged.K").getName());
        } finally {
            // Runs even if the lookup fails, leaving the manager with no extra path for later
            // tests.
            mgr.setClassPath(null);
            ClassLoaderManager.load();
        }
    }

    @Test
    void keepAliveIsSentOncePerLMKeepAlive() throws Exception {
        int sent = Engine.count(KEEP_ALIVE);
        Matlab.LMKeepAlive();
        // The keep-alive goes out on a later tick, not inside LMKeepAlive, so this polls every 20
        // ms until a 5.6 s deadline.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(5600);
        while (Engine.count(KEEP_ALIVE) == sent && System.nanoTime() < deadline)
            Thread.sleep(20);
        assertEquals(sent + 1, Engine.count(KEEP_ALIVE));
        assertEquals(KEEP_ALIVE, Engine.last(KEEP_ALIVE).getType());
        // the next tick finds the flag cleared and sends nothing
        Thread.sleep(5200);
        assertEquals(sent + 1, Engine.count(KEEP_ALIVE));
    }

    @Test
    void quitFiresEventAndSavesUnlessDesktopOrWindowVetoes() throws Exception {
        // Each quit that goes ahead adds one entry of type 1; a vetoed quit adds none.
        List<Integer> events = new ArrayList<>();
        MatlabListener listener = e -> events.add(e.getEventType());
        Matlab.addListener(listener);
        File prefs = new File(prefsDir.toFile(), "prefs.properties");
        Frame frame = new Frame("refuses");
        try {
            // Main.quit returns 0 when the quit goes ahead and 1 when something vetoes it.
            assertEquals(0, standin.Main.quit());
            assertEquals(List.of(1), events);
            assertTrue(prefs.isFile());

            // a showing window that does not close when asked vetoes: no event, no save
            assertTrue(prefs.delete());
            frame.addWindowListener(new WindowAdapter() { });
            frame.setVisible(true);
            assertEquals(1, standin.Main.quit());
            assertTrue(frame.isShowing());
            frame.dispose();

            // the desktop is asked first; a refusal vetoes before the windows are asked
            MLDesktop.sInstance = new MLDesktop();
            MLDesktop.sCanClose = Boolean.FALSE;
            assertEquals(1, standin.Main.quit());
            // sClosed stays 0 and no event is added, so the refusal stopped the quit before the
            // desktop was closed or the event fired.
            assertEquals(0, MLDesktop.sClosed);
            assertEquals(List.of(1), events);
            assertFalse(prefs.exists());

            MLDesktop.sCanClose = Boolean.TRUE;
            assertEquals(0, standin.Main.quit());
            assertEquals(1, MLDesktop.sClosed);
            assertEquals(List.of(1, 1), events);
            assertTrue(prefs.isFile());

            // a failing desktop is logged and does not veto
            MLDesktop.sCanClose = null;
            // sCanClose null makes the desktop fail; the quit still returns 0 and fires its event.
            assertEquals(0, standin.Main.quit());
            assertEquals(List.of(1, 1, 1), events);
        } finally {
            frame.dispose();
            MLDesktop.sInstance = null;
            MLDesktop.sClosed = 0;
            Matlab.removeListener(listener);
        }
    }

    @Test
    void useJavaAsksTheEngineForTheModule() {
        int asked = Engine.count(JAVA_SUPPORT_QUERY);
        assertTrue(Matlab.useJava("Swing"));
        assertEquals(asked + 1, Engine.count(JAVA_SUPPORT_QUERY));
        assertEquals("Swing", Engine.last(JAVA_SUPPORT_QUERY).findData(Matlab.STRING_STR));
    }

    @Test
    void statusWordDecoders() {
        // The profiler result is 0x10 for this word and for all ones below, so that decoder
        // reports a single flag bit.
        int s = 0x13020100;
        assertEquals(Matlab.HG_FIGURE_CREATED | Matlab.HG_RENDERING, Matlab.getHGStatus(s));
        assertEquals(0x10, Matlab.getProfilerStatus(s));
        assertEquals(Matlab.RUNTIME_ERROR, Matlab.getExecutionStatus(s));
        assertEquals(Matlab.DEBUG_PROMPT, Matlab.getInputRequester(s));
        assertEquals(Matlab.COMPLETE_CODE_BLOCK, Matlab.getCodeBlockStatus(s));
        // every bit set: bit 31, the profiler bit and bit 23 stay out; 0xff is no prompt
        s = 0xffffffff;
        assertEquals(0x6f, Matlab.getHGStatus(s));
        assertEquals(0x10, Matlab.getProfilerStatus(s));
        assertEquals(0x7f, Matlab.getExecutionStatus(s));
        assertEquals(Matlab.NO_PROMPT, Matlab.getInputRequester(s));
        assertEquals(0xff, Matlab.getCodeBlockStatus(s));
    }

    @Test
    void echoLogsThreadCallsOnlyWhileOn() throws Exception {
        // setEchoEval returns the previous setting: false here as echo starts off, true in finally
        // when it is switched off.
        assertFalse(Matlab.setEchoEval(true));
        try {
            // Echo writes to standard output, not through Log, so logging stays off throughout.
            assertFalse(Log.isLogging());
            String log = Dyn.out(() -> {
                Matlab.mtEval("x = 1");
                Matlab.mtEval("");
                // The reply is the call written out, and echo logs it as the name followed by its
                // arguments joined by ", "; the empty eval above adds no line.
                assertEquals("max(3, 4)", Matlab.mtFeval("max", new Object[] { 3, 4 }, 1));
                new Matlab().eval("dbstep", (CompletionObserver) null, Matlab.DEBUG_EVAL);
                new Matlab().eval("dbcont", (CompletionObserver) null, Matlab.DEBUG_EVAL);
                new MatlabMCR().evalConsoleOutput("z = 3", (CompletionObserver) null);
            });
            Engine.invokeAndWait(() -> { });
            assertEquals("eval: x = 1\nmtFeval: max(3, 4)\neval: dbstep\neval: dbcont\neval: z = 3\n", log.replace(System.lineSeparator(), "\n"));
            assertFalse(Log.isLogging());
        } finally {
            assertTrue(Matlab.setEchoEval(false));
        }
        assertEquals("", Dyn.out(() -> Matlab.mtEval("y = 2")));
    }

    @Test
    void oneMatlabMCRPerEngineId() throws Exception {
        MatlabMCR mcr = MatlabMCRFactory.getForCurrentMCR();
        assertNotNull(mcr);
        assertSame(mcr, MatlabMCRFactory.getForCurrentMCR());
        MatlabMCR[] onEngine = new MatlabMCR[1];
        // One-element array because the lambda may only capture effectively final locals; the
        // engine thread writes its result into it.
        Engine.invokeAndWait(() -> onEngine[0] = MatlabMCRFactory.getForCurrentMCR());
        assertSame(mcr, onEngine[0]);
    }
}
