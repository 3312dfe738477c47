package com.mathworks.jmi.types;

import com.mathworks.beans.editors.ApplyPropertyEditor;
import com.mathworks.beans.editors.ApplyPropertyEditorNew;
import com.mathworks.beans.editors.EnhancedPropertyEditor;
import com.mathworks.util.IntHashtable;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyEditorSupport;
import java.util.Hashtable;

public class CustomEnumEditor extends PropertyEditorSupport implements EnhancedPropertyEditor, ApplyPropertyEditorNew
{
    private CustomEnumTags fTags = null;
    private PropertyEditor fCustomValueEditor = null;

    // Back and forth mapping hashtables both for tags and ints.
    private Hashtable fStringToInt = new Hashtable();
    private IntHashtable fIntToString = new IntHashtable();

    // A cached copy of the tags constructed from the hashtables
    private String[] fOrderedTags = new String[0];

    // Data key for attaching tags data.
    public static final String VALUE_KEY = "CustomEnumTags";

    // PropertyEditor methods

    public String[] getTags()
    {
        return fOrderedTags;
    }

    public void setAsText(String text)
    {
	    // Only pair names are accepted; the "-" separator and the custom string throw
	    // IllegalArgumentException unless a pair has that name. A value that is not a CustomEnum
	    // is left as is without error. The CustomEnum is changed in place and passed back to
	    // setValue so listeners are notified.
	    Object tagval = fStringToInt.get(text);
	    Object rawvalue = getValue();
	    if (rawvalue instanceof CustomEnum)
	    {
	        if (tagval instanceof Integer)
	        {
	            CustomEnum enumval = (CustomEnum)rawvalue;
	            enumval.setEnumValue(((Integer)tagval).intValue());
	            setValue(enumval);
	        }
	        else
	        {
	            throw new IllegalArgumentException(text);
	        }
	    }
    }

    public String getAsText()
    {
        // Order: the custom value editor's text, then the custom string, then the pair name. Null
        // if the value is not a CustomEnum or its enum value has no pair.
        String tag = null;
        Object rawvalue = getValue();
	    if (rawvalue instanceof CustomEnum)
	    {
	        CustomEnum enumval = (CustomEnum)rawvalue;
	        if (enumval.hasCustomValue() && fCustomValueEditor != null)
	        {
	            // Get the tag string from the contained editor.
		        tag = fCustomValueEditor.getAsText();
	        }
	        else if (enumval.hasCustomValue() && fTags != null)
	        {
	            // Get custom tag text from fTags.
	            tag = fTags.getCustomString();
	        }
	        else
	        {
		        // Get tag text from label hashtable.
		        tag = (String)fIntToString.get(enumval.getEnumValue());
	        }
	    }
	    return tag;
    }

    public boolean isPaintable()
    {
        boolean paintable = false;
        Object rawvalue = getValue();
	    if (rawvalue instanceof CustomEnum)
	    {
	        CustomEnum enumval = (CustomEnum)rawvalue;
	        if (enumval.hasCustomValue() && fCustomValueEditor != null)
	        {
	            // Get paintability from fCustomValueEditor.
	            paintable = fCustomValueEditor.isPaintable();
	        }
	    }
	    return paintable;
    }

    public void paintValue(Graphics g, Rectangle box)
    {
        // Delegates whenever a custom value editor exists, even if isPaintable() is false.
        if (fCustomValueEditor != null)
        {
            fCustomValueEditor.paintValue(g, box);
        }
    }

    public boolean supportsCustomEditor()
    {
        if (fCustomValueEditor != null)
        {
            return fCustomValueEditor.supportsCustomEditor();
        }
        return false;
    }

    public Component getCustomEditor()
    {
        if (fCustomValueEditor != null)
        {
            return fCustomValueEditor.getCustomEditor();
        }
        return null;
    }

    // EnhancedPropertyEditor methods

    public boolean isAppliable()
    {
        return (fCustomValueEditor instanceof ApplyPropertyEditor);
    }

    public void apply()
    {
        if (fCustomValueEditor instanceof ApplyPropertyEditor)
            ((ApplyPropertyEditor)fCustomValueEditor).apply();
    }

    public Image getIcon()
    {
        Image icon = null;
        if (fTags != null)
        {
            icon = fTags.getIcon();
        }
        return icon;
    }

    public void setFrame(Frame frame)
    {
    }

    // EnhancedPropertyEditor data-related methods

    public boolean hasAttachedData()
    {
        return true;
    }

    public String getDataKey()
    {
        return VALUE_KEY;
    }

    public void setData(Object data)
    {
        if (data instanceof CustomEnumTags)
        {
            fTags = (CustomEnumTags)data;

            // Must run after fTags is set, since it reads fTags.
            updateTags();

            // Update the custom value editor.
            if (fTags.getCustomClass() != null)
            {
                // Find editor for custom value
                fCustomValueEditor = PropertyEditorManager.findEditor(fTags.getCustomClass());
                if (fCustomValueEditor != null)
                {
                    // Each call adds a listener to the editor found by that call.
                    fCustomValueEditor.addPropertyChangeListener(new CustomValueListener());
                }
            }
            else
            {
                fCustomValueEditor = null;
            }
        }
        else
        {
            fTags = null;
            updateTags();
            fCustomValueEditor = null;
        }
    }

    /**
     * An inner class for listening to the customized value editor and updating the values held by the editor appropriately
     */
    private class CustomValueListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            // The trick here is to update the custom value variable
            // in the custom enum object upon change - putting from a
            // target editor to ourselves (the source).
            // Get an instance
            Object rawvalue = getValue();
            // Copies the custom editor's value into the current CustomEnum, so hasCustomValue()
            // turns true unless that value is null, then notifies this editor's own listeners.
            if (rawvalue instanceof CustomEnum)
            {
                CustomEnum enumval = (CustomEnum)rawvalue;
                if (fCustomValueEditor != null)
                {
                    // Update the value in the Custom Enum object from the Custom editor
                    enumval.setCustomValue(fCustomValueEditor.getValue());
                    // Then fire a change on this editor.
                    firePropertyChange();
                }
            }
        }
    }

    /**
     * An update method that updates the cached fOrdered tags of the object as well as forward and backward mapping hashtables
     */
    private void updateTags()
    {
        // Clear before adding.
        fStringToInt.clear();
        fIntToString.clear();
        fOrderedTags = new String[0];

        if (fTags != null)
        {
            EnumPair[] orderedpairs = fTags.getEnumPairs();
            if (orderedpairs != null && orderedpairs.length > 0)
            {
                // Add two - for a separator and a custom entry.
                fOrderedTags = new String[orderedpairs.length + 2];

                for (int i=0;i<orderedpairs.length;i++)
                {
                    // getValue() is 0 for non-Integer values, so double or object pairs all map to
                    // 0. With duplicate names or values the later pair wins in the maps, while
                    // both stay in the tags.
                    fIntToString.put(orderedpairs[i].getValue(), orderedpairs[i].getName());
                    fStringToInt.put(orderedpairs[i].getName(), new Integer(orderedpairs[i].getValue()));

                    fOrderedTags[i] = orderedpairs[i].getName();
                }

                fOrderedTags[orderedpairs.length] = "-";
                fOrderedTags[orderedpairs.length + 1] = fTags.getCustomString();
            }
            else
            {
                // With no pairs only the custom string is offered.
                fOrderedTags = new String[1];
                fOrderedTags[0] = fTags.getCustomString();
            }
        }
    }
}
