package com.mathworks.jmi.types;

/**
 * This class is used to map an <strong>enum</strong> declaration.
 */
public class EnumPair
{
    /**
     * Visibility codes are stored as given; nothing here checks the range 0..3.
     */
    public static final int VISIBLE = 0;
    public static final int HIDDEN = 1;
    public static final int GRANDFATHERED = 2;
    public static final int GRANDFATHERED_AND_WARNED = 3;

    // Instance data members

    /**
     * The name of the value.
     */
    private String fName;

    /**
     * The value (boxed in an Object).
     */
    private Object fValue;

    /**
     * The visibility of the enum, defaults to VISIBLE.
     */
    private int fVisibility = VISIBLE;

    /**
     * The text to show if it has been grandfathered.
     */
    private String fGrandfatheredText;

    // Constructors for Integer enums

    public EnumPair(String name, int value)
    {
        this(name, value, VISIBLE);
    }

    public EnumPair(String name, int value, int visibility)
    {
        this(name, value, visibility, null);
    }

    public EnumPair(String name, int value, int visibility, String grandfatheredtext)
    {
        // Boxed as Integer, which getValue() reads back; the double form boxes a Double, which it
        // does not.
        this(name, new Integer(value), visibility, grandfatheredtext);
    }

    // Constructors for double enums

    public EnumPair(String name, double value)
    {
        this(name, value, VISIBLE);
    }

    public EnumPair(String name, double value, int visibility)
    {
        this(name, value, visibility, null);
    }

    public EnumPair(String name, double value, int visibility, String grandfatheredtext)
    {
        this(name, new Double(value), visibility, grandfatheredtext);
    }

    // Constructors for generic enums

    public EnumPair(String name, Object value)
    {
        this(name, value, VISIBLE);
    }

    public EnumPair(String name, Object value, int visibility)
    {
        this(name, value, visibility, null);
    }

    public EnumPair(String name, Object value, int visibility, String grandfatheredtext)
    {
        // All constructors end here; shorter forms default to VISIBLE and null grandfathered text.
        fName = name;
        fValue = value;
        fVisibility = visibility;
        fGrandfatheredText = grandfatheredtext;
    }

    // Public methods

    public String getName()
    {
        return fName;
    }

    /**
     * Only Integer values come back; double and other object values give 0, so use
     * getObjectValue() for them.
     */
    public int getValue()
    {
        int temp = 0;
        if (fValue instanceof Integer)
        {
            Integer inttemp = (Integer)fValue;
            temp = inttemp.intValue();
        }
        return temp;
    }

    public Object getObjectValue()
    {
        return fValue;
    }

    public int getVisibility()
    {
        return fVisibility;
    }

    public String getGrandfatheredText()
    {
        return fGrandfatheredText;
    }
}
