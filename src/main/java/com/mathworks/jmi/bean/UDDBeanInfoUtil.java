package com.mathworks.jmi.bean;

import com.mathworks.beans.editors.EnumEditor;
import com.mathworks.beans.editors.StringArrayEditor;
import com.mathworks.jmi.types.EnumPair;
import com.mathworks.util.ResLoader;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Builds BeanInfo data for a UDD-backed bean class from an array of property descriptions;
 * descriptors are built once and cached.
 */
public class UDDBeanInfoUtil {

    private Class fBeanClass;
    private String fDisplayName;
    private UDDPropertyDescription[] fProperties;

    private PropertyDescriptor[] fPropDescriptors;
    private EventSetDescriptor[] fEventDescriptors;

    private int fPropNum;

    /**
     * Maps primitive type names to their Class objects, since Class.forName cannot resolve names
     * such as "int".
     */
    private static Hashtable sPrimitiveClassTable = new Hashtable();
    /**
     * Icons keyed by display name; getIcon looks up fDisplayName here, so only these four names
     * get an icon.
     */
    private static Hashtable sIconTable = new Hashtable();

    static {
	sPrimitiveClassTable.put("byte", Byte.TYPE);
	sPrimitiveClassTable.put("boolean", Boolean.TYPE);
	sPrimitiveClassTable.put("char", Character.TYPE);
	sPrimitiveClassTable.put("short", Short.TYPE);
	sPrimitiveClassTable.put("int", Integer.TYPE);
        sPrimitiveClassTable.put("long", Long.TYPE);
	sPrimitiveClassTable.put("float", Float.TYPE);
	sPrimitiveClassTable.put("double", Double.TYPE);
	
	ResLoader loader = new ResLoader(UDDBeanInfoUtil.class);
	sIconTable.put("uicontrol", loader.loadImage("resources/uicontrol.gif"));
	sIconTable.put("figure", loader.loadImage("resources/figure.gif"));
	sIconTable.put("axes", loader.loadImage("resources/axes.gif"));
	sIconTable.put("uimenu", loader.loadImage("resources/uimenu.gif"));
    }

    public UDDBeanInfoUtil(Class bean,
			   String class_name,
			   UDDPropertyDescription[] properties) {
	fBeanClass = bean;
	fDisplayName = class_name;
	fProperties = properties;
    }

    /**
     * Gets the bean's <code>BeanDescriptor</code>s.
     *
     * @return BeanDescriptor describing the editable
     * properties of this bean.  May return null if the
     * information should be obtained by automatic analysis.
     */
    public BeanDescriptor getBeanDescriptor()
    {
	BeanDescriptor description = new BeanDescriptor(fBeanClass);
	description.setDisplayName(fDisplayName);
	return description;
    }

    /**
     * Gets the bean's <code>PropertyDescriptor</code>s.
     *
     * @return An array of PropertyDescriptors describing the editable
     * properties supported by this bean.  May return null if the
     * information should be obtained by automatic analysis.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
	// Built once and cached. If any descriptor throws, nothing is cached and the failure is
	// thrown on to the caller, carrying the cause.
	if (fPropDescriptors == null) {
	    try {
		// count number that are not deprecated
		int num_visible = 0;
		// First pass sizes the array so that it holds exactly the non-null, non-deprecated
		// entries.
		for (int i = 0, limit = fProperties.length; i < limit; ++i) {
		    if (fProperties[i] != null && !fProperties[i].isDeprecated()) {
			++num_visible;
		    }
		}

		fPropDescriptors = new PropertyDescriptor[num_visible];
		int props_added = 0;

		// Second pass must apply the same filter as the first, or props_added would overrun or
		// underfill the array.
		for (int i = 0, limit = fProperties.length; i < limit; ++i) {
		    UDDPropertyDescription thisDesc = fProperties[i];
		    if (thisDesc != null && !thisDesc.isDeprecated()) {
			EnumPair[] enumerations = thisDesc.getEnumeration();
			// An enumeration takes precedence over the type check, so an enumerated String[]
			// property still gets the enum editor.
			if (enumerations != null) {
			    fPropDescriptors[props_added] = addEnumProperty(thisDesc, enumerations);
			} else if (thisDesc.getType().equals("java.lang.String[]")) {
			    fPropDescriptors[props_added] = addNStringsProperty(thisDesc);
			} else {
			    fPropDescriptors[props_added] = addProperty(thisDesc);
			}
			props_added++;
		    }
		}
	    } catch (Exception ex) {
		fPropDescriptors = null;
		throw new RuntimeException(ex);
	    }
	}
	return fPropDescriptors;
    }

    /**
     * Gets the bean's <code>EventSetDescriptor</code>s.
     *
     * @return  An array of EventSetDescriptors describing the kinds of
     * events fired by this bean.  May return null if the information
     * should be obtained by automatic analysis.
     */
    public EventSetDescriptor[] getEventSetDescriptors()
    {
	// Always returns an empty array, never null, so introspection does not fall back to automatic
	// event analysis.
	if (fEventDescriptors == null) {
	    fEventDescriptors = new EventSetDescriptor[0];
	}
	return fEventDescriptors;
    }

    /**
     * Gets an image object that can be used to illustrate the bean.
     *
     * Only ICON_COLOR_16x16 is supported; any other kind yields null.
     *
     * @param   iconKind  The kind of icon requested.
     *
     * @return  An image object representing the requested icon.  May
     * return null if no suitable icon is available.
     */

    public Image getIcon(int iconKind)
    {
	Image icon = null;

	switch (iconKind) {
	case BeanInfo.ICON_COLOR_16x16:
	    icon = (Image)sIconTable.get(fDisplayName);
	    break;

	default:
	    break;
	}

	return icon;
    }

    /**
     * Binds get<Name> and set<Name> on the bean class. A getter or setter that cannot be found is
     * left null, which makes the property write-only or read-only instead of failing.
     */
    private PropertyDescriptor createPropertyDescriptor(UDDPropertyDescription desc)
	throws IntrospectionException {
	String getter_name = "get" + desc.getName();
	String setter_name = "set" + desc.getName();

	PropertyDescriptor property;

	// Set up getter
	Method getter = null;
	if (desc.isReadable()) {
	    Class[] getter_args = {};
	    try {
		// Only a no-argument getter matches.
		getter = fBeanClass.getMethod(getter_name, getter_args);
	    } catch (Exception ex) {
		// ignore the getter
	    }
	}

	// Set up setter
        Method setter = null;
	if (desc.isWriteable()) {
	    try {
		String type_name = desc.getType();
		
		// Replace "/" with "." so that Java reflection can resolve the type name.
		if (type_name.indexOf('/') >= 0) {
		    System.out.println("Warning: '/' used instead of '.' in JavaConversion::getJavaDeclarationName");
		    System.out.println("for type named: " + type_name + ".");
		    type_name = type_name.replace('/', '.');
		}

		// Now find array dimensions
		int array_dim = 0; // 0 means not an array
		int search_point = 0;

		// Counts "[]" pairs, e.g. "int[][]" gives array_dim 2. The search starts at index 1, so a
		// "[]" at position 0 is not counted.
		while ((search_point = type_name.indexOf("[]", search_point + 1)) > 0) {
		    ++array_dim;
		}

		String element_class_name = null;
		if (array_dim > 0) { // Array
		    // The element name is everything before the first "[]", e.g. "java.lang.String[]"
		    // gives "java.lang.String".
		    element_class_name = type_name.substring(0, type_name.indexOf("[]"));
		} else { // Not an array
		    element_class_name = type_name;
		}

		// Now process element type -- is it a primitive?
		Class type = (Class)sPrimitiveClassTable.get(element_class_name);
		if (null == type) {
		    // Must be a class name
		    type = Class.forName(element_class_name);
		}

		// Implement array
		if (array_dim > 0) {
		    // A zero-length array of the right rank is created only to obtain its Class, e.g.
		    // int[][] for two dimensions.
		    int[] dims = new int[array_dim];

		    // Create an array of the right type and get a class from it.
		    type = Array.newInstance(type, dims).getClass();
		}

		Class[] setter_args = new Class[1];
		setter_args[0] = type;
		
		setter = fBeanClass.getMethod(setter_name, setter_args);
	    } catch (Exception all_exceptions) {
		// Any resolution failure is printed and the setter stays null; the descriptor is still
		// built.
		all_exceptions.printStackTrace();
		// ignore the setter
	    }
	}

	// Bind to property
        String prop_name = desc.getName();

	// With both accessors null, PropertyDescriptor throws IntrospectionException, which reaches
	// the catch in getPropertyDescriptors.
	property = new PropertyDescriptor(prop_name, getter, setter);
	// The property name is used as the sort key, so properties sort alphabetically by name.
	property.setValue("BeanUtils.SortKey", prop_name);
	if (!desc.isInspectable()) {
	    // The key's presence marks the property as noninspectable; the value is just a placeholder
	    // object.
	    property.setValue("BeanUtils.NoInspectKey", new Object()); // Noninspectable properties are Objects
	}

	return property;
    }

    private PropertyDescriptor addProperty(UDDPropertyDescription desc)
	throws IntrospectionException {
	return createPropertyDescriptor(desc);
    }


    private PropertyDescriptor addNStringsProperty(UDDPropertyDescription desc)
	    throws IntrospectionException {
	PropertyDescriptor new_desc = createPropertyDescriptor(desc);

	new_desc.setPropertyEditorClass(StringArrayEditor.class);

	return new_desc;
    }

    private PropertyDescriptor addEnumProperty(UDDPropertyDescription desc, EnumPair[] pairs)
	throws IntrospectionException {
	PropertyDescriptor new_desc = createPropertyDescriptor(desc);

	new_desc.setPropertyEditorClass(EnumEditor.class);
	// The enum pairs are stored under "EnumTags" for the editor to read.
	new_desc.setValue("EnumTags", pairs);

	return new_desc;
    }

    public static void main(String[] args)
    {}
}
