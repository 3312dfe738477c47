/*
 * Checks that CmdPrintStream gathers System.out and System.err text into the shared static sBuffer
 * and raises sFlush once, and that disabled streams add nothing. Each test writes inside
 * Dyn.whileEngineBusy and inspects the buffer there and afterwards.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CmdPrintStreamTest {

    @Test
    void outAndErrReachTheEngineThroughOneFlushNotice() throws Exception {
        // Empties text left by earlier output so the assertion sees only this test's writes.
        CmdPrintStream.retrieveBuffer();
        Dyn.whileEngineBusy(() -> {
            System.out.print("out ");
            System.err.println("err");
            // Only five bytes exist, so from offset 2 the test expects just "cde" even though
            // length 10 is passed.
            System.out.write("abcde".getBytes(StandardCharsets.US_ASCII), 2, 10);
            System.out.write("\u00e9".getBytes(StandardCharsets.ISO_8859_1), 0, 1);
            assertEquals("out err\ncde\u00e9", CmdPrintStream.sBuffer.toString());
            assertTrue(CmdPrintStream.sFlush);
        });
        // the engine drained the buffer
        assertEquals("", CmdPrintStream.sBuffer.toString());
        assertFalse(CmdPrintStream.sFlush);
    }

    @Test
    void disabledStreamsDropText() throws Exception {
        // Each enable call returns the previous state: true while turning off, false when turning
        // back on.
        assertTrue(CmdPrintStream.enableOutStream(false));
        assertTrue(CmdPrintStream.enableErrStream(false));
        try {
            Dyn.whileEngineBusy(() -> {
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
