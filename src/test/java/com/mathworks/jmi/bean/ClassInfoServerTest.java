/*
 * Tests ClassInfoServer, which numbers types from 1 with a fixed table of common types first and
 * adds other classes on demand. It caches one ClassInfo per index. A ClassInfo reads and writes
 * public fields and bean properties of an object through typed getters and setters. Each member is
 * addressed by one index in which constants come first. Failed reads and writes print a message
 * and fall back to defaults instead of throwing.
 */
package com.mathworks.jmi.bean;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.jmi.Host;
import com.mathworks.jmi.types.MLArrayRef;
import java.awt.Color;
import java.awt.Rectangle;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ClassInfoServerTest {
    /** Public fields and bean properties of every storage type. */
    public static class Sample {
        public static final int K = 7;
        public final String NAME = "n";
        public boolean zb; public byte zy; public char zc; public short zs; public int zi;
        public long zl; public float zf; public double zd; public Object zo;
        private boolean pb; private byte py; private char pc; private short ps; private int pi;
        private long pl; private float pf; private double pd; private Object po;
        public boolean isPb() { return pb; } public void setPb(boolean v) { pb = v; }
        public byte getPy() { return py; } public void setPy(byte v) { py = v; }
        public char getPc() { return pc; } public void setPc(char v) { pc = v; }
        public short getPs() { return ps; } public void setPs(short v) { ps = v; }
        public int getPi() { return pi; } public void setPi(int v) { pi = v; }
        public long getPl() { return pl; } public void setPl(long v) { pl = v; }
        public float getPf() { return pf; } public void setPf(float v) { pf = v; }
        public double getPd() { return pd; } public void setPd(double v) { pd = v; }
        public Object getPo() { return po; } public void setPo(Object v) { po = v; }
        public int getRo() { return 3; }
        String fields() { return zb + " " + zy + " " + zc + " " + zs + " " + zi + " " + zl + " " + zf + " " + zd + " " + zo; }
        String properties() { return pb + " " + py + " " + pc + " " + ps + " " + pi + " " + pl + " " + pf + " " + pd + " " + po; }
    }

    @BeforeAll
    static void host() {
        Host.start();
    }

    /** The single index ClassInfo's getters and setters take for a field or property. */
    static int index(ClassInfo ci, String name) {
        int i = Arrays.asList(ci.fieldNames).indexOf(name);
        assertTrue(i >= 0, name);
        return ci.constantNames.length + i;
    }

    @Test
    void serverGivesStableIndicesFromOne() {
        // The array order is the server's fixed numbering, so byte is 1, int 5, double 8, String 9
        // and double[] 13.
        Class<?>[] fixed = { byte.class, boolean.class, char.class, short.class, int.class, long.class,
                             float.class, double.class, String.class, Color.class, java.awt.Point.class,
                             Rectangle.class, double[].class, double[][].class, String[].class,
                             MLArrayRef.class };
        for (int i = 0; i < fixed.length; i++) {
            assertEquals(i + 1, ClassInfoServer.getClassIndex(fixed[i]), fixed[i].getName());
            assertSame(fixed[i], ClassInfoServer.getClass(i + 1));
        }
        assertEquals("java/lang/String", ClassInfoServer.getClassName(9));
        assertTrue(ClassInfoServer.isClassArray(13));
        assertFalse(ClassInfoServer.isClassArray(9));

        // A local class is unknown until addClass gives it an index past the fixed ones; adding it
        // again returns the same index.
        class Fresh { }
        assertEquals(ClassInfoServer.INVALID_TYPE, ClassInfoServer.getClassIndex(Fresh.class));
        int fresh = ClassInfoServer.addClass(Fresh.class);
        assertTrue(fresh > fixed.length);
        assertEquals(fresh, ClassInfoServer.addClass(Fresh.class));
        assertEquals(fresh, ClassInfoServer.getClassIndex(Fresh.class));

        // Index 0 and negative indices find nothing, since numbering starts at 1.
        assertNull(ClassInfoServer.getClass(0));
        assertNull(ClassInfoServer.getClassName(-1));
        assertNull(ClassInfoServer.getClassInfo(-1));
        assertFalse(ClassInfoServer.isClassArray(-1));
        // getClassInfo builds the info once and hands back the same object on later calls.
        ClassInfo ci = ClassInfoServer.getClassInfo(9);
        assertEquals("java.lang.String", ci.name);
        assertSame(ci, ClassInfoServer.getClassInfo(9));
    }

    @Test
    void everyTypedGetAndSetReachesItsFieldOrProperty() {
        Sample s = new Sample();
        ClassInfo ci = ClassInfoServer.getClassInfo(ClassInfoServer.addClass(Sample.class));

        // Both the static final K and the final instance field NAME count as constants; they are
        // addressed by their position in constantNames.
        assertEquals(java.util.Set.of("K", "NAME"), java.util.Set.of(ci.constantNames));
        assertEquals(7, ci.getIntField(s, Arrays.asList(ci.constantNames).indexOf("K")));
        assertEquals("n", ci.getObjectField(s, Arrays.asList(ci.constantNames).indexOf("NAME")));
        // fieldTypes holds server indices: 5 for int and 8 for double.
        assertEquals(5, ci.fieldTypes[Arrays.asList(ci.fieldNames).indexOf("zi")]);
        assertEquals(8, ci.fieldTypes[Arrays.asList(ci.fieldNames).indexOf("pd")]);
        assertEquals(Object.class, ClassInfoServer.getClass(ci.fieldTypes[Arrays.asList(ci.fieldNames).indexOf("po")]));

        // The same writes and reads run over the z fields and the p properties. fields() and
        // properties() then show that each typed call reached the right storage.
        for (String p : new String[] { "z", "p" }) {
            ci.setBooleanField(s, index(ci, p + "b"), true);
            ci.setByteField(s, index(ci, p + "y"), (byte) 2);
            ci.setCharField(s, index(ci, p + "c"), 'c');
            ci.setShortField(s, index(ci, p + "s"), (short) 4);
            ci.setIntField(s, index(ci, p + "i"), 5);
            ci.setLongField(s, index(ci, p + "l"), 6L);
            ci.setFloatField(s, index(ci, p + "f"), 7.5f);
            ci.setDoubleField(s, index(ci, p + "d"), 8.5);
            ci.setObjectField(s, index(ci, p + "o"), p);
            assertTrue(ci.getBooleanField(s, index(ci, p + "b")));
            assertEquals(2, ci.getByteField(s, index(ci, p + "y")));
            assertEquals('c', ci.getCharField(s, index(ci, p + "c")));
            assertEquals(4, ci.getShortField(s, index(ci, p + "s")));
            assertEquals(5, ci.getIntField(s, index(ci, p + "i")));
            assertEquals(6L, ci.getLongField(s, index(ci, p + "l")));
            assertEquals(7.5f, ci.getFloatField(s, index(ci, p + "f")));
            assertEquals(8.5, ci.getDoubleField(s, index(ci, p + "d")));
            assertEquals(p, ci.getObjectField(s, index(ci, p + "o")));
        }
        assertEquals("true 2 c 4 5 6 7.5 8.5 z", s.fields());
        assertEquals("true 2 c 4 5 6 7.5 8.5 p", s.properties());
    }

    @Test
    void failuresArePrintedAndGiveDefaults() {
        Sample s = new Sample();
        s.setPi(15);
        s.setPd(2.5);
        ClassInfo ci = ClassInfoServer.getClassInfo(ClassInfoServer.addClass(Sample.class));
        // An int property widens when read as double or float, but a double property or an Object
        // field read as int prints a failure and gives 0.
        assertEquals(15.0, ci.getDoubleField(s, index(ci, "pi")), "any numeric property reads as double");
        assertEquals(15.0f, ci.getFloatField(s, index(ci, "pi")));
        assertEquals(0, ci.getIntField(s, index(ci, "pd")), "a double property does not read as int");
        assertEquals(0, ci.getIntField(s, index(ci, "zo")), "an Object field does not read as int");
        // A write to the constant K is refused, and K stays 7.
        ci.setIntField(s, Arrays.asList(ci.constantNames).indexOf("K"), 9);
        assertEquals(7, Sample.K);
        // ro has no setter, so the write leaves its getter's value of 3.
        ci.setIntField(s, index(ci, "ro"), 4);
        assertEquals(3, ci.getIntField(s, index(ci, "ro")), "a read-only property is left as it is");

        // For an array class, arrayType is the server index of the element type (int[] for
        // int[][]), and no field names are gathered.
        ClassInfo array = new ClassInfo(int[][].class);
        assertTrue(array.isArray);
        assertEquals(ClassInfoServer.getClassIndex(int[].class), array.arrayType);
        assertNull(array.fieldNames);
    }
}
