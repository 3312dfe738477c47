package com.mathworks.util;

/**
 * Finds classes for code that cannot reach the program's class loaders itself.
 */
public interface ClassLoaderSupplier {
    Class findClass(String className) throws ClassNotFoundException;
}
