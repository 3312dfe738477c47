/*
 * Exercises the shared ClassLoaderManager by compiling small classes in package dyn into temporary
 * folders and jars, putting them on the manager's dynamic class path, calling load() to build a
 * fresh loader, and checking which class, loader, resource or message comes back. Most tests run
 * in the default URL-loader mode; the others call debugSetDoUseURLClassLoader(false) so the
 * manager uses CustomClassLoader instead. The manager is static state shared by all tests, so
 * restore() resets every setting and reloads after each one. The native-library test is ordered
 * last because the lock it creates cannot be cleared.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClassLoaderManagerTest {
    /**
     * The %s is filled with the text v() returns, so two compilations of dyn.A with different
     * values tell the old class from the new one.
     */
    static final String A = "package dyn; public class A { public static String v() { return \"%s\"; } }";
    static final String B = "package dyn; public class B { public static String v() { return \"b\"; } }";
    /**
     * Tests give N the name of an empty file with the mapped library name, so loadLibrary fails
     * and its error message shows which path the loader resolved.
     */
    static final String N = "package dyn; public class N { public static void load(String n) { System.loadLibrary(n); } }";

    @TempDir Path tmp;
    final ClassLoaderManager mgr = ClassLoaderManager.getClassLoaderManager();

    @AfterEach
    void restore() {
        // Settings are reset before load() so the rebuilt loader starts in URL mode, silent, not
        // recording, with no dynamic path.
        mgr.debugSetDoUseURLClassLoader(true);
        mgr.setVerbose(ClassLoaderManager.VERBOSE_0);
        mgr.debugSetDoRecordClassCache(false);
        mgr.setClassPath(null);
        ClassLoaderManager.load();
    }

    /**
     * Compiles the name/source pairs into tmp/name; calling it again with the same name replaces
     * an earlier version, as the reload test does with dyn.A.
     */
    Path dir(String name, String... nameAndSource) throws Exception {
        return Dyn.compile(tmp.resolve(name), nameAndSource);
    }

    /**
     * Packs dyn.B plus the resource dyn/j.txt into b.jar, so classes and resources are also found
     * inside an archive.
     */
    Path jarB() throws Exception {
        Path d = dir("bsrc", "dyn.B", B);
        Files.writeString(d.resolve("dyn/j.txt"), "from jar");
        return Dyn.jar(tmp.resolve("b.jar"), d);
    }

    /**
     * The dyn classes are not visible when this test compiles, so their static v() is called
     * through reflection.
     */
    static Object v(Class<?> c) throws Exception {
        return c.getMethod("v").invoke(null);
    }

    @Test
    void urlModeLoadsClassesFromFoldersAndJars() throws Exception {
        String[] path = { dir("a", "dyn.A", String.format(A, "a1")).toString(), jarB().toString() };
        mgr.setClassPath(path);
        // load() returns null on success and a message when it refuses; getClassPath hands back
        // the very array that was set.
        assertNull(ClassLoaderManager.load());
        assertSame(path, mgr.getClassPath());
        Class<?> a = ClassLoaderManager.findClass("dyn.A");
        Class<?> b = mgr.loadClass("dyn.B");
        assertEquals("a1", v(a));
        assertEquals("b", v(b));
        assertSame(a.getClassLoader(), b.getClassLoader());
        assertTrue(ClassLoaderManager.isReloadable(a));
    }

    @Test
    void urlModeReloadReplacesClassesAndNullPathFallsBackToForName() throws Exception {
        Path a = dir("a", "dyn.A", String.format(A, "old"));
        // A URI string such as file:/... is accepted as a path entry as well as a plain folder
        // path.
        mgr.setClassPath(new String[] { a.toUri().toString() });
        ClassLoaderManager.load();
        Class<?> before = ClassLoaderManager.findClass("dyn.A");
        dir("a", "dyn.A", String.format(A, "new"));
        assertSame(before, ClassLoaderManager.findClass("dyn.A"), "no reload before load()");
        assertNull(ClassLoaderManager.load());
        Class<?> after = ClassLoaderManager.findClass("dyn.A");
        assertNotSame(before, after);
        assertEquals("new", v(after));

        mgr.setClassPath(null);
        assertNull(ClassLoaderManager.load());
        assertNull(mgr.getClassPath());
        // With no dynamic path, findClass falls back to the normal lookup, so dyn.A is gone but
        // String is still found and is not reloadable.
        assertThrows(ClassNotFoundException.class, () -> ClassLoaderManager.findClass("dyn.A"));
        assertSame(String.class, ClassLoaderManager.findClass("java.lang.String"));
        assertFalse(ClassLoaderManager.isReloadable(String.class));
        assertFalse(ClassLoaderManager.isReloadable(getClass()));
        assertFalse(ClassLoaderManager.isReloadable(null));
    }

    @Test
    void verboseLevelsTraceLoadingAndLookups() throws Exception {
        Path a = dir("a", "dyn.A", String.format(A, "x"));
        mgr.setClassPath(new String[] { a.toString() });
        mgr.setVerbose(ClassLoaderManager.VERBOSE_1);
        String loadOut = Dyn.out(ClassLoaderManager::load);
        assertTrue(loadOut.contains("Loading following class path(s) from local file system:"), loadOut);
        // At level 1 each entry is printed as a file URL with a trailing slash, e.g. "*
        // file:/tmp/x/a/".
        assertTrue(loadOut.contains("* file:" + a + "/"), loadOut);
        assertEquals("", Dyn.out(() -> ClassLoaderManager.findClass("dyn.A")), "level 1 does not trace lookups");

        mgr.setVerbose(ClassLoaderManager.VERBOSE_2);   // reaches the loader built at level 1
        String findOut = Dyn.out(() -> assertThrows(ClassNotFoundException.class, () -> ClassLoaderManager.findClass("dyn.Missing")));
        assertTrue(findOut.contains("Searching for class in file system: dyn.Missing"), findOut);

        mgr.setVerbose(ClassLoaderManager.VERBOSE_0);
        assertEquals("", Dyn.out(() -> {
            ClassLoaderManager.load();
            ClassLoaderManager.findClass("dyn.A");
        }));
    }

    @Test
    void classCacheRecordsClassesDefinedWhileRecording() throws Exception {
        mgr.setClassPath(new String[] { dir("a", "dyn.A", String.format(A, "x")).toString(), jarB().toString() });
        mgr.debugSetDoRecordClassCache(true);
        // debugGetClassCache stays null until a class is defined while recording; the cache maps
        // each Class to its name.
        ClassLoaderManager.load();   // the flag is handed to the new loader
        assertNull(mgr.debugGetClassCache());
        Class<?> a = ClassLoaderManager.findClass("dyn.A");
        Hashtable<?, ?> cache = mgr.debugGetClassCache();
        assertEquals("dyn.A", cache.get(a));
        mgr.debugSetDoRecordClassCache(false);   // and reaches the current loader
        ClassLoaderManager.findClass("dyn.B");
        // dyn.B was defined after recording stopped, so the cache still holds only dyn.A.
        assertEquals(1, cache.size());

        // A loader built with recording off still starts recording when the flag is set later, and
        // its cache gets dyn.B.
        ClassLoaderManager.load();
        mgr.debugSetDoRecordClassCache(true);
        Class<?> b = ClassLoaderManager.findClass("dyn.B");
        assertEquals("dyn.B", mgr.debugGetClassCache().get(b));
    }

    @Test
    void otherModeSplitsEntriesAndLoadsClassesAndResources() throws Exception {
        mgr.debugSetDoUseURLClassLoader(false);
        Path a = dir("a", "dyn.A", String.format(A, "old-mode"));
        Files.writeString(a.resolve("dyn/r.txt"), "from dir");
        String http = "http://127.0.0.1:1/none/";
        mgr.setClassPath(new String[] { http, a.toString(), jarB().toString() });
        // Local entries keep their order and come first, URL entries go last: [http, a, b.jar]
        // becomes [a, b.jar, http].
        assertArrayEquals(new String[] { a.toString(), tmp.resolve("b.jar").toString(), http }, mgr.getClassPath());
        assertNull(ClassLoaderManager.load());

        Class<?> ca = ClassLoaderManager.findClass("dyn.A");
        Class<?> cb = ClassLoaderManager.findClass("dyn.B");
        assertEquals("old-mode", v(ca));
        assertEquals("b", v(cb));
        ClassLoader loader = ca.getClassLoader();
        assertSame(mgr.getCustomClassLoader(), loader);
        assertSame(loader, cb.getClassLoader());
        assertTrue(ClassLoaderManager.isReloadable(ca));

        // Counts this process's open file descriptors through /proc, which exists on Linux, to
        // show the archive opened for a missing resource is closed again.
        int fds = new File("/proc/self/fd").list().length;
        assertNull(loader.getResourceAsStream("dyn/none.txt"));
        assertEquals(fds, new File("/proc/self/fd").list().length, "a jar without the resource is closed again");
        try (InputStream in = loader.getResourceAsStream("dyn/r.txt")) {
            assertEquals("from dir", new String(in.readAllBytes()));
        }
        try (InputStream in = loader.getResourceAsStream("dyn/j.txt")) {
            assertEquals("from jar", new String(in.readAllBytes()));
        }
        // getResource ends in findResource, which gives a file: URL for a folder hit and a
        // jar:file:...!/entry URL for an archive hit.
        URL dirUrl = loader.getResource("dyn/r.txt");
        URL jarUrl = loader.getResource("dyn/j.txt");
        assertEquals(a.resolve("dyn/r.txt").toFile(), new File(dirUrl.toURI()));
        assertEquals("jar:file:" + tmp.resolve("b.jar") + "!/dyn/j.txt", jarUrl.toString());
        assertNull(loader.getResource("dyn/none.txt"));
    }

    @Test
    void otherModeSplitRulesAndReplacedLoader() throws Exception {
        mgr.debugSetDoUseURLClassLoader(false);
        Path a = dir("a", "dyn.A", String.format(A, "x"));
        mgr.setClassPath(new String[] { "ftp://h/b/", a.toString(), "http://[bad/", "https://h/c/", "http://h/a/" });
        assertArrayEquals(new String[] { a.toString(), "https://h/c/", "ftp://h/b/", "http://h/a/" }, mgr.getClassPath(),
                "only http: and ftp: are URLs; a malformed one is dropped");
        mgr.setClassPath(null);
        assertNull(mgr.getClassPath());

        mgr.setClassPath(new String[] { a.toString(), jarB().toString() });
        ClassLoaderManager.load();
        Class<?> first = ClassLoaderManager.findClass("dyn.A");
        ClassLoader old = first.getClassLoader();
        assertNull(ClassLoaderManager.load());
        assertNotSame(first, ClassLoaderManager.findClass("dyn.A"));
        // load() marks the old loader invalid, so its findClass throws even for dyn.B, which is on
        // its path.
        assertThrows(ClassNotFoundException.class, () -> old.loadClass("dyn.B"), "a replaced loader defines no more classes");
        // ClassLoader.loadClass checks classes this loader already defined before calling
        // findClass, so dyn.A is still returned.
        assertSame(first, old.loadClass("dyn.A"), "but keeps those it defined");
    }

    @Test
    @Order(Integer.MAX_VALUE)   // the lock is permanent for this mode
    void otherModeNativeLibraryLocksLoaderAndLoadRefuses() throws Exception {
        mgr.debugSetDoUseURLClassLoader(false);
        Path libDir = Files.createDirectories(tmp.resolve("lib"));
        Path lib = Files.createFile(libDir.resolve(System.mapLibraryName("jmiclmtest")));
        mgr.setClassPath(new String[] { dir("n", "dyn.N", N).toString() });
        assertNull(ClassLoaderManager.load());
        Class<?> n = ClassLoaderManager.findClass("dyn.N");
        mgr.addDirToNativeLibraryPath(libDir.toString());   // reaches the existing loader

        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> n.getMethod("load", String.class).invoke(null, "jmiclmtest"));
        assertTrue(e.getCause().getMessage().contains(lib.toString()), "found on the added dir: " + e.getCause());

        // After findLibrary finds a library the loader is locked; load() keeps it and returns this
        // message with one "*path" line per library.
        String msg = ClassLoaderManager.load();
        assertEquals("One or more java native libraries are loaded. Clearing java not permitted.\n"
                + "Please move any packages on the dynamic java path that use:\n*" + lib + "\n\nonto the static java path", msg);
        assertSame(n, ClassLoaderManager.findClass("dyn.N"), "the locked loader stays");
    }

    @Test
    void standaloneLoadersUseTheirOwnClassAndLibraryPaths() throws Exception {
        Path a = dir("a", "dyn.A", String.format(A, "s"), "dyn.N", N);
        Path jar = jarB();
        Path libDir = Files.createDirectories(tmp.resolve("lib"));
        Path lib = Files.createFile(libDir.resolve(System.mapLibraryName("jmisatest")));
        String sep = File.pathSeparator;

        // The class path is one string joined by File.pathSeparator; the library search passes
        // over the missing nolib folder and finds the file in libDir.
        URLClassLoader s = (URLClassLoader) ClassLoaderManager.getStandaloneClassLoader(
                a + sep + tmp.resolve("none") + sep + jar, tmp.resolve("nolib") + sep + libDir, null);
        assertEquals(2, s.getURLs().length, "missing entries are skipped");
        assertEquals("s", v(s.loadClass("dyn.A")));
        assertEquals("b", v(s.loadClass("dyn.B")));
        // A null parent makes the system loader the parent, so the test's own class resolves to
        // the already loaded one.
        assertSame(getClass(), s.loadClass(getClass().getName()), "a null parent means the system loader");
        Throwable t = assertThrows(InvocationTargetException.class,
                () -> s.loadClass("dyn.N").getMethod("load", String.class).invoke(null, "jmisatest")).getCause();
        assertTrue(t.getMessage().contains(lib.toFile().getCanonicalPath()), t.toString());

        // The parent has no parent of its own and only the jar, so dyn.B comes from it while dyn.A
        // must come from s2.
        URLClassLoader parent = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null);
        ClassLoader s2 = ClassLoaderManager.getStandaloneClassLoader(new String[] { a.toString() },
                new String[] { libDir.toString() }, parent);
        assertSame(parent, s2.loadClass("dyn.B").getClassLoader());
        assertSame(s2, s2.loadClass("dyn.A").getClassLoader());
        t = assertThrows(InvocationTargetException.class,
                () -> s2.loadClass("dyn.N").getMethod("load", String.class).invoke(null, "jmisatest")).getCause();
        assertTrue(t.getMessage().contains(lib.toFile().getCanonicalPath()), t.toString());
    }
}
