/*
 * Captures a bean method from a java.beans MethodDescriptor as its name, the ClassInfoServer index
 * of its return type and of each parameter type, and its parameter names. Every class is
 * registered with ClassInfoServer before its index is read, and toString turns the indices back
 * into class names.
 */
package com.mathworks.jmi.bean;

import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.lang.reflect.Method;

public class MethodInfo {

  public String name = null;
  /**
   * Stays -1 unless a return class is found and registered.
   */
  public int returnType = -1;
  public int argTypes[] = null;
  public String[] argNames = null;
  
  public MethodInfo(MethodDescriptor methodDesc) {
    Class classInfo;
    Method m;

    // get the method object
    m = methodDesc.getMethod();

    // get the name
    this.name = m.getName();
    
    //get the return type
    classInfo = m.getReturnType();
    
    if (classInfo != null) {
      ClassInfoServer.addClass(classInfo);
      this.returnType = ClassInfoServer.getClassIndex(classInfo);
    }

    // get the argument types
    Class[] pArray = m.getParameterTypes();
    
    if (pArray != null) {
      argTypes = new int[pArray.length];
      
      for(int i=0; i < pArray.length; i++) {
        classInfo = pArray[i];
        
        // The class is added before the lookup, so getClassIndex is only asked about registered
        // classes.
        ClassInfoServer.addClass(classInfo);
        argTypes[i] = ClassInfoServer.getClassIndex(classInfo);
      }
    }

    // get the param names. use nulls if none
    ParameterDescriptor[] pdArray = methodDesc.getParameterDescriptors();
    // Names from the descriptor take priority; when present the constructor returns here and the
    // null-filling below never runs.
    if (pdArray != null) {
      argNames = new String[pdArray.length];
      
      for(int i=0; i < pdArray.length; i++) {
      	argNames[i] = pdArray[i].getName();
      }
      
      return;
    }
    
    // use null for missing names
    if (argTypes != null) {
      // Without descriptor names, argNames matches argTypes in length and holds nulls, which
      // toString omits.
      argNames = new String[argTypes.length];
      
      for(int i=0; i < argTypes.length; i++) {
        argNames[i] = null;
      }
    }
  }

  public String toString() {
    String answer;

    // Example: a method foo taking one int named n, with return index 3 and int index 5, prints
    // "foo, returns: void (3)  (int n)".
    answer = name + ", returns: " + 
             ClassInfoServer.getClass(returnType).getName() +
             " (" + returnType + ") " + " (";
   
    if (argNames != null) 
      for (int i = 0; i < argNames.length; i++) {
        if (i != 0)
          answer += ",";
        answer += ClassInfoServer.getClass(argTypes[i]).getName();
        if (argNames[i]!= null)
          answer += " " + argNames[i];
      }
    
    answer += ")";

    return answer;
  }
}
