package com.mathworks.beans.editors;

import java.beans.PropertyEditor;

/**
 * A property editor that needs data from the property descriptor: the descriptor value under
 * getDataKey() is handed to setData.
 */
public interface EnhancedPropertyEditor extends PropertyEditor {
    /**
     * True if the editor reads a descriptor value.
     */
    boolean hasAttachedData();

    /**
     * The descriptor value name the editor reads.
     */
    String getDataKey();

    void setData(Object data);
}
