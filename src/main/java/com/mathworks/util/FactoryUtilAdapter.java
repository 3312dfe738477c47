package com.mathworks.util;

import java.lang.reflect.Method;

/**
 * A hook kept by FactoryUtils. Subclasses override the calls they answer; the others do
 * nothing.
 */
public abstract class FactoryUtilAdapter implements FactoryUtilSupplier {

    /**
     * Null unless overridden.
     */
    public Object getValue() {
        return null;
    }

    public void callVoidMethod(Object value) {
    }

    /**
     * False unless overridden.
     */
    public boolean callBooleanMethod(Object value) {
        return false;
    }

    /**
     * Calls the public static no-argument method of className and gives its result when that
     * is a FactoryUtilSupplier; null when the class or method is absent or gives anything else.
     */
    protected static FactoryUtilSupplier getSupplier(String className, String method) {
        try {
            Method m = Class.forName(className).getMethod(method, new Class[0]);
            Object target = m.invoke(null, new Object[0]);
            if (target instanceof FactoryUtilSupplier)
                return (FactoryUtilSupplier)target;
        }
        catch (Exception e) {
        }
        return null;
    }
}
