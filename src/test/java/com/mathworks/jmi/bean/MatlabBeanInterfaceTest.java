/*
 * Tests MatlabBeanInterface, which describes a bean class found on the class path or in a jar
 * directory. It reports properties as PropInfo, methods as MethodInfo and events as EventInfo,
 * with events flattened over all listener interfaces into one callback numbering. It keeps a
 * static registry between bean objects and integer indices, which is why each test uses its own
 * indices. It also installs callbacks that receive the bean's events. build compiles the lamps
 * package into a jar before any test. Gauge and its BeanInfo cover sort keys, descriptor values,
 * indexed properties and enumerated properties.
 */
package com.mathworks.jmi.bean;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.jmi.Dyn;
import com.mathworks.jmi.Host;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MatlabBeanInterfaceTest {
    public interface TickListener extends EventListener { void tick(EventObject e); }
    public interface PressListener extends EventListener { void press(EventObject e); void release(EventObject e); }

    /** A bean on the class path with two listener interfaces and a BeanInfo. */
    public static class Gauge {
        private int alpha, beta;
        private String mode;
        public int getAlpha() { return alpha; } public void setAlpha(int v) { alpha = v; }
        public int getBeta() { return beta; } public void setBeta(int v) { beta = v; }
        /**
         * cell has only indexed accessors, so it is indexed but not simple.
         */
        public int getCell(int i) { return i; } public void setCell(int i, int v) { }
        public String getMode() { return mode; } public void setMode(String v) { mode = v; }
        public void addTickListener(TickListener l) { } public void removeTickListener(TickListener l) { }
        public void addPressListener(PressListener l) { } public void removePressListener(PressListener l) { }
    }

    public static class TagEditor extends PropertyEditorSupport {
        public String[] getTags() { return new String[] { "on", "off" }; }
    }

    /**
     * The Introspector finds this class because its name is the bean class name followed by
     * BeanInfo. The sort keys "b" and "a" put beta before alpha. The other values set or clear
     * access flags, and TagEditor's tags make mode enumerated.
     */
    public static class GaugeBeanInfo extends SimpleBeanInfo {
        public PropertyDescriptor[] getPropertyDescriptors() {
            try {
                PropertyDescriptor alpha = new PropertyDescriptor("alpha", Gauge.class);
                alpha.setValue("BeanUtils.SortKey", "b");
                alpha.setValue("DefaultKey", Boolean.TRUE);
                alpha.setValue("FactoryValueKey", 5);
                PropertyDescriptor beta = new PropertyDescriptor("beta", Gauge.class);
                beta.setValue("BeanUtils.SortKey", "a");
                beta.setValue("ListenerKey", Boolean.FALSE);
                PropertyDescriptor cell = new IndexedPropertyDescriptor("cell", Gauge.class, null, null, "getCell", "setCell");
                PropertyDescriptor mode = new PropertyDescriptor("mode", Gauge.class);
                mode.setPropertyEditorClass(TagEditor.class);
                mode.setHidden(true);
                return new PropertyDescriptor[] { alpha, beta, cell, mode };
            }
            catch (Exception e) {
                // The checked IntrospectionException cannot pass through this override, so it is
                // wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Pairs of simple class name and source text. Lamp calls levelChanged on every registered
     * LampListener each time setLevel runs, and listeners() reports how many are registered.
     */
    static final String[] LAMPS = {
        "Lamp", "public class Lamp {\n"
        + "  private int level; private final java.util.List<LampListener> ls = new java.util.ArrayList<>();\n"
        + "  public int getLevel() { return level; }\n"
        + "  public void setLevel(int v) { level = v; for (LampListener l : ls) l.levelChanged(new LampEvent(this, v)); }\n"
        + "  public String getLabel() { return \"lamp\"; }\n"
        + "  public void addLampListener(LampListener l) { ls.add(l); }\n"
        + "  public void removeLampListener(LampListener l) { ls.remove(l); }\n"
        + "  public int listeners() { return ls.size(); }\n"
        + "  public void toggle(int times) { }\n}\n",
        "LampListener", "public interface LampListener extends java.util.EventListener { void levelChanged(LampEvent e); }",
        "LampEvent", "public class LampEvent extends java.util.EventObject {\n"
        + "  public final int level; public LampEvent(Object s, int l) { super(s); level = l; } }" };

    @TempDir
    static Path sTmp;
    /**
     * Directory holding only lamps.jar, passed as the place to load beans from.
     */
    static String sJarDir;

    /** Compiles the lamps package and packs it into the only jar of sJarDir. */
    @BeforeAll
    static void build() throws Exception {
        Host.start();
        String[] sources = new String[LAMPS.length];
        // Even entries are names and odd entries are sources; both receive the lamps package.
        for (int i = 0; i < LAMPS.length; i += 2) {
            sources[i] = "lamps." + LAMPS[i];
            sources[i + 1] = "package lamps;\n" + LAMPS[i + 1];
        }
        Path jars = Files.createDirectories(sTmp.resolve("jars"));
        Dyn.jar(jars.resolve("lamps.jar"), Dyn.compile(sTmp.resolve("classes"), sources));
        sJarDir = jars.toString();
    }

    /**
     * Throws NoSuchElementException when no property has the name.
     */
    static PropInfo prop(PropInfo[] infos, String name) {
        return Arrays.stream(infos).filter(p -> p.name.equals(name)).findFirst().orElseThrow();
    }

    @Test
    void jarBeanIsDescribedAndItsEventReachesTheCallback() throws Exception {
        MatlabBeanInterface mbi = new MatlabBeanInterface(sJarDir, "lamps.Lamp");
        Object bean = mbi.makeBeanInstance(501);
        assertEquals("lamps.Lamp", mbi.getBeanClass().getName());
        // Lamp comes from the jar, so a loader other than the test's defines it.
        assertNotSame(getClass().getClassLoader(), bean.getClass().getClassLoader());
        assertSame(bean, MatlabBeanInterface.getBeanInstance(501));
        assertEquals(501, MatlabBeanInterface.getBeanIndex(bean));

        PropInfo[] props = mbi.getPropInfos();
        PropInfo level = prop(props, "level"), label = prop(props, "label");
        assertEquals("getLevel", level.getMethodName);
        assertEquals("setLevel", level.setMethodName);
        // level has both accessors. label has only a getter, which turns S, W, C, A and L off
        // together.
        assertEquals("level, type:int (5), access: G+S+D-I-R-W+C+A+L+P+ (simple)", level.toString());
        assertNull(label.setMethodName);
        assertEquals("java/lang/String", label.dataSignature);
        assertEquals("label, type:java.lang.String (9), access: G+S-D-I-R-W-C-A-L-P+ (simple)", label.toString());

        MethodInfo toggle = Arrays.stream(mbi.getMethodInfos()).filter(m -> m.name.equals("toggle")).findFirst().orElseThrow();
        assertSame(void.class, ClassInfoServer.getClass(toggle.returnType));
        // Argument types are server indices (5 is int); the one parameter has no name, so argNames
        // holds a single null.
        assertArrayEquals(new int[] { 5 }, toggle.argTypes);
        assertArrayEquals(new String[1], toggle.argNames);

        EventInfo[] events = mbi.getEventInfos();
        assertEquals(1, mbi.getNumberOfCallbacks());
        assertEquals("levelChanged", events[0].eventName);
        assertEquals("lamps.LampEvent", ClassInfoServer.getClass(events[0].eventType).getName());

        List<List<Object>> got = new ArrayList<>();
        // A second callback for the same bean and callback index replaces the first. The bean also
        // gains only one listener per interface.
        mbi.addCallback(501, 0, (src, i, cb, e) -> got.add(List.of("replaced")));
        mbi.addCallback(501, 0, (src, i, cb, e) -> got.add(List.of(src, i, cb, e)));
        Method setLevel = bean.getClass().getMethod("setLevel", int.class);
        setLevel.invoke(bean, 4);
        assertEquals(1, bean.getClass().getMethod("listeners").invoke(bean), "one listener per interface");
        assertEquals(1, got.size());
        assertEquals(List.of(bean, 501, 0), got.get(0).subList(0, 3));
        assertEquals("lamps.LampEvent", got.get(0).get(3).getClass().getName());
        mbi.removeCallback(501, 0);
        // Removing callback 1, which Lamp does not have, changes nothing; after both removals
        // setLevel(7) reaches no handler.
        mbi.removeCallback(501, 1);
        setLevel.invoke(bean, 7);
        assertEquals(1, got.size());
        mbi.removeBeanInstance(501, false, false);
    }

    @Test
    void classPathBeansNestAndAreRemovedLightOrFull() {
        MatlabBeanInterface panels = new MatlabBeanInterface(null, "java.awt.Panel");
        // Label is on the class path, so it loads even though a jar directory is given.
        MatlabBeanInterface labels = new MatlabBeanInterface(sJarDir, "java.awt.Label");
        Panel p = (Panel) panels.makeBeanInstance(511);
        Label l = (Label) labels.makeBeanInstance(512);
        // A Label may go into a Panel but not the reverse, and any bean may have no parent.
        assertTrue(labels.canChildParentRelationshipExist(l, p));
        assertFalse(labels.canChildParentRelationshipExist(p, l));
        assertTrue(labels.canChildParentRelationshipExist(p, null));
        labels.setBeanParent(l, p);
        assertSame(p, l.getParent());
        labels.setBeanParent(l, null);
        assertNull(l.getParent());

        labels.setBeanParent(l, p);
        // This removal detaches the Label from its parent, hides it, and drops both registry
        // directions, so getBeanIndex gives 0.
        labels.removeBeanInstance(512, true, false);
        assertNull(l.getParent());
        assertFalse(l.isVisible());
        assertNull(MatlabBeanInterface.getBeanInstance(512));
        assertEquals(0, MatlabBeanInterface.getBeanIndex(l));

        // With the last flag true, the instance is dropped but the index lookup and visibility
        // stay.
        panels.removeBeanInstance(511, true, true);
        assertNull(MatlabBeanInterface.getBeanInstance(511));
        assertEquals(511, MatlabBeanInterface.getBeanIndex(p), "a light removal keeps the index");
        assertTrue(p.isVisible());
        Panel p2 = new Panel();
        panels.addBeanInstance(p2, 511);
        // Adding to an index that is already taken keeps the first bean.
        panels.addBeanInstance(new Panel(), 511);
        assertSame(p2, MatlabBeanInterface.getBeanInstance(511));
        panels.removeBeanInstance(511, false, false);

        MatlabBeanInterface frames = new MatlabBeanInterface(null, "java.awt.Frame");
        Frame f = (Frame) frames.makeBeanInstance(513);
        // addNotify makes the Frame displayable, and removing it with these flags makes it
        // undisplayable again.
        f.addNotify();
        assertTrue(f.isDisplayable());
        frames.removeBeanInstance(513, true, false);
        assertFalse(f.isDisplayable());

        MatlabBeanInterface missing = new MatlabBeanInterface(sJarDir, "lamps.Missing");
        // A class that cannot be found gives null property and method infos but an empty event
        // array.
        assertNull(missing.getPropInfos());
        assertNull(missing.getMethodInfos());
        assertEquals(0, missing.getEventInfos().length);
    }

    @Test
    void callbackIndicesAreFlatOverTheListeners() {
        MatlabBeanInterface mbi = new MatlabBeanInterface(null, Gauge.class.getName());
        EventInfo[] events = mbi.getEventInfos();
        assertEquals(3, mbi.getNumberOfCallbacks());
        List<String> names = Arrays.stream(events).map(e -> e.eventName).toList();
        int tick = names.indexOf("tick"), release = names.indexOf("release");
        int tickListener = mbi.getListenerIndex(tick), pressListener = mbi.getListenerIndex(release);
        // The two listeners get indices 0 and 1 in some order.
        assertEquals(1, tickListener + pressListener);
        assertEquals(tick, mbi.getCallbackIndex(tickListener, 0));
        // Reflection does not fix the order of getMethods, so the slot of release is looked up
        // rather than assumed.
        int at = Arrays.asList(PressListener.class.getMethods()).stream().map(m -> m.getName()).toList().indexOf("release");
        assertEquals(release, mbi.getCallbackIndex(pressListener, at));
        assertEquals(pressListener, mbi.getListenerIndex(names.indexOf("press")));

        // A slot past a listener's methods, a listener past the last one, and event indices
        // outside 0..2 all give INVALID_CALLBACK.
        assertEquals(MatlabBeanInterface.INVALID_CALLBACK, mbi.getCallbackIndex(tickListener, 1));
        assertEquals(MatlabBeanInterface.INVALID_CALLBACK, mbi.getCallbackIndex(2, 0));
        assertEquals(MatlabBeanInterface.INVALID_CALLBACK, mbi.getListenerIndex(-1));
        assertEquals(MatlabBeanInterface.INVALID_CALLBACK, mbi.getListenerIndex(3));
    }

    @Test
    void propInfosFollowSortKeysAndDescriptorValues() {
        PropInfo[] props = new MatlabBeanInterface(null, Gauge.class.getName()).getPropInfos();
        // Keys "a" and "b" order beta then alpha; cell and mode, which have no key, follow.
        assertEquals(List.of("beta", "alpha", "cell", "mode"), Arrays.stream(props).map(p -> p.name).toList());

        // Per the messages, bit 4 is D and bit 256 is L in the access mask.
        assertEquals(995 | 4, props[1].access, "DefaultKey sets D");
        assertEquals(5, props[1].factoryValue);
        assertEquals(995 & ~256, props[0].access, "ListenerKey false clears L");

        PropInfo cell = props[2];
        assertTrue(cell.indexedProp);
        assertFalse(cell.simpleProp, "an indexed property without simple accessors");
        assertEquals("getCell", cell.indexedGetMethodName);
        assertEquals("setCell", cell.indexedSetMethodName);
        assertNull(cell.getMethodName);
        // For an indexed property, dataType is the element's server index, 5 for int.
        assertEquals(5, cell.dataType);

        PropInfo mode = props[3];
        // Marking mode hidden gives it propType 5.
        assertEquals(5, mode.propType, "hidden");
        assertTrue(mode.enumProp && mode.enumAndValProp);
        // The editor's tags become enum strings whose values are their positions, so "off" has
        // value 1.
        assertEquals("off", mode.enumStrings[1].getName());
        assertEquals(1, mode.enumStrings[1].getValue());
    }
}
