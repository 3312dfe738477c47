/*
 * Checks MLexer's per-line state handles. Each handle comes from lexing one line that starts in
 * the previous handle's state, and handles are compared with isEquivalent and isStatementStart.
 * Every handle taken is passed back to dispose. The lexer's printed self-test report is then
 * checked line by line.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MLexerTest {

    static long state(String line, long handle) {
        return MLexer.getStateHandle(line.toCharArray(), 0, line.length(), handle);
    }

    @Test
    void statesFollowContinuedLines() {
        long bof = MLexer.getInitialHandle();
        // The open bracket and the trailing "..." carry into the next line, so the state after
        // this line is not a statement start. Another continued line keeps an equivalent state,
        // and the closing line returns to one equivalent to the start.
        long open = state("a=[ ...", bof);
        long more = state("  3 c ...", open);
        long end = state(" ];", more);
        assertTrue(MLexer.isStatementStart(bof));
        assertFalse(MLexer.isStatementStart(open));
        assertTrue(MLexer.isEquivalent(open, more));
        assertFalse(MLexer.isEquivalent(bof, open));
        assertTrue(MLexer.isStatementStart(end));
        assertTrue(MLexer.isEquivalent(bof, end));
        for (long h : new long[] { bof, open, more, end })
            MLexer.dispose(h);
    }

    @Test
    void linesAreTakenFromTheirRangeAndWideCharsAreNoBrackets() {
        long bof = MLexer.getInitialHandle();
        long one = state("(", bof);
        // from "[[(\u0128a" only "(\u0128a" is lexed, and \u0128 (low byte '(') stands as '#'
        long ranged = MLexer.getStateHandle("[[(\u0128a".toCharArray(), 2, 3, bof);
        assertTrue(MLexer.isEquivalent(one, ranged));
        for (long h : new long[] { bof, one, ranged })
            MLexer.dispose(h);
    }

    @Test
    void selfTestReportsTheStatementStarts() throws Exception {
        String text = Dyn.out(() -> MLexer.test(1));
        String[] lines = text.split("\\R");
        assertEquals(6, lines.length, text);
        assertEquals("a=[ ...       is   a stmt start", lines[0]);
        // These two lines print handle values, which differ between runs, so only their shape is
        // checked.
        assertTrue(lines[1].matches("handle3: \\d+") && lines[2].matches("handle4: \\d+"));
        assertEquals("  3 c ...       is not a stmt start", lines[3]);
        assertEquals("  4 c ...       is not a stmt start", lines[4]);
        assertEquals(" ];       is not a stmt start", lines[5]);
    }
}
