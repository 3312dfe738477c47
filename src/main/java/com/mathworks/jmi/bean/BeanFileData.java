package com.mathworks.jmi.bean;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;

/**
 * A bean class found by BeanManager, with its BeanInfo. Both are null when the class was not
 * found.
 */
public class BeanFileData {
  private Class fBeanClass;
  private BeanInfo fBeanInfo;

  BeanFileData(Class beanClass) {
    fBeanClass = beanClass;
    if (beanClass != null) {
      try {
        fBeanInfo = Introspector.getBeanInfo(beanClass);
      } catch (IntrospectionException e) {
        e.printStackTrace();
      }
    }
  }

  public BeanInfo getBeanInfo() {
    return fBeanInfo;
  }

  // a new bean from the public no-argument constructor; null if that fails
  public Object getInstance() {
    Object bean = null;
    try {
      bean = fBeanClass.getConstructor().newInstance();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bean;
  }
}
