package com.mathworks.beans.editors;

/**
 * A property editor whose edits take effect only when applied.
 */
public interface ApplyPropertyEditor {
    /**
     * Makes the pending edit the editor's value.
     */
    void apply();
}
