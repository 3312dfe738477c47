package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import standin.Engine;

class CmdPrintStreamTest {

    /** Runs job while the engine thread is held, so the buffer can be seen before it drains. */
    static void whileEngineBusy(Runnable job) throws Exception {
        CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
        new MatlabLooper().postMatlabRequest(() -> {
            busy.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        try {
            assertTrue(busy.await(5, TimeUnit.SECONDS));
            job.run();
        } finally {
            release.countDown();
        }
        Engine.invokeAndWait(() -> { });
    }

    @Test
    void outAndErrReachTheEngineThroughOneFlushNotice() throws Exception {
        CmdPrintStream.retrieveBuffer();
        whileEngineBusy(() -> {
            System.out.print("out ");
            System.err.println("err");
            System.out.write("abcde".getBytes(StandardCharsets.US_ASCII), 2, 10);
            assertEquals("out err\ncde", CmdPrintStream.sBuffer.toString());
            assertTrue(CmdPrintStream.sFlush);
        });
        // the engine drained the buffer
        assertEquals("", CmdPrintStream.sBuffer.toString());
        assertFalse(CmdPrintStream.sFlush);
    }

    @Test
    void disabledStreamsDropText() throws Exception {
        assertTrue(CmdPrintStream.enableOutStream(false));
        assertTrue(CmdPrintStream.enableErrStream(false));
        try {
            whileEngineBusy(() -> {
                System.out.println("dropped");
                System.out.println();
                System.err.print("dropped");
                System.err.flush();
                assertEquals("", CmdPrintStream.sBuffer.toString());
                assertFalse(CmdPrintStream.sFlush);
            });
        } finally {
            assertFalse(CmdPrintStream.enableOutStream(true));
            assertFalse(CmdPrintStream.enableErrStream(true));
        }
    }
}
