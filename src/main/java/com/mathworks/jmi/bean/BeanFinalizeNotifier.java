package com.mathworks.jmi.bean;

/**
 * Remembers the index a bean was registered under; kept as the bean's value in a weak map, so it
 * lives as long as the bean does.
 */
public class BeanFinalizeNotifier {
  private int fIndex;

  public BeanFinalizeNotifier(int index) {
    fIndex = index;
  }

  public int getIndex() {
    return fIndex;
  }
}
