/*
 * Bundles the data for one enum choice list: the name/value pairs, the class whose values may be
 * chosen as a custom entry, the label for that entry and an icon. All of these are set only at
 * construction.
 */
package com.mathworks.jmi.types;

import java.awt.Image;

public class CustomEnumTags
{
    private static final String DEFAULT_CUSTOM_STRING = "Other...";

    private EnumPair[] fEnumPairs;
    private String fCustomString;
    private Class fCustomClass;
    private Image fIcon;

    public CustomEnumTags(EnumPair[] enumpairs, Class customClass, String customString, Image icon)
    {
        fEnumPairs = enumpairs;
        fCustomClass = customClass;
        fCustomString = customString;
        fIcon = icon;
    }

    public CustomEnumTags(EnumPair[] enumpairs, Class customClass)
    {
        // Falls back to the default custom label and a null icon.
        this(enumpairs, customClass, DEFAULT_CUSTOM_STRING, null);
    }

    public EnumPair[] getEnumPairs()
    {
        return fEnumPairs;
    }

    public Class getCustomClass()
    {
	    return fCustomClass;
    }

    public String getCustomString()
    {
        return fCustomString;
    }

    public Image getIcon()
    {
        return fIcon;
    }
}
