/*
 * Stand-in for the host engine (not part of the product): the lexer states behind MLexer.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * A handle names an immutable state {bracket depth, 1 when a `...` continuation is pending}.
 * Handles start at 2, since MLexer uses 1 for "no library".
 */
public class EngineLexer {
    private static final Map<Long, int[]> sStates = new HashMap<Long, int[]>();
    private static long sNextHandle = 2;

    private EngineLexer() {
    }

    private static synchronized long newState(int depth, int continued) {
        long handle = sNextHandle++;
        sStates.put(handle, new int[] { depth, continued });
        return handle;
    }

    public static long nativeGetBOF() {
        return newState(0, 0);
    }

    /**
     * Lexes one 0-terminated line from the state in handle: ( [ { raise the depth and ) ] } lower
     * it, quoted text and comments are skipped, and `...` continues the line.
     */
    public static long nativeGetStateHandle(byte[] text, long handle) {
        int depth;
        synchronized (EngineLexer.class) {
            depth = sStates.get(handle)[0];
        }
        int continued = 0;
        boolean quoted = false;
        char previous = ' ';
        for (int i = 0; i < text.length && text[i] != 0; i++) {
            char c = (char) text[i];
            if (quoted) {
                if (c == '\'' && i + 1 < text.length && text[i + 1] == '\'')
                    i++;
                else if (c == '\'')
                    quoted = false;
                previous = c;
                continue;
            }
            if (c == '%')
                break;
            if (c == '.' && i + 2 < text.length && text[i + 1] == '.' && text[i + 2] == '.') {
                continued = 1;
                break;
            }
            if (c == '\'')
                // a quote after a name, a closing bracket or a quote is a transpose
                quoted = !(Character.isLetterOrDigit(previous) || "_.)]}'".indexOf(previous) >= 0);
            else if (c == '(' || c == '[' || c == '{')
                depth++;
            else if ((c == ')' || c == ']' || c == '}') && depth > 0)
                depth--;
            previous = c;
        }
        return newState(depth, continued);
    }

    public static synchronized void nativeDispose(long handle) {
        sStates.remove(handle);
    }

    public static synchronized boolean nativeIsStatementStart(long handle) {
        int[] state = sStates.get(handle);
        return state[0] == 0 && state[1] == 0;
    }

    public static synchronized boolean nativeIsEquivalent(long handle1, long handle2) {
        int[] state1 = sStates.get(handle1);
        int[] state2 = sStates.get(handle2);
        return state1[0] == state2[0] && state1[1] == state2[1];
    }
}
