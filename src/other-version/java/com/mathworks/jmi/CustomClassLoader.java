/*
 * Loads classes and resources for ClassLoaderManager from a fixed list of local directories and
 * zip or jar archives, and native libraries from a directory list shared with the manager.
 * findClass checks a per-loader cache, then scans the class path in order, reads the bytes from
 * the first directory or archive holding the class and defines it. Resolving any native library
 * locks the loader, which the manager reads to refuse replacing it; setValid(false), set when the
 * manager replaces it, makes later findClass calls fail. Streams are looked up on the system path
 * first, URLs on the class path first.
 */
package com.mathworks.jmi;

import com.mathworks.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CustomClassLoader extends ClassLoader
{
    /**
     * Set to false only by ClassLoaderManager when this loader is replaced; a loader starts valid.
     */
    public void setValid(boolean value)
    {
        fIsValid = value;
    }

    public boolean isValid()
    {
        return fIsValid;
    }

    /**
     * Becomes true after the first successful findLibrary and is never reset.
     */
    public boolean isLocked()
    {
        return fIsLocked;
    }

    /**
     * Stores the arrays by reference; classPath must not be null, because every search loop reads
     * its length, and nativeLibraryPath is the manager's shared Vector.
     */
    public CustomClassLoader(ClassLoader parent, String[] classPath, Vector nativeLibraryPath, int debuggingID)
    {
        super(parent);
        fClassPath = classPath;
        fNativeLibraryPath = nativeLibraryPath;
        fDebuggingID = debuggingID;
    }

    // define virtual method findClass, which overrides ClassLoader
    public Class findClass(String className) throws ClassNotFoundException
    {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2)
        {
            System.out.println("Searching for class in file system: " + className);
        }

        Class theClass = null;

        // Validity is checked before the cache, so an invalidated loader refuses even classes it
        // already defined.
        if (!(fIsValid))
            throw new ClassNotFoundException();

        // first look in cache
        theClass = (Class) fClassCache.get(className);
        // The cache also keeps this path from defining the same name twice, which defineClass
        // would reject with a LinkageError.
        if (theClass != null)
        {
            return theClass;
        }
        else
        {
            // try to load it
            return (loadClassFromClassPath(className));
        }
    } // method: findClass


    /**
     * Entries are tried in order and the first hit wins: with {"/lib/a.jar", "/classes"} and the
     * class in both, the jar's bytes are used. An entry that is neither a directory nor an
     * existing file is skipped, and read errors are swallowed, so a broken archive just moves the
     * search on.
     */
    protected Class loadClassFromClassPath(String className) throws ClassNotFoundException
    {
        Class theClass = null;
        byte[] classBytes = null;

        for (int i = 0; i < fClassPath.length; i++)
        {
            classBytes = null;

            String nextEntry = fClassPath[i];
            File nextEntryFile = new File(nextEntry);

            // try to load the bytes corresponding to className
            try
            {
                if (nextEntryFile.isDirectory())
                {
                    classBytes = loadBytesFromDirectory(nextEntryFile, className);
                }
                else if (nextEntryFile.isFile())
                {
                    classBytes = loadBytesFromZipfile(nextEntryFile, className);
                }
            }
            catch (Exception e)
            {
            }

            if (classBytes != null)
            {
                if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1)
                {
                    System.out.println("Found " + className + " in: " + nextEntryFile.getAbsolutePath());
                    System.out.println("Loaded " + className + " from: " + nextEntryFile.getAbsolutePath() + " [" + classBytes.length + " bytes]");
                }

                // Errors from defineClass, such as ClassFormatError for bad bytes, are not caught
                // and reach the caller.
                theClass = defineClass(className, classBytes, 0, classBytes.length);
                fClassCache.put(className, theClass);
                return theClass;
            }

        } // for loop

        // Thrown with the class name only after every entry missed.
        throw new ClassNotFoundException(className);
    } //method: loadClassFromClassPath


    // This method tries to open the package-structured path
    //   ex: "com.mathworks.jmi.CustomClassLoader"
    // under the given directory "parentDirectory", i.e.,
    //   "parentDirectory/com/mathworks/jmi/CustomClassLoader.class"
    protected static byte[] loadBytesFromDirectory(File parentDirectory, String className) throws Exception
    {
        // Returns null when the file is absent; the stream is closed in the finally block even
        // when reading fails.
        byte[] classBytes = null;

        String seperator = File.separator;
        // Uses the platform separator, for example '\\' on Windows, since the result is a file
        // system path.
        String nextSegment = className.replace('.', seperator.charAt(0));
        nextSegment = nextSegment + ".class";
        File segmentFile = new File(parentDirectory, nextSegment);

        if (segmentFile.exists())
        {
            FileInputStream is = new FileInputStream(segmentFile);
            try
            {
                classBytes = loadBytesFromStream(is);
            }
            finally
            {
                is.close();
            }
        }

        return classBytes;
    }

    // This method behaves like the previous one but tries to use
    //   the input file as a zip file
    protected static byte[] loadBytesFromZipfile(File file, String className) throws Exception
    {
        // Returns null when the archive lacks the entry; the ZipFile is closed in the finally
        // block on that early return as well, after the bytes are fully read.
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2)
            System.out.println("Loading Bytes From Compressed archive: " + file + " " + className);

        ZipFile zipFile = null;
        byte[] classBytes = null;

        // Entry names inside a zip always use '/', so no platform separator is used here.
        String classFile = className.replace('.', '/');
        classFile = classFile + ".class";
        zipFile = new ZipFile(file);
        try
        {
            ZipEntry zipEntity = zipFile.getEntry(classFile);
            if (zipEntity == null)
            { // can't find
                return null;
            }
            InputStream input = zipFile.getInputStream(zipEntity);
            classBytes = loadBytesFromStream(input);
        }
        finally
        {
            zipFile.close();
        }
        return classBytes;
    } //method: loadBytesFromZipFile

    /**
     * Reads the whole stream into memory through FileUtils.copyStream; any exception gives null,
     * which callers treat as not found. The input is left for callers to close.
     */
    protected static byte[] loadBytesFromStream(InputStream input)
    {
        byte result[];

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try
        {
            FileUtils.copyStream(input, output);
            result = output.toByteArray();
        }
        catch (Exception e)
        {
            result = null;
        }
        return result;
    } //method: loadBytesFromStream(

    /**
     * Looks up the platform file name from System.mapLibraryName, for example "foo" as libfoo.so,
     * first in the cache and then in each shared directory in order; the first regular file wins
     * and its absolute path is cached. Null lets the JVM try its default search.
     */
    protected String findLibrary(String libName)
    {
        String libFullName = null;

        String seperator = System.getProperty("file.separator");
        String dir = null;

        File aFile = null;
        String libFileName = System.mapLibraryName(libName);

        // look in cache
        libFullName = (String) fNativeLibraryCache.get(libFileName);
        if (libFullName != null)
        {
            return libFullName;
        }

        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1)
        {
            System.out.println("FileSystem:findLibrary: " + libFileName);
        }

        // Iterates the shared Vector, so directories added through the manager after construction
        // are searched too.
        Enumeration e = fNativeLibraryPath.elements();
        while (e.hasMoreElements())
        {
            dir = (String) e.nextElement();

            aFile = new File(dir + seperator + libFileName);

            if (aFile.isFile())
            {
                libFullName = aFile.getAbsolutePath();

                if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1)
                {
                    System.out.println("Loaded native library: " + libFileName + " from " + libFullName);
                }

                //now that a native library is found, CustomClassLoader is
                //locked
                fIsLocked = true;
                // This cache is what getLoadedNativeLibrariesString lists in the manager's refusal
                // message.
                fNativeLibraryCache.put(libFileName, libFullName);
                break;
            }
        } //while

        return libFullName;
    } // method: findLibrary


    /**
     * The system resource is tried first, so a class path resource sharing a name with a system
     * one is never returned; any entry that is not a directory is tried as a zip.
     */
    public java.io.InputStream getResourceAsStream(String name)
    {
        InputStream result = null;

        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2)
            System.out.println("getResourceAsStream: " + name);

        // Get the system resource converted to an input stream.
        result = ClassLoader.getSystemResourceAsStream(name);

        // Find the local resource.
        if (result == null)
        {
            for (int i = 0; i < fClassPath.length; i++)
            {
                String nextEntry = fClassPath[i];
                File nextEntryFile = new File(nextEntry);

                // try to find the stream
                if (nextEntryFile.isDirectory())
                    result = loadResourceFromDirectory(nextEntryFile, name);
                else //use zip file
                    result = loadResourceFromZipfile(nextEntryFile, name);

                if (result != null)
                    break;                            // found it, done.
            }

        } //if

        return result;
    } //method: getResourceAsStream

    /**
     * Resource names use '/', converted to the platform separator; null when the file is absent.
     */
    private static InputStream loadResourceFromDirectory(File parentDirectory, String resourceName)
    {
        InputStream result = null;
        String sep = File.separator;
        String nextSegment = resourceName.replace('/', sep.charAt(0));
        File segmentFile = new File(parentDirectory, nextSegment);

        if (segmentFile.exists())
        {
            try
            {
                result = new FileInputStream(segmentFile);
            }
            catch (FileNotFoundException ex)
            {
                ;                                 // the exists method should have returned false
            }
        }

        return result;
    } //method: loadResourceFromDirectory


    /**
     * The ZipFile is closed only when the entry is absent, since the returned stream reads through
     * it; an IOException, for example from a file that is not a zip, gives null.
     */
    private static InputStream loadResourceFromZipfile(File file, String resourceName)
    {
        InputStream result = null;
        ZipFile zipFile;

        try
        {
            zipFile = new ZipFile(file);
            ZipEntry zipEntity = zipFile.getEntry(resourceName);
            if (zipEntity == null)                // Can't find
            {
                zipFile.close();
                return null;
            }

            result = zipFile.getInputStream(zipEntity);
            // note: if zipFile is closed, then result will also be closed
        }
        catch (IOException ex)
        {
        }

        return result;
    } //method: loadResourceFromZipFile


    /**
     * Unlike getResourceAsStream, the class path is searched before the system resource, so a
     * local resource wins here.
     */
    protected URL findResource(String resourceName)
    {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2)
            System.out.println("findResource: " + resourceName);

        URL url = null;
        for (int i = 0; i < fClassPath.length; i++)
        {
            String nextEntry = fClassPath[i];
            File nextEntryFile = new File(nextEntry);

            // try to find the stream
            if (nextEntryFile.isDirectory())
                url = createURLFromDirectory(nextEntryFile, resourceName);
            else //use zip file
                url = createURLFromZipFile(nextEntryFile, resourceName);

            if (url != null)
                return url;                       // found it, done.

        } //for

        // fall back to the system resource
        return ClassLoader.getSystemResource(resourceName);
    } //method: findResource


    private static URL createURLFromDirectory(File parentDirectory, String resourceName)
    {
        URL url = null;
        String sep = File.separator;
        String nextSegment = resourceName.replace('/', sep.charAt(0));
        File segmentFile = new File(parentDirectory, nextSegment);
        if (segmentFile.exists())
        {
            // Built from the absolute path, so the URL points at this exact file.
            String urlName = "file:" + segmentFile.getAbsolutePath();
            try
            {
                url = new URL(urlName);
            }
            catch (MalformedURLException ex)
            {
                System.out.println(ex);
            }
        }

        return url;
    } //method: createURLFromDirectory

    /**
     * Opens the archive only to test for the entry, then closes it; any exception counts as not
     * found. A hit yields a URL such as jar:file:/lib/a.jar!/img/x.png.
     */
    private static URL createURLFromZipFile(File file, String resourceName)
    {
        ZipEntry zipEntity = null;
        URL url = null;

        //look in zip
        try
        {
            ZipFile zipFile = new ZipFile(file.getAbsolutePath());
            zipEntity = zipFile.getEntry(resourceName);
            zipFile.close();
        }
        catch (Exception e)
        {
        }

        if (zipEntity != null)                    // Found it.
        {
            String urlName = "jar:file:" + file.getAbsolutePath() + "!/"
                             + resourceName;
            try
            {
                url = new URL(urlName);
            }
            catch (MalformedURLException ex)
            {
                System.out.println(ex);
            }
        }

        return url;
    } //method: createURLFromZipFile


    /**
     * Only prints the ID at level 2 or more, which shows when a replaced loader has been
     * collected.
     */
    protected void finalize() throws Throwable
    {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2)
            System.out.println("Garbage collected ClassLoader. ID: " + fDebuggingID);
    }

    /**
     * One "*path" line per cached library, in Hashtable order; null when none is cached, which
     * cannot happen for a locked loader.
     */
    public String getLoadedNativeLibrariesString()
    {
        StringBuffer sb = null;

        for (Enumeration e = fNativeLibraryCache.elements(); e.hasMoreElements();)
        {
            if (sb == null)
                sb = new StringBuffer();
            sb.append("*" + (String) e.nextElement() + "\n");
        }

        if (sb != null)
        {
            return sb.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Starts true, so a freshly built loader serves classes until the manager invalidates it.
     */
    private boolean fIsValid = true;

    private int fDebuggingID;
    /**
     * Maps class names to the classes defined here; filled only by loadClassFromClassPath.
     */
    private Hashtable fClassCache = new Hashtable(200);
    private String fClassPath[] = null;
    private boolean fIsLocked = false;
    private Vector fNativeLibraryPath = null;
    /**
     * Maps each mapped library file name to its absolute path; it is non-empty exactly when
     * fIsLocked is true.
     */
    private Hashtable fNativeLibraryCache = new Hashtable();
} // class: CustomClassLoader
