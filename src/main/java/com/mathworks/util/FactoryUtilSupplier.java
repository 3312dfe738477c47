package com.mathworks.util;

/**
 * Something that can be told to act on a value.
 */
public interface FactoryUtilSupplier {
    void callVoidMethod(Object value);
}
