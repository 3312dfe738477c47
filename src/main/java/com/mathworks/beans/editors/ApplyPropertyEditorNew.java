package com.mathworks.beans.editors;

/**
 * An ApplyPropertyEditor whose apply may pass on to an editor it holds.
 */
public interface ApplyPropertyEditorNew extends ApplyPropertyEditor {
}
