package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpaqueJavaInterfaceTest {
    @TempDir Path tmp;

    public interface J { }
    public interface I extends J { }
    /**
     * Two public constructors, two public overloads of m and one package-private method; the
     * counts asserted below depend on exactly these.
     */
    public static class Base implements I {
        public int shared;
        public static final String K = "k";
        public String[] names;
        public Base() { }
        public Base(int a, String b) { }
        public void m() { }
        public long m(double[] d, boolean z) { return 0; }
        void hidden() { }
    }
    /**
     * Mid's char shared hides Base's int shared, so Leaf has two public fields of that name.
     */
    public static class Mid extends Base { public char shared; }
    public static class Leaf extends Mid implements Serializable { }
    /**
     * Integer.parseInt throws on "boom" during static initialization, so the first lookup that
     * initializes Boom fails.
     */
    public static class Boom { static final int X = Integer.parseInt("boom"); }

    static final String PACKAGE = "com/mathworks/jmi/OpaqueJavaInterfaceTest$";

    @Test
    void introspectsOwnClassThroughSlashNames() {
        assertSame(Leaf.class, OpaqueJavaInterface.findClass(PACKAGE + "Leaf"));
        // A null name gives the constructors' descriptors: () and (int, String) become "()V" and
        // "(ILjava/lang/String;)V".
        assertArrayEquals(new String[] { "()V", "(ILjava/lang/String;)V" },
                sorted(OpaqueJavaInterface.getMethodSignatures(PACKAGE + "Base", null)));
        // Leaf inherits both overloads; double[] and boolean map to [D and Z, the long return to
        // J.
        assertArrayEquals(new String[] { "()V", "([DZ)J" }, sorted(OpaqueJavaInterface.getMethodSignatures(PACKAGE + "Leaf", "m")));
        assertEquals("com/mathworks/jmi/OpaqueJavaInterfaceTest$Leaf", OpaqueJavaInterface.getObjectClassname(new Leaf()));
    }

    /**
     * Sorts in place and returns the same array, since the helpers' order follows reflection and
     * is not fixed.
     */
    static String[] sorted(String[] s) {
        java.util.Arrays.sort(s);
        return s;
    }

    @Test
    void methodQueries() {
        String base = PACKAGE + "Base";
        assertTrue(OpaqueJavaInterface.doesMethodExist(base, "m"));
        // Only public methods count, so the package-private hidden is not found; an unknown class
        // gives false, not an exception.
        assertFalse(OpaqueJavaInterface.doesMethodExist(base, "hidden"));
        assertFalse(OpaqueJavaInterface.doesMethodExist("no/such/Clazz", "m"));

        String[] ms = OpaqueJavaInterface.getMethodsName(base, "m");
        assertEquals(2, ms.length);
        assertTrue(List.of(ms).contains("public void com.mathworks.jmi.OpaqueJavaInterfaceTest$Base.m()"), List.of(ms).toString());
        assertNull(OpaqueJavaInterface.getMethodsName(base, "hidden"));

        String[] all = OpaqueJavaInterface.getMethodDescriptions(base);
        // Both constructors come first, then every public method Base has, including those
        // inherited from Object.
        assertEquals(2 + Base.class.getMethods().length, all.length);
        assertTrue(all[0].startsWith("public " + Base.class.getName() + "(") && all[1].startsWith("public " + Base.class.getName() + "("),
                "constructors first");
        assertNull(OpaqueJavaInterface.getMethodDescriptions("no/such/Clazz"));
    }

    @Test
    void fieldQueriesAndSignatures() {
        String leaf = PACKAGE + "Leaf";
        assertTrue(OpaqueJavaInterface.doesFieldExist(leaf, "K"));
        assertFalse(OpaqueJavaInterface.doesFieldExist(leaf, "nope"));
        String[] names = OpaqueJavaInterface.getFieldNames(leaf);
        // Leaf's public fields are K, names and both shared fields: three distinct names but four
        // descriptions.
        assertEquals(List.of("K", "names", "shared"), List.of(sorted(names)), "a hidden field is named once");
        assertEquals(4, OpaqueJavaInterface.getFieldDescriptions(leaf).length);
        assertEquals("public char com.mathworks.jmi.OpaqueJavaInterfaceTest$Mid.shared",
                OpaqueJavaInterface.getFieldsName(leaf, "shared"), "the nearest declaration first");
        assertNull(OpaqueJavaInterface.getFieldsName(leaf, "nope"));

        // The nearest shared is Mid's char, so its descriptor is C.
        assertEquals("C", OpaqueJavaInterface.getFieldSignature(leaf, "shared"));
        assertEquals("[Ljava/lang/String;", OpaqueJavaInterface.getFieldSignature(leaf, "names"));
        assertNull(OpaqueJavaInterface.getFieldSignature(leaf, "nope"));
        // An array name is already a descriptor and passes through; a plain slash name is wrapped
        // as L...;.
        assertEquals("[[I", OpaqueJavaInterface.getSignatureOfClassname("[[I"));
        assertEquals("Ljava/util/List;", OpaqueJavaInterface.getSignatureOfClassname("java/util/List"));
        assertEquals("[Ljava/lang/Object;", OpaqueJavaInterface.getSignatureOfObjectClass(new Object[0]));
        assertNull(OpaqueJavaInterface.getSignatureOfObjectClass(null));
        StringBuilder prims = new StringBuilder();
        for (Class<?> c : new Class<?>[] { void.class, boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class })
            prims.append(OpaqueJavaInterface.getSignatureOfClass(c));
        // One letter per type in the loop's order: void V, boolean Z, byte B, char C, short S, int
        // I, long J, float F, double D.
        assertEquals("VZBCSIJFD", prims.toString());
    }

    @Test
    void findClassSearchesRegisteredLoadersThenReloadablePathAndCachesMisses() throws Exception {
        Path reg = Dyn.compile(tmp.resolve("reg"), "ojireg.R", "package ojireg; public class R { }",
                "ojireg.R2", "package ojireg; public class R2 { }");
        assertNull(OpaqueJavaInterface.findClass("ojireg/R"));
        URLClassLoader registered = new URLClassLoader(new URL[] { reg.toUri().toURL() }, null);
        OpaqueJavaInterface.registerClassLoader(registered);
        // The dot form finds the miss cached for the slash form above, so registering a loader
        // does not bring R back; R2, never looked up, reaches the registered loader.
        assertNull(OpaqueJavaInterface.findClass("ojireg.R"), "a miss stays cached");
        assertSame(registered, OpaqueJavaInterface.findClass("ojireg/R2").getClassLoader());

        Path dyn = Dyn.compile(tmp.resolve("dyn"), "ojidyn.D", "package ojidyn; public class D { }",
                "ojidyn.E", "package ojidyn; public class E { }");
        ClassLoaderManager mgr = ClassLoaderManager.getClassLoaderManager();
        try {
            mgr.setClassPath(new String[] { dyn.toString() });
            ClassLoaderManager.load();
            // With reloading off the reloadable path is not searched, and D's miss cached here
            // outlasts turning reloading on.
            assertNull(OpaqueJavaInterface.findClass("ojidyn.D"), "reloading is off");
            OpaqueJavaInterface.enableClassReloading(true);
            // E, first asked after reloading is on, is the very class ClassLoaderManager returns.
            Class<?> e = OpaqueJavaInterface.findClass("ojidyn/E");
            assertSame(ClassLoaderManager.findClass("ojidyn.E"), e);
            assertTrue(ClassLoaderManager.isReloadable(e));
            assertSame(e, OpaqueJavaInterface.findClass("ojidyn.E"));
            assertNull(OpaqueJavaInterface.findClass("ojidyn.D"), "the earlier miss is still cached");
        } finally {
            OpaqueJavaInterface.enableClassReloading(false);
            mgr.setClassPath(null);
            ClassLoaderManager.load();
        }

        String boom = "com.mathworks.jmi.OpaqueJavaInterfaceTest$Boom";
        // The first lookup lets the initializer error through; the second finds the cached miss.
        assertThrows(ExceptionInInitializerError.class, () -> OpaqueJavaInterface.findClass(boom));
        assertNull(OpaqueJavaInterface.findClass(boom), "a failed initializer is cached as a miss");
    }

    @Test
    void arrayDimensionsAndEquality() {
        // An int[5][2] reports {5, 1}: the outer length, then 1; a non-array gives null.
        assertArrayEquals(new int[] { 5, 1 }, OpaqueJavaInterface.getArrayDimensions(new int[5][2]));
        assertNull(OpaqueJavaInterface.getArrayDimensions("x"));

        assertTrue(OpaqueJavaInterface.isEqual(null, null));
        assertFalse(OpaqueJavaInterface.isEqual(null, "a"));
        // Arrays compare element by element, nested primitive arrays by content.
        assertTrue(OpaqueJavaInterface.isEqual(new Object[] { "a", new int[] { 1, 2 } }, new Object[] { "a", new int[] { 1, 2 } }));
        assertFalse(OpaqueJavaInterface.isEqual(new Object[] { "a", new int[] { 1, 2 } }, new Object[] { "a", new int[] { 1, 3 } }));
        // Object[] and Integer[] are related array classes, so equal elements match; int[] against
        // long[], differing lengths, array against non-array and "1" against 1 do not.
        assertTrue(OpaqueJavaInterface.isEqual(new Object[] { 1, 2 }, new Integer[] { 1, 2 }), "related array classes");
        assertFalse(OpaqueJavaInterface.isEqual(new int[] { 1 }, new long[] { 1 }));
        assertFalse(OpaqueJavaInterface.isEqual(new int[] { 1 }, new int[] { 1, 2 }));
        assertFalse(OpaqueJavaInterface.isEqual(new Object(), new Object[0]));
        assertFalse(OpaqueJavaInterface.isEqual(new Object[0], new Object()));
        assertFalse(OpaqueJavaInterface.isEqual("1", 1));
    }

    @Test
    void serializeRoundTripsAndReportsErrors() throws Exception {
        ArrayList<Object> list = new ArrayList<>(List.of("a", 2, new int[] { 3 }));
        // Slot 0 holds the result and slot 1 an error message; in each case here exactly one is
        // set.
        Object[] ser = OpaqueJavaInterface.serializeObject(list);
        assertNull(ser[1]);
        Object[] back = OpaqueJavaInterface.unserializeObject((byte[]) ser[0]);
        assertNull(back[1]);
        assertTrue(OpaqueJavaInterface.isEqual(list.toArray(), ((ArrayList<?>) back[0]).toArray()));

        Object plain = new Object() { public String toString() { return "plain"; } };
        // A class that is not Serializable is refused up front, with a message built from its
        // toString.
        assertArrayEquals(new Object[] { null, "plain is not serializable" }, OpaqueJavaInterface.serializeObject(plain));
        List<Object> bad = new ArrayList<>(List.of(plain));
        // ArrayList is Serializable, so writing starts and fails on the element; the message holds
        // the list's toString and the NotSerializableException.
        Object[] badSer = OpaqueJavaInterface.serializeObject(bad);
        assertNull(badSer[0]);
        assertTrue(((String) badSer[1]).startsWith("Could not serialize object: [plain]\njava.io.NotSerializableException"),
                (String) badSer[1]);
        // Four bytes that are no stream header give StreamCorruptedException, reported with a
        // trailing newline.
        Object[] garbage = OpaqueJavaInterface.unserializeObject(new byte[] { 1, 2, 3, 4 });
        assertNull(garbage[0]);
        assertEquals("Could not deserialize object: java.io.StreamCorruptedException: invalid stream header: 01020304\n", garbage[1]);
    }

    @Test
    void unserializeResolvesClassesOnlyTheDynamicPathHolds() throws Exception {
        Path dyn = Dyn.compile(tmp.resolve("ser"), "ojiser.S",
                "package ojiser; public class S implements java.io.Serializable { public int x = 1; }");
        ClassLoaderManager mgr = ClassLoaderManager.getClassLoaderManager();
        try {
            mgr.setClassPath(new String[] { dyn.toString() });
            ClassLoaderManager.load();
            // S exists only on the reloadable path, so deserializing must resolve it through
            // ClassLoaderManager, giving the same Class object.
            Class<?> s = ClassLoaderManager.findClass("ojiser.S");
            Object o = s.getConstructor().newInstance();
            s.getField("x").setInt(o, 42);
            Object[] back = OpaqueJavaInterface.unserializeObject((byte[]) OpaqueJavaInterface.serializeObject(o)[0]);
            assertNull(back[1]);
            assertSame(s, back[0].getClass());
            assertEquals(42, s.getField("x").getInt(back[0]));

            // The bytes are taken before the path is cleared; afterwards S cannot be resolved and
            // the ClassNotFoundException goes to slot 1.
            byte[] bytes = (byte[]) OpaqueJavaInterface.serializeObject(o)[0];
            mgr.setClassPath(null);
            ClassLoaderManager.load();
            assertTrue(((String) OpaqueJavaInterface.unserializeObject(bytes)[1]).contains("ClassNotFoundException: ojiser.S"));
        } finally {
            mgr.setClassPath(null);
            ClassLoaderManager.load();
        }
    }

    @Test
    void typeRelations() {
        Leaf leaf = new Leaf();
        // J is reached through I, so instance checks follow interfaces transitively; the array
        // target uses dots inside the descriptor.
        assertTrue(OpaqueJavaInterface.isObjectInstanceOfClass(leaf, PACKAGE + "J"));
        assertTrue(OpaqueJavaInterface.isObjectInstanceOfClass(new Leaf[0], "[Lcom.mathworks.jmi.OpaqueJavaInterfaceTest$Base;"));
        assertFalse(OpaqueJavaInterface.isObjectInstanceOfClass(leaf, "no/such/Clazz"));

        assertTrue(OpaqueJavaInterface.doesClassImplementInterface(Base.class, PACKAGE + "I"));
        assertFalse(OpaqueJavaInterface.doesClassImplementInterface(Base.class, PACKAGE + "J"), "direct interfaces only");
        assertFalse(OpaqueJavaInterface.doesClassImplementInterface(Mid.class, PACKAGE + "I"));

        // Distance counts superclass steps: Leaf to Mid is 1; Leaf, Mid, Base, Object makes 3.
        assertEquals(0, OpaqueJavaInterface.getClassDistance(leaf, PACKAGE + "Leaf"));
        assertEquals(1, OpaqueJavaInterface.getClassDistance(leaf, PACKAGE + "Mid"));
        assertEquals(3, OpaqueJavaInterface.getClassDistance(leaf, "java/lang/Object"));
        assertEquals(0, OpaqueJavaInterface.getClassDistance(new Base(), PACKAGE + "I"), "at the implementing class's level");
        assertEquals(2, OpaqueJavaInterface.getClassDistance(leaf, PACKAGE + "I"));
        assertEquals(3, OpaqueJavaInterface.getClassDistance(leaf, PACKAGE + "J"));
        // Arrays of equal depth compare element types, so Leaf[] to Base[] is 2; differing depth
        // or unrelated classes give -1.
        assertEquals(2, OpaqueJavaInterface.getClassDistance(new Leaf[0], "[L" + PACKAGE + "Base;"));
        assertEquals(-1, OpaqueJavaInterface.getClassDistance(new Leaf[0], "java/lang/Object"), "array depth differs");
        assertEquals(-1, OpaqueJavaInterface.getClassDistance("x", PACKAGE + "Base"));

        // Superclass first, then directly declared interfaces, in dot form; an interface lists its
        // super-interfaces, and an unknown class gives an empty array.
        assertArrayEquals(new String[] { "com.mathworks.jmi.OpaqueJavaInterfaceTest$Mid", "java.io.Serializable" },
                OpaqueJavaInterface.getBaseClassAndInterfaces(PACKAGE + "Leaf"));
        assertArrayEquals(new String[] { "com.mathworks.jmi.OpaqueJavaInterfaceTest$J" },
                OpaqueJavaInterface.getBaseClassAndInterfaces(PACKAGE + "I"));
        assertArrayEquals(new String[0], OpaqueJavaInterface.getBaseClassAndInterfaces("no/such/Clazz"));
    }

    @Test
    void exceptionMessages() {
        assertEquals("Undefined function 'f'.", OpaqueJavaInterface.getExceptionMessage(new MatlabErrorException("Undefined function 'f'.")));
        String msg = OpaqueJavaInterface.getExceptionMessage(new IllegalStateException("boom"));
        // Other exceptions get a header and their stack trace, which names this method; the final
        // newline is trimmed.
        assertTrue(msg.startsWith("Java exception occurred: \njava.lang.IllegalStateException: boom\n\tat "), msg);
        assertTrue(msg.contains("exceptionMessages"), msg);
        assertFalse(msg.endsWith("\n"));
    }

    @Test
    void mainRunsToItsEnd() throws Exception {
        String out = Dyn.out(() -> OpaqueJavaInterface.main(new String[0]));
        assertTrue(out.startsWith("String classname: java/lang/String\nColor classname: java/awt/Color\n"
                + "method existence: truetruetruefalse\n"), out);
        assertTrue(out.contains("TestClass constructors\n"), out);
        assertTrue(out.contains("Java exception occurred: \njava.lang.ArrayIndexOutOfBoundsException"), out);
    }
}
