/*
 * Loads classes, resources and native libraries from a fixed list of directories and zip/jar
 * files. The inherited ClassLoader delegation calls findClass only after the parent fails;
 * findClass answers from fClassCache or calls loadClassFromClassPath, which reads the class bytes
 * from the first matching entry, defines the class and caches it. findLibrary searches
 * fNativeLibraryPath, caches each hit and sets fIsLocked, which ClassLoaderManager checks through
 * isLocked and getLoadedNativeLibrariesString before it replaces the loader. ClassLoaderManager
 * calls setValid(false) on a loader it discards, after which findClass refuses every name.
 * Resource lookup walks the same class path.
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

/**
 * A ClassLoader that loads classes and resources from directories and
 * zip/jar files on its class path, and native libraries from its native
 * library path.
 */

public class CustomClassLoader extends ClassLoader {
    /**
     * Once setValid(false) clears this, findClass throws for every name, including names already
     * in fClassCache.
     */
    private boolean fIsValid = true;
    private int fDebuggingID;
    /**
     * Maps a class name to the Class this loader defined for it, with an initial capacity of 200.
     * The cache is needed because calling defineClass twice for one name in the same loader throws
     * a LinkageError.
     */
    private Hashtable fClassCache = new Hashtable( 200);
    
    private String[] fClassPath = null;
    /**
     * Set by findLibrary on the first library it finds, and never cleared in this class.
     */
    private boolean fIsLocked = false;
    private Vector fNativeLibraryPath = null;
    /**
     * Maps the platform library file name from System.mapLibraryName to the absolute path found
     * for it.
     */
    private Hashtable fNativeLibraryCache = new Hashtable();

    public void setValid(boolean isValid) {
        fIsValid = isValid;
    }
    
    public boolean isValid() {
        return fIsValid;
    }

    public boolean isLocked() {
        return fIsLocked;
    }
    
    public CustomClassLoader(ClassLoader parent,
                             String[] classPath,
                             Vector nativeLibraryPath,
                             int debuggingID) {
        super( parent);
            // The array is stored as given and later indexed without a null check, so it must not
            // be null; ClassLoaderManager passes an empty array when it has no path.
            fClassPath = classPath;
        fNativeLibraryPath = nativeLibraryPath;
        fDebuggingID = debuggingID;
    }

    /**
     * Find the class in the cache or on the class path.
     * Only called if the class can't be found in the delegated parent classloader.
     *
     * @param className Name of class to find
     *
     * @exception ClassNotFoundException is thrown if no class found whose name is specified by parameter,
     *            or if this loader is no longer valid.
     *
     * @return Class
     *
     * @see ClassLoader#findClass
     */
    public Class findClass(String className) throws ClassNotFoundException {
        if( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
			System.out.println( "Searching for class in file system: " + className);
        }

        // An invalid loader throws even for cached classes, so classes stop resolving through a
        // loader that has been replaced.
        if( fIsValid) {
            Class klass = (Class)fClassCache.get( className);
            if( klass != null) {
                return klass;
            }
            return loadClassFromClassPath( className);
        } else {
			throw new ClassNotFoundException();
		}
	}

    protected Class loadClassFromClassPath(String className) throws ClassNotFoundException {
        Class classs = null;
        byte b[];

		b = null;
		// Entries are tried in order, and the first one that yields bytes wins.
		for( int ii = 0; ii < fClassPath.length; ii += 1) {
			String current = fClassPath[ii];
            File dirOrFile = new File( current);

            // Read errors are swallowed and that entry is skipped. Entries that are neither a
            // directory nor a file, such as missing paths, leave b null.
            try {
                if( dirOrFile.isDirectory()) {
                    b = loadBytesFromDirectory( dirOrFile, className);
                } else if( dirOrFile.isFile()) {
                    b = loadBytesFromZipfile( dirOrFile, className);
				}
			}
			catch( Exception e) {
			}
			if( b == null) {
				continue;
			} else {
                if( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1) {
                    System.out.println( "Found " + className + " in: " + dirOrFile.getAbsolutePath());
                    System.out.println( "Loaded " + className + " from: " + dirOrFile.getAbsolutePath() + " [" + b.length + " bytes]");
                }
                // Errors from defineClass, such as ClassFormatError, are not caught here and reach
                // the caller.
                classs = defineClass( className, b, 0, b.length);
				fClassCache.put( className, classs);
				return classs;
			}
		}
		throw new ClassNotFoundException( className);
    }
        
    /*
     * Attempt to retrieve bytes from directory structure for a class.  If
     * unsuccessful, return null.
     */
    protected static byte[] loadBytesFromDirectory( File dir, String className) throws Exception
    {
        // For example, "a.b.C" becomes "a/b/C.class" when the separator is '/', and this path is
        // resolved relative to dir.
        String classFileName = className.replace( '.', File.separatorChar)+ ".class";
        File classFile = new File( dir, classFileName);
		
        byte b[] = null;
		if( classFile.exists()) {
			FileInputStream fis = new FileInputStream( classFile);
			try {
				b = loadBytesFromStream( fis);
			} finally {
				fis.close();
			}
		}
		return b;
	}

	/*
	 * Attempt to retrieve bytes for a class from a zip/jar file.  If
	 * unsuccessful, return null.
	 */
    static protected byte[] loadBytesFromZipfile( File file, String className) throws Exception
    {
        if( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println( "Loading Bytes From Compressed archive: " + file + " " + className);
		}

		// Zip entries use '/' as the separator
		className = className.replace( '.', '/');
		className += ".class";

		byte b[] = null;
		ZipFile zf = new ZipFile( file);
		try {
			ZipEntry ze = zf.getEntry( className);
			// Returning here still runs the finally block, so the zip file is closed.
			if( ze == null) {
				return null;
			}
			InputStream is = zf.getInputStream( ze);
			b = loadBytesFromStream( is);
		} finally {
			zf.close();
		}
		return b;
	}

    /**
     * The whole stream is buffered in memory. Any failure returns null, which callers treat as
     * "not found". The stream is closed by the callers, not here.
     */
    protected static byte[] loadBytesFromStream( InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            FileUtils.copyStream(is, baos);
            return baos.toByteArray();
		} catch( Exception e) {
			return null;
		}
    }
    
    protected String findLibrary(String libname) {
        String separator = System.getProperty( "file.separator");
        String filename = null;
        File f = null;
        String libnameCheck = null;

        // map the standard libname to the platform standard
        libnameCheck = System.mapLibraryName( libname);

        // A library found earlier is returned from the cache without checking the disk again.
        filename = (String)fNativeLibraryCache.get( libnameCheck);
        if( filename != null) {
            return filename;
        }
        if( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1)
            System.out.println( "FileSystem:findLibrary: " + libnameCheck);
        
        // Each directory is tried in order, and the first one that holds a regular file with the
        // mapped name wins; for example, "foo" maps to libfoo.so on Linux, so dir/libfoo.so is
        // checked.
        for( Enumeration enumPath = fNativeLibraryPath.elements(); enumPath.hasMoreElements();) {
            String current = (String)enumPath.nextElement();
            filename = current + separator + libnameCheck;
            f = new File( filename);
            if( !f.isFile()) {
                filename = null;
             } else {
                 filename = f.getAbsolutePath();
                 break;
            }
        }
        if( filename != null) {
            if( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1)
                System.out.println( "Loaded native library: " + libnameCheck + " from " + filename);
            // The JVM ties a loaded native library to one class loader, so once any library is
            // found this loader is marked locked and ClassLoaderManager will not replace it.
            fIsLocked = true;
            fNativeLibraryCache.put( libnameCheck, filename);
        }
        return filename;
    }

    public InputStream getResourceAsStream(String name){
        InputStream resource = null;
        File file;
        
        if( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println( "getResourceAsStream: " + name);
        }
        // System resources take precedence here, whereas findResource searches the class path
        // first and the system resources last.
        resource = ClassLoader.getSystemResourceAsStream( name);
        if( resource != null) {
            return resource;
        }
        for( int ii = 0; ii < fClassPath.length; ii += 1) {
            String current = fClassPath[ii];
            file = new File( current);
            // Any entry that is not a directory is treated as a zip file. A missing file makes
            // ZipFile fail, and the helper returns null.
            if( file.isDirectory()) {
                resource = loadResourceFromDirectory( file, name);
            } else {
                resource = loadResourceFromZipfile( file, name);
            }
            if( resource == null) {
                continue;
            } else {
                return resource;
            }
        }
        return resource;
   }

    private static InputStream loadResourceFromDirectory(File dir, String name){
        name = name.replace( '/', File.separatorChar);
        File resource = new File( dir, name);
        if( resource.exists()) {
            try {
                return new FileInputStream( resource);
            } catch( FileNotFoundException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The ZipFile is closed only when the entry is missing, because the returned stream reads
     * through it.
     */
    private static InputStream loadResourceFromZipfile( File file, String name){    
        try {
            ZipFile zf = new ZipFile( file);
            ZipEntry ze = zf.getEntry( name);
            if( ze == null) {
                zf.close();
                return null;
            } else {
                return zf.getInputStream( ze);
            }
        } catch( IOException e){
            return null;
        }
    }
    

    protected URL findResource(String name) {
        if( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2){
            System.out.println( "findResource: " + name);
        }

        // The first class path entry that holds the resource wins. The system resource lookup is
        // used only when no entry matches.
        for( int ii = 0; ii < fClassPath.length; ii += 1) {
            String current = fClassPath[ii];
            File file = new File( current);
            URL url;
            if( file.isDirectory()) {
                url = createURLFromDirectory( file, name);
            } else {
                url = createURLFromZipFile( file, name);
            }
            if( url != null) {
                    return url;
            }
        }

        return ClassLoader.getSystemResource( name);
    }

    private static URL createURLFromDirectory( File dir, String resourcePath){
        URL urlResource = null;
        String filename = null;

        resourcePath = resourcePath.replace( '/', File.separatorChar);
        File resource = new File( dir, resourcePath);
        if( resource.exists()) {
            // The URL is built by prefixing "file:" to the absolute path of the resource.
            filename = "file:" + resource.getAbsolutePath();

            try {
                urlResource = new URL( filename);
            } catch( MalformedURLException e) {
                System.out.println(e);
            }
        }
        return urlResource;
    }

    private static URL createURLFromZipFile( File zipFile, String resourcePath){
        ZipFile zf = null;
        ZipEntry ze = null;
        URL urlResource = null;
        String filename = null;

        // The zip file is opened only to test whether the entry exists. Any failure leaves ze
        // null, so no URL is made.
        try{
            zf = new ZipFile( zipFile.getAbsolutePath());
            ze = zf.getEntry(resourcePath);
            zf.close();
        } catch( Exception e) {
        }

        if( ze != null) {
            // For example, /x/lib.jar with "a/b.txt" gives "jar:file:/x/lib.jar!/a/b.txt".
            filename ="jar:file:" + zipFile.getAbsolutePath() +"!/" + resourcePath;
            try {
                urlResource = new URL(filename);
            } catch (MalformedURLException e) {
                System.out.println(e);
            }
        }
        return urlResource;
    }
    
    /**
     * Only logs the debugging id at VERBOSE_2, which shows when a discarded loader is collected.
     */
    protected void finalize() throws Throwable {
        if( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println( "Garbage collected ClassLoader. ID: " + fDebuggingID);
        }
    }
    
    /**
     * Builds one "*path" line per cached library, or returns null if no library has been found.
     * ClassLoaderManager puts this text into its error message.
     */
    public String getLoadedNativeLibrariesString() {
        StringBuffer loadedLibraries = null;
        
        for( Enumeration enumLibraries = fNativeLibraryCache.elements(); enumLibraries.hasMoreElements();) {
            if( loadedLibraries == null) {
                loadedLibraries = new StringBuffer();
            }
            loadedLibraries.append( "*" + (String)enumLibraries.nextElement() + "\n");
        }
        if( loadedLibraries != null) {
            return loadedLibraries.toString();
        } else {
            return null;
        }
    }


}
