package com.mathworks.jmi.bean;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * A property descriptor with the extra graphics attributes: an access bit mask (the bits PropInfo
 * prints as G, S, D, I, R, W, C, A, L, P), a property type and a factory value.
 */
public class HGpropertyDescriptor extends PropertyDescriptor {
  private int fAccess = 0;
  private int fType = 0;
  // no caller sets it, so PropInfo falls back to the "FactoryValueKey" value
  private Object fFactoryValue = null;

  public HGpropertyDescriptor(String name, Method readMethod, Method writeMethod)
                                                      throws IntrospectionException {
    super(name, readMethod, writeMethod);
  }

  public void setAccess(int access) {
    fAccess = access;
  }

  // clears the given bits, e.g. 1 when there is no getter
  public void removeAccess(int flags) {
    fAccess = fAccess & ~flags;
  }

  public int GET_ACCESS() {
    return fAccess;
  }

  public void setType(int type) {
    fType = type;
  }

  public int getType() {
    return fType;
  }

  public Object getFactoryValue() {
    return fFactoryValue;
  }
}
