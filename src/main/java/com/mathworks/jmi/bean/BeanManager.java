package com.mathworks.jmi.bean;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Finds bean classes by name in a directory of jars and class folders, falling back to the class
 * path. Each directory gets one loader, so beans from the same directory share their classes.
 */
public class BeanManager {
  // dir to its URLClassLoader
  private static Hashtable sLoaders = new Hashtable();
  // dir + name to its BeanFileData
  private static Hashtable sBeans = new Hashtable();

  public static synchronized BeanFileData lookupBean(String dir, String name) {
    String key = dir + File.pathSeparator + name;
    BeanFileData data = (BeanFileData) sBeans.get(key);
    if (data == null) {
      Class beanClass = null;
      try {
        beanClass = Class.forName(name, true, getLoader(dir));
      } catch (Throwable t) {
        // not found: the BeanFileData has no BeanInfo, which the caller checks
        System.out.println("bean " + name + " not found: " + t);
      }
      data = new BeanFileData(beanClass);
      sBeans.put(key, data);
    }
    return data;
  }

  /**
   * The loader searches dir itself, its sub-folders and its jars, then the class path.
   */
  private static ClassLoader getLoader(String dir) throws Exception {
    ClassLoader parent = BeanManager.class.getClassLoader();
    if (dir == null)
      return parent;

    ClassLoader loader = (ClassLoader) sLoaders.get(dir);
    if (loader == null) {
      Vector urls = new Vector();
      File d = new File(dir);
      urls.addElement(d.toURI().toURL());
      File[] files = d.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          if (files[i].isDirectory() || files[i].getName().toLowerCase().endsWith(".jar"))
            urls.addElement(files[i].toURI().toURL());
        }
      }
      URL[] u = new URL[urls.size()];
      urls.copyInto(u);
      loader = new URLClassLoader(u, parent);
      sLoaders.put(dir, loader);
    }
    return loader;
  }
}
