package com.mathworks.jmi.bean;

import com.mathworks.util.jarloader.SimpleClassLoader;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Generates, once per listener interface, a class implementing it whose every method hands the
 * event to an EventServer. The class has a public (EventServer, Object bean, int beanIndex, int
 * listenerIndex) constructor; the method at position j of getMethods() calls
 * executeCallback(bean, beanIndex, listenerIndex, j, event), the numbering
 * MatlabBeanInterface uses for callback indices.
 */
public class ListenerClassServer implements ClassFileConstants, OpCode {

  // listener interface to its generated class
  private static Hashtable sListenerClasses = new Hashtable();

  private static final String SERVER_CLASS = "com/mathworks/jmi/bean/EventServer";
  private static final String SERVER_DESC  = "L" + SERVER_CLASS + ";";

  public static synchronized Class getListenerClass(Class listenerType) {
    Class listenerClass = (Class) sListenerClasses.get(listenerType);
    if (listenerClass == null) {
      String className = listenerType.getName().replace('.', '_') + "Adapter";
      byte[] b = getClassFile(className, listenerType).writeBuffer();
      try {
        // Each class gets a loader under the interface's own, so an interface that only a bean's
        // jar holds is found as well.
        SimpleClassLoader loader = SimpleClassLoader.createLoader("ListenerClassLoader",
                                                                  listenerType.getClassLoader());
        loader.defineClassFromBytes(className, b);
        listenerClass = loader.loadClass(className);
        sListenerClasses.put(listenerType, listenerClass);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    return listenerClass;
  }

  private static ClassFileEditor getClassFile(String className, Class listenerType) {
    ClassFileEditor classFile = new ClassFileEditor();

    // 33 is ACC_PUBLIC together with ACC_SUPER
    classFile.setClassDeclaration(className, null,
                                  new String[] {listenerType.getName().replace('.', '/')}, 33);

    int classIndex = classFile.addClassRef(className);
    int objectIndex = classFile.addClassRef("java/lang/Object");
    int serverIndex = classFile.addClassRef(SERVER_CLASS);

    int superInitIndex = classFile.addMethodRef(objectIndex, "<init>", "()V");
    int executeIndex = classFile.addMethodRef(serverIndex, "executeCallback",
                                              "(Ljava/lang/Object;IIILjava/lang/Object;)V");

    // the constructor arguments, kept for every callback
    classFile.addField("fEventServer", SERVER_DESC, AccPrivate, -1);
    classFile.addField("fBean", "Ljava/lang/Object;", AccPrivate, -1);
    classFile.addField("fBeanIndex", "I", AccPrivate, -1);
    classFile.addField("fListenerIndex", "I", AccPrivate, -1);
    int serverField = classFile.addFieldRef(classIndex, "fEventServer", SERVER_DESC);
    int beanField = classFile.addFieldRef(classIndex, "fBean", "Ljava/lang/Object;");
    int beanIndexField = classFile.addFieldRef(classIndex, "fBeanIndex", "I");
    int listenerIndexField = classFile.addFieldRef(classIndex, "fListenerIndex", "I");

    // the constructor: super(), then store the four arguments
    byte code[] = new byte[100];
    int codeCount = 0;
    code[codeCount++] = opc_aload_0;
    code[codeCount++] = opc_invokespecial;
    codeCount = putIndex(code, codeCount, superInitIndex);
    code[codeCount++] = opc_aload_0;
    code[codeCount++] = opc_aload_1;
    code[codeCount++] = opc_putfield;
    codeCount = putIndex(code, codeCount, serverField);
    code[codeCount++] = opc_aload_0;
    code[codeCount++] = opc_aload_2;
    code[codeCount++] = opc_putfield;
    codeCount = putIndex(code, codeCount, beanField);
    code[codeCount++] = opc_aload_0;
    code[codeCount++] = opc_iload_3;
    code[codeCount++] = opc_putfield;
    codeCount = putIndex(code, codeCount, beanIndexField);
    code[codeCount++] = opc_aload_0;
    code[codeCount++] = opc_iload;
    code[codeCount++] = 4;
    code[codeCount++] = opc_putfield;
    codeCount = putIndex(code, codeCount, listenerIndexField);
    code[codeCount++] = opc_return;
    // the code attribute takes these two as max_locals, then max_stack (see UDDBeanClass)
    classFile.addMethod("<init>", "(" + SERVER_DESC + "Ljava/lang/Object;II)V", AccPublic,
                        trim(code, codeCount), null, 5, 2);

    // the listener methods: void, with the event as first argument, which is passed on; j stays
    // the position in getMethods() (static methods get no body)
    Method[] methods = listenerType.getMethods();
    for (int j = 0; j < methods.length; j++) {
      if (Modifier.isStatic(methods[j].getModifiers()))
        continue;
      Class[] parms = methods[j].getParameterTypes();
      int locals = 1;
      for (int i = 0; i < parms.length; i++)
        locals += (parms[i] == Long.TYPE || parms[i] == Double.TYPE) ? 2 : 1;

      code = new byte[100];
      codeCount = 0;
      code[codeCount++] = opc_aload_0;
      code[codeCount++] = opc_getfield;
      codeCount = putIndex(code, codeCount, serverField);
      code[codeCount++] = opc_aload_0;
      code[codeCount++] = opc_getfield;
      codeCount = putIndex(code, codeCount, beanField);
      code[codeCount++] = opc_aload_0;
      code[codeCount++] = opc_getfield;
      codeCount = putIndex(code, codeCount, beanIndexField);
      code[codeCount++] = opc_aload_0;
      code[codeCount++] = opc_getfield;
      codeCount = putIndex(code, codeCount, listenerIndexField);
      code[codeCount++] = opc_bipush;
      code[codeCount++] = (byte)j;
      code[codeCount++] = opc_aload_1;
      code[codeCount++] = opc_invokevirtual;
      codeCount = putIndex(code, codeCount, executeIndex);
      code[codeCount++] = opc_return;
      String descriptor = MethodType.methodType(methods[j].getReturnType(), parms)
                                    .toMethodDescriptorString();
      classFile.addMethod(methods[j].getName(), descriptor, AccPublic,
                          trim(code, codeCount), null, locals, 6);
    }
    return classFile;
  }

  // writes a constant-pool index as two bytes, high byte first
  private static int putIndex(byte[] code, int codeCount, int index) {
    code[codeCount++] = (byte)((index & 0xff00) >>> 8);
    code[codeCount++] = (byte) (index & 0xff);
    return codeCount;
  }

  private static byte[] trim(byte[] code, int codeCount) {
    byte[] finalCode = new byte[codeCount];
    System.arraycopy(code, 0, finalCode, 0, codeCount);
    return finalCode;
  }
}
