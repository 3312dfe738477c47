package com.mathworks.jmi;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class allows MATLAB to introspect Java to get meta information without
 * having to know anything about Java. Useful for determining what is possible
 * at runtime.
 */
public class OpaqueJavaInterface {
    private static Method sReloadableFindClass = null;
    private static Vector sClassLoaders = new Vector();

    /**
     * When this method is invoked with "true", OpaqueJavaInterface will seek the
     * ClassLoaderManager in order to get access to reloadable classes.  This should
     * only be invoked at class setup time.  It shouldn't be toggled on and off.
     * 
     */
    public static void enableClassReloading(boolean b) {
        if (b) {
            try {
                Class clazz = Class.forName("com.mathworks.jmi.ClassLoaderManager");
                if (clazz != null) {
                    sReloadableFindClass = clazz.getDeclaredMethod("findClass", findClass("java.lang.String"));
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        } else {
            sReloadableFindClass = null;
        }
    }

    /**
     * Given a Java object, returns the classname of an object
     */
    public static String getObjectClassname(Object o) {
        return o.getClass().getName().replace('.', '/');
    }

    /**
     * Given a classname (in form LL/classname;) and the methodname,
     * return boolean whether method exists for classname
     * Works for both static and non-static methods
     */
    public static boolean doesMethodExist(String classname, String methodname) {
        boolean result = false;

        // Look for given method in given classname
        Class clazz = findClass(classname);

        if (clazz != null) {
            Method[] meths = clazz.getMethods();

            for (int j = 0; j < meths.length; j++) {
                if (meths[j].getName().equals(methodname) && Modifier.isPublic(meths[j].getModifiers())) {
                    return true;
                    
                }
            }
        }

        return result;
    }

    // Store a null marker in place of a loaded class to indicate that it was already searched for and not found.
    private static Hashtable sSearchedClass = new Hashtable(1997);
    private static String sNull = new String();

    // When ClassLoaderManager says that we should clear the cache, call this.
    private static void clearJavaClassCache() {
        synchronized (sSearchedClass) {
            for (Enumeration k = sSearchedClass.keys(); k.hasMoreElements();) {
                Object key = k.nextElement();
                Object value = sSearchedClass.get(key);
                if (sNull.equals(value) || ClassLoaderManager.isReloadable((Class) value)) {
                    sSearchedClass.remove(key);
                }
            }
        }
    }

    /**
     * Find a class by name, searching the system class loader, the registered
     * class loaders and, if enabled, the reloadable class loader. Results are cached.
     */
    // Note that whenever a class is reloaded we have to call clearJavaClassCache
    // in order to remove references to classes pertaining to the previous class loader.
    public static Class findClass(String classname) {
        Class clazz = null;
        classname = classname.replace('/', '.');

        Object cachedObject = sSearchedClass.get(classname);
        if (cachedObject != null)
            return sNull.equals(cachedObject) ? null : (Class) cachedObject;

        // Look for the class using the system classloader
        try {
            clazz = Class.forName(classname);
        } catch (Exception e) {} catch (NoClassDefFoundError e) {} catch (ExceptionInInitializerError e) {
            synchronized (sSearchedClass) {
                sSearchedClass.put(classname, sNull);
            }
            throw e;
        }

        // If the class doesn't exist in the system classloader, try any that may have been registered
        if (clazz == null) {
            int size = sClassLoaders.size();
            for (int i = 0; i < size; i++) {
                ClassLoader cl = (ClassLoader) sClassLoaders.elementAt(i);

                try {
                    clazz = cl.loadClass(classname);
                } catch (Exception e) {} catch (NoClassDefFoundError e) {}

                // If class found, exit
                if (clazz != null)
                    break;
            }

            // If class is reloadable, load it using the special class loader...
            if (sReloadableFindClass != null && clazz == null) {
                try {
                    clazz = (Class) sReloadableFindClass.invoke(null, new Object[] { classname });
                } catch (Exception e) {} catch (NoClassDefFoundError e) {} catch (ExceptionInInitializerError e) {
                    synchronized (sSearchedClass) {
                        sSearchedClass.put(classname, sNull);
                    }
                    throw e;
                }
            }
        }

        // Cache the result, using the null marker for classes not found
        synchronized (sSearchedClass) {
            sSearchedClass.put(classname, (clazz == null) ? sNull : clazz);
        }

        return clazz;
    }

    /**
     * Appends a classloader to the list of classloaders that are searched
     * after the system classloader.
     * 
     */
    public static void registerClassLoader(ClassLoader cl) {
        sClassLoaders.addElement(cl);
    }

    /**
     * Returns an array of Strings containing the descriptions of all public
     * methods matching this methodname for this classname, or null if none match.
     * Works for both static and non-static methods
     */
    public static String[] getMethodsName(String classname, String methodname) {
        String[] methsdescs = null;

        // Look for allowable methods in this classname
        Class clazz = findClass(classname);

        if (clazz != null) {
            int n = 0;

            // Count 
            Method[] meths = clazz.getMethods();

            for (int j = 0; j < meths.length; j++) {
                if (meths[j].getName().equals(methodname) && Modifier.isPublic(meths[j].getModifiers()))
                    n++;
                else
                    // Remove non-matching method reference for use below
                    meths[j] = null;
            }

            if (n > 0) {
                methsdescs = new String[n];

                for (int j = n = 0; j < meths.length; j++) {
                    if (meths[j] != null) {
                        methsdescs[n++] = meths[j].toString();
                    }
                }
            }
        }

        return methsdescs;
    }

    /**
     * Returns an array of Strings containing the signatures of all given methods
     * for this classname.
     * Works for both static and non-static methods
     */
    public static String[] getMethodDescriptions(String classname) {
        String[] meths = null;

        // Look for allowable methods in this classname
        Class clazz = findClass(classname);

        if (clazz != null) {
            int n = 0;
            int j;

            // Count 
            Constructor[] cons = clazz.getConstructors();
            Method[] meths2 = clazz.getMethods();

            for (j = 0; j < cons.length; j++) {
                if (Modifier.isPublic(cons[j].getModifiers()))
                    n++;
            }

            for (j = 0; j < meths2.length; j++) {
                if (Modifier.isPublic(meths2[j].getModifiers()))
                    n++;
            }

            meths = new String[n];

            // Store
            j = 0;

            for (n = 0; n < cons.length; n++) {
                if (Modifier.isPublic(cons[n].getModifiers()))
                    meths[j++] = cons[n].toString();
            }

            for (n = 0; n < meths2.length; n++) {
                if (Modifier.isPublic(meths2[n].getModifiers()))
                    meths[j++] = meths2[n].toString();
            }
        }

        return meths;
    }

    /**
     * Given a classname (in form LL/classname;) and the fieldname,
     * return boolean whether field exists for classname.
     * Works for both static and non-static fields.
     */
    public static boolean doesFieldExist(String classname, String fieldname) {
        boolean result = false;
        Field fld = null;

        Class clazz = findClass(classname);

        if (clazz != null) {
            try {
                fld = clazz.getField(fieldname);
            } catch (Exception e) {}
        }

        // Return whether value retrieved is not null
        if (fld != null && Modifier.isPublic(fld.getModifiers())) {
            result = true;
        }

        return result;
    }

    public static String[] getFieldNames(String classname) {
        String[] retValue = null;

        Class clazz = findClass(classname);
        if (clazz != null) {
            Field[] fields = clazz.getFields();

            // Use Hashtable to ensure we only add a field name once, since
            // otherwise there is a good chance of there being collisions in
            // cases where constants are attached to a base class, and then
            // subclass it.
            Hashtable dupCatcher = null;
            int n = 0;

            if (fields.length > 0) {
                dupCatcher = new Hashtable(fields.length);
            }

            for (int i = 0; i < fields.length; i++) {
                if (!Modifier.isPublic(fields[i].getModifiers())) {
                    // Remove non-public field reference for use below
                    fields[i] = null;
                } else {
                    Integer entry = new Integer(i);
                    Integer previous = (Integer) dupCatcher.put(fields[i].getName(), entry);
                    if (previous == null) {
                        n++;
                    } else {
                        // Already got this one
                        fields[entry.intValue()] = null;
                    }
                }
            }

            retValue = new String[n];

            for (int i = n = 0; i < fields.length; i++) {
                if (fields[i] != null) {
                    retValue[n++] = fields[i].getName();
                }
            }
        }

        return retValue;
    }

    /**
     * Returns the signature of the given field matching this fieldname for this
     * classname.
     * Works for both static and non-static fields.
     */
    public static String getFieldsName(String classname, String fieldname) {
        // Look for allowable field in this classname
        Class clazz = findClass(classname);

        // Store
        if (clazz != null) {
            Field[] fields = clazz.getFields();

            for (int n = 0; n < fields.length; n++) {
                if (fields[n].getName().equals(fieldname) && Modifier.isPublic(fields[n].getModifiers())) {
                    return fields[n].toString();
                }
            }
        }

        return null;
    }

    /**
     * Returns an array of Strings containing the signatures of all given fields
     * for this classname.
     * Works for both static and non-static fields.
     */
    public static String[] getFieldDescriptions(String classname) {
        String[] fldnames = null;
        String[] fldsigs = null;

        // Look for allowable field in this classname
        Class clazz = findClass(classname);

        if (clazz != null) {
            Field[] fields = clazz.getFields();

            fldnames = new String[fields.length];
            fldsigs = new String[fields.length];

            for (int n = 0; n < fields.length; n++) {
                fldsigs[n] = fields[n].toString();
            }
        }

        return fldsigs;
    }

    /**
     * Get signature given class
     */
    public static String getSignatureOfClass(Class clazz) {
        // Class descriptor
        StringBuffer cls = new StringBuffer();
        Class cl;

        // Static field descriptor
        cl = clazz;

        if (clazz.isArray()) {
            cls.append('[');
            cls.append(getSignatureOfClass(clazz.getComponentType()));
        } else if (cl.isPrimitive()) {
            if (cl.equals(Void.TYPE))
                cls.append('V');
            else if (cl.equals(Boolean.TYPE))
                cls.append('Z');
            else if (cl.equals(Byte.TYPE))
                cls.append('B');
            else if (cl.equals(Character.TYPE))
                cls.append('C');
            else if (cl.equals(Short.TYPE))
                cls.append('S');
            else if (cl.equals(Integer.TYPE))
                cls.append('I');
            else if (cl.equals(Long.TYPE))
                cls.append('J');
            else if (cl.equals(Float.TYPE))
                cls.append('F');
            else if (cl.equals(Double.TYPE))
                cls.append('D');
        } else {
            cls.append('L');
            cls.append(cl.getName().replace('.', '/'));
            cls.append(';');
        }

        return cls.toString();
    }

    /**
     * Get signature given classname
     */
    public static String getSignatureOfClassname(String classname) {
        String clsdesc = null;

        Class clazz = findClass(classname);

        if (clazz != null) {
            clsdesc = getSignatureOfClass(clazz);
        }

        return clsdesc;
    }

    /**
     * Get signature of field of a given classname
     */
    public static String getFieldSignature(String classname, String fieldname) {
        String cls = null;
        Field fld = null;

        Class clazz = findClass(classname);

        if (clazz != null) {
            try {
                fld = clazz.getField(fieldname);
            } catch (Exception e) {}
        }

        if (fld != null && Modifier.isPublic(fld.getModifiers()))
            cls = getSignatureOfClass(fld.getType());

        return cls;
    }

    /**
     * Get signature given an object
     */
    public static String getSignatureOfObjectClass(Object object) {
        String cls = null;

        if (object != null) {
            cls = getSignatureOfClass(object.getClass());
        }

        return cls;
    }

    // Construct a method signature
    private static String makeSignature(Method meth) {
        // Function descriptor
        StringBuffer func = new StringBuffer();
        Class[] params;
        int n;

        // Emit function signature
        func.append('(');

        // First, parameters
        params = meth.getParameterTypes();

        for (n = 0; n < params.length; n++) {
            func.append(getSignatureOfClass(params[n]));
        }

        // Finish off signature
        func.append(')');

        // Return-value
        func.append(getSignatureOfClass(meth.getReturnType()));

        return (func.toString());
    }

    // Construct a constructor signature
    private static String makeSignature(Constructor cons) {
        // Function descriptor
        StringBuffer func = new StringBuffer();

        Class[] params;
        int n;

        // Emit function signature
        func.append('(');

        // First, parameters
        params = cons.getParameterTypes();

        for (n = 0; n < params.length; n++) {
            func.append(getSignatureOfClass(params[n]));
        }

        // Finish off signature
        func.append(')');

        // Return-value, always void
        func.append('V');

        return (func.toString());
    }

    /**
     * Returns an array of Strings containing the signatures of all given methods
     * for this classname.
     * Works for both static and non-static methods
     */
    public static String[] getMethodSignatures(String classname, String methodname) {
        String[] methsigs = null;

        // Look for allowable methods in this classname
        Class clazz = findClass(classname);

        if (clazz != null) {
            Method[] meths;

            if (methodname == null) {
                Constructor[] cons = clazz.getConstructors();

                methsigs = new String[cons.length];

                for (int n = 0; n < cons.length; n++) {
                    methsigs[n] = makeSignature(cons[n]);
                }
            } else {
                // Build up a vector of all the methods with the given name
                Vector mv = new Vector();

                meths = clazz.getMethods();
                for (int n = 0; n < meths.length; n++) {
                    if (meths[n].getName().equals(methodname)) {
                        mv.addElement(meths[n]);
                    }
                }

                // Then copy over the methods into the array
                int n = mv.size();

                methsigs = new String[n];

                for (int j = 0; j < n; j++) {
                    methsigs[j] = makeSignature((Method) mv.elementAt(j));
                }
            }
        }

        return methsigs;
    }

    public static int[] getArrayDimensions(Object array) {
        int[] retDims = null;
        Class objClass = array.getClass();

        if (objClass.isArray()) {
            // Native is expecting 'number of dims, dim 1, ... , dim N'
            retDims = new int[2];
            retDims[0] = Array.getLength(array);
            retDims[1] = 1;
        }

        return (retDims);
    }

    public static boolean isEqual(Object o1, Object o2) {
        boolean retValue = false;
        Object objectA = null;
        Object objectB = null;

        if ((o1 != null) && (o2 != null)) {
            objectA = localRef(o1);
            objectB = localRef(o2);

            Class clsA = objectA.getClass();
            Class clsB = objectB.getClass();

            // Compare first class case to second case...
            if (clsA == clsB || clsA.isInstance(objectB) || clsB.isInstance(objectA)) {
                // If first object is array...
                if (clsA.isArray()) {
                    int dim1 = Array.getLength(objectA);

                    // Length of arrays must equal
                    int dim2 = -1;
                    if (clsB.isArray()) {
                        dim2 = Array.getLength(objectB);
                    }

                    if (dim1 == dim2) {
                        // For each element in Arrays...
                        retValue = true;
                        for (int i = 0; (i < dim1) && retValue; i++) {
                            if (!(isEqual(Array.get(objectA, i), Array.get(objectB, i)))) {
                                retValue = false;
                            }
                        }
                    }
                } // ...else if second object is array...
                else if (!clsB.isArray()) {
                    if (objectA.equals(objectB)) {
                        retValue = true;
                    }
                }
            }
        } else if (o1 == o2) {
            // Both objects are null, thus equal
            retValue = true;
        }

        return retValue;
    }

    /**
     * Given an object, serialize it using Java's ObjectOutputStream.
     * If the object is not serializable, or an error has occurred in attempting
     * to serialize the object, an error is returned.
     */
    public static Object[] serializeObject(Object object) {
        byte[] byteArray = null;
        String errorString = null;
        Object[] retValue = new Object[2];

        // If we can write an object to this stream, serialize
        if (object instanceof Serializable) {
            try {
                ByteArrayOutputStream ostr = new ByteArrayOutputStream();
                ObjectOutputStream objOstr = new ObjectOutputStream(ostr);
                objOstr.writeObject(object);

                byteArray = ostr.toByteArray();

                // Flush and close the stream
                objOstr.flush();
                objOstr.close();
            } catch (Exception e) {
                errorString = "Could not serialize object: " + object + "\n" + e;
            }
        } else {
            errorString = object + " is not serializable";
        }

        // Return serialized object or error string
        retValue[0] = byteArray;
        retValue[1] = errorString;

        return retValue;
    }

    private static class ClassLoaderObjectInputStream extends ObjectInputStream {
        public ClassLoaderObjectInputStream(InputStream istr) throws IOException {
            super(istr);
        }

        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return super.resolveClass(desc);
            } catch (ClassNotFoundException e) {
                return ClassLoaderManager.findClass(desc.getName());
            }
        }
    }

    /**
     * Given a byte array, unserialize it to a Java object using Java's ObjectInputStream.
     * If the object cannot be read from the byte array, an error is returned.
     */
    public static Object[] unserializeObject(byte[] array) {
        Object object = null;
        String errorString = null;
        Object[] retValue = new Object[2];

        // In order to read from this stream, need to put byte array in an InputStream
        ByteArrayInputStream istr = new ByteArrayInputStream(array);

        try {
            ObjectInputStream objIstr = new ClassLoaderObjectInputStream(istr);
            object = objIstr.readObject();

            // Close the stream
            objIstr.close();
        } catch (Exception e) {
            errorString = "Could not deserialize object: " + e + "\n";
        }

        // Return deserialized object or error string
        retValue[0] = object;
        retValue[1] = errorString;

        return retValue;
    }

    /**
     * Test to see if the object is an instance of the class specified by classname.
     */
    public static boolean isObjectInstanceOfClass(Object obj, String classname) {
        boolean retValue = false;
        Class clazz = null;

        try {
            // ClassLoader.loadClass, which is called by findClass, will not
            // work if the string represents an array. So skip the replacement
            // for arrays.
            clazz = findClass(classname.startsWith("[") ? classname : classname.replace('/', '.'));
        } catch (Exception e) {}

        if (clazz != null) {
            retValue = clazz.isInstance(obj);
        }

        return retValue;
    }

    /**
     * Given a class and an interfaceName, check whether the class implements
     * the interfaceName interface.
     */
    public static boolean doesClassImplementInterface(Class clazz, String interfaceName) {
        Class iface = null;
        boolean retValue = false;
        Class[] interfaces = clazz.getInterfaces();

        // If the object has no interfaces, we have our answer
        if (interfaces == null) {
            return retValue;
        }

        // Otherwise, look to find the particular interface name in the interfaces the given object
        // implements
        try {
            iface = findClass(interfaceName.replace('/', '.'));            
        } catch (Exception e) {}

        // If we can't find this interface, answer is again no
        if (iface == null) {
            return retValue;
        }
        
        // Otherwise, test for an equivalent object
        for (Class clz : interfaces) {
            if (clz.equals(iface)) {
                retValue = true;
                break;
            }
        }  
        return retValue;
    }

    /**
     * Searches through the tree of classes looking for an interface. The interface
     * searching algorithm relies on a left-to-right pre-order traversal of the
     * interfaces. This would be an issue if we cared about where the interface we
     * were searching for was located, but we don't. We only care about whether it
     * is there somewhere or not, and if it is there finding the closest one.
     */
    private static int getInterfaceDistance(Class currentClass, Class interfaceClass, int dist) {
        Class[] interfaces = currentClass.getInterfaces();
        // No match value.
        final int NO_MATCH = -1;
        int retDist = NO_MATCH;
        if (interfaces != null) {
            int numInterfaces = interfaces.length;
            for (int i = 0; i < numInterfaces; ++i) {
                // Two cases. One where the interface at level i is the one we are looking for,
                // and the other where the interface at level i is not the one we are looking
                // for.
                
                // Found interface
                if (interfaces[i].equals(interfaceClass)) {
                    retDist = dist;
                    break;
                }

                // Bottom up traversal. If currentInterface does not equal
                // interfaceClass we can only find interfaceClass in the current interfaces'
                // super/parent interface tree.
                Class superInterface = interfaces[i];
                if (interfaceClass.isAssignableFrom(superInterface)) {
                    retDist = getInterfaceDistance(superInterface, interfaceClass, dist + 1);
                    break;
                }
            }
        }
        // If we didn't find it, check to see if there is a superclass.
        // A superclass could have other interfaces that implement our desired interface.
        if (retDist == NO_MATCH) {
            Class superClass = currentClass.getSuperclass();
            if (superClass != null) {
                if (superClass.equals(interfaceClass)) {
                    retDist = dist + 1;
                } else {
                    retDist = getInterfaceDistance(superClass, interfaceClass, dist + 1);
                }
            }
        }
        return retDist;
    }
    
    /**
     * Given a java object obtain how many levels up the inheritance tree the
     * given class name appears in its hierarchy.
     */
    public static int getClassDistance(Object object, String classname) {
        int retValue = -1;
        Class clazz = null;
        Class objectClass = null;
        
        // See if we can find the class
        try {
            clazz = findClass(classname.replace('/', '.'));
        } catch (Exception e) {}
        
        // Object is the same class, done
        if (clazz != null && clazz.isInstance(object)) {
            objectClass = object.getClass();

            if (objectClass.equals(clazz)) {
                retValue = 0;
            } else {
                int cls_dim = 0;
                int obj_dim = 0;

                // Compute number of array dimensions in both class and objectclass
                // If they differ, there is no distance
                while (clazz.isArray()) {
                    cls_dim += 1;
                    clazz = clazz.getComponentType();
                }

                while (objectClass.isArray()) {
                    obj_dim += 1;
                    objectClass = objectClass.getComponentType();
                }

                if (cls_dim == obj_dim) {
                    if (clazz.isInterface()) {
                        // Hierarchical search for interfaces.
                        retValue = getInterfaceDistance(objectClass, clazz, 0);
                    } else {
                        Class superclass = objectClass.getSuperclass();

                        for (int i = 1; superclass != null; superclass = superclass.getSuperclass(), i++) {
                            if (clazz.equals(superclass)) {
                                retValue = i;

                                break;
                            }
                        }
                    }
                }
            }
        }

        return (retValue);
    }

    /**
     * Given a java classname obtain it's base class and all of the interfaces
     * applied to it.
     */
    public static String[] getBaseClassAndInterfaces(String classname) {        
        Vector inheritanceVector = new Vector();    // Used to build list of base class and interfaces
        Class clazz = findClass(classname);         // The actual object class which we're working with 
        if (clazz == null) {                        // Not loadable: nothing to list
            return new String[0];
        }
        
        Class superClass = clazz.getSuperclass();   
        if (superClass != null) {                   // Our superclass, if we have one, is on the list!!
            inheritanceVector.addElement(superClass.getName());
        }
        
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null){
            for (int i = 0; i < interfaces.length; i++){    // Also any interfaces we have are on the list!!
                inheritanceVector.addElement(interfaces[i].getName());
            }
        }
        
        // Move the elements of our private inheritance vector into a string array for the native side
        String[] retValue = new String[inheritanceVector.size()];
        for (int i = 0; i < retValue.length; i++){
            retValue[i] = (String) inheritanceVector.elementAt(i);
        }
        
        return retValue;
    }
    
    /**
     * Function to return an exception message that can be sent back to the M layer's eval
     * UDD handling, and be used in the event that a Java exception occurs.
     */
    public static String getExceptionMessage(Throwable e) {
        String message = null;

        // If this is an exception generated by M, pass the message through directly
        if (e instanceof com.mathworks.jmi.MatlabErrorException) {
            message = e.getMessage();
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("Java exception occurred: \n");

            // Capture stack trace in a string
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.printStackTrace(new PrintWriter(baos, true));

            // Append stack trace to the exception string
            sb.append(baos.toString());

            // Remove trailing newline
            if (sb.charAt(sb.length() - 1) == '\n')
                sb.setLength(sb.length() - 1);

            // Create the string for throwing as a UDD exception.
            message = sb.toString();
        }

        return message;
    }    

    private static void printStrings(String[] strings, String message) {
        System.out.println(message);
        for (int i = 0; i < strings.length; i++) {
            System.out.println("     " + strings[i]);
        }
    }

    private static Object localRef(Object object) {
        return object;
    }

    //
    // This is test code
    //
    public static void main(String args[]) {
        String string = new String("foo");
        Color color = new Color(0, 0, 100);

        String stringClassname = (getObjectClassname(string)).replace('.', '/');
        String colorClassname = (getObjectClassname(color)).replace('.', '/');
        System.out.println("String classname: " + stringClassname);
        System.out.println("Color classname: " + colorClassname);

        boolean doesMethod = doesMethodExist(stringClassname, "getClass");
        boolean doesntMethod = doesMethodExist(stringClassname, "toString");
        boolean myMethod = doesMethodExist(colorClassname, "getRed");
        boolean notMethod = doesMethodExist(colorClassname, "getFooBar");

        System.out.println("method existence: " + doesMethod + doesntMethod + myMethod + notMethod);

        String[] strings = getMethodDescriptions(stringClassname);
        System.out.println();
        printStrings(strings, "String methods");

        String[] sigs = getMethodSignatures(stringClassname, "toString");
        System.out.println();
        printStrings(sigs, "toString sigs");

        sigs = getMethodSignatures(colorClassname, "RGBtoHSB");
        System.out.println();
        printStrings(sigs, "RGBtoHSB sigs");

        sigs = getMethodSignatures(colorClassname, "getRed");
        System.out.println();
        printStrings(sigs, "getRed sigs");

        sigs = getMethodSignatures(colorClassname, "getColor");
        System.out.println();
        printStrings(sigs, "getColor sigs");

        Color color2 = Color.getColor("biteme");
        sigs = getMethodSignatures(colorClassname, null);
        System.out.println();
        printStrings(sigs, "Color constructor sigs");

        String buffClassname = "java/lang/StringBuffer";
        sigs = getMethodSignatures(buffClassname, "append");
        System.out.println();
        printStrings(sigs, "append sigs");

        sigs = getMethodSignatures(stringClassname, "notify");
        System.out.println();
        printStrings(sigs, "notify");

        String testClassname = "com/mathworks/jmi/TestClass";
        sigs = getMethodSignatures(testClassname, "testMethod");
        System.out.println();
        printStrings(sigs, "TestClass testMethod");

        sigs = getMethodSignatures(testClassname, null);
        System.out.println();
        printStrings(sigs, "TestClass constructors");

        try {
            int[] i = new int[5];
            i[6] = 10;
        } catch (Exception e) {
            String str = getExceptionMessage(e);

            System.out.println(str);
        }
    };
}
