package com.mathworks.jmi;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * URL class loader with the same functionality as the
 * MLFileSystemClassLoader.  URLClassLoader only exposes the
 * findClass(String) method as protected so this class is used
 * to override it and make it public.
 *
 */

class CustomURLClassLoader extends URLClassLoader
{
    private int fDebuggingID;
    private Hashtable fCache;
    private boolean fIsValid = true;

    private int  fVerboseLevel = ClassLoaderManager.VERBOSE_0;
    private boolean fDoRecordClassCache = false;

    private Vector fNativeLibraryPath = null;
    
    private boolean fIsLocked = false;

    public void setVerbose(int i)
    {
	fVerboseLevel = i;
    }

    public int getVerboseLevel()
    {
	return fVerboseLevel;
    }


    /**
     * The parent is consulted first through URLClassLoader's normal delegation. aNativeLibraryPath
     * is stored as given and must be non-null before findLibrary runs, because findLibrary
     * enumerates it without a check.
     */
    CustomURLClassLoader(ClassLoader aParent, URL[] aURLs, Vector aNativeLibraryPath,
			 int aDebuggingID, boolean aRecordClassCache, int aVerboseLevel)
    {
	super(aURLs, aParent);

	// Unique id to identify this class loader when debugging.
	fDebuggingID = aDebuggingID;

	// Turn on class cache for debugging purposes.
	fDoRecordClassCache = aRecordClassCache;

	// Verbose level in effect from construction on.
	fVerboseLevel = aVerboseLevel;

	// Load the path to the native libraries directly.
	fNativeLibraryPath = aNativeLibraryPath;

    }


    // Overridden these methods to debug which files, classes and
    // resources are being searched for.
    // They do not alter the behavior of these methods at all.
    public Class findClass(String aClassName)
	throws ClassNotFoundException
    {
      	// At verbose level 2 or higher every class search is traced, and the message prints even
      	// when the lookup then fails.
      	if (fVerboseLevel >= ClassLoaderManager.VERBOSE_2) {
	    System.out.println("Searching for class in file system: " 
			       + aClassName);
	}
      

	// The flag is read on every call, so debugSetDoRecordClassCache affects later lookups without
	// rebuilding the loader.
	if (fDoRecordClassCache)
	{
	    return findClassWithDiagnostics(aClassName);
	}
	else
	{
	    return super.findClass(aClassName);
	}
    }


    // This method is used to help debug class load timing.  I.E. if 
    // the same class is loaded twice it could be one of these
    // class loaders was not cleaned up.
    public Class findClassWithDiagnostics(String aClassName)
	throws ClassNotFoundException
    {
	Class theNewClass = null;


	try
	{

	    theNewClass = super.findClass(aClassName);
	}
	catch (ClassNotFoundException e)
	{
	    throw e;
	}

	if (theNewClass != null)
	{
	    // Create the cache on demand.
	    if (fCache == null)
	    {
		// The cache stays null until the first class is recorded, so debugGetClassCache returns
		// null before then.
		fCache = new Hashtable(50);
	    }

	    // Keyed by the Class object with its name as the value, so each loader's table shows
	    // exactly which classes it defined itself.
	    fCache.put(theNewClass, aClassName);
	}

	return theNewClass;
    }

    public URL findResource(String aName)
    {
	if (fVerboseLevel >= ClassLoaderManager.VERBOSE_2) {
	    System.out.println("findResource: " + aName);
	}

	return super.findResource(aName);
    }

    public InputStream getResourceAsStream(String aName) {
	if (fVerboseLevel >= ClassLoaderManager.VERBOSE_2) {
	    System.out.println("getResourceAsStream: "+ aName);
	}
	return super.getResourceAsStream(aName);
    }


    protected void finalize()
	throws Throwable
    {
	    // Level 2 or higher reports when this loader is collected, by its debugging ID.
	    if (fVerboseLevel >= ClassLoaderManager.VERBOSE_2){			
		System.out.println("Garbage collected InternetClassLoader. ID: " +
				   fDebuggingID) ;
	    }
	    
	    super.finalize();
    }



    /**
     * Loads the JNI code for this class loader directly from the
     * native library path, without requiring that the native code
     * be in the system path.
     **/
    protected String findLibrary(String libname)
    {
	String thePath = null;
	String theFileSep = System.getProperty("file.separator");

	String theFullPath = null;
	String theMappedName = null;

	// Adds the platform prefix and suffix, e.g. "foo" becomes "foo.dll" on Windows or "libfoo.so"
	// on Linux.
	theMappedName = System.mapLibraryName(libname);

	// This uses the manager-wide verbose level, not this loader's own fVerboseLevel.
	if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1) {
	    System.out.println("FileSystem:findLibrary: " + theMappedName);
	}

	// Loop through the native library paths and
	// figure if the library is in one of them.
	Enumeration e = fNativeLibraryPath.elements();
        
	// The first path entry holding a regular file of that name wins. Returning null lets the JVM
	// fall back to its default library search.
	while (e.hasMoreElements()) {
	    thePath = (String)e.nextElement();
	    
	    // check the path against the file name to be executed
	    File theFile = new File(thePath +
				    theFileSep +
				    theMappedName);

	    // Check if find.
	    if (theFile.isFile() == true) {
		// Found it...
		theFullPath = theFile.getAbsolutePath();
				
		if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1) {
		    System.out.println("Loaded native library: " +
				       theMappedName + " from " + 
				       theFullPath);
		}
	
		// Lock the class loader.
		fIsLocked = true;

		break;
	    }//end-if
	} //end-while

	return theFullPath;
    }

    /**
     * Whether the class loader is locked.  Locking is currently not
     * reported, so this always returns false.
     **/
    public boolean isLocked() 
    {
    return false;
    }

    // Set whether this class loader is "valid."
    public void setValid(boolean aValidity)
    {
	fIsValid = aValidity;
    }

    /**
     * Validity is only stored here; nothing in this class reads it.
     */
    public boolean isValid()
    {
	return fIsValid;
    }

    //-------------------------------------------------------------
    // Debugging support for the class cache.
    
    public void debugSetDoRecordClassCache(boolean aRecordValue)
    {
	fDoRecordClassCache = aRecordValue;
    }

    /**
     * Returns the table itself, not a copy, and null until a class has been recorded.
     */
    public Hashtable debugGetClassCache()
    {
	return fCache;
    }


}
