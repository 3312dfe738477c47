/*
 * Generates JavaBean adapter classes at run time from property and method descriptions, then
 * defines and caches them. getClassFile writes a subclass of UDDObject. Its constructor, getters,
 * setters and methods each push a long identifier and delegate to UDDObject's typed get/set calls
 * or to invokeMethod, boxing and unboxing values by storage class. createUDDBeanClass turns that
 * class file into a Class through one shared SimpleClassLoader. It then builds a matching
 * SimpleBeanInfo subclass whose methods forward to a UDDBeanInfoUtil, which it injects into a
 * static field by reflection. Four static Hashtables keyed by package name or class hold the
 * defined classes, a per-name counter used in class names, the BeanInfo classes and the
 * property-name-to-id maps.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.OpaqueJavaInterface;
import com.mathworks.util.jarloader.SimpleClassLoader;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

// A class that generates the bytecodes for a JavaBean
// given the descriptions of its properties and methods
//
// Storage classes used in the switches below:
// 1 boolean, 2 byte, 3 char, 4 short, 5 int, 6 long, 7 double, 8 float, 9 object


public class UDDBeanClass implements ClassFileConstants, OpCode {
  /**
   * Passed to addField for the sBeanInfoUtil field, in the slot where getClassFile passes the
   * constant-pool index of its string field's value.
   */
  private static final int BASIC_TYPE = -1;

  /**
   * One loader shared by every generated adapter and BeanInfo class; createClassFromBytes defines
   * into it and loads back from it, so all generated classes live in the same loader.
   */
  private static SimpleClassLoader sUDDBeanClassLoader
                                      = SimpleClassLoader.createLoader("UDDBeanClassLoader", null);

  static {
    // Runs once when this class is initialized, before any class has been defined in the loader,
    // handing the loader to OpaqueJavaInterface.
    OpaqueJavaInterface.registerClassLoader(sUDDBeanClassLoader);
  }

  /**
   * Package name to the defined adapter Class; getUDDBeanClass reads it, and createUDDBeanClass
   * only builds a class when the name has no entry.
   */
  private static Hashtable sNameToClassTable      = new Hashtable();
  /**
   * Package name to the Integer suffix used in generated class names; set to 0 on first lookup and
   * raised by one on each removeUDDBeanClass.
   */
  private static Hashtable sNameToNumberTable     = new Hashtable();
  /**
   * Package name to the generated BeanInfo Class, written only by createUDDBeanClass.
   */
  private static Hashtable sNameToBeanInfoClassTable = new Hashtable();
  /**
   * Adapter Class to its Hashtable of property name to Long property id, read through
   * getPropertyMap.
   */
  private static Hashtable sClassToPropertyMapTable  = new Hashtable();

  /**
   * Defines the bytes under the dotted binary name, then loads the class back by name through the
   * same loader; any failure propagates to createUDDBeanClass, which catches it.
   */
  private static Class createClassFromBytes(String className, byte[] b)
                                                         throws ClassNotFoundException  {
    sUDDBeanClassLoader.defineClassFromBytes(className.replace('/', '.'), b);
    return sUDDBeanClassLoader.loadClass(className);
  }

  /**
   * Builds the name-to-id map stored per adapter class. Null entries are skipped and ids are boxed
   * as Long. If two descriptions share a name, the later one wins because Hashtable.put replaces.
   * An empty or all-null array gives an empty table.
   */
  private static Hashtable createUDDBeanPropertyMap(UDDPropertyDescription[] pd) {
    Hashtable propertyTable = new Hashtable();
    for (int i = 0; i < pd.length;i++) {
      if (pd[i] != null) {
        propertyTable.put(pd[i].getName(), new Long(pd[i].getPropInfo()));
      }
    }
    return propertyTable;
  }

  /**
   * Builds the adapter class file in memory without defining it. Every bytecode sequence writes
   * each 16-bit constant-pool index as two bytes, high byte first: index 300 (0x012C) is written
   * 0x01 then 0x2C. Null property or method entries are skipped, and a property that is neither
   * readable nor writable gets no accessors. Accessors are named get or set followed by the
   * property name exactly as given, so Length yields getLength and setLength.
   */
  public static ClassFileEditor getClassFile(String pkgName, UDDPropertyDescription[] pd, UDDMethodDescription[] md, String interfaces[]) {
    ClassFileEditor classFile = new ClassFileEditor();

    // Package name with dots turned into underscores, plus BeanAdapter and the current counter:
    // package a.b with counter 0 gives a_bBeanAdapter0, a class in no package. createUDDBeanClass
    // recomputes the same name, so the counter must not change between the two calls.
    String className = pkgName.replace('.', '_') + "BeanAdapter" + getUDDBeanClassNum(pkgName);
    // Interface names are converted to internal form, with slashes, as the class file expects.
    String[] newInterfaces = new String[interfaces.length];
    for (int i = 0;i < interfaces.length;i++) {
      newInterfaces[i] = interfaces[i].replace('.', '/');
    }
    classFile.setClassDeclaration(className, "com/mathworks/jmi/bean/UDDObject", newInterfaces, 33);

    // The class's own name is entered as a class constant; its index is not kept here.
    classFile.addClassRef(className);
    int superClassIndex = classFile.addClassRef("com/mathworks/jmi/bean/UDDObject");

    // declare a static string object to hold the UDD class name
    int stringIndex = classFile.addConstant(pkgName);
    // Public static final String initialized from the constant holding the package name, so the
    // package name can be read back from the generated class.
    classFile.addField("sUDDClassName", "Ljava/lang/String;", AccPublic | AccStatic | AccFinal, stringIndex);

    // References to the UDDObject methods that the generated code calls are collected once here
    // and reused by every accessor. Each setter overload takes the property id as a long, then the
    // value; each getter takes only the id.
    int superInitIndex = classFile.addMethodRef(superClassIndex, "<init>", "(J)V");
    int setBooleanIndex = classFile.addMethodRef(superClassIndex, "set_value", "(JZ)V");
    int setByteIndex = classFile.addMethodRef(superClassIndex, "set_value", "(JB)V");
    int setCharIndex = classFile.addMethodRef(superClassIndex, "set_value", "(JC)V");
    int setShortIndex = classFile.addMethodRef(superClassIndex, "set_value", "(JS)V");
    int setIntIndex = classFile.addMethodRef(superClassIndex, "set_value", "(JI)V");
    int setLongIndex = classFile.addMethodRef(superClassIndex, "set_value", "(JJ)V");
    int setDoubleIndex = classFile.addMethodRef(superClassIndex, "set_value", "(JD)V");
    int setFloatIndex = classFile.addMethodRef(superClassIndex, "set_value", "(JF)V");
    int setObjectIndex = classFile.addMethodRef(superClassIndex, "set_value", "(JLjava/lang/Object;)V");
    int getBooleanIndex = classFile.addMethodRef(superClassIndex, "get_boolean_value", "(J)Z");
    int getByteIndex = classFile.addMethodRef(superClassIndex, "get_byte_value", "(J)B");
    int getCharIndex = classFile.addMethodRef(superClassIndex, "get_char_value", "(J)C");
    int getShortIndex = classFile.addMethodRef(superClassIndex, "get_short_value", "(J)S");
    int getIntIndex = classFile.addMethodRef(superClassIndex, "get_int_value", "(J)I");
    int getLongIndex = classFile.addMethodRef(superClassIndex, "get_long_value", "(J)J");
    int getDoubleIndex = classFile.addMethodRef(superClassIndex, "get_double_value", "(J)D");
    int getFloatIndex = classFile.addMethodRef(superClassIndex, "get_float_value", "(J)F");
    int getObjectIndex = classFile.addMethodRef(superClassIndex, "get_Object_value", "(J)Ljava/lang/Object;");

    // Every generated method funnels through this call, passing two longs and an Object array of
    // boxed arguments and getting an Object back.
    int invokeMethodIdx = classFile.addMethodRef(superClassIndex, "invokeMethod", "(JJ[Ljava/lang/Object;)Ljava/lang/Object;");

    // create the constructor for the object
    byte code[] = new byte[100];
    int codeCount = 0;
    // Constructor body: push this and the long argument, which occupies locals 1 and 2, then call
    // UDDObject's (J)V constructor. Every adapter is therefore built from one long handle, as
    // getUDDBeanWrapper does.
    code[codeCount++] = opc_aload_0;
    code[codeCount++] = opc_lload_1;
    code[codeCount++] = opc_invokespecial;
    code[codeCount++] = (byte)((superInitIndex & 0xff00) >>> 8);
    code[codeCount++] = (byte) (superInitIndex & 0xff);
    code[codeCount++] = opc_return;
    // Copies only the bytes written, so the method body is exactly codeCount bytes long rather
    // than the 100 of the scratch buffer.
    byte[] finalCode = new byte[codeCount];
    System.arraycopy(code, 0, finalCode, 0, codeCount);
    classFile.addMethod("<init>", "(J)V", AccPublic,
                        finalCode, null);

    for (int i = 0;i < pd.length;i++) {
      if (pd[i] != null) {
        if (pd[i].isReadable() || pd[i].isWriteable()) {
          TypeInfo typeInfo = TypeInfo.getTypeInfoFromName(pd[i].getType());
          String getDescriptor = "()" + typeInfo.typeName;
          String setDescriptor = "(" + typeInfo.typeName + ")V";

          int typeIdx = -1;
          // Only object-typed properties need a class constant, for the getter's checkcast; for
          // primitives typeIdx stays -1 and is never emitted.
          if (typeInfo.storageClass == 9) {
            typeIdx = classFile.addClassRef(typeInfo.className);
          }

          // The property id is entered as a long constant so ldc2_w can push it; the getter and
          // setter of the property share this index.
          int uddObjectIdx = classFile.addConstant(pd[i].getPropInfo());
          if (pd[i].isReadable()) {
            // create the getter for the property
            code = new byte[100];
            codeCount = 0;
            // Getter body: push this and the id, call the get_*_value method for the storage
            // class, then return with the matching opcode. Boolean, byte, char and short results
            // use ireturn because the JVM carries them as int; long, double and float have their
            // own return opcodes.
            code[codeCount++] = opc_aload_0;
            code[codeCount++] = opc_ldc2_w;
            code[codeCount++] = (byte)((uddObjectIdx & 0xff00) >>> 8);
            code[codeCount++] = (byte) (uddObjectIdx & 0xff);
            code[codeCount++] = opc_invokevirtual;
            switch (typeInfo.storageClass) {
            case 1:
              code[codeCount++] = (byte)((getBooleanIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (getBooleanIndex & 0xff);
              code[codeCount++] = opc_ireturn;
              break;
            case 2:
              code[codeCount++] = (byte)((getByteIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (getByteIndex & 0xff);
              code[codeCount++] = opc_ireturn;
              break;
            case 3:
              code[codeCount++] = (byte)((getCharIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (getCharIndex & 0xff);
              code[codeCount++] = opc_ireturn;
              break;
            case 4:
              code[codeCount++] = (byte)((getShortIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (getShortIndex & 0xff);
              code[codeCount++] = opc_ireturn;
              break;
            case 5:
              code[codeCount++] = (byte)((getIntIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (getIntIndex & 0xff);
              code[codeCount++] = opc_ireturn;
              break;
            case 6:
              code[codeCount++] = (byte)((getLongIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (getLongIndex & 0xff);
              code[codeCount++] = opc_lreturn;
              break;
            case 7:
              code[codeCount++] = (byte)((getDoubleIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (getDoubleIndex & 0xff);
              code[codeCount++] = opc_dreturn;
              break;
            case 8:
              code[codeCount++] = (byte)((getFloatIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (getFloatIndex & 0xff);
              code[codeCount++] = opc_freturn;
              break;
            // get_Object_value returns Object, so checkcast narrows it to the declared property
            // class before areturn, as the getter's descriptor requires.
            case 9:
              code[codeCount++] = (byte)((getObjectIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (getObjectIndex & 0xff);
              code[codeCount++] = opc_checkcast;
              code[codeCount++] = (byte)((typeIdx & 0xff00) >>> 8);
              code[codeCount++] = (byte) (typeIdx & 0xff);
              code[codeCount++] = opc_areturn;
              break;
            }

            finalCode = new byte[codeCount];
            System.arraycopy(code, 0, finalCode, 0, codeCount);
            // Public, with no explicit stack or local limits given to addMethod, unlike the
            // generated methods further down.
            classFile.addMethod("get" + pd[i].getName(), getDescriptor, AccPublic,
                                finalCode, null);

          }
          // Setter body: push this and the id, and load the single argument from local 1 with the
          // load opcode for its type. lload_1 and dload_1 read the two-slot long or double. Then
          // call the set_value overload for that type and return.
          if (pd[i].isWriteable()) {
            // create the setter for the property
            code = new byte[100];
            codeCount = 0;
            code[codeCount++] = opc_aload_0;
            code[codeCount++] = opc_ldc2_w;
            code[codeCount++] = (byte)((uddObjectIdx & 0xff00) >>> 8);
            code[codeCount++] = (byte) (uddObjectIdx & 0xff);

            switch (typeInfo.storageClass) {
            case 1:
              code[codeCount++] = opc_iload_1;
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((setBooleanIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (setBooleanIndex & 0xff);
              break;
            case 2:
              code[codeCount++] = opc_iload_1;
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((setByteIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (setByteIndex & 0xff);
              break;
            case 3:
              code[codeCount++] = opc_iload_1;
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((setCharIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (setCharIndex & 0xff);
              break;
            case 4:
              code[codeCount++] = opc_iload_1;
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((setShortIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (setShortIndex & 0xff);
              break;
            case 5:
              code[codeCount++] = opc_iload_1;
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((setIntIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (setIntIndex & 0xff);
              break;
            case 6:
              code[codeCount++] = opc_lload_1;
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((setLongIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (setLongIndex & 0xff);
              break;
            case 7:
              code[codeCount++] = opc_dload_1;
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((setDoubleIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (setDoubleIndex & 0xff);
              break;
            case 8:
              code[codeCount++] = opc_fload_1;
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((setFloatIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (setFloatIndex & 0xff);
              break;
            case 9:
              code[codeCount++] = opc_aload_1;
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((setObjectIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (setObjectIndex & 0xff);
              break;
            }
            code[codeCount++] = opc_return;
            finalCode = new byte[codeCount];
            System.arraycopy(code, 0, finalCode, 0, codeCount);
            classFile.addMethod("set" + pd[i].getName(), setDescriptor, AccPublic,
                                finalCode, null);
          }
        }
      }
    }

    // add the methods
    for (int methodCount = 0;methodCount < md.length; methodCount++) {
      // Each method description becomes one public method of the same name. Its body boxes every
      // argument into an Object array, hands the array with two long constants to invokeMethod,
      // and unboxes or casts the result.
      if (md[methodCount] != null) {
        String methodDescriptor = "(";
        TypeInfo typeInfo[] = new TypeInfo[md[methodCount].getNumberOfArguments()];
        TypeInfo typeInfoRet = null;
        for (int i = 0; i < typeInfo.length; i++) {
          typeInfo[i] = TypeInfo.getTypeInfoFromName(md[methodCount].getType(i));
          methodDescriptor += typeInfo[i].typeName;
        }
        if (md[methodCount].getReturnType() == null) {
          methodDescriptor += ")V";
        }
        else {
          typeInfoRet = TypeInfo.getTypeInfoFromName(md[methodCount].getReturnType());
          methodDescriptor += ")" + typeInfoRet.typeName;
        }

        int typeIdx = -1;

        // Only an object return type needs a class constant, used by the final checkcast.
        if ((typeInfoRet != null) && (typeInfoRet.storageClass == 9)) {
          typeIdx = classFile.addClassRef(typeInfoRet.className);
        }

        int objectIdx = classFile.addClassRef("java/lang/Object");
        // Both values are entered as constants and later pushed with ldc2_w, matching the two long
        // parameters of invokeMethod.
        int methodIdx = classFile.addConstant(md[methodCount].getMethodInfo());
        int methodArgsIdx = classFile.addConstant(md[methodCount].getSignature());

        // The larger buffer leaves room for about fourteen bytes of boxing code per argument.
        code = new byte[5000];
        codeCount = 0;
        // Allocates new Object[argument count], with bipush carrying the count as a one-byte
        // operand.
        code[codeCount++] = opc_bipush;
        code[codeCount++] = (byte) (md[methodCount].getNumberOfArguments());
        code[codeCount++] = opc_anewarray;
        code[codeCount++] = (byte)((objectIdx & 0xff00) >>> 8);
        code[codeCount++] = (byte) (objectIdx & 0xff);

        // create all parms in object array form

        // figure out how many local variables are needed for parm storage:
        // one for this, plus one per argument (two for long and double)
        int n = 1;
        // For arguments (int, double, Object), n is 1 + 1 + 2 + 1 = 5. Local 0 is this, the int is
        // local 1, the double uses locals 2 and 3, and the Object is local 4, so the array goes in
        // local 5.
        for (int i = 0;i < md[methodCount].getNumberOfArguments();i++) {
          n = n + (((typeInfo[i].storageClass == 6) ||
                    (typeInfo[i].storageClass == 7)) ? 2 : 1);
        }
        // store the parms array as the next local variable
        code[codeCount++] = opc_astore;
        // astore with a one-byte index puts the array just past the last argument slot, so it
        // never overwrites a parameter.
        code[codeCount++] = (byte)n;
        // localVar walks the argument slots from 1 in declaration order, advancing by one slot, or
        // two for long and double.
        int localVar = 1;

        for (int i = 0;i < md[methodCount].getNumberOfArguments();i++) {
          switch (typeInfo[i].storageClass) {
          case 1:
            {
              // wrap in a new Boolean
              int boolClassIndex = classFile.addClassRef("java/lang/Boolean");
              int boolInitIndex = classFile.addMethodRef(boolClassIndex, "<init>", "(Z)V");
              // Each primitive is boxed with the same pattern. Push the array and index i, create
              // the wrapper, and dup it so one reference survives the constructor call. Then load
              // the argument, call the wrapper constructor, and aastore array[i] = wrapper. At
              // most six stack slots are in use, for a long or double.
              code[codeCount++] = opc_aload;
              code[codeCount++] = (byte)n;
              code[codeCount++] = opc_bipush;
              code[codeCount++] = (byte)i;
              code[codeCount++] = opc_new;
              code[codeCount++] = (byte)((boolClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (boolClassIndex & 0xff);
              code[codeCount++] = opc_dup;
              code[codeCount++] = opc_iload;
              code[codeCount++] = (byte)localVar++;
              code[codeCount++] = opc_invokespecial;
              code[codeCount++] = (byte)((boolInitIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (boolInitIndex & 0xff);
              code[codeCount++] = opc_aastore;
            }
            break;
          case 2:
            {
              // wrap in a new Byte
              int byteClassIndex = classFile.addClassRef("java/lang/Byte");
              int byteInitIndex = classFile.addMethodRef(byteClassIndex, "<init>", "(B)V");
              code[codeCount++] = opc_aload;
              code[codeCount++] = (byte)n;
              code[codeCount++] = opc_bipush;
              code[codeCount++] = (byte)i;
              code[codeCount++] = opc_new;
              code[codeCount++] = (byte)((byteClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (byteClassIndex & 0xff);
              code[codeCount++] = opc_dup;
              code[codeCount++] = opc_iload;
              code[codeCount++] = (byte)localVar++;
              code[codeCount++] = opc_invokespecial;
              code[codeCount++] = (byte)((byteInitIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (byteInitIndex & 0xff);
              code[codeCount++] = opc_aastore;
            }
            break;
          case 3:
            {
              // wrap in a new Character
              int charClassIndex = classFile.addClassRef("java/lang/Character");
              int charInitIndex = classFile.addMethodRef(charClassIndex, "<init>", "(C)V");
              code[codeCount++] = opc_aload;
              code[codeCount++] = (byte)n;
              code[codeCount++] = opc_bipush;
              code[codeCount++] = (byte)i;
              code[codeCount++] = opc_new;
              code[codeCount++] = (byte)((charClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (charClassIndex & 0xff);
              code[codeCount++] = opc_dup;
              code[codeCount++] = opc_iload;
              code[codeCount++] = (byte)localVar++;
              code[codeCount++] = opc_invokespecial;
              code[codeCount++] = (byte)((charInitIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (charInitIndex & 0xff);
              code[codeCount++] = opc_aastore;
            }
            break;
          case 4:
            {
              // wrap in a new Short
              int shortClassIndex = classFile.addClassRef("java/lang/Short");
              int shortInitIndex = classFile.addMethodRef(shortClassIndex, "<init>", "(S)V");
              code[codeCount++] = opc_aload;
              code[codeCount++] = (byte)n;
              code[codeCount++] = opc_bipush;
              code[codeCount++] = (byte)i;
              code[codeCount++] = opc_new;
              code[codeCount++] = (byte)((shortClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (shortClassIndex & 0xff);
              code[codeCount++] = opc_dup;
              code[codeCount++] = opc_iload;
              code[codeCount++] = (byte)localVar++;
              code[codeCount++] = opc_invokespecial;
              code[codeCount++] = (byte)((shortInitIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (shortInitIndex & 0xff);
              code[codeCount++] = opc_aastore;
            }
            break;
          case 5:
            {
              // wrap in a new Integer
              int integerClassIndex = classFile.addClassRef("java/lang/Integer");
              int integerInitIndex = classFile.addMethodRef(integerClassIndex, "<init>", "(I)V");
              code[codeCount++] = opc_aload;
              code[codeCount++] = (byte)n;
              code[codeCount++] = opc_bipush;
              code[codeCount++] = (byte)i;
              code[codeCount++] = opc_new;
              code[codeCount++] = (byte)((integerClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (integerClassIndex & 0xff);
              code[codeCount++] = opc_dup;
              code[codeCount++] = opc_iload;
              code[codeCount++] = (byte)localVar++;
              code[codeCount++] = opc_invokespecial;
              code[codeCount++] = (byte)((integerInitIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (integerInitIndex & 0xff);
              code[codeCount++] = opc_aastore;
            }
            break;
          case 6:
            {
              // wrap in a new Long
              int longClassIndex = classFile.addClassRef("java/lang/Long");
              int longInitIndex = classFile.addMethodRef(longClassIndex, "<init>", "(J)V");
              code[codeCount++] = opc_aload;
              code[codeCount++] = (byte)n;
              code[codeCount++] = opc_bipush;
              code[codeCount++] = (byte)i;
              code[codeCount++] = opc_new;
              code[codeCount++] = (byte)((longClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (longClassIndex & 0xff);
              code[codeCount++] = opc_dup;
              code[codeCount++] = opc_lload;
              // The long fills two local slots, so localVar is advanced once more after the lload
              // operand.
              code[codeCount++] = (byte)localVar++;
              localVar++;
              code[codeCount++] = opc_invokespecial;
              code[codeCount++] = (byte)((longInitIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (longInitIndex & 0xff);
              code[codeCount++] = opc_aastore;
            }
            break;
          case 7:
            {
              // wrap in a new Double
              int doubleClassIndex = classFile.addClassRef("java/lang/Double");
              int doubleInitIndex = classFile.addMethodRef(doubleClassIndex, "<init>", "(D)V");
              code[codeCount++] = opc_aload;
              code[codeCount++] = (byte)n;
              code[codeCount++] = opc_bipush;
              code[codeCount++] = (byte)i;
              code[codeCount++] = opc_new;
              code[codeCount++] = (byte)((doubleClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (doubleClassIndex & 0xff);
              code[codeCount++] = opc_dup;
              code[codeCount++] = opc_dload;
              // As with long, the double's second slot is skipped.
              code[codeCount++] = (byte)localVar++;
              localVar++;
              code[codeCount++] = opc_invokespecial;
              code[codeCount++] = (byte)((doubleInitIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (doubleInitIndex & 0xff);
              code[codeCount++] = opc_aastore;
            }
            break;
          case 8:
            {
              // wrap in a new Float
              int floatClassIndex = classFile.addClassRef("java/lang/Float");
              int floatInitIndex = classFile.addMethodRef(floatClassIndex, "<init>", "(F)V");
              code[codeCount++] = opc_aload;
              code[codeCount++] = (byte)n;
              code[codeCount++] = opc_bipush;
              code[codeCount++] = (byte)i;
              code[codeCount++] = opc_new;
              code[codeCount++] = (byte)((floatClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (floatClassIndex & 0xff);
              code[codeCount++] = opc_dup;
              code[codeCount++] = opc_fload;
              code[codeCount++] = (byte)localVar++;
              code[codeCount++] = opc_invokespecial;
              code[codeCount++] = (byte)((floatInitIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (floatInitIndex & 0xff);
              code[codeCount++] = opc_aastore;
            }
            break;
          case 9:
            // Object arguments need no boxing; the reference is loaded with aload and stored
            // straight into the array.
            code[codeCount++] = opc_aload;
            code[codeCount++] = (byte)n;
            code[codeCount++] = opc_bipush;
            code[codeCount++] = (byte)i;
            code[codeCount++] = opc_aload;
            code[codeCount++] = (byte)localVar++;
            code[codeCount++] = opc_aastore;
            break;
          }
        }

        // load the method information
        code[codeCount++] = opc_aload_0;
        code[codeCount++] = opc_ldc2_w;
        code[codeCount++] = (byte)((methodIdx & 0xff00) >>> 8);
        code[codeCount++] = (byte) (methodIdx & 0xff);
        code[codeCount++] = opc_ldc2_w;
        code[codeCount++] = (byte)((methodArgsIdx & 0xff00) >>> 8);
        code[codeCount++] = (byte) (methodArgsIdx & 0xff);
        // load parms and invoke the method
        code[codeCount++] = opc_aload;
        code[codeCount++] = (byte)n;
        code[codeCount++] = opc_invokevirtual;
        code[codeCount++] = (byte)((invokeMethodIdx & 0xff00) >>> 8);
        code[codeCount++] = (byte) (invokeMethodIdx & 0xff);

        // return the value
        if (typeInfoRet != null) {
          // invokeMethod returns Object, so for a primitive return type the result is cast to its
          // wrapper class and unboxed with the matching value call before the typed return. An int
          // return becomes checkcast Integer, intValue, ireturn.
          switch (typeInfoRet.storageClass) {
          case 1:
            {
              int booleanClassIndex = classFile.addClassRef("java/lang/Boolean");
              int booleanIndex = classFile.addMethodRef(booleanClassIndex, "booleanValue", "()Z");
              code[codeCount++] = opc_checkcast;
              code[codeCount++] = (byte)((booleanClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (booleanClassIndex & 0xff);
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((booleanIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (booleanIndex & 0xff);
              code[codeCount++] = opc_ireturn;
            }
            break;
          case 2:
            {
              int byteClassIndex = classFile.addClassRef("java/lang/Byte");
              int byteIndex = classFile.addMethodRef(byteClassIndex, "byteValue", "()B");
              code[codeCount++] = opc_checkcast;
              code[codeCount++] = (byte)((byteClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (byteClassIndex & 0xff);
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((byteIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (byteIndex & 0xff);
              code[codeCount++] = opc_ireturn;
            }
            break;
          case 3:
            {
              int charClassIndex = classFile.addClassRef("java/lang/Character");
              int charIndex = classFile.addMethodRef(charClassIndex, "charValue", "()C");
              code[codeCount++] = opc_checkcast;
              code[codeCount++] = (byte)((charClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (charClassIndex & 0xff);
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((charIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (charIndex & 0xff);
              code[codeCount++] = opc_ireturn;
            }
            break;
          case 4:
            {
              int shortClassIndex = classFile.addClassRef("java/lang/Short");
              int shortIndex = classFile.addMethodRef(shortClassIndex, "shortValue", "()S");
              code[codeCount++] = opc_checkcast;
              code[codeCount++] = (byte)((shortClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (shortClassIndex & 0xff);
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((shortIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (shortIndex & 0xff);
              code[codeCount++] = opc_ireturn;
            }
            break;
          case 5:
            {
              int integerClassIndex = classFile.addClassRef("java/lang/Integer");
              int integerIndex = classFile.addMethodRef(integerClassIndex, "intValue", "()I");
              code[codeCount++] = opc_checkcast;
              code[codeCount++] = (byte)((integerClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (integerClassIndex & 0xff);
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((integerIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (integerIndex & 0xff);
              code[codeCount++] = opc_ireturn;
            }
            break;
          case 6:
            {
              int longClassIndex = classFile.addClassRef("java/lang/Long");
              int longIndex = classFile.addMethodRef(longClassIndex, "longValue", "()J");
              code[codeCount++] = opc_checkcast;
              code[codeCount++] = (byte)((longClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (longClassIndex & 0xff);
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((longIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (longIndex & 0xff);
              code[codeCount++] = opc_lreturn;
            }
            break;
          case 7:
            {
              int doubleClassIndex = classFile.addClassRef("java/lang/Double");
              int doubleIndex = classFile.addMethodRef(doubleClassIndex, "doubleValue", "()D");
              code[codeCount++] = opc_checkcast;
              code[codeCount++] = (byte)((doubleClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (doubleClassIndex & 0xff);
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((doubleIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (doubleIndex & 0xff);
              code[codeCount++] = opc_dreturn;
            }
            break;
          case 8:
            {
              int floatClassIndex = classFile.addClassRef("java/lang/Float");
              int floatIndex = classFile.addMethodRef(floatClassIndex, "floatValue", "()F");
              code[codeCount++] = opc_checkcast;
              code[codeCount++] = (byte)((floatClassIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (floatClassIndex & 0xff);
              code[codeCount++] = opc_invokevirtual;
              code[codeCount++] = (byte)((floatIndex & 0xff00) >>> 8);
              code[codeCount++] = (byte) (floatIndex & 0xff);
              code[codeCount++] = opc_freturn;
            }
            break;
          case 9:
            // For an object return, the Object is cast to the declared class whose constant was
            // added above.
            code[codeCount++] = opc_checkcast;
            code[codeCount++] = (byte)((typeIdx & 0xff00) >>> 8);
            code[codeCount++] = (byte) (typeIdx & 0xff);
            code[codeCount++] = opc_areturn;
            break;
          }
        }
        else {
          // For void methods, the Object returned by invokeMethod is left on the operand stack,
          // which the JVM permits at a return instruction.
          code[codeCount++] = opc_return;
        }

        finalCode = new byte[codeCount];
        System.arraycopy(code, 0, finalCode, 0, codeCount);
        // Explicit limits are given here: n + 1 locals, covering this, the arguments and the
        // array. The operand stack of 10 covers the six slots used while boxing a long or double
        // and the six used by the invokeMethod call.
        classFile.addMethod(md[methodCount].getName(), methodDescriptor, AccPublic,
                            finalCode, null, n + 1, 10);
      }
    }

    return classFile;
  }

  /**
   * Builds a BeanInfo class for an already defined adapter, named after the adapter plus BeanInfo,
   * e.g. figBeanAdapter0BeanInfo, the name java.beans.Introspector looks for alongside a bean
   * class. Every descriptor method reads the static sBeanInfoUtil field and forwards to
   * UDDBeanInfoUtil, so setBeanInfoUtil has to be called first. Until then the field holds null
   * and the forwarding call throws NullPointerException.
   */
  public static ClassFileEditor getBeanInfoClassFile(Class beanClass) {
    ClassFileEditor classFile = new ClassFileEditor();

    String className = beanClass.getName() + "BeanInfo";
    classFile.setClassDeclaration(className, "java/beans/SimpleBeanInfo", new String[0], 33);

    int classIndex = classFile.addClassRef(className);
    int superClassIndex = classFile.addClassRef("java/beans/SimpleBeanInfo");
    int infoUtilIndex = classFile.addClassRef("com/mathworks/jmi/bean/UDDBeanInfoUtil");

    int superInitIndex = classFile.addMethodRef(superClassIndex, "<init>", "()V");

    int getBeanDescriptorIndex = classFile.addMethodRef(infoUtilIndex, "getBeanDescriptor", "()Ljava/beans/BeanDescriptor;");
    int getPropertyDescriptorsIndex = classFile.addMethodRef(infoUtilIndex, "getPropertyDescriptors", "()[Ljava/beans/PropertyDescriptor;");
    int getEventSetDescriptorsIndex = classFile.addMethodRef(infoUtilIndex, "getEventSetDescriptors", "()[Ljava/beans/EventSetDescriptor;");
    int getIconIndex = classFile.addMethodRef(infoUtilIndex, "getIcon", "(I)Ljava/awt/Image;");

    // create the constructor for the object
    byte code[] = new byte[100];
    int codeCount = 0;
    // The constructor only calls SimpleBeanInfo's no-argument constructor.
    code[codeCount++] = opc_aload_0;
    code[codeCount++] = opc_invokespecial;
    code[codeCount++] = (byte)((superInitIndex & 0xff00) >>> 8);
    code[codeCount++] = (byte) (superInitIndex & 0xff);
    code[codeCount++] = opc_return;
    byte[] finalCode = new byte[codeCount];
    System.arraycopy(code, 0, finalCode, 0, codeCount);
    classFile.addMethod("<init>", "()V", AccPublic,
                        finalCode, null);


    classFile.addField("sBeanInfoUtil", "Lcom/mathworks/jmi/bean/UDDBeanInfoUtil;",
                       AccPrivate | AccStatic, BASIC_TYPE);

    // One field reference is shared by the setter and all four forwarding methods.
    int sBeanInfoUtilIdx = classFile.addFieldRef(classIndex, "sBeanInfoUtil", "Lcom/mathworks/jmi/bean/UDDBeanInfoUtil;");
    // set method for info util
    code = new byte[100];
    codeCount = 0;
    // In this static method local 0 is the UDDBeanInfoUtil argument, which putstatic stores into
    // the field.
    code[codeCount++] = opc_aload_0;
    code[codeCount++] = opc_putstatic;
    code[codeCount++] = (byte)((sBeanInfoUtilIdx & 0xff00) >>> 8);
    code[codeCount++] = (byte) (sBeanInfoUtilIdx & 0xff);
    code[codeCount++] = opc_return;
    finalCode = new byte[codeCount];
    System.arraycopy(code, 0, finalCode, 0, codeCount);
    classFile.addMethod("setBeanInfoUtil", "(Lcom/mathworks/jmi/bean/UDDBeanInfoUtil;)V", AccPublic | AccStatic,
                        finalCode, null);

    // getBeanDescriptor method
    code = new byte[100];
    codeCount = 0;
    // Each forwarding body is getstatic, invokevirtual on the util, then areturn; BeanInfo methods
    // not generated here keep SimpleBeanInfo's inherited behavior.
    code[codeCount++] = opc_getstatic;
    code[codeCount++] = (byte)((sBeanInfoUtilIdx & 0xff00) >>> 8);
    code[codeCount++] = (byte) (sBeanInfoUtilIdx & 0xff);
    code[codeCount++] = opc_invokevirtual;
    code[codeCount++] = (byte)((getBeanDescriptorIndex & 0xff00) >>> 8);
    code[codeCount++] = (byte) (getBeanDescriptorIndex & 0xff);
    code[codeCount++] = opc_areturn;
    finalCode = new byte[codeCount];
    System.arraycopy(code, 0, finalCode, 0, codeCount);
    classFile.addMethod("getBeanDescriptor", "()Ljava/beans/BeanDescriptor;", AccPublic,
                        finalCode, null);

    // getPropertyDescriptors method
    code = new byte[100];
    codeCount = 0;
    code[codeCount++] = opc_getstatic;
    code[codeCount++] = (byte)((sBeanInfoUtilIdx & 0xff00) >>> 8);
    code[codeCount++] = (byte) (sBeanInfoUtilIdx & 0xff);
    code[codeCount++] = opc_invokevirtual;
    code[codeCount++] = (byte)((getPropertyDescriptorsIndex & 0xff00) >>> 8);
    code[codeCount++] = (byte) (getPropertyDescriptorsIndex & 0xff);
    code[codeCount++] = opc_areturn;
    finalCode = new byte[codeCount];
    System.arraycopy(code, 0, finalCode, 0, codeCount);
    classFile.addMethod("getPropertyDescriptors", "()[Ljava/beans/PropertyDescriptor;", AccPublic,
                        finalCode, null);


    // getEventSetDescriptors method
    code = new byte[100];
    codeCount = 0;
    code[codeCount++] = opc_getstatic;
    code[codeCount++] = (byte)((sBeanInfoUtilIdx & 0xff00) >>> 8);
    code[codeCount++] = (byte) (sBeanInfoUtilIdx & 0xff);
    code[codeCount++] = opc_invokevirtual;
    code[codeCount++] = (byte)((getEventSetDescriptorsIndex & 0xff00) >>> 8);
    code[codeCount++] = (byte) (getEventSetDescriptorsIndex & 0xff);
    code[codeCount++] = opc_areturn;
    finalCode = new byte[codeCount];
    System.arraycopy(code, 0, finalCode, 0, codeCount);
    classFile.addMethod("getEventSetDescriptors", "()[Ljava/beans/EventSetDescriptor;", AccPublic,
                        finalCode, null);


    // getIcon method
    code = new byte[100];
    codeCount = 0;
    code[codeCount++] = opc_getstatic;
    code[codeCount++] = (byte)((sBeanInfoUtilIdx & 0xff00) >>> 8);
    code[codeCount++] = (byte) (sBeanInfoUtilIdx & 0xff);
    // getIcon is an instance method, so its int icon kind sits in local 1 and is pushed after the
    // util reference.
    code[codeCount++] = opc_iload_1;
    code[codeCount++] = opc_invokevirtual;
    code[codeCount++] = (byte)((getIconIndex & 0xff00) >>> 8);
    code[codeCount++] = (byte) (getIconIndex & 0xff);
    code[codeCount++] = opc_areturn;
    finalCode = new byte[codeCount];
    System.arraycopy(code, 0, finalCode, 0, codeCount);
    classFile.addMethod("getIcon", "(I)Ljava/awt/Image;", AccPublic,
                        finalCode, null);

    return classFile;

  }

  /**
   * Returns the cached adapter for the package name if there is one, ignoring the descriptions
   * passed in; otherwise it generates, defines and records a new one. The adapter must be defined
   * before getBeanInfoClassFile reads its name, and the BeanInfo before setBeanInfoUtil is invoked
   * on it. If defining the adapter fails, the trace and class file are printed and null is
   * returned with no table changed.
   */
  public static Class createUDDBeanClass(String pkgName, UDDPropertyDescription[] pd, UDDMethodDescription[] md, String interfaces[]) {
    Class beanClass = getUDDBeanClass(pkgName);

    if (beanClass == null) {
      ClassFileEditor classFile = getClassFile(pkgName, pd, md, interfaces);

      // Must match the name that getClassFile wrote into the class file; both read the same
      // counter.
      String className = pkgName.replace('.', '_') + "BeanAdapter" + getUDDBeanClassNum(pkgName);

      byte[] b = classFile.writeBuffer();
      try {
        beanClass = createClassFromBytes(className.replace('/', '.'), b);
      }
      catch (Throwable t) {
        t.printStackTrace();
        classFile.displayFile();
      }


      if (beanClass != null) {
        // The adapter is cached before its BeanInfo is built, so it stays registered and is
        // returned even if the BeanInfo step fails.
        sNameToClassTable.put(pkgName, beanClass);

        // create a mapping between properties and ids
        Hashtable propertyTable = createUDDBeanPropertyMap(pd);
        sClassToPropertyMapTable.put(beanClass, propertyTable);

        // create the bean info
        classFile = getBeanInfoClassFile(beanClass);
        b = classFile.writeBuffer();
        Class beanInfoClass   = null;
        try {
          // A BeanInfo failure is printed like an adapter failure; the adapter is still returned,
          // but no util is injected and the BeanInfo table is left unchanged.
          beanInfoClass   = createClassFromBytes((className + "BeanInfo").replace('/', '.'), b);
        }
        catch (Throwable t) {
          t.printStackTrace();
          classFile.displayFile();
        }

        if (beanInfoClass != null) {
          sNameToBeanInfoClassTable.put(pkgName, beanInfoClass);

          // The util gets the adapter class, package name and the same property descriptions. It
          // is handed to the generated static setBeanInfoUtil by reflection, because the BeanInfo
          // class exists only at run time. invoke receives null as its target since the method is
          // static, and any exception from these steps is discarded.
          UDDBeanInfoUtil beanInfoUtil = new UDDBeanInfoUtil(beanClass, pkgName, pd);
          try {
            Class[] parmTypes = {Class.forName("com.mathworks.jmi.bean.UDDBeanInfoUtil")};
            Object[] parms    = {beanInfoUtil};
            Method  setBeanInfoUtilMethod = beanInfoClass.getMethod("setBeanInfoUtil", parmTypes);
            setBeanInfoUtilMethod.invoke(null, parms);
          }
          catch (Exception e) {
          }
        }
      }
    }
    return beanClass;
  }

  /**
   * Returns null when no adapter has been created for the name, or after removeUDDBeanClass.
   */
  public static Class getUDDBeanClass(String pkgName) {
    return (Class) sNameToClassTable.get(pkgName);
  }

  /**
   * Creates the counter at 0 on first lookup, so asking for a name's number also registers it.
   */
  public static Integer getUDDBeanClassNum(String pkgName) {
    Integer ret = (Integer) sNameToNumberTable.get(pkgName);
    if (ret == null) {
      ret = new Integer(0);
      sNameToNumberTable.put(pkgName, ret);
    }
    return ret;
  }

  /**
   * Forgets the cached adapter and raises the counter, so the next createUDDBeanClass for this
   * name generates a class with a new suffix. figBeanAdapter0 is followed by figBeanAdapter1
   * instead of reusing a name already defined in the shared loader. If no counter exists for the
   * name, only the cache entry is removed.
   */
  public static void removeUDDBeanClass(String pkgName) {
    sNameToClassTable.remove(pkgName);
    // increase the class num counter for this package
    Integer number = (Integer) sNameToNumberTable.get(pkgName);
    if (number != null) {
      sNameToNumberTable.put(pkgName, new Integer(number.intValue() + 1));
    }
  }

  /**
   * Returns the name-to-Long-id table built when the class was created, or null for a class not
   * created through createUDDBeanClass.
   */
  public static Hashtable getPropertyMap(Class beanClass) {
    return (Hashtable)sClassToPropertyMapTable.get(beanClass);
  }

  /**
   * Instantiates the cached adapter through its generated public (long) constructor, which passes
   * the handle on to UDDObject. Returns null when no adapter exists for the name or when
   * reflection fails, after printing the trace.
   */
  public static UDDObject getUDDBeanWrapper(String pkgName, long methodHandle) {
    Class beanClass = getUDDBeanClass(pkgName);
    UDDObject bean = null;

    if (beanClass != null) {
      // call the bean constructor
      Class[] parmTypes = new Class[1];
      // long.class rather than Long.class, so getConstructor matches the primitive (J)V
      // constructor; the handle is boxed for newInstance, which unwraps it.
      parmTypes[0] = long.class;

      try {
        Constructor constructor = beanClass.getConstructor(parmTypes);
        Object []param = new Object[1];
        param[0] = new Long(methodHandle);
        bean = (UDDObject)constructor.newInstance(param);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    return bean;
  }

  /**
   * Sample driver: defines an adapter for the name fig from twelve property slots, one of them
   * null, with no methods or interfaces. It wraps handle 31415 and prints the BeanInfo that
   * Introspector finds.
   */
  public static void main(String[] args) {
    UDDPropertyDescription[] pd = new UDDPropertyDescription[12];
    int count = 0;
    pd[count++] = new UDDPropertyDescription("Name", "java.lang.String[]", 1L,  true, true, false, false, null);
    pd[count++] = new UDDPropertyDescription("Length", "int", 2L,  true, true, false, false, null);
    pd[count++] = new UDDPropertyDescription("Position", "java.awt.Rectangle", 3L,  true, true, false, false, null);
    pd[count++] = new UDDPropertyDescription("Label", "java.lang.String", 4L,  true, true, false, false, null);
    pd[count++] = new UDDPropertyDescription("Visible", "boolean", 5L,  false, true, false, false, null);
    pd[count++] = new UDDPropertyDescription("Count", "short", 6L,  true, true, false, false, null);
    // The null slot exercises the skipping of null descriptions in getClassFile and
    // createUDDBeanPropertyMap.
    pd[count++] = null;
    pd[count++] = new UDDPropertyDescription("Value", "double", 7L,  true, false, false, false, null);
    pd[count++] = new UDDPropertyDescription("Values", "double[]", 7L,  true, true, false, false, null);
    pd[count++] = new UDDPropertyDescription("Color", "java.awt.Color", 8L,  true, true, false, false, null);
    pd[count++] = new UDDPropertyDescription("Key", "char", 9L,  true, true, false, false, null);
    pd[count++] = new UDDPropertyDescription("Size", "float", 10L,  true, true, false, false, null);

    UDDBeanClass.createUDDBeanClass("fig", pd, new UDDMethodDescription[0], new String[0]);
    Object b = UDDBeanClass.getUDDBeanWrapper("fig", 31415L);
    Class c = b.getClass();

    try {
      // UDDObject is passed as the stop class, so only the generated class's own features are
      // introspected, not those inherited from UDDObject.
      BeanInfo i = Introspector.getBeanInfo(c, Class.forName("com.mathworks.jmi.bean.UDDObject"));
      System.out.println(i + " " + i.getClass().getName());
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }
}
