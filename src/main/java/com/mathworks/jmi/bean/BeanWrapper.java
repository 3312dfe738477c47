package com.mathworks.jmi.bean;

/**
 * A bean instance with one flag per listener interface, set once a listener for that interface
 * has been added to the bean.
 */
public class BeanWrapper {
  public Object bean;
  public boolean[] eventHandlers;

  public BeanWrapper(Object bean, int listeners) {
    this.bean = bean;
    eventHandlers = new boolean[listeners];
  }
}
