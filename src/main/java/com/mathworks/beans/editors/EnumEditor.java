package com.mathworks.beans.editors;

import com.mathworks.jmi.types.EnumPair;

import java.beans.PropertyEditorSupport;

/**
 * Edits a property that takes one of the EnumPair[] stored in its descriptor under "EnumTags".
 * A String value holds the pair's name; any other value holds the pair's value.
 */
public class EnumEditor extends PropertyEditorSupport implements EnhancedPropertyEditor {
    public static final String DATA_KEY = "EnumTags";

    private EnumPair[] fPairs = new EnumPair[0];

    public boolean hasAttachedData() {
        return true;
    }

    public String getDataKey() {
        return DATA_KEY;
    }

    /**
     * Takes the EnumPair[]; anything else leaves no pairs.
     */
    public void setData(Object data) {
        fPairs = (data instanceof EnumPair[]) ? (EnumPair[])data : new EnumPair[0];
    }

    /**
     * The pair names in order.
     */
    public String[] getTags() {
        String[] tags = new String[fPairs.length];
        for (int i = 0; i < fPairs.length; i++)
            tags[i] = fPairs[i].getName();
        return tags;
    }

    /**
     * The name for the value, or null if no pair has it.
     */
    public String getAsText() {
        Object value = getValue();
        if (value instanceof String)
            return (String)value;
        for (int i = 0; i < fPairs.length; i++)
            if (fPairs[i].getObjectValue().equals(value))
                return fPairs[i].getName();
        return null;
    }

    /**
     * Throws IllegalArgumentException when no pair has that name.
     */
    public void setAsText(String text) {
        for (int i = 0; i < fPairs.length; i++) {
            if (fPairs[i].getName().equals(text)) {
                Object value = getValue();
                setValue((value == null || value instanceof String) ? text : fPairs[i].getObjectValue());
                return;
            }
        }
        throw new IllegalArgumentException(text);
    }
}
