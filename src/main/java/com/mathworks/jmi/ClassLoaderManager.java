package com.mathworks.jmi;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds Classloader instances and maintains them in memory based
 * on the users classpath instructions.
 */
public class ClassLoaderManager {
    public final static int VERBOSE_0 = 0;
    public final static int VERBOSE_1 = 1;
    public final static int VERBOSE_2 = 2;
    
    /**
     * Static and shared by every loader. CustomClassLoader reads it through getCurrentVerboseLevel
     * on each lookup, while a CustomURLClassLoader receives a copy when it is built.
     */
    private static int sCurrentVerboseLevel = VERBOSE_0;
    
    /**
     * There should only be one ClassLoaderManager.
     */
    private static ClassLoaderManager sThis = null;
    
    /**
     * Static path to scan for class files.
     */
    private String[] fFileSystemClassPath = null;
    
    
    /* URL static class path to scan for .class files */
    private URL[] fURLClassPath = null;
    /**
     * The class path exactly as passed to setClassPath in URL mode. getClassPath returns this
     * array rather than rebuilding strings from fURLClassPath.
     */
    private String[] fStringClassPath = null;
    
    /**
     * Native library path where the class loaders
     * should search for dynamically loadable libraries.
     */
    private Vector fNativeLibraryPath = null;
    
    private CustomClassLoader fCurrentFileSystemClassLoader = null;
    private InternetClassLoader fCurrentInternetClassLoader = null;
    private CustomURLClassLoader fCurrentURLClassLoader = null;
    
    private boolean fIsEnabled = false;
    
    /**
     * Bumped on every reload that is not refused, so each new loader gets its own ID for verbose
     * output.
     */
    private int fDebuggingID = 0;
    
    /**
     * Set to <b>true</b> to use <code>fCurrentURLClassLoader</code> as the ClassLoader.
     * Otherwise use <code>fCurrentFileSystemClassLoader</code> and
     * <code>fCurrentInternetClassLoader</code>.
     */
    private boolean fUseURLClassLoader = true;
    /**
     * Handed to each new CustomURLClassLoader at construction. A later change reaches only the
     * current loader, through debugSetDoRecordClassCache.
     */
    private boolean fDoRecordClassCache = false;

    /**
     * Initialize the native library path from java.library.path.
     */
    private ClassLoaderManager() {
        fNativeLibraryPath = pathString2Vector(System.getProperty("java.library.path"));
    }
    
    /**
     * Indicates that a particular ClassLoaderManager is enabled.
     * @return <b>true</b> if this particular ClassLoaderManager object is enabled;
     *         <b>false</b> otherwise.
     */
    public boolean isEnabled() {
        return fIsEnabled;
    }
    
    /**
     * Enables this particular ClassLoaderManager.
     *
     * @param isEnabled <b>true</b> to enable this particular ClassLoaderManager object;
     *                  <b>false</b> to disable.
     */
    public void setEnabled(boolean isEnabled) {
        fIsEnabled = isEnabled;
    }

    /**
     * Gets the file system ClassLoader.
     * @return The <code>CustomClassLoader</code>.
     */
    public ClassLoader getCustomClassLoader() {
        return fCurrentFileSystemClassLoader;
    }
    
    /**
     * Gets the URL ClassLoader.
     * @return The <code> fCurrentURLClassLoader</code>.
     */
    public ClassLoader getCurrentClassLoader() {
        return fCurrentURLClassLoader;
    }
    
    /**
     * Add a directory to the native library path.
     * @param dir The directory as a String.
     */
    public void addDirToNativeLibraryPath(String dir) {
        // Loaders created at the next load see the added directory. CustomClassLoaders built
        // earlier hold this same Vector, so they see it at once.
        fNativeLibraryPath.add(dir);
    }

    /**
     * Returns the singleton ClassLoaderManager, creating it on first use.
     * @return The <code>ClassLoaderManager</code>.
     */
    public static ClassLoaderManager getClassLoaderManager() {
        if (sThis == null) {
            sThis = new ClassLoaderManager();

            // Runs while every class path field is still null. In URL mode no loader is created;
            // in the other mode an empty-path CustomClassLoader is.
            sThis.loadClassPath();
        }
        return sThis;
    }
    
    /**
     * Determine if the class was loaded using one of the supported class loaders.
     * @param klass The Class whose ClassLoader is examined.
     * @return <b>true</b> if the ClassLoader associated with the Class klass is a
     *         supported ClassLoader; <b>false</b> otherwise.
     */
    public static boolean isReloadable(Class klass) 
    {
        boolean isReloadable = false;
        ClassLoader loader = (klass != null) ? klass.getClassLoader() : null;
        if ((klass != null) && (loader != null)) 
        {
            // Any of the three loader types this manager creates counts. Classes from the
            // bootstrap loader (null) or from any other loader do not.
            if (loader instanceof CustomURLClassLoader) {
                isReloadable = true;
            } else if (loader instanceof CustomClassLoader) {
                isReloadable = true;
            } else if (loader instanceof InternetClassLoader) {
                isReloadable = true;
            }
        }
        return isReloadable;
    }
    
    /**
     * Reloads the class definitions from the current class path.
     *
     * @return An error message if native libraries are loaded, otherwise null.
     */
    public static String load() {
        String errors = null;
        ClassLoaderManager loader = getClassLoaderManager();
        
        if (loader != null) {
            // Returns the refusal message when the current loader is locked. Null means the new
            // loaders are in place.
            errors = loader.loadClassPath();
        }
        return errors;
    }
    
    /**
     * Creates new class loaders for the current class path, routed to
     * <code>loadClassPathNew()</code> if <code>fUseURLClassLoader</code> is set,
     * otherwise to <code>loadClassPathOld()</code>.
     *
     * @return An error message if native libraries are loaded, otherwise null.
     */
    private String loadClassPath() {
        if (fUseURLClassLoader) {
            return loadClassPathNew();
        }
        else {
            return loadClassPathOld();
        }
    }
    
    
    /**
     * Replaces <code>fCurrentURLClassLoader</code> with a new CustomURLClassLoader
     * for <code>fURLClassPath</code>. Nothing is replaced if the current loader
     * is locked by loaded native libraries.
     *
     * @return An error message if native libraries are loaded, otherwise null.
     */
    private String loadClassPathNew() {
        // Allow garbage collection of the current Classloader.
        String returnValue = null;
        
        // A locked loader has native libraries bound to it, so it is kept and the reload is
        // refused with the message below. The new class path is then not applied.
        if (fCurrentURLClassLoader != null) {
            if (fCurrentURLClassLoader.isLocked()) {
                returnValue = "One or more java native libraries are loaded. Clearing java not permitted.\n" +
                	"Please move any packages on the dynamic java path that use:\n" +
                    fCurrentFileSystemClassLoader.getLoadedNativeLibrariesString() +
                    "\nonto the static java path";
                return returnValue;
            }
            fCurrentURLClassLoader.setValid(false);
            // Dropping the reference lets the old loader and its classes be garbage collected once
            // nothing else refers to them.
            fCurrentURLClassLoader = null;
        }
        fDebuggingID += 1;

        // If a classpath is specified, set up a new loader to use it. Otherwise,
        // the current classloader pointer stays null.
        if (fURLClassPath != null) {
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from local file system:");
                for (int ii = 0; ii < fURLClassPath.length; ii += 1) {
                    System.out.println("* " + fURLClassPath[ii]);
                }
            }
            // Initialize URL Class Loader Instance with parent Class Loader
            fCurrentURLClassLoader =
                    new CustomURLClassLoader(this.getClass().getClassLoader(),
                    fURLClassPath,
                    fNativeLibraryPath,
                    fDebuggingID,
                    fDoRecordClassCache,
                    sCurrentVerboseLevel);
        }
        
        // Return an error message (or null) indicating success or failure.
        return returnValue;
    }

    /**
     * Replaces <code>fCurrentFileSystemClassLoader</code> and
     * <code>fCurrentInternetClassLoader</code> with new loaders for
     * <code>fFileSystemClassPath</code> and <code>fURLClassPath</code>.
     * Nothing is replaced if the current file system loader is locked by
     * loaded native libraries.
     *
     * @return An error message if native libraries are loaded, otherwise null.
     */
    private String loadClassPathOld() {
        String returnValue = null;
        
        if (fCurrentFileSystemClassLoader != null) {
            if (fCurrentFileSystemClassLoader.isLocked()) {
                // dont invalidate, it has native libraries loaded
                returnValue = "One or more java native libraries are loaded. Clearing java not permitted.\n" +
                	"Please move any packages on the dynamic java path that use:\n" +
                    fCurrentFileSystemClassLoader.getLoadedNativeLibrariesString() +
                    "\nonto the static java path";
                return returnValue;
            }
            // After setValid(false), the old CustomClassLoader's findClass throws
            // ClassNotFoundException for every name, so it defines no more classes.
            fCurrentFileSystemClassLoader.setValid(false);
            fCurrentFileSystemClassLoader = null;
        }
        fDebuggingID += 1;

        if (fFileSystemClassPath != null) {
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from local file system:");
                for (int ii = 0; ii < fFileSystemClassPath.length; ii += 1) {
                    System.out.println("* " + fFileSystemClassPath[ii]);
                }
            }

            // Standard parent delegation applies: a class the manager's own loader can find wins
            // over a same-named class on the dynamic path.
            fCurrentFileSystemClassLoader = new CustomClassLoader(this.getClass().getClassLoader(),
                                                                  fFileSystemClassPath,
                                                                  fNativeLibraryPath,
                                                                  fDebuggingID);
        } else {
            // An empty-path loader is still created, so loadClassOld always has a file system
            // loader to fall back on.
            fCurrentFileSystemClassLoader = new CustomClassLoader(this.getClass().getClassLoader(),
                                                                  new String[0],
                                                                  fNativeLibraryPath,
                                                                  fDebuggingID);
        }

        if (fURLClassPath != null) {
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from Internet:");
                for (int ii = 0; ii < fURLClassPath.length; ii += 1) {
                    System.out.println("* " + fURLClassPath[ii]);
                }
            }

            // The file system loader is passed to the internet loader. With no URL entries,
            // loadClassOld goes straight to the file system loader.
            fCurrentInternetClassLoader = new InternetClassLoader(fURLClassPath,
                                                                  fCurrentFileSystemClassLoader,
                                                                  fDebuggingID);
        } else {
            fCurrentInternetClassLoader = null;
        }
        
        return returnValue;
    }

    public void setClassPath(String s[]) {
        if (fUseURLClassLoader) {
            setClassPathNew(s);
        }
        else {
            setClassPathOld(s);
        }
    }

    /**
     * Tries the string as a URL first. A string with no protocol, such as "/home/u/lib", throws
     * and is turned into a file URL, which ends in a slash for an existing directory. Returns null
     * if both attempts fail.
     */
    private URL createURL(String urlStr) {
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (Exception e) {
        }
        if (url == null) {
            File p = new File(urlStr);
            try {
                url = p.toURL();
            } catch (Exception eg) {
                if (sCurrentVerboseLevel >= VERBOSE_1)
                    System.out.println(eg);
            }
        }
        return url;
    }

    /**
     * Only records the path; the loaders are rebuilt at the next load(). A null array clears the
     * path, so the next load creates no URL loader.
     */
    private void setClassPathNew(String s[]) {
        
        // 1. Set the fStringClassPath array
        fStringClassPath = s;
        
        // 2. Convert the String[] to URL[] fURLClassPath
        if (fStringClassPath != null) {
            fURLClassPath = new URL[fStringClassPath.length];
            for (int ii = 0; ii < fStringClassPath.length; ii += 1) {
                // An entry that converts to neither form leaves a null in the array.
                fURLClassPath[ii] = createURL(fStringClassPath[ii]);
            }
        } else {
            // Set the Url path to null
            fURLClassPath = null;
        }


    }

    /**
     * Splits entries into URLs and file paths in two passes: the first counts each kind to size
     * the arrays, the second fills them. Takes effect only at the next load().
     */
    private void setClassPathOld(String s[]) {
        int nURL;
        int nFile;
        int nnURL;
        int nnFile;
        int ii;

        fFileSystemClassPath = null;
        fURLClassPath = null;
        if (s == null){
          return;
        }
        nURL = 0;
        nFile = 0;
        for (ii = 0; ii < s.length; ii += 1) {
            // The prefix test is exact and case sensitive, so only "http:" and "ftp:" entries go
            // to the URL list. "https:" or "file:" entries are treated as file system paths.
            if (s[ii].startsWith("http:") || s[ii].startsWith("ftp:")) {
                nURL += 1;
            } else {
                nFile += 1;
            }
        }
        if (nFile > 0) {
            fFileSystemClassPath = new String[nFile];
        }
        if (nURL > 0) {
            fURLClassPath = new URL[nURL];
        }
        nnURL = 0;
        nnFile = 0;
        for (ii = 0; ii < s.length; ii += 1) {
            if (s[ii].startsWith("http:") || s[ii].startsWith("ftp:")) {
                try {
                    fURLClassPath[nnURL] = new URL(s[ii]);
                    nnURL += 1;
                } catch (MalformedURLException e) {
                    System.out.println(s[ii]+ " is not a valid URL");
                    fURLClassPath = java.util.Arrays.copyOf(fURLClassPath, fURLClassPath.length - 1);
                }
            } else {
                fFileSystemClassPath[nnFile] = s[ii];
                nnFile += 1;
            }
        }
    }

    public String[] getClassPath() {
        if (fUseURLClassLoader) {
            return getClassPathNew();
        }
        else {
            return getClassPathOld();
        }
    }

    private String[] getClassPathNew() {
        return fStringClassPath;
    }

    private String[] getClassPathOld() {
        final int nURL = (fURLClassPath == null ? 0 : fURLClassPath.length);
        final int nFile = (fFileSystemClassPath == null ? 0 : fFileSystemClassPath.length);
        if (nFile+nURL == 0) {
            return null;
        }
        String s[] = new String[nFile+nURL];

        for (int ii = 0; ii < nFile; ++ii) {
            s[ii] = fFileSystemClassPath[ii];
        }
        for (int ii = 0; ii < nURL; ++ii) {
            s[ii+nFile] = fURLClassPath[ii].toString();
        }
        return s;
    }

    /**
     * Loads a class through the singleton ClassLoaderManager.
     *
     * @exception ClassNotFoundException if the class cannot be found.
     *
     * @param name Name of class to find.
     * @return The loaded <code>Class</code>.
     *
     * @see #loadClass(String)
     */
    public static Class findClass(String name) throws ClassNotFoundException {
        ClassLoaderManager manager = getClassLoaderManager();
        
        if (manager != null) {
            return manager.loadClass(name);
        }
        throw new ClassNotFoundException(name);
    }
    
    /**
     * Loads a class with the current class loader(s).
     *
     * @exception ClassNotFoundException is thrown if no class found whose name is specified by parameter.
     *
     * @param name Name of class to find
     * @return Class
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        // With no URL loader (no class path set), the class is resolved with Class.forName, which
        // uses the loader that defined this manager.
        if (fUseURLClassLoader) {
            if (fCurrentURLClassLoader != null) {
                return fCurrentURLClassLoader.loadClass(name);
            }
            else {
                return Class.forName(name);
            }
        }
        else {
            return loadClassOld(name);
        }
    }
    
    private Class loadClassOld(String name) throws ClassNotFoundException {
        
        // The internet loader is tried first. The file system loader answers only when the
        // internet loader is absent.
        if (fCurrentInternetClassLoader != null)
            return fCurrentInternetClassLoader.loadClass(name);
        
        if (fCurrentFileSystemClassLoader != null) 
            return fCurrentFileSystemClassLoader.loadClass(name);
        
        throw new ClassNotFoundException();
    }

    
    // -------------------------------------------------------------------------
    /**
     * Utility Function to convert a PathString to a Vector of its elements
     *
     */
    private static Vector pathString2Vector(String pathString) {
        // Splits on the first character of path.separator, trims each piece and drops empty ones.
        // On a Unix system " /a::/b " gives [/a, /b].
        int indxStart = 0, indxEnd;
        String subString;
        Vector vector = new Vector();
        
        char pathSeperator = System.getProperty("path.separator").charAt(0);
        while ((indxEnd = pathString.indexOf(pathSeperator, indxStart)) != -1) {
            subString = pathString.substring(indxStart, indxEnd).trim();
            indxStart = indxEnd+1;
            if (subString.length() > 0 && subString != null) {
                vector.addElement(subString);
            }
        }
        subString = pathString.substring(indxStart).trim();
        if (subString.length() > 0 && subString != null) {
            vector.addElement(subString);
        }
        return vector;
    }
    
    /**
     * @param level VERBOSE_0 by default, or VERBOSE_1 / VERBOSE_2 for
     * debugging.
     *
     * @see #sCurrentVerboseLevel
     */
    public void setVerbose(int level) {
        // The level is static, so it applies to every loader at once. The current URL loader holds
        // its own copy and is updated here.
        sCurrentVerboseLevel = level;
        if (fUseURLClassLoader && fCurrentURLClassLoader != null) {
            fCurrentURLClassLoader.setVerbose(level);
        }
    }
    
    /*
     * getter for static class field 'sCurrentVerboseLevel'
     */
    public static int getCurrentVerboseLevel() {
        return sCurrentVerboseLevel;
    }
    
    public void debugSetDoRecordClassCache(boolean doit) {
        fDoRecordClassCache = doit;
        if (fUseURLClassLoader && fCurrentURLClassLoader != null) {
            fCurrentURLClassLoader.debugSetDoRecordClassCache(doit);
        }
    }
    
    /**
     * Returns the flag
     * Primarily for testing purposes
     */
    public boolean debugGetDoRecordClassCache() {
        return fDoRecordClassCache;
    }
    
    /**
     * Only flips the mode. Class path fields and loaders of the other mode stay as they are, so
     * call setClassPath and load() after switching.
     */
    public void debugSetDoUseURLClassLoader(boolean doit) {
        fUseURLClassLoader = doit;
    }
    
    /**
     * Primarily for testing purposes
     */
    public boolean debugGetDoUseURLClassLoader() {
        return fUseURLClassLoader;
    }
    
    /*
     * print out the current classpath for DEBUGGING
     */
    public void debugPrintClassPath() {
        for (int ii = 0; fFileSystemClassPath != null && ii < fFileSystemClassPath.length; ii += 1) {
            System.out.println(fFileSystemClassPath[ii]);
        }
    }
    
    /*
     * print out the current java.library.path for DEBUGGING
     */
    public void debugPrintNativeLibraryPath() {
        Enumeration e = fNativeLibraryPath.elements();
        while (e.hasMoreElements()) {
            System.out.println((String)e.nextElement());
        }
    }
    
    /**
     * Primarily for testing purposes
     */
    public Hashtable debugGetClassCache() {
        Hashtable ht = null;
        if (fCurrentURLClassLoader != null) {
            ht = fCurrentURLClassLoader.debugGetClassCache();
        }
        return ht;
    }
    
    /**
     * A URLClassLoader with its own class path and native library path.
     */
    static class StandaloneURLClassLoader extends URLClassLoader {
        /**
         * Directories searched for native libraries.
         */
        private Vector vecLibPath = new Vector();

        /**
         * Constructor taking path strings separated by the path separator.
         */
        public StandaloneURLClassLoader(String path, String libPath, ClassLoader parent) {
            // A null parent means the system class loader, not the bootstrap loader that
            // URLClassLoader would use for null. The URL list starts empty and is filled from the
            // given paths.
            super(new URL[0], (parent!=null ? parent : ClassLoader.getSystemClassLoader()));
            addToClassPath(path);
            addToLibPath(libPath);
        }

        /** 
         * Constructor taking arrays of path elements.
         */
        public StandaloneURLClassLoader(String[] paths, String[] libPaths, ClassLoader parent) {
            super(new URL[0], (parent!=null ? parent : ClassLoader.getSystemClassLoader()));
            addToClassPath(paths);
            addToLibPath(libPaths);
        }

        private void addToClassPath(String path) {
            if (path == null) {
                return;
            }
            // StringTokenizer skips empty segments, so "a::b" yields two entries.
            StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
            while (st.hasMoreTokens()) {
                addElementToClassPath(st.nextToken());
            }
        }

        private void addToClassPath(String path[]) {
            if (path == null) {
                return;
            }
            for (int i=0; i<path.length; ++i) {
                addElementToClassPath(path[i]);
            }
        }

        private void addToLibPath(String path) {
            if (path == null) {
                return;
            }
            StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
            while (st.hasMoreTokens()) {
                addElementToLibPath(st.nextToken());
            }
        }

        private void addToLibPath(String path[]) {
            if (path == null) {
                return;
            }
            for (int i=0; i<path.length; ++i) {
                addElementToLibPath(path[i]);
            }
        }

        private void addElementToClassPath(String path) {
            if (path == null)  {
                return;
            }
            File f = new File(path);
            // Entries that do not exist when the loader is built are skipped and are never added
            // later.
            if (f.exists()) {
                try {
                    addURL(f.toURL());
                } catch (MalformedURLException e) {
                }
            }
        }

        private void addElementToLibPath(String path) {
            if (path == null) {
                return;
            }
            File f = new File(path);
            if (f.exists()) {
                // Library directories that do not exist at construction are dropped for good.
                vecLibPath.add(path);
            }
        }

        /**
         * Generate the full path to the specified library by looking in the
         * directories of the library path.
         * 
         * @param libName the name of the native library, mapped with System.mapLibraryName
         */
        protected String findLibrary(String libName) {
            Iterator it = vecLibPath.iterator();
            while (it.hasNext()) {
                // System.mapLibraryName turns "foo" into the platform file name, such as
                // "libfoo.so" on Linux or "foo.dll" on Windows. Directories are tried in the order
                // they were added.
                String fullName = (String)it.next()+File.separator+System.mapLibraryName(libName);
                File checkPath = new File(fullName);
                if (checkPath.exists()) {
                    try {
                        return checkPath.getCanonicalPath();
                    } catch (IOException e) {
                    }
                    // The search ends at the first existing file even if its canonical path cannot
                    // be read. Returning null then leaves the lookup to the VM's default library
                    // path.
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Returns a ClassLoader based on the specified classPath, libPath,
     * and parent ClassLoader.
     */
    public static ClassLoader getStandaloneClassLoader(String classPath, String libPath, ClassLoader parent) {
        return new StandaloneURLClassLoader(classPath, libPath, parent);
    }

    public static ClassLoader getStandaloneClassLoader(String[] classPath, String[] libPath, ClassLoader parent) {
        return new StandaloneURLClassLoader(classPath, libPath, parent);
    }


} // end class ClassLoaderManager definition
