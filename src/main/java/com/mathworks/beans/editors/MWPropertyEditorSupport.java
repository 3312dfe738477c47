package com.mathworks.beans.editors;

import java.beans.PropertyEditorSupport;

/**
 * Base for property editors; by default a value is edited in place and not expanded.
 */
public class MWPropertyEditorSupport extends PropertyEditorSupport {
    /**
     * True if the value can be opened to show its own properties.
     */
    public boolean canExpand() {
        return false;
    }

    /**
     * True if the value can be edited as a whole.
     */
    public boolean isTopLevelEditable() {
        return true;
    }
}
