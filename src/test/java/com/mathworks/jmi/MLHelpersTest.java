package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.jmi.util.MLHelpers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Engine;

public class MLHelpersTest {
    @TempDir
    Path dir;
    private String fOldDir;

    @BeforeAll
    static void start() {
        Host.start();
    }

    @BeforeEach
    void enterFolder() throws Exception {
        fOldDir = System.getProperty("user.dir");
        // user.dir is process-wide and the request tests rely on it too, so leaveFolder must
        // restore it.
        System.setProperty("user.dir", dir.toString());
        Files.writeString(dir.resolve("mfun.m"), "function mfun");
        Files.writeString(dir.resolve("pfun.p"), "");
        Files.writeString(dir.resolve("xfun" + Support.mexExtension()), "");
    }

    @AfterEach
    void leaveFolder() {
        System.setProperty("user.dir", fOldDir);
    }

    @Test
    void isNotMFileForNamesFoundByWhich() {
        // Only a name that resolves to an M file counts as one; the P and MEX names are reported
        // as not M files.
        assertFalse(MLHelpers.isNotMFile("mfun", true));
        assertTrue(MLHelpers.isNotMFile("pfun", true));
        assertTrue(MLHelpers.isNotMFile("xfun", true));
        assertFalse(MLHelpers.isNotMFile("nofun", true), "which finds nothing");
    }

    @Test
    void isNotMFileForExistingFilesBlankNamesAndWithoutWhich() throws Exception {
        Path upper = Files.writeString(dir.resolve("up.M"), "");
        // Without which the argument is a path, and only its extension decides.
        assertFalse(MLHelpers.isNotMFile(dir.resolve("mfun.m").toString(), false));
        assertFalse(MLHelpers.isNotMFile(upper.toString(), false), "the extension ignores case");
        assertTrue(MLHelpers.isNotMFile(dir.resolve("pfun.p").toString(), false));
        assertTrue(MLHelpers.isNotMFile(dir.toString(), false), "a folder has no .m extension");
        // The SEND count taken here must be unchanged at the end. That proves no lookup went to
        // the engine for a bare name without which, a null name or a blank one, and all three
        // answer false.
        int sends = Engine.count(Matlab.SEND);
        assertFalse(MLHelpers.isNotMFile("pfun", false));
        assertFalse(MLHelpers.isNotMFile(null, true));
        assertFalse(MLHelpers.isNotMFile(" \t", true));
        assertEquals(sends, Engine.count(Matlab.SEND), "which is not asked");
    }

    @Test
    void isNotMFileIsFalseWhenWhichDoesNotAnswerInTime() throws Exception {
        CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
        // This thread parks the engine thread inside invokeAndWait and counts down busy once
        // inside. The engine stays held until release opens or five seconds pass.
        Thread blocker = new Thread(() -> Engine.invokeAndWait(() -> {
            busy.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
            }
        }));
        blocker.start();
        try {
            assertTrue(busy.await(5, TimeUnit.SECONDS));
            long t0 = System.nanoTime();
            // With the engine held, the lookup must give up and answer false in under three
            // seconds, well before the release.
            assertFalse(MLHelpers.isNotMFile("pfun", true));
            assertTrue(System.nanoTime() - t0 < TimeUnit.SECONDS.toNanos(3));
        }
        finally {
            release.countDown();
            blocker.join(5000);
        }
        // Lets the engine drain the held task and the abandoned lookup before the same name is
        // asked again.
        Engine.invokeAndWait(() -> { });
        assertTrue(MLHelpers.isNotMFile("pfun", true), "the engine answers again");
    }

    @Test
    void hasFunctionDeclaration() {
        String nl = System.getProperty("line.separator");
        assertTrue(MLHelpers.hasFunctionDeclaration("% help" + nl + nl + "  function y = f(x)" + nl + "y = x;"));
        // Windows line ends and a tab after the keyword are accepted too.
        assertTrue(MLHelpers.hasFunctionDeclaration("x = 1;\r\nfunction\tf\r\n"));
        assertFalse(MLHelpers.hasFunctionDeclaration("%function y = f(x)" + nl + "  % function g"));
        // The keyword followed directly by "[" does not count as a declaration, and neither does
        // the word "functions".
        assertFalse(MLHelpers.hasFunctionDeclaration("function[a]=f" + nl + "functions = 1"));
        assertFalse(MLHelpers.hasFunctionDeclaration(" \n "));
        assertFalse(MLHelpers.hasFunctionDeclaration(null));
    }
}
