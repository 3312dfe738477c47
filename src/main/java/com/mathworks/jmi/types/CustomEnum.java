/*
 * Holds either an integer enum choice or an arbitrary custom object, and a non-null custom object
 * takes precedence over the integer. Setting an integer always drops the custom object.
 */
package com.mathworks.jmi.types;

public class CustomEnum
{
    //---------------------------------------------------------------------
    // Instance member variables
    //---------------------------------------------------------------------

    /**
     * The enum value, used when fCustomValue is null.
     */
    private int fEnumValue;

    /**
     * A custom value that can be used to hold any random information.  
     */
    private Object fCustomValue;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    public CustomEnum(Object customValue)
    {
        // If customValue is null, hasCustomValue returns false and the value reads as enum 0.
        fEnumValue = 0;   // irrelevant
        fCustomValue = customValue;
    }

    public CustomEnum(int enumValue)
    {
        fEnumValue = enumValue;
        fCustomValue = null;
    }

    //---------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------

    public boolean hasCustomValue()
    {
        if (fCustomValue == null)
            return false;
        else
            return true;
    }

    public Object getCustomValue()
    {
        return fCustomValue;
    }

    public void setCustomValue(Object customValue)
    {
        // Leaves fEnumValue untouched, so passing null here exposes the earlier integer again.
        fCustomValue = customValue;
    }

    public int getEnumValue()
    {
        return fEnumValue;
    }

    public void setEnumValue(int enumValue)
    {
        fEnumValue = enumValue;
        // Clearing the custom value makes hasCustomValue false, so the integer becomes the
        // effective value.
        fCustomValue = null;
    }

}
