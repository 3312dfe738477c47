package com.mathworks.jmi;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URL class loader with the same functionality as the
 * MLFileSystemClassLoader.  URLClassLoader only exposes the
 * findClass(String) method as protected so this class is used
 * to override it and make it public.
 *
 */

class InternetClassLoader extends URLClassLoader
{
    private int fDebuggingID;

    /**
     * Arguments are URLs then parent, the reverse of CustomURLClassLoader's constructor order.
     */
    InternetClassLoader(URL[] aURLs, ClassLoader aParent, int aDebuggingID)
    {
	super(aURLs, aParent);

	// Unique id to identify this class loader when debugging.
	fDebuggingID = aDebuggingID;
    }

 
    public Class findClass(String aClassName)
	throws ClassNotFoundException
    {
      	// The manager-wide level is read on each call, so changing it affects loaders that already
      	// exist.
      	if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
	    System.out.println("Searching for class in Internet: " 
			       + aClassName);
	}
      
	return super.findClass(aClassName);
    }


    protected void finalize()
	throws Throwable
    {
	if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2){
	    System.out.println("Garbage collected InternetClassLoader. ID: " +
			       fDebuggingID);
	}
    }

}
