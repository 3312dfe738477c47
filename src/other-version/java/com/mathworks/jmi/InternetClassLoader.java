/*
 * URLClassLoader whose parent, as ClassLoaderManager builds it, is the current local loader, so
 * local classes win. findClass only adds a level-2 trace before the standard lookup, and finalize
 * logs the debugging ID so reload cycles can be followed.
 */
package com.mathworks.jmi;

import java.net.URL;
import java.net.URLClassLoader;

class InternetClassLoader extends URLClassLoader
{

    InternetClassLoader(URL[] urls, ClassLoader parent, int debuggingID)
    {
        super(urls, parent);
        fDebuggingID = debuggingID;
    }

    public Class findClass(String className) throws ClassNotFoundException
    {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2)
            System.out.println("Searching for class in Internet: " + className);

        return super.findClass(className);
    }

    protected void finalize() throws Throwable
    {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2)
            System.out.println("Garbage collected InternetClassLoader. ID: " + fDebuggingID);
    }

    private int fDebuggingID;
} // class: InternetClassLoader
