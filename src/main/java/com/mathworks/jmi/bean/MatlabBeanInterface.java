package com.mathworks.jmi.bean;

import com.mathworks.jmi.Support;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Registry and glue between bean classes described by a BeanInfo and callers that address bean
 * instances by integer index; instances and their wrappers live in static tables shared across all
 * MatlabBeanInterface objects.
 */
public class MatlabBeanInterface {
  public static final int INVALID_CALLBACK = -1;

  // a hashtable full of all the beans the MatlabBeanInterface wraps
  private static Hashtable sBeanInstances = new Hashtable();
  
  // a weakhashmap full of the finalizer watchdogs for the beans
  private static WeakHashMap sBeanFinalizers = new WeakHashMap();
    
  // The data we need to do our work with Awt components
  private static Class sComponentClass;
  private static Class sContainerClass;
  private static Class sWindowClass;

  // for fast compares of stock classes
  private static Class sObjectClass;

  private static MatlabBeanInterface classHolder;
  static {
    // The AWT classes are only loaded when AWT is in use; otherwise they stay null. Any exception
    // is printed and the class still loads.
    try {
      if (Support.useAWT()) {
        sComponentClass = Class.forName("java.awt.Component");
        sContainerClass = Class.forName("java.awt.Container");
        sWindowClass = Class.forName("java.awt.Window");
      }
      sObjectClass = Class.forName("java.lang.Object");
      classHolder = new MatlabBeanInterface();
    } catch (Exception e) {
      e.printStackTrace();
    }    
  }
  
  private BeanFileData fBeanFileData;
  private BeanInfo fBeanInfo;
  
  private String fDir;
  private String fName;

  private PropertyDescriptor[]  fPropDescriptors;
  private EventSetDescriptor[]  fEventDescriptors;
  private MethodDescriptor[]    fMethodDescriptors;
  private HGpropertyDescriptor[] fHgPropDescriptors; // by index of fPropDescriptors
  
  private int fNumProps;
  private int fNumCallbacks;
  private int fCallbackOffsets[]; // fCallbackOffsets[i] = listener i methods start here in callback list
  private Class fListenerClasses[];

  private EventServer fEventServer;



  private MatlabBeanInterface() {
  }

  /**
   * Reorders pd in place by the "BeanUtils.SortKey" descriptor value. A keyed descriptor goes
   * before the first already placed keyed one with a greater key; keyless ones are appended in
   * arrival order and never compared. Example: keys "b", "a", none give [a, b, none].
   */
  private void sortPropDescriptors(PropertyDescriptor[] pd) {
    if (pd == null)
      return;

    Vector sortedPd = new Vector();
    PropertyDescriptor desc;

    for(int i = 0; i < pd.length; i++) {
      boolean inserted = false;
      desc = pd[i];
        
      String key = (String)desc.getValue("BeanUtils.SortKey");
      
      if (key != null) {
        int nelem = sortedPd.size();
       
        for (int j = 0 ; j < nelem ; j++) {
          PropertyDescriptor p = (PropertyDescriptor)sortedPd.elementAt(j);
          String pkey = (String)p.getValue("BeanUtils.SortKey");
          
          if ((pkey != null) && (pkey.compareTo(key) > 0)) {
            sortedPd.insertElementAt(desc, j);
            inserted = true;
            break;
          }
        }
      }

      if (!inserted)
        sortedPd.addElement(desc);
    }

    // Written back into the same array, so the array returned by the BeanInfo is the one
    // reordered.
    for(int i = 0; i < pd.length; i++)
      pd[i] = (PropertyDescriptor)sortedPd.elementAt(i);
  }

  public MatlabBeanInterface(String dir, String name) {
    fDir = dir;
    fName = name;
    
    fBeanFileData = BeanManager.lookupBean(dir, name);
    fBeanInfo = fBeanFileData.getBeanInfo();
    
    // exit on this condition
    if (fBeanInfo == null) return;
    
    // force property sort to be deterministic
    fPropDescriptors = fBeanInfo.getPropertyDescriptors();
    sortPropDescriptors(fPropDescriptors);
    if (fPropDescriptors != null) 
      fNumProps = fPropDescriptors.length;
    else
      fNumProps = 0;
    
    fEventDescriptors = fBeanInfo.getEventSetDescriptors();
    fMethodDescriptors = fBeanInfo.getMethodDescriptors();
    
    // make the extended property descriptors
    fHgPropDescriptors = new HGpropertyDescriptor[fNumProps];
    for (int i = 0; i < fNumProps; i++) {
      if (fPropDescriptors[i] instanceof HGpropertyDescriptor) {
        fHgPropDescriptors[i] = (HGpropertyDescriptor)fPropDescriptors[i];
      } else {
        try { 
          // make a new one
          fHgPropDescriptors[i] = new HGpropertyDescriptor(fPropDescriptors[i].getName(),
                                                       fPropDescriptors[i].getReadMethod(),
                                                       fPropDescriptors[i].getWriteMethod());
          // A writable property gets a different access mask from a read-only one; PropInfo later
          // clears bits for missing accessors.
          if (fPropDescriptors[i].getWriteMethod() != null)
            fHgPropDescriptors[i].setAccess(995);
          else
            fHgPropDescriptors[i].setAccess(513);
          if (fPropDescriptors[i].isHidden()) 
            fHgPropDescriptors[i].setType(5);
        } catch (IntrospectionException e) {
          System.out.println("introspection exception in uic bean" + e.toString());
        }
      }
    }

    // count all the callbacks, make up callback offsets, and class list
    makeListenerData();

    fEventServer = new EventServer(this);
  }
  
  // makes instance and adds to global list
  public Object makeBeanInstance(int beanIndex) {
    Object bean;
    
    // initialize the bean state
    bean = fBeanFileData.getInstance();
    addBeanInstance(bean, beanIndex);

    return bean;
  }

  /**
   * If a wrapper already exists for this index and still holds a bean, the passed bean is ignored;
   * a wrapper emptied by a lightweight removal takes the new bean.
   */
  public void addBeanInstance(Object bean, int beanIndex) {
    BeanWrapper bi = (BeanWrapper) sBeanInstances.get(new Integer(beanIndex));
    
    // add if we dont have it yet
    if (bi == null) {
      BeanWrapper newBi;
      newBi = new BeanWrapper(bean, fListenerClasses.length);
      sBeanInstances.put(new Integer(beanIndex), newBi);
      sBeanFinalizers.put(bean, new BeanFinalizeNotifier(beanIndex));
    // if an object wrapper has a null bean, then fill it in
    } else if (bi.bean == null) {
      bi.bean = bean;
    }
  }
  
  public static Object getBeanInstance(int beanIndex) {
    Object bean = null;
    BeanWrapper bi = (BeanWrapper) sBeanInstances.get(new Integer(beanIndex));
    
    if (bi != null)
      bean = bi.bean;
    
    return bean;
  }

  public Class getBeanClass() {
    return fBeanInfo.getBeanDescriptor().getBeanClass();
  }
  
  // private beanwrapper, which is useful everywhere
  private BeanWrapper getBeanWrapper(int beanIndex) {
    return (BeanWrapper) sBeanInstances.get(new Integer(beanIndex));
  }
  
  /**
   * Returns 0 for a bean with no finalizer entry, so index 0 cannot be told apart from an
   * unregistered bean.
   */
  public static int getBeanIndex(Object bean) {
    int beanIndex = 0;
    BeanFinalizeNotifier wp = (BeanFinalizeNotifier) sBeanFinalizers.get(bean);
    if (wp != null) {
      beanIndex = wp.getIndex();
    }
    
    return beanIndex;
  }

  /**
   * Lightweight removal only clears the bean reference and keeps the wrapper, its
   * installed-handler flags and the finalizer entry. Full removal drops both table entries, and
   * with killUI also hides, detaches and disposes the bean's AWT parts.
   */
  public void removeBeanInstance(int beanIndex, boolean killUI, boolean lightWeightRemove) {
    // find bean wrapper
    BeanWrapper bw = getBeanWrapper(beanIndex);
    
    // ignore if there isn't one...
    if (bw != null) {
      // lightweight removal only set bean to null
      if (lightWeightRemove) bw.bean = null;
      else{
        Object o;
        
        sBeanInstances.remove(new Integer(beanIndex));
        
        // remove finalizer if we have a bean
        if (bw.bean != null)
          sBeanFinalizers.remove(bw.bean);
        
        if (Support.useAWT() && killUI && bw.bean != null) {
          o = Beans.getInstanceOf(bw.bean, sComponentClass);  // Component
          if (o instanceof Component) {
            Component c = (Component)o;
            c.setVisible(false);
            Container cont = c.getParent();
            if (cont != null) cont.remove(c); // parent
          }

          o = Beans.getInstanceOf(bw.bean, sWindowClass);     // Window
          if (o instanceof Window) ((Window)o).dispose();
        }
      }
    }
  }

  // a child component may go into a container; anything may go into the root
  public boolean canChildParentRelationshipExist(Object child, Object parent) {
    boolean r = false;

    if (parent == null)
      r = true; // anything can be a member of root
    else if (Beans.isInstanceOf(parent, sContainerClass) &&
             Beans.isInstanceOf(child, sComponentClass))
      r = true;

    return r;
  }

  /**
   * A null parent only detaches the child. Nothing happens unless the child's current parent
   * differs from the new one.
   */
  public void setBeanParent(Object child, Object parent) {
    Object p = null;

    if (parent != null)
      p = Beans.getInstanceOf(parent, sContainerClass);
    
    Object o = Beans.getInstanceOf(child, sComponentClass);
    if (o instanceof Component) {
      Component c = (Component)o;
      Container cont = c.getParent();
      if (cont != p) {
        if (cont != null)
          cont.remove((Component)o);
        if (p != null && (p instanceof Container))
          ((Container)p).add(c);
      }
    }
  }


  public int getNumberOfCallbacks() {
    return fNumCallbacks;
  }

  /**
   * Callback indices are flat: listener i owns indices fCallbackOffsets[i] up to
   * fCallbackOffsets[i+1]. Example: listeners with 3 and 2 methods give offsets [0, 3, 5], and (1,
   * 1) maps to 3 + 1 = 4.
   */
  public int getCallbackIndex(int listenerIndex, int methodInListenerIndex) {
    int c = INVALID_CALLBACK; // No support for this listener

    if (listenerIndex < fListenerClasses.length &&
      methodInListenerIndex < 
      fCallbackOffsets[listenerIndex+1] - fCallbackOffsets[listenerIndex]) {
      c = fCallbackOffsets[listenerIndex] + methodInListenerIndex;
    }

    return c;
  }

  // reverse callback mapping
  public int getListenerIndex(int callbackIndex) {
    int l = 0;

    if (callbackIndex < 0)
      l = INVALID_CALLBACK;
    else
      while (l < fListenerClasses.length && 
      callbackIndex >= fCallbackOffsets[l+1]) l++;

    // error condition
    if (l >= fListenerClasses.length)
      l = INVALID_CALLBACK;

    return l;
  }

  /**
   * The bean must already be registered under beanIndex. A listener object is installed at most
   * once per listener interface per bean. If installing throws, the flag stays false and the next
   * addCallback tries again.
   */
  public void addCallback(int beanIndex, int callbackIndex, EventCallback callback) {
    // Put callback in to event server callback table
    fEventServer.addCallback(beanIndex, callbackIndex, callback);

    BeanWrapper bw = getBeanWrapper(beanIndex);
    
    // Install listeners for "new" callback methods
    // Look for listener index
    int k = getListenerIndex(callbackIndex);
    if (!bw.eventHandlers[k]) { // set handler for interface, if not
      try {
        // Get the listener class for this interface
        Class jc = fListenerClasses[k];
        // Get the 4-arg constructor that takes an EventServer, bean, bean ID, listener ID//
        Constructor con = jc.getConstructor(new Class[]{fEventServer.getClass(), // EventServer
                                                        sObjectClass,
                                                        Integer.TYPE, // bean ID
                                                        Integer.TYPE});//listener ID
        Object[] consArgs = {fEventServer, bw.bean, new Integer(beanIndex), new Integer(k)};
        // Put it in the listener array
        Object[] handlerArray = {con.newInstance(consArgs)};
        // Add the listener to the event
        Method addm = fEventDescriptors[k].getAddListenerMethod();
        addm.invoke(bw.bean, handlerArray);
        bw.eventHandlers[k] = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void removeCallback(int beanIndex, int callbackIndex) {
    // only remove callbacks that can exist
    if (callbackIndex < fNumCallbacks) {
       fEventServer.removeCallback(beanIndex, callbackIndex);
    }
  }

  public  PropInfo[] getPropInfos() {
    PropInfo[] pi = null;

    if (fNumProps > 0) {
      pi = new PropInfo[fNumProps];
      for (int i = 0; i < fNumProps; i++)
        pi[i] = new PropInfo(fPropDescriptors[i],
                             fHgPropDescriptors[i]);
    }

    return pi;
  }

  // returns an event info for every listener method, in callback order
  public EventInfo[] getEventInfos() {
    EventInfo[] eventInfos = new EventInfo[fNumCallbacks];
    Method[] methods;
    int i,j,ctr;
	
    ctr = 0;
    if (fEventDescriptors != null) {
      for(i=0; i < fEventDescriptors.length; i++) {
        methods = fEventDescriptors[i].getListenerType().getMethods();
        for(j=0; j < methods.length; j++) {
          eventInfos[ctr++] = new EventInfo(methods[j]);
        }
      }
    }

    return eventInfos;
  }

  // returns a method info for every method descriptor of the bean
  public MethodInfo[] getMethodInfos() {
    MethodInfo[] methodInfos = null;
    
    if (fMethodDescriptors != null) {
      methodInfos = new MethodInfo[fMethodDescriptors.length];
      
      for(int i=0; i < fMethodDescriptors.length; i++)
        methodInfos[i] = new MethodInfo(fMethodDescriptors[i]);
    }
    
    return methodInfos;
  }
  
  /**
   * Builds the offset table read by getCallbackIndex and getListenerIndex, with one extra trailing
   * entry holding the total. Method counts come from getMethods(), the same array getEventInfos
   * walks, so callback index i and EventInfo i stay aligned.
   */
  private void makeListenerData() {
    fCallbackOffsets = new int[fEventDescriptors.length+1];
    fListenerClasses = new Class[fEventDescriptors.length];
    fCallbackOffsets[0] = 0;
    fNumCallbacks = 0;

    for(int i=0; i < fEventDescriptors.length; i++) {
      Class listenerType = fEventDescriptors[i].getListenerType();
      fCallbackOffsets[i+1] = fCallbackOffsets[i] + listenerType.getMethods().length;
      // Get the storage class for the listener interface
      fListenerClasses[i] = ListenerClassServer.getListenerClass(listenerType);
      fNumCallbacks += listenerType.getMethods().length;
    }
  }
  
  public static void main(String[] args) {
    String dir = new String("d:\\Java\\BDK\\jars");
    String name = new String("FigureBean");
    MatlabBeanInterface mbi;
    MatlabBeanInterface mbi1;
    MatlabBeanInterface mbi2;
    Object bean;
    PropInfo[] pi;
    
    mbi = new MatlabBeanInterface(dir, name);
    
    name = new String("sunw.demo.UIControl.UIControl");
    
    mbi1 = new MatlabBeanInterface(dir, name);
    
    name = new String("hgPushButton");
    mbi2 = new MatlabBeanInterface(dir, name);
    
    pi = mbi1.getPropInfos();
    mbi1.getMethodInfos();
    mbi.makeBeanInstance(1);
    bean = getBeanInstance(1);
    ((Component)bean).setVisible(true);
    
    int buttNum = 0;
    for (int i = 0; i < 10 ; i++) {
      for (int j = 0; j < 10; j++) {
        mbi2.setBeanParent(mbi2.makeBeanInstance(buttNum++ + 3), bean);
      }
    }
    

    mbi1.makeBeanInstance(2);
    Object bean2 = getBeanInstance(2);  
    ((Container)bean).add((Component)bean2);
    
    if (pi != null) {
      for (int i=0; i < pi.length; i++) {
      }
    }
  }

}
