/*
 * Describes a Java class by reflection and reads or writes its members on an instance by integer
 * index. The constructor collects public fields, finals first, and bean properties below
 * java.lang.Object, and turns each member type into an index through ClassInfoServer.addClass. The
 * accessors share one index space: indices below the public field count address a Field, and
 * higher ones address the bean property at that index minus the field count. Errors from the
 * reflective read or write are printed, not thrown, so a failed read returns false, zero or null
 * and a failed write is only reported. Array classes record only their component type.
 */
package com.mathworks.jmi.bean;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ClassInfo {
	
    /**
     * Count of all public fields plus bean properties, one more than the highest index the
     * accessors can address.
     */
    private int fMaxFieldIndex;
    /**
     * Public fields with every final one first, then the non-final ones, each group in getFields
     * order; its length splits the accessor index space from the property part.
     */
    private Field[] fFD = null;
    /**
     * Bean properties, addressed by accessor index minus fFD.length; null when introspection
     * failed.
     */
    private PropertyDescriptor[] fPD = null;
	/**
	 * Stop class for Introspector, so properties that only Object supplies, such as the one from
	 * getClass, are not listed.
	 */
	private static Class fObjectClass = null;
	static {
		try {			
			fObjectClass = Class.forName("java.lang.Object");
		} catch (Exception x) {
			x.printStackTrace();
		}		
	}
	
	public String  name = null;
	public boolean isArray;
    /**
     * Set only for array classes, to the ClassInfoServer index of the component type; arrays get
     * no field tables.
     */
    public int     arrayType;
	
	/**
	 * Non-final field names followed by property names; entry i is reached through accessor index
	 * i plus the constant count, because the accessors count the finals first.
	 */
	public String   fieldNames [] = null;
	public int      fieldTypes [] = null;
	/**
	 * Final field names, in accessor index order starting at zero.
	 */
	public String   constantNames [] = null;
	public int      constantTypes [] = null;
	
	public ClassInfo(Class theClass) {

		name = theClass.getName();
		isArray = theClass.isArray();
		if (!isArray) {
			Field theFields[] = theClass.getFields();
			try {
				// If introspection throws, fPD stays null, no property slots are reserved below,
				// and the property loop's NullPointerException is swallowed by its empty catch.
				fPD = Introspector.getBeanInfo(theClass, fObjectClass).getPropertyDescriptors();
			} catch (Exception x) {
				fPD = null;
			}
			// Sized for every public field; the two passes below fill it exactly, finals from slot
			// 0 and non-finals from slot tConstants.
			fFD = new Field[theFields.length];
			// First store the final fields.
			int tConstants = 0;
			for (int i=0; i < theFields.length; i++) {
				if (Modifier.isFinal(theFields[i].getModifiers())) {
					fFD[tConstants] = theFields[i];
					tConstants++;
				}
			}
			// Fill in the array with the public fields that are 
			// not final.  Start where we left off.
			int nonFinal = 0;
			for (int i=0; i < theFields.length; i++) {
				if (!Modifier.isFinal(theFields[i].getModifiers())) {
					fFD[tConstants+nonFinal] = theFields[i];
					nonFinal++;
				}
			}
            // Store the max index we support.  This includes public fields
            // and accessible get/set methods.
            int extra = 0;
            if (fPD != null) {
                extra = fPD.length;
            }
            // Example: 2 final fields, 3 non-final fields and 4 properties give fFD a length of 5
            // and a total of 9, so accessor indices run from 0 to 8.
            fMaxFieldIndex = nonFinal + extra + tConstants;

			// Now create and fill out the real array to be used in the 
			// introspection and fill it from the temporary values 
			// we just made (both the public fields and the accessible
			// property methods).
			fieldNames = new String[nonFinal+extra];
			fieldTypes = new int   [nonFinal+extra];
			constantNames = new String[tConstants];
			constantTypes = new int   [tConstants];
			
			for (int i=0; i < tConstants; i++) {
				Class fieldClass = fFD[i].getType();
				constantNames[i] = fFD[i].getName();
				// addClass returns the existing index for a known type or registers a new one, so
				// member types are kept as ClassInfoServer indices rather than classes.
				constantTypes[i] = ClassInfoServer.addClass(fieldClass);
			}

			// Non-final fields start at fFD[tConstants] but at fieldNames[0]; in the example
			// above, fieldNames[1] comes from fFD[3].
			for (int i=0; i < nonFinal; i++) {
				Class fieldClass = fFD[tConstants+i].getType();
				fieldNames[i] = fFD[tConstants+i].getName();
				fieldTypes[i] = ClassInfoServer.addClass(fieldClass);
			}
			try {
                for (int i=0; i < fPD.length; i++) {
                    // Property names follow the non-final fields, so in the example above property
                    // 1 lands in fieldNames[4] and is read through accessor index 6.
                    fieldNames[nonFinal+i] = fPD[i].getName();
                    Class fieldClass = fPD[i].getPropertyType();
                    fieldTypes[nonFinal+i] = ClassInfoServer.addClass(fieldClass);
                }	
			} catch (Exception x) {
			}
		} else {
			// For double[][] this is double[], which addClass registers like any other class.
			Class fieldClass = theClass.getComponentType();
			arrayType = ClassInfoServer.addClass(fieldClass);
		}		
	}

    /**
     * Indices 0 to fFD.length-1 read a public field, and any higher index reads the property at
     * that index minus fFD.length; in the constructor example, index 6 reads property 1. An
     * exception from the read is printed and false is returned.
     */
    public boolean getBooleanField(Object inst, int fieldIndex) {
        boolean v = false;
        // Indices below fFD.length address public fields, the rest bean properties.
        if (fieldIndex < fFD.length) {
            try {
                // Field.getBoolean accepts only a boolean field; other field types throw, and the
                // default is returned.
                v =  fFD[fieldIndex].getBoolean(inst);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getReadMethod();
            try {
                // The read method takes no arguments, so null is passed as the argument array; the
                // result must be a Boolean or the cast throws.
                v =  ((Boolean) m.invoke(inst, null)).booleanValue();
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
        return v;
    }
    
    public byte getByteField(Object inst, int fieldIndex) {
        byte v = 0;
        if (fieldIndex < fFD.length) {
            try {
                v =  fFD[fieldIndex].getByte(inst);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getReadMethod();
            try {
                v =  ((Byte) m.invoke(inst, null)).byteValue();
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
        return v;
    }

    public char getCharField(Object inst, int fieldIndex) {
        char v = 0;
        if (fieldIndex < fFD.length) {
            try {
                v =  fFD[fieldIndex].getChar(inst);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getReadMethod();
            try {
                v =  ((Character) m.invoke(inst, null)).charValue();
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
        return v;
    }

    public short getShortField(Object inst, int fieldIndex) {
        short v = 0;
        if (fieldIndex < fFD.length) {
            try {
                v =  fFD[fieldIndex].getShort(inst);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getReadMethod();
            try {
                v =  ((Short) m.invoke(inst, null)).shortValue();
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
        return v;
    }

    /**
     * Field.getInt also widens byte, short and char fields, but the property path needs an Integer
     * exactly.
     */
    public int getIntField(Object inst, int fieldIndex) {
        int v = 0;
        if (fieldIndex < fFD.length) {
            try {
                v =  fFD[fieldIndex].getInt(inst);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getReadMethod();
            try {
                v =  ((Integer) m.invoke(inst, null)).intValue();
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
        return v;
    }

    public long getLongField(Object inst, int fieldIndex) {
        long v = 0l;
        if (fieldIndex < fFD.length) {
            try {
                v =  fFD[fieldIndex].getLong(inst);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getReadMethod();
            try {
                v =  ((Long) m.invoke(inst, null)).longValue();
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
        return v;
    }

    public float getFloatField(Object inst, int fieldIndex) {
        float v = 0.0f;
        if (fieldIndex < fFD.length) {
            try {
                v =  fFD[fieldIndex].getFloat(inst);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getReadMethod();
            try {
                // Unlike the integral getters, this one casts the property result to Number, so a
                // property of any numeric wrapper type converts to float here.
                v =  ((Number) m.invoke(inst, null)).floatValue();
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
        return v;
    }

    public double getDoubleField(Object inst, int fieldIndex) {
        double v = 0.0;
        if (fieldIndex < fFD.length) {
            try {
                v =  fFD[fieldIndex].getDouble(inst);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getReadMethod();
            try {
                v =  ((Number) m.invoke(inst, null)).doubleValue();
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
        return v;
    }

    public Object getObjectField(Object inst, int fieldIndex) {
        Object v = null;
        if (fieldIndex < fFD.length) {
            try {
                // Field.get boxes primitive field values, so the caller receives a wrapper object
                // for them.
                v =  fFD[fieldIndex].get(inst);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getReadMethod();
            try {
                v =  m.invoke(inst, null);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
        return v;
    }

    /**
     * Writes with the same index split as the getters: a field is set directly, or a property
     * through its write method with the boxed value as its single argument. Failures are printed.
     */
    public void setBooleanField(Object inst, int fieldIndex, boolean v) {
        if (fieldIndex < fFD.length) {
            try {
                // Indices below the constant count address final fields, which Field.setBoolean
                // rejects, so such writes only print an exception.
                fFD[fieldIndex].setBoolean(inst, v);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            // A read-only property has no write method, so m is null and invoke throws inside the
            // try, where the exception is printed.
            Method m = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object theArgs[] = new Object[1];
                theArgs[0] =  new Boolean(v);
                m.invoke(inst, theArgs);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
    }

    public void setByteField(Object inst, int fieldIndex, byte v) {
        if (fieldIndex < fFD.length) {
            try {
                fFD[fieldIndex].setByte(inst, v);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {			
                Object theArgs[] = new Object[1];
                theArgs[0] =  new Byte(v);
                m.invoke(inst, theArgs);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
    }

    public void setCharField(Object inst, int fieldIndex, char v) {
        if (fieldIndex < fFD.length) {
            try {
                fFD[fieldIndex].setChar(inst, v);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object theArgs[] = new Object[1];
                theArgs[0] =  new Character(v);
                m.invoke(inst, theArgs);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
    }
    
    public void setShortField(Object inst, int fieldIndex, short v) {
        if (fieldIndex < fFD.length) {
            try {
                fFD[fieldIndex].setShort(inst, v);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object theArgs[] = new Object[1];
                theArgs[0] =  new Short(v);
                m.invoke(inst, theArgs);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
    }

    public void setIntField(Object inst, int fieldIndex, int v) {
        if (fieldIndex < fFD.length) {
            try {
                fFD[fieldIndex].setInt(inst, v);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object theArgs[] = new Object[1];
                theArgs[0] =  new Integer(v);
                m.invoke(inst, theArgs);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
    }

    /**
     * Field.setLong only widens, so a long value goes into a long, float or double field, while an
     * int field makes it throw.
     */
    public void setLongField(Object inst, int fieldIndex, long v) {
        if (fieldIndex < fFD.length) {
            try {
                fFD[fieldIndex].setLong(inst, v);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object theArgs[] = new Object[1];
                theArgs[0] =  new Long(v);
                m.invoke(inst, theArgs);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
    }

    public void setFloatField(Object inst, int fieldIndex, float v) {
        if (fieldIndex < fFD.length) {
            try {
                fFD[fieldIndex].setFloat(inst, v);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object theArgs[] = new Object[1];
                // Reflection unboxes the Float and widens it to the write method's parameter, so a
                // double property also accepts it.
                theArgs[0] =  new Float(v);
                m.invoke(inst, theArgs);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
    }

    public void setDoubleField(Object inst, int fieldIndex, double v) {
        if (fieldIndex < fFD.length) {
            try {
                fFD[fieldIndex].setDouble(inst, v);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object theArgs[] = new Object[1];
                theArgs[0] =  new Double(v);
                m.invoke(inst, theArgs);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
    }

    /**
     * The value is passed on unconverted, so it must already be assignable to the field or to the
     * write method's parameter.
     */
    public void setObjectField(Object inst, int fieldIndex, Object v) {
        if (fieldIndex < fFD.length) {
            try {
                fFD[fieldIndex].set(inst, v);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        } else {
            Method m = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object theArgs[] = new Object[1];
                theArgs[0] = v;
                m.invoke(inst, theArgs);
            } catch (Exception x) {
                x.printStackTrace();
            }   
        }
    }
}
