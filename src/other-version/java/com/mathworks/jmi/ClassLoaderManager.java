/*
 * Keeps one process-wide manager that splits a user class path into local entries and http:/ftp:
 * URLs, then builds a chain of class loaders over them. setClassPath only records the split; load
 * (through loadClassPath) marks the previous CustomClassLoader invalid and builds a fresh one over
 * the local entries and the native library path. When URLs exist, an InternetClassLoader is
 * stacked on top, so calling load again picks up changed classes. A loader that has resolved a
 * native library is locked, and a reload is then refused with a message. Static factories
 * separately build standalone URL loaders.
 */
package com.mathworks.jmi;

import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClassLoaderManager
{
    /**
     * Local class path entries from the last setClassPath, or null when it found none; read only
     * by the next loadClassPath and by the getters.
     */
    private String[] fFileSystemClassPath;
    /**
     * Entries that began with "http:" or "ftp:", or null when there were none or the array was
     * never set.
     */
    private URL[] fURLClassPath;
    public static final int VERBOSE_0 = 0;
    public static final int VERBOSE_1 = 1;
    public static final int VERBOSE_2 = 2;
    /**
     * Static, so a single level is shared by every manager and loader; CustomClassLoader and
     * InternetClassLoader read it through getCurrentVerboseLevel, printing load details at 1 or
     * more and per-class searches at 2 or more.
     */
    private static int sCurrentVerboseLevel = VERBOSE_0;

    /**
     * Lazily created by getClassLoaderManager and reused by every later call.
     */
    private static ClassLoaderManager sThis = null;

    private ClassLoaderManager()
    {
        fFileSystemClassPath = null;
        fURLClassPath = null;
        // Seeds the native search directories from java.library.path, split on the platform path
        // separator; addDirToNativeLibraryPath can append more later.
        fNativeLibraryPath = pathString2Vector(System.getProperty("java.library.path"));
        fCurrentFileSystemClassLoader = null;
        fCurrentInternetClassLoader = null;
        // Only stored and returned through isEnabled; nothing in this class branches on it.
        fIsEnabled = false;
        // Bumped by each loadClassPath, so every new loader pair carries a distinct ID in its
        // finalize trace.
        fDebuggingID = 0;
    }

    public boolean isEnabled()
    {
        return fIsEnabled;
    }

    public void setEnabled(boolean value)
    {
        fIsEnabled = value;
    }

    /**
     * Although an instance method, it writes the static level and so changes output for every
     * loader at once.
     */
    public void setVerbose(int value)
    {
        sCurrentVerboseLevel = value;
    }

    public static int getCurrentVerboseLevel()
    {
        return sCurrentVerboseLevel;
    }

    /**
     * Returns the local loader built by the last successful loadClassPath, not the
     * InternetClassLoader stacked on it.
     */
    public ClassLoader getCustomClassLoader()
    {
        return fCurrentFileSystemClassLoader;
    }

    /**
     * The Vector is handed by reference to each CustomClassLoader, so a directory added here is
     * searched by the current loader's findLibrary without a reload.
     */
    public void addDirToNativeLibraryPath(String dir)
    {
        fNativeLibraryPath.add(dir);
    }

    /**
     * Returns null with a printed notice when PlatformInfo.getVersion() is below 2; otherwise the
     * first call creates the singleton and runs loadClassPath at once, which with no class path
     * yields a loader over an empty path.
     */
    public static ClassLoaderManager getClassLoaderManager()
    {
        if (PlatformInfo.getVersion() < 2)
        {
            System.out.println("This feature requires Java 1.2 or greater");
            return null;
        }

        if (sThis == null)
        {
            sThis = new ClassLoaderManager();
            sThis.loadClassPath();
        }

        return sThis;
    }

    /**
     * True only when the class has a loader (bootstrap classes report null) whose own class name
     * starts with "com.mathworks."; a class defined by CustomClassLoader qualifies, while one from
     * the application class loader does not.
     */
    static boolean isReloadable(Class aClass)
    {
        if (aClass == null)
            return false;

        if ((aClass.getClassLoader()) == null)
            return false;

        return (aClass.getClassLoader().getClass().getName().startsWith("com.mathworks."));
    }

    // Wrapper for load function
    public static String load()
    {
        // Returns null on success or an error message; the version test repeats
        // getClassLoaderManager's, so loader below is not null. On the very first call the path is
        // loaded twice, once inside getClassLoaderManager and once here.
        String err = null;

        if (PlatformInfo.getVersion() < 2)
        {
            err = new String("This feature requires Java 1.2 or greater");
        }
        else
        {
            ClassLoaderManager loader = getClassLoaderManager();
            err = loader.loadClassPath();
        }

        return err;
    }

    /**
     * Returns null when the loaders were rebuilt, or the lock message, in which case both current
     * loaders are left in place.
     */
    private String loadClassPath()
    {
        String retString = null;

        // A locked old loader has loaded native code, so replacing it is refused and the caller
        // gets a message listing the cached library paths.
        if (fCurrentFileSystemClassLoader != null)
        {
            //return an error if an instance of CustomClassLoader is locked
            if (fCurrentFileSystemClassLoader.isLocked())
            {
                StringBuffer msg = new StringBuffer();
                msg.append("One or more java native libraries are loaded. ");
                msg.append("Clearing java not permitted.\n");
                msg.append("Please move any packages on the dynamic java ");
                msg.append("path that use:");
                msg.append("\n");
                msg.append(fCurrentFileSystemClassLoader.getLoadedNativeLibrariesString());
                msg.append("\n");
                msg.append("onto the static java path");
                retString = new String(msg);
                return retString;
            }

            // After this the old loader's findClass throws ClassNotFoundException for every name,
            // including ones it cached.
            fCurrentFileSystemClassLoader.setValid(false);
            fCurrentFileSystemClassLoader = null;
        }

        // The new ID is shared by both loaders built below.
        fDebuggingID++;

        if (fFileSystemClassPath != null)
        {
            // Create a ClassLoader to load from the local file system

            if (sCurrentVerboseLevel >= 1)
            {
                System.out.println("Loading following class path(s) from local file system:");
                for (int i = 0; i < fFileSystemClassPath.length; i++)
                {
                    System.out.println("* " + fFileSystemClassPath[i]);
                }
            }

            // Parent is the loader that loaded ClassLoaderManager, so ClassLoader's parent-first
            // delegation consults it before this path.
            fCurrentFileSystemClassLoader =
                new CustomClassLoader(this.getClass().getClassLoader(), fFileSystemClassPath, fNativeLibraryPath, fDebuggingID);
        }
        else
        {
            // An empty path still gives a loader, so loadClass has a target; its class path loops
            // then run zero times.
            fCurrentFileSystemClassLoader =
                new CustomClassLoader(this.getClass().getClassLoader(), (new String[0]), fNativeLibraryPath, fDebuggingID);
        }

        if (fURLClassPath != null)
        {
            // create a URL ClassLoader
            if (sCurrentVerboseLevel >= 1)
            {
                System.out.println("Loading following class path(s) from Internet:");
                for (int i = 0; i < fURLClassPath.length; i++)
                {
                    System.out.println("* " + fURLClassPath[i]);
                }
            }

            // Its parent is the new local loader, so a name found on a local entry is taken from
            // there before any URL is tried.
            fCurrentInternetClassLoader = new InternetClassLoader(fURLClassPath, fCurrentFileSystemClassLoader, fDebuggingID);
        }
        else
        {
            // Cleared so loadClass falls back to the local loader instead of an Internet loader
            // left from an earlier load.
            fCurrentInternetClassLoader = null;
        }

        return retString;
    }

    public void setClassPath(String[] newClassPath)
    {
        fFileSystemClassPath = null;
        fURLClassPath = null;

        if (newClassPath == null)
            return;

        int intFileSystemPaths = 0;
        int intURLpaths = 0;
        for (int i = 0; i < newClassPath.length; i++)
        {
            if ((newClassPath[i].startsWith("http:")) || (newClassPath[i].startsWith("ftp:")))
                intURLpaths++;
            else
                intFileSystemPaths++;
        }

        if (intFileSystemPaths > 0)
            fFileSystemClassPath = new String[intFileSystemPaths];
        if (intURLpaths > 0)
            fURLClassPath = new URL[intURLpaths];

        int intFresult = 0;
        int intIresult = 0;
        for (int j = 0; j < newClassPath.length; j++)
        {
            if ((newClassPath[j].startsWith("http:")) || (newClassPath[j].startsWith("ftp:")))
            {
                try
                {
                    fURLClassPath[intIresult] = new URL(newClassPath[j]);
                    intIresult++;
                }
                catch (MalformedURLException e)
                {
                    System.out.println(newClassPath[j] + " is not a valid URL");
                    // The bad URL's slot is dropped and intIresult is not advanced; with two URLs
                    // where the first is malformed, the array shrinks from 2 to 1 and the second
                    // lands at index 0.
                    fURLClassPath = java.util.Arrays.copyOf(fURLClassPath, fURLClassPath.length - 1);
                }
            }
            else
            {
                fFileSystemClassPath[intFresult] = newClassPath[j];
                intFresult++;
            }
        }
    }

    /**
     * Local entries come first and URL strings after them, so the original interleaving is not
     * kept; null, not an empty array, is returned when there are none.
     */
    public String[] getClassPath()
    {
        //if class path is empty as default
        int fileSysPathCount=0;
        int urlPathCount=0;
        if (fFileSystemClassPath != null) {
            fileSysPathCount=fFileSystemClassPath.length;
        }
        if (fURLClassPath != null) {
            urlPathCount=fURLClassPath.length;
        }
        if(fileSysPathCount+urlPathCount == 0){
            return null;
        }
        
        String[] classPath = new String[fileSysPathCount+urlPathCount];
        
        int i = 0;
        for (i=0; i < fileSysPathCount; i++) {
            classPath[i] = fFileSystemClassPath[i];
        }
        for (i=0; i < urlPathCount; i++) {
            classPath[i+fileSysPathCount] = fURLClassPath[i].toString();
        }
        
        return classPath;
    } 
       
    /**
     * A null manager, from a Java version below 2, is reported as a ClassNotFoundException with no
     * message.
     */
    public static Class findClass(String className) throws ClassNotFoundException
    {
        ClassLoaderManager loader = ClassLoaderManager.getClassLoaderManager();
        if (loader != null)
        {
            return loader.loadClass(className);
        }
        else
        {
            throw new ClassNotFoundException();
        }
    }

    /**
     * The topmost loader is used: the Internet loader when URLs were set, since it delegates to
     * the local loader and that loader's parent anyway.
     */
    public Class loadClass(String className) throws ClassNotFoundException
    {
        if (fCurrentInternetClassLoader != null)
        {
            return fCurrentInternetClassLoader.loadClass(className);
        }
        else if (fCurrentFileSystemClassLoader != null)
        {
            return fCurrentFileSystemClassLoader.loadClass(className);
        }
        else
        {
            // Reached only when neither loader has been built on this instance.
            throw new ClassNotFoundException();
        }
    }

    /**
     * Splits on the first character of path.separator, trims each piece and drops empty ones; with
     * ':' as separator, "a: :b:" gives [a, b].
     */
    private static Vector pathString2Vector(String str)
    {
        int start = 0;
        Integer sepIndex = null;
        Vector results = new Vector();

        char separator = System.getProperty("path.separator").charAt(0);

        // split the paths apart:
        // multiple paths separated by semicolon on windows and colon on unix...
        while ((sepIndex = new Integer(str.indexOf(separator, start))).intValue() != -1)
        {
            String temp = str.substring(start, sepIndex.intValue()).trim();

            if ((temp.length() > 0) && (temp != null))
            {
                results.addElement(temp);
            }

            start = sepIndex.intValue() + 1;
        }

        // The tail after the last separator, or the whole string when there is none.
        String temp = str.substring(start).trim();

        if ((temp.length() > 0) && (temp != null))
        {
            results.addElement(temp);
        }

        return results;
    }

    // debug print functions
    public void debugPrintClassPath()
    {
        // Prints only the local entries; URL entries are not listed.
        for (int i = 0; fFileSystemClassPath != null && i < fFileSystemClassPath.length; i++)
        {
            System.out.println(fFileSystemClassPath[i]);
        }
    }

    public void debugPrintNativeLibraryPath()
    {
        // Includes directories added through addDirToNativeLibraryPath as well as the
        // java.library.path entries.
        for (Enumeration e = fNativeLibraryPath.elements(); e.hasMoreElements();)
        {
            System.out.println((String) e.nextElement());
        }
    }

    /**
     * Shared by reference with every CustomClassLoader built, so appends reach all of them.
     */
    private Vector fNativeLibraryPath;
    /**
     * Replaced on each successful loadClassPath and kept when a reload is refused because it is
     * locked.
     */
    private CustomClassLoader fCurrentFileSystemClassLoader;
    /**
     * Null whenever the last load had no URL entries.
     */
    private InternetClassLoader fCurrentInternetClassLoader;
    private boolean fIsEnabled;

    private int fDebuggingID;

    /**
     * URLClassLoader that starts with no URLs and is filled from the given class path entries that
     * exist, plus its own native library directory list; it is independent of the manager's
     * reloadable chain and its lock.
     */
    static class StandaloneURLClassLoader extends URLClassLoader
    {

        /**
         * Holds only directories that existed when the loader was built, in the order given.
         */
        private Vector vecLibPath = new Vector();

        /** Create the class loader for the given class path. */
        public StandaloneURLClassLoader( String classString, String libString, ClassLoader system )
        {
        	// fall back to the system class loader when no parent is given
        	super( new URL[0], system != null ? system : ClassLoader.getSystemClassLoader() );

            addToClassPath( classString );
            addToLibPath( libString );
        }

        /** Create the class loader for the given class path. */
        public StandaloneURLClassLoader( String [] classString, String [] libString, ClassLoader system )
        {
        	// fall back to the system class loader when no parent is given
        	super( new URL[0], system != null ? system : ClassLoader.getSystemClassLoader() );

            addToClassPath( classString );
            addToLibPath( libString );
        }

        /** The given class path is broken into separate paths and added. */
        private void addToClassPath( String classPath )
        {
            // A null string adds nothing; StringTokenizer skips empty tokens, so "a::b" yields "a"
            // and "b".
            if( classPath == null )
                return;

            StringTokenizer st =
                new StringTokenizer( classPath, File.pathSeparator );

            while( st.hasMoreTokens() )
                addElementToClassPath(st.nextToken() );
        }

        /** Each of the given class path entries is added. */
        private void addToClassPath( String [] classPath )
        {
            if( classPath == null )
                return;

            // Null elements are skipped inside addElementToClassPath.
            for( int i = 0; i < classPath.length; i++ )
                addElementToClassPath( classPath[i] );
        }

        /** The given library path is broken into separate paths and added. */
        private void addToLibPath( String classPath )
        {
            if( classPath == null )
                return;

            StringTokenizer st =
                new StringTokenizer( classPath, File.pathSeparator );

            while( st.hasMoreTokens() )
                addElementToLibPath( st.nextToken() );
        }

        /** Each of the given library path entries is added. */
        private void addToLibPath( String [] classPath )
        {
            if( classPath == null )
                return;

            for( int i = 0; i < classPath.length; i++ )
                addElementToLibPath( classPath[i] );
        }

        /** Adds an existing file or directory to the class path as a
 *  <code>file:</code> URL; entries that can't be converted are skipped. */
        private void addElementToClassPath( String elem )
        {
            if( elem == null )
                return;

            File file = new File( elem );

            // Existence is checked once at construction, so an archive created later is never seen
            // by this loader.
            if( file.exists() )
            {
                try
                {
                    URL url = file.toURL();
                    addURL( url );
                }
                catch( MalformedURLException ignore )
                {
                }
            }
        }

        private void addElementToLibPath( String elem )
        {
            if( elem == null )
                return;

            File dir = new File( elem );

            // Only existence is tested, so a plain file is accepted too; findLibrary then simply
            // finds nothing under it.
            if( dir.exists() )
            {
                vecLibPath.add( elem );
            }
        }

        /**
         * Tries the directories in insertion order for System.mapLibraryName(name), for example
         * "foo" becomes libfoo.so on Linux or foo.dll on Windows, and returns the canonical path
         * of the first match; null lets the JVM fall back to its default library search.
         */
        protected String findLibrary( String name )
        {
            Iterator it = vecLibPath.iterator();

            while( it.hasNext() )
            {
                String dir = (String)it.next();
                File file =
                    new File( dir + File.separator + System.mapLibraryName( name ) );

                if( file.exists() )
                {
                    try
                    {
                        return file.getCanonicalPath();
                    }
                    catch( IOException e )
                    {
                        // An IOException on the first matching file ends the search with null
                        // rather than trying later directories.
                        return null;
                    }
                }
            }

            return null;
        }
    }

    /** Create a standalone class loader for the given class and library paths. */
    public static ClassLoader getStandaloneClassLoader(String classPath, String libPath, ClassLoader system)
    {

        // A null system loader means the system class loader becomes the parent; the array
        // overload below behaves the same for per-entry lists.
        return new StandaloneURLClassLoader(classPath, libPath, system);
    }

    /** Create a standalone class loader for the given class and library paths. */
    public static ClassLoader getStandaloneClassLoader(String [] classPath, String [] libPath, ClassLoader system)
    {

        return new StandaloneURLClassLoader(classPath, libPath, system);
    } 

} //class: ClassLoaderManager
