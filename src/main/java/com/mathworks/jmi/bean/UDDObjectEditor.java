package com.mathworks.jmi.bean;

import com.mathworks.beans.editors.MWPropertyEditorSupport;

/**
 * Property editor for UDD objects: expandable, but not editable at the top level.
 */
public class UDDObjectEditor extends MWPropertyEditorSupport {
    /**
     * Can be expanded, but not edited at the top level.
     */
    public boolean canExpand() { return true; }
    public boolean isTopLevelEditable() { return false; }
}
