/*
 * Covers small value and editor types: Callback copying, the fixed HGLink tree, LeesCharBuffer's
 * one-holder hand-off, and CustomEnumEditor, which maps tag strings to enum values and passes
 * custom values to a nested editor. ValEditor is registered with PropertyEditorManager for Val so
 * CustomEnumEditor can find an editor for its custom type; that registration is global to the JVM
 * and stays after the test.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.beans.editors.ApplyPropertyEditor;
import com.mathworks.jmi.types.CustomEnum;
import com.mathworks.jmi.types.CustomEnumEditor;
import com.mathworks.jmi.types.CustomEnumTags;
import com.mathworks.jmi.types.EnumPair;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyEditorManager;
import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

public class SmallTypesTest {
    public static class Val { }

    public static class ValEditor extends PropertyEditorSupport implements ApplyPropertyEditor {
        /**
         * Set by each constructor, so after setData the test can reach the instance
         * CustomEnumEditor made; applied and painted count delegated calls.
         */
        static ValEditor last;
        int applied, painted;
        public ValEditor() { last = this; }
        public String getAsText() { return "val:" + getValue(); }
        public boolean isPaintable() { return true; }
        public void paintValue(Graphics g, Rectangle r) { painted++; }
        public boolean supportsCustomEditor() { return true; }
        public void apply() { applied++; }
    }

    @Test
    void callbackCloneIsIndependent() {
        Callback cb = new Callback("disp(1)");
        Callback copy = (Callback) cb.clone();
        assertNotSame(cb, copy);
        assertEquals("disp(1)", copy.toString());
        // Changing the copy's string leaves the original's unchanged.
        copy.setString("disp(2)");
        assertEquals("disp(1)", cb.getString());
        assertThrows(NullPointerException.class, () -> new Callback(null).clone());
    }

    @Test
    void hgLinkTreeOfRootFigureAndAxes() {
        HGLink hg = new HGLink();
        assertEquals("root", hg.getHGClass(0));
        // Handle 0 is the root with the one figure 1, whose axes are 1.1 to 1.3; an axes has no
        // children.
        assertArrayEquals(new double[] { 1.0 }, hg.getChildren(0));
        assertEquals("figure", hg.getHGClass(1));
        assertArrayEquals(new double[] { 1.1, 1.2, 1.3 }, hg.getChildren(1));
        assertEquals("axes", hg.getHGClass(1.1));
        assertEquals(0, hg.getChildren(1.1).length);
        assertEquals("figure", hg.getHGClass(0.5), "the figure test is one-sided");
    }

    @Test
    void leesCharBufferHandsCharsToOneHolderAtATime() throws Exception {
        // Each getChars must be paired with releaseChars; until then only the holder gets the
        // array, and getRawBuf is null while nobody holds it.
        LeesCharBuffer b = new LeesCharBuffer(10, 8);
        assertNull(b.getRawBuf(), "only the holder of the lock sees the chars");
        char[] chars = b.getChars();
        assertEquals(16, chars.length);
        assertSame(chars, b.getRawBuf());

        AtomicReference<char[]> got = new AtomicReference<>();
        Thread t = new Thread(() -> got.set(b.getChars()));
        t.start();
        t.join(300);
        assertTrue(t.isAlive(), "a second getChars waits");
        t.interrupt();
        t.join(300);
        // The interrupt leaves the second caller waiting, so it cannot return the array early.
        assertTrue(t.isAlive(), "an interrupt does not hand it the holder's chars");
        // The first release hands the same array to the waiting thread; the second leaves no
        // holder.
        b.releaseChars();
        t.join(5000);
        assertSame(chars, got.get());
        b.releaseChars();
        assertNull(b.getRawBuf());
    }

    @Test
    void customEnumEditorMapsTagsToValuesAndBack() {
        CustomEnumEditor ed = new CustomEnumEditor();
        Image icon = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        ed.setData(new CustomEnumTags(new EnumPair[] { new EnumPair("red", 1), new EnumPair("green", 2),
                new EnumPair("half", 0.5) }, null, "Other...", icon));
        // Tags are the pairs' names in order, then "-", then the custom string.
        assertArrayEquals(new String[] { "red", "green", "half", "-", "Other..." }, ed.getTags());
        assertSame(icon, ed.getIcon());
        List<PropertyChangeEvent> events = new ArrayList<>();
        ed.addPropertyChangeListener(events::add);
        CustomEnum value = new CustomEnum(2);
        ed.setValue(value);
        assertEquals("green", ed.getAsText());

        // setAsText changes the CustomEnum already held rather than making a new one; the two
        // events come from setValue and this call.
        ed.setAsText("red");
        assertSame(value, ed.getValue());
        assertEquals(1, value.getEnumValue());
        assertEquals(2, events.size());
        ed.setAsText("half");
        assertEquals(0, value.getEnumValue(), "a non-int pair maps to 0");
        // The separator, the custom string and unknown names are all rejected.
        for (String bad : new String[] { "-", "Other...", "blue" })
            assertThrows(IllegalArgumentException.class, () -> ed.setAsText(bad));

        value.setCustomValue("anything");
        // With a custom value and no custom editor the text is the custom string; choosing a tag
        // clears the custom value.
        assertEquals("Other...", ed.getAsText(), "no editor for the custom value: the custom string");
        ed.setAsText("green");
        assertFalse(value.hasCustomValue());
        assertEquals("green", ed.getAsText());
        ed.setValue(new CustomEnum(7));
        assertNull(ed.getAsText());
        // A non-CustomEnum value is ignored by setAsText, not rejected, and has no text.
        ed.setValue("not an enum");
        ed.setAsText("whatever");
        assertNull(ed.getAsText());
        assertFalse(ed.isAppliable());

        // With no pairs only the custom string is listed, without separator, and it defaults to
        // "Other...".
        ed.setData(new CustomEnumTags(null, null));
        assertArrayEquals(new String[] { "Other..." }, ed.getTags());
        assertNull(ed.getIcon());
        ed.setData("no tags");
        assertNull(ed.getIcon());
    }

    @Test
    void customEnumEditorDelegatesToTheCustomValueEditor() {
        PropertyEditorManager.registerEditor(Val.class, ValEditor.class);
        CustomEnumEditor ed = new CustomEnumEditor();
        // A custom type makes the editor build a ValEditor through PropertyEditorManager, reached
        // here as ValEditor.last.
        ed.setData(new CustomEnumTags(new EnumPair[] { new EnumPair("a", 1) }, Val.class));
        ValEditor inner = ValEditor.last;
        CustomEnum value = new CustomEnum(1);
        ed.setValue(value);
        assertEquals("a", ed.getAsText());
        assertFalse(ed.isPaintable());
        List<PropertyChangeEvent> events = new ArrayList<>();
        ed.addPropertyChangeListener(events::add);

        Val v = new Val();
        // The nested editor's value is written into the CustomEnum and fires one event on the
        // outer editor; from then on text, painting and apply go to the nested editor.
        inner.setValue(v);
        assertSame(v, value.getCustomValue(), "the custom editor's value goes into the enum");
        assertEquals(1, events.size());
        assertEquals("val:" + v, ed.getAsText());
        assertTrue(ed.isPaintable());
        ed.paintValue(null, null);
        assertEquals(1, inner.painted);
        assertTrue(ed.supportsCustomEditor());
        assertTrue(ed.isAppliable());
        ed.apply();
        assertEquals(1, inner.applied);

        // No editor is registered for SmallTypesTest, so custom-editor support ends and the text
        // falls back to the custom string.
        ed.setData(new CustomEnumTags(new EnumPair[] { new EnumPair("a", 1) }, SmallTypesTest.class));
        assertFalse(ed.supportsCustomEditor());
        assertEquals("Other...", ed.getAsText());
    }
}
