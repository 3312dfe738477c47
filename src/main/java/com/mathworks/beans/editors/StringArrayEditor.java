package com.mathworks.beans.editors;

import java.beans.PropertyEditorSupport;

/**
 * Edits a String[] as text with one string per line.
 */
public class StringArrayEditor extends PropertyEditorSupport {

    public String getAsText() {
        String[] strings = (String[])getValue();
        if (strings == null)
            return null;
        return String.join("\n", strings);
    }

    /**
     * An empty text gives an empty array.
     */
    public void setAsText(String text) {
        setValue(text.isEmpty() ? new String[0] : text.split("\n", -1));
    }
}
