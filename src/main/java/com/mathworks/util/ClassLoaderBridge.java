package com.mathworks.util;

/**
 * Lets any code find classes through the supplier the program installs.
 */
public class ClassLoaderBridge {
    private static ClassLoaderSupplier sSupplier = null;

    private ClassLoaderBridge() {
    }

    public static void setSupplier(ClassLoaderSupplier supplier) {
        sSupplier = supplier;
    }

    /**
     * Asks the installed supplier, or Class.forName while there is none.
     */
    public static Class findClass(String className) throws ClassNotFoundException {
        ClassLoaderSupplier supplier = sSupplier;
        if (supplier != null)
            return supplier.findClass(className);
        return Class.forName(className);
    }
}
