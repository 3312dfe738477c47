package com.mathworks.jmi.bean;

import com.mathworks.jmi.types.EnumPair;

/**
  * A simple pojo which describes one UDD property exposed to the platform:
  * the name of the property, the UDD type of the property, the pointer
  * to the UDD Property object itself, flags telling whether the property
  * is readable, writeable, inspectable and deprecated, and its enumeration.
  */
public class UDDPropertyDescription {

    private String             fName;
    private String             fType;          
    private long               fPropPointer;
    private boolean            fReadable;
    private boolean            fWriteable;
    private boolean            fInspectable;
    private boolean            fDeprecated;
    private EnumPair[]         fEnum;          

    /**
     * Stores every argument as given; the enumeration array is kept by reference, not copied.
     */
    public UDDPropertyDescription( String     name,
                                   String     type, 
                                   long       propPointer,
                                   boolean    isReadable,
                                   boolean    isWriteable,   
                                   boolean    isInspectable,
                                   boolean    isDeprecated,
                                   EnumPair[] enums ) {
        fName         = name;
        fType         = type;
        // An opaque native pointer held as a long; this class never dereferences it.
        fPropPointer  = propPointer;
        fReadable     = isReadable;
        fWriteable    = isWriteable;
        fInspectable  = isInspectable;
        fDeprecated   = isDeprecated;
        fEnum         = enums;
    }

    public final String getName() {
        return fName;
    }

    public final String getType() { 
        return fType;    
    }

    /**
     * Returns the stored property pointer unchanged, despite the name.
     */
    public final long getPropInfo() {
        return fPropPointer;
    }

    public final boolean isReadable() {
        return fReadable;
    }
    
    public final boolean isWriteable() {
        return fWriteable;
    }

    public final boolean isInspectable() {
        return fInspectable;
    }

    public final boolean isDeprecated() {
        return fDeprecated;
    }

    /**
     * Returns the same array passed to the constructor, so changes by a caller show here too; may
     * be null if null was passed.
     */
    public final EnumPair[] getEnumeration() {
        return fEnum;
    }

} //UDDPropertyDescription
