/*
 * Checks MLArrayRef, the host-side handle to an engine array, using arrays that EngineArrays
 * builds. Dimensions, class and toString are read from the test thread. getData, cellAt and
 * fieldAt give null off the engine thread, so onEngine runs those calls through
 * Engine.invokeAndWait. Image conversion is checked for m-by-n-by-3 double and uint8 arrays, with
 * the cmd of the last REF_CMD message showing which conversion ran. dispose frees the array at
 * once on the engine thread and queues the free elsewhere; in both cases the handle reads 0
 * afterwards.
 */
package com.mathworks.jmi.types;

import static com.mathworks.jmi.types.MLArrayRef.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.jmi.Host;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Engine;
import standin.EngineArrays;

public class MLArrayRefTest {
    /**
     * The engine's message id for array commands. Engine keeps its own copy package private, so
     * the value is repeated here.
     */
    static final int REF_CMD = -15;

    @BeforeAll
    static void host() {
        Host.start();
    }

    /** What the supplier gives on the engine thread. */
    static Object onEngine(Supplier<Object> s) {
        // A one-element array, because the lambda cannot assign a local variable.
        Object[] got = new Object[1];
        Engine.invokeAndWait(() -> got[0] = s.get());
        return got[0];
    }

    static int lastCommand() {
        // The cmd entry of the last REF_CMD message the engine took.
        return ((Integer) Engine.last(REF_CMD).findData("cmd")).intValue();
    }

    @Test
    void arraysAreReadThroughTheirHandles() {
        // A 2x3 double array, so M, the rows, is 2 and N, the columns, is 3.
        MLArrayRef d = EngineArrays.createArray(new int[] { 2, 3 }, mxDOUBLE_CLASS, new double[] { 1, 2, 3, 4, 5, 6 });
        assertArrayEquals(new int[] { 2, 3 }, d.getDimensions());
        assertEquals(2, d.getM());
        assertEquals(3, d.getN());
        assertTrue(d.isDouble());
        // The text is the dimensions joined by x, two spaces, then the class name.
        assertEquals("[2x3  double array]", d.toString());
        assertNull(d.getData(), "off the engine thread");
        assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6 }, (double[]) onEngine(d::getData));

        MLArrayRef cell = EngineArrays.createArray(new Object[] { "ab", 3.0 });
        assertEquals("[1x2  cell array]", cell.toString());
        // One element is the number 3.0, so this cell array is not a cell array of strings; the
        // all-text one below is.
        assertFalse(cell.isCellStr());
        assertTrue(EngineArrays.createArray(new Object[] { "a", "bc" }).isCellStr());
        // cellInfoAt works off the engine thread and describes "ab" as a 1x2 char array.
        assertEquals("[1x2  char array]", cell.cellInfoAt(0).toString());
        assertNull(cell.cellAt(1), "off the engine thread");
        assertArrayEquals(new double[] { 3.0 }, (double[]) onEngine(() -> cell.cellAt(1).getData()));

        Map<String, Object[]> fields = new LinkedHashMap<>();
        fields.put("x", new Object[] { 1.0, 2.0 });
        fields.put("name", new Object[] { "p", "q" });
        // Fields keep the map's insertion order, so fieldNames gives x before name.
        MLArrayRef s = EngineArrays.createArray(new int[] { 1, 2 }, mxSTRUCT_CLASS, fields);
        assertEquals("[1x2  struct array]", s.toString());
        assertArrayEquals(new String[] { "x", "name" }, s.fieldNames());
        assertTrue(s.fieldInfoAt("name", 1).isChar());
        assertNull(s.fieldAt("x", 1), "off the engine thread");
        // Element 1 of field name is "q", and the data of a char array comes back as a String.
        assertEquals("q", onEngine(() -> s.fieldAt("name", 1).getData()));

        // Asking an array of the wrong kind for cells or fields gives null rather than throwing.
        assertNull(d.fieldNames());
        assertNull(d.cellInfoAt(0));
        assertFalse(d.isCellStr());
        assertNull(s.cellInfoAt(0));
        assertNull(cell.fieldInfoAt("x", 0));
    }

    @Test
    void imageDataIsConvertedForMByNBy3DoubleOrUint8() {
        // The six values form three 1x2 planes: R is 1,0, G is 0,1 and B is 0,0. Pixel 0 is
        // therefore red, 0xffff0000, and pixel 1 is green, 0xff00ff00, both with full alpha.
        MLArrayRef rgb = EngineArrays.createArray(new int[] { 1, 2, 3 }, mxDOUBLE_CLASS, new double[] { 1, 0, 0, 1, 0, 0 });
        assertEquals("[1x2x3  double array]", rgb.toString());
        assertArrayEquals(new int[] { 0xffff0000, 0xff00ff00 }, MLArrayRef.convertImageData(rgb));
        assertEquals(2, lastCommand(), "CONVERT_IMAGEDATA");
        assertArrayEquals(new int[] { 0xffff0000, 0xff00ff00 }, MLArrayRef.convertCData(rgb));
        assertEquals(3, lastCommand(), "CONVERT_CDATA");
        // The uint8 values 255, 0 and 128 map straight to the bytes ff, 00 and 80 behind the ff
        // alpha.
        MLArrayRef bytes = EngineArrays.createArray(new int[] { 1, 1, 3 }, mxUINT8_CLASS, new byte[] { (byte) 255, 0, (byte) 128 });
        assertArrayEquals(new int[] { 0xffff0080 }, MLArrayRef.convertImageData(bytes));

        // Null comes back for a 2-D array, for a third dimension other than 3, for the single
        // class and for a null array.
        assertNull(MLArrayRef.convertImageData(EngineArrays.createArray(new double[] { 1, 0, 0 })), "not 3-D");
        assertNull(MLArrayRef.convertCData(EngineArrays.createArray(new int[] { 1, 1, 2 }, mxDOUBLE_CLASS, new double[2])));
        assertNull(MLArrayRef.convertCData(EngineArrays.createArray(new int[] { 1, 1, 3 }, mxSINGLE_CLASS, null)));
        assertNull(MLArrayRef.convertImageData(null));

        // Beyond three dimensions, toString gives only the count, as in 4D.
        assertEquals("[4D  double array]", EngineArrays.createArray(new int[] { 1, 1, 1, 1 }, mxDOUBLE_CLASS, null).toString());
        assertEquals("[1x1  unknown array]", EngineArrays.createArray(new int[] { 1, 1 }, mxOBJECT_CLASS, null).toString());
        // A ref made with no arguments holds no array; one made with only a class is 0x0.
        assertEquals("[invalid]", new MLArrayRef().toString());
        assertEquals("[0x0  logical array]", new MLArrayRef(mxLOGICAL_CLASS).toString());
    }

    @Test
    void disposeIsAtOnceOnTheEngineThreadAndQueuedElsewhere() {
        MLArrayRef here = EngineArrays.createArray("abc");
        long ref = EngineArrays.getRef(here);
        // On the engine thread, dispose frees the array before it returns.
        Engine.invokeAndWait(here::dispose);
        assertFalse(EngineArrays.exists(ref));
        assertEquals(0, EngineArrays.getRef(here));
        assertEquals("[invalid]", here.toString());
        assertNull(here.getDimensions());
        // A second dispose of a freed ref is accepted without error.
        here.dispose();

        MLArrayRef a = EngineArrays.createArray(new double[] { 1 }), b = EngineArrays.createArray(new double[] { 2 });
        long refA = EngineArrays.getRef(a), refB = EngineArrays.getRef(b);
        // Off the engine thread, both frees are queued, and the empty task below runs only after
        // them.
        a.dispose();
        b.dispose();
        Engine.invokeAndWait(() -> { });
        assertFalse(EngineArrays.exists(refA));
        assertFalse(EngineArrays.exists(refB));
        assertEquals(0, EngineArrays.getRef(b));
        assertNull(a.getData());
    }
}
