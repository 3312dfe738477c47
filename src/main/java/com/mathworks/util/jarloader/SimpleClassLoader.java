package com.mathworks.util.jarloader;

import java.util.Hashtable;

/**
 * A class loader for classes made at run time from their bytes. Everything else comes from the
 * parent loader.
 */
public class SimpleClassLoader extends ClassLoader {
    /** The classes this loader defined, by binary name. */
    private Hashtable fClasses = new Hashtable();

    private SimpleClassLoader(String name, ClassLoader parent) {
        super(name, parent);
    }

    /**
     * A new loader with the given name. A null parent means the loader of this class.
     */
    public static SimpleClassLoader createLoader(String name, ClassLoader parent) {
        return new SimpleClassLoader(name, (parent == null) ? SimpleClassLoader.class.getClassLoader() : parent);
    }

    /**
     * Defines the class name (binary name, with dots) from its class-file bytes.
     */
    public synchronized Class defineClassFromBytes(String name, byte[] bytes) {
        Class cls = defineClass(name, bytes, 0, bytes.length);
        fClasses.put(name, cls);
        return cls;
    }

    /**
     * Finds a class defined here; internal names with '/' are accepted too.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        Class cls = (Class)fClasses.get(name.replace('/', '.'));
        if (cls == null)
            throw new ClassNotFoundException(name);
        return cls;
    }
}
