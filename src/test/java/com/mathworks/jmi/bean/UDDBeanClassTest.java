/*
 * Exercises the bean classes that UDDBeanClass generates at run time from property and method
 * descriptions. One class for "figure" is built once before the tests. Its instances are then
 * checked through the Figure interface, through EngineObjects (where values are kept by property
 * id and method handlers by method id), and by reflection. BeanInfo checks cover the descriptor
 * flags, the enum tags, the editors and the caching in UDDBeanInfoUtil. Other tests cover the
 * class registry, the naming of a class rebuilt after removal, and a full run of
 * UDDBeanClass.main.
 */
package com.mathworks.jmi.bean;

import static org.junit.jupiter.api.Assertions.*;

import com.mathworks.beans.editors.EnumEditor;
import com.mathworks.beans.editors.StringArrayEditor;
import com.mathworks.jmi.Host;
import com.mathworks.jmi.types.EnumPair;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.EngineObjects;

public class UDDBeanClassTest {
    /** What the generated class for "figure" implements. */
    public interface Figure {
        /**
         * Each getter and setter pair matches one PROPS entry by name and type, so getLength and
         * setLength belong to "Length" of type int.
         */
        boolean getFlag(); void setFlag(boolean v);
        byte getSmall(); void setSmall(byte v);
        char getLetter(); void setLetter(char v);
        short getCount(); void setCount(short v);
        int getLength(); void setLength(int v);
        long getBig(); void setBig(long v);
        double getRatio(); void setRatio(double v);
        float getScale(); void setScale(float v);
        String getLabel(); void setLabel(String v);
        String[] getNames(); void setNames(String[] v);
        int[][] getGrid(); void setGrid(int[][] v);
        /**
         * add, echo and reset match the METHODS entries whose first ids are 601, 602 and 603.
         */
        double add(int a, double b);
        String echo(boolean z, byte b, char c, short s, int i, long l, double d, float f, Object o);
        void reset();
    }

    /**
     * The beanInfo test expects this same array back under the EnumTags value of Mode, not a copy.
     */
    static final EnumPair[] MODES = { new EnumPair("on", 1), new EnumPair("off", 0) };

    /**
     * The Tag and Old cases below show that the sixth argument controls whether a property is
     * inspectable and the seventh marks it deprecated. This helper fixes them to inspectable and
     * not deprecated, with no enum pairs.
     */
    static UDDPropertyDescription p(String name, String type, long id, boolean read, boolean write) {
        return new UDDPropertyDescription(name, type, id, read, write, true, false, null);
    }

    /**
     * Ids 501 to 517 key the values in the engine object. Width can only be read and Visible can
     * only be written. The null in place of 512, like the null in METHODS, is passed to
     * createUDDBeanClass as it is.
     */
    static final UDDPropertyDescription[] PROPS = {
        p("Flag", "boolean", 501, true, true), p("Small", "byte", 502, true, true), p("Letter", "char", 503, true, true),
        p("Count", "short", 504, true, true), p("Length", "int", 505, true, true), p("Big", "long", 506, true, true),
        p("Ratio", "double", 507, true, true), p("Scale", "float", 508, true, true),
        p("Label", "java.lang.String", 509, true, true), p("Names", "java.lang.String[]", 510, true, true),
        p("Grid", "int[][]", 511, true, true),
        null, p("Width", "double", 513, true, false), p("Visible", "boolean", 514, false, true),
        new UDDPropertyDescription("Mode", "java.lang.String", 515, true, true, true, false, MODES),
        new UDDPropertyDescription("Tag", "java.lang.String", 516, true, true, false, false, null),
        new UDDPropertyDescription("Old", "int", 517, true, true, true, true, null),
    };

    /**
     * Each entry gives the name, the parameter types, the return type (null for reset, which
     * returns nothing) and two ids. The handlers in the first test are registered under the first
     * id.
     */
    static final UDDMethodDescription[] METHODS = {
        new UDDMethodDescription("add", new String[] { "int", "double" }, "double", 601, 701),
        new UDDMethodDescription("echo", new String[] { "boolean", "byte", "char", "short", "int", "long", "double",
                                                        "float", "java.lang.Object" }, "java.lang.String", 602, 702),
        null,
        new UDDMethodDescription("reset", new String[0], null, 603, 703),
    };

    /**
     * The generated figure class, shared by every test and built once in create.
     */
    static Class<?> sClass;

    @BeforeAll
    static void create() {
        // Starts the host before any generated class is built or used.
        Host.start();
        // The last argument names the interfaces the generated class implements, which is what
        // lets a peer be cast to Figure.
        sClass = UDDBeanClass.createUDDBeanClass("figure", PROPS, METHODS, new String[] { Figure.class.getName() });
    }

    static UDDObject peer(long handle) {
        // Makes an instance of the registered figure class for this handle. Registering it with
        // EngineObjects lets getObjectValue and the defineMethod handlers reach it.
        UDDObject peer = UDDBeanClass.getUDDBeanWrapper("figure", handle);
        return EngineObjects.register(peer, "figure", null);
    }

    @Test
    void generatedAccessorsAndMethodsReachTheEngineObject() throws Exception {
        UDDObject peer = peer(7_000_501L);
        Figure f = (Figure) peer;
        assertSame(sClass, UDDBeanClass.getUDDBeanClass("figure"));
        // The generated class carries a public static field sUDDClassName that holds the name it
        // was built for.
        assertEquals("figure", sClass.getField("sUDDClassName").get(null));

        f.setFlag(true); f.setSmall((byte) 2); f.setLetter('c'); f.setCount((short) 4); f.setLength(5);
        f.setBig(1L << 40); f.setRatio(7.5); f.setScale(8.5f); f.setLabel("l");
        String[] names = { "a", "b" };
        int[][] grid = { { 1 } };
        f.setNames(names); f.setGrid(grid);
        assertTrue(f.getFlag());
        assertEquals(2, f.getSmall()); assertEquals('c', f.getLetter()); assertEquals(4, f.getCount());
        assertEquals(5, f.getLength()); assertEquals(1L << 40, f.getBig()); assertEquals(7.5, f.getRatio());
        assertEquals(8.5f, f.getScale()); assertEquals("l", f.getLabel());
        // The same array objects come back, so the property store keeps references rather than
        // copies.
        assertSame(names, f.getNames()); assertSame(grid, f.getGrid());
        // Values are kept under the ids from PROPS: Length under 505 and Big under 506.
        assertEquals(5, EngineObjects.getObjectValue(peer, 505), "kept under the property's id");
        assertEquals(1L << 40, EngineObjects.getObjectValue(peer, 506));

        // A one-element array, because the lambda below cannot assign a local variable.
        Object[][] seen = new Object[1][];
        // The handler returns the sum only when the call's target is this peer, so the result 2.5
        // = 2 + 0.5 shows that both the arguments and the receiver got through.
        EngineObjects.defineMethod(601, (o, args) -> (o == peer) ? (Integer) args[0] + (Double) args[1] : null);
        EngineObjects.defineMethod(602, (o, args) -> Arrays.toString(args));
        EngineObjects.defineMethod(603, (o, args) -> seen[0] = args);
        assertEquals(2.5, f.add(2, 0.5));
        // Primitives arrive boxed and are printed as they are: byte 1 as 1, char 'x' as x and
        // float 6.5f as 6.5.
        assertEquals("[true, 1, x, 2, 3, 4, 5.5, 6.5, o]", f.echo(true, (byte) 1, 'x', (short) 2, 3, 4L, 5.5, 6.5f, "o"));
        f.reset();
        // reset takes no parameters, so its handler gets a zero-length argument array, not null.
        assertEquals(0, seen[0].length);

        // Width can only be read, so it has only a getter; Visible can only be written, so it has
        // only a setter.
        assertNotNull(sClass.getMethod("getWidth"));
        assertThrows(NoSuchMethodException.class, () -> sClass.getMethod("setWidth", double.class));
        assertNotNull(sClass.getMethod("setVisible", boolean.class));
        assertThrows(NoSuchMethodException.class, () -> sClass.getMethod("getVisible"));
        // getPropertyMap maps each property name to its id as a Long.
        assertEquals(Long.valueOf(505), UDDBeanClass.getPropertyMap(sClass).get("Length"));
        assertNull(UDDBeanClass.getUDDBeanWrapper("no.such.package", 1L));
    }

    @Test
    void beanInfoDescribesTheUDDProperties() throws Exception {
        // UDDObject is the stop class, so only the properties the generated class adds are
        // described.
        BeanInfo info = Introspector.getBeanInfo(sClass, UDDObject.class);
        assertEquals("figure", info.getBeanDescriptor().getDisplayName());
        // For figure only the 16x16 colour icon is given.
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));
        assertNull(info.getIcon(BeanInfo.ICON_MONO_32x32));
        assertEquals(0, info.getEventSetDescriptors().length);

        Map<String, PropertyDescriptor> pds = Arrays.stream(info.getPropertyDescriptors())
            .collect(Collectors.toMap(PropertyDescriptor::getName, d -> d));
        // Old is flagged deprecated, so it gets no descriptor at all.
        assertFalse(pds.containsKey("Old"), "deprecated");
        // The sort key is the property name itself.
        assertEquals("Length", pds.get("Length").getValue("BeanUtils.SortKey"));
        assertNull(pds.get("Length").getValue("BeanUtils.NoInspectKey"));
        // Tag was built with the inspect flag false, so it alone carries NoInspectKey here.
        assertNotNull(pds.get("Tag").getValue("BeanUtils.NoInspectKey"));
        // A String[] property gets StringArrayEditor, and a property with enum pairs gets
        // EnumEditor.
        assertSame(StringArrayEditor.class, pds.get("Names").getPropertyEditorClass());
        assertSame(EnumEditor.class, pds.get("Mode").getPropertyEditorClass());
        assertSame(MODES, pds.get("Mode").getValue("EnumTags"));
        assertNotNull(pds.get("Grid").getWriteMethod());
        assertNull(pds.get("Width").getWriteMethod());
        assertNull(pds.get("Visible").getReadMethod());

        // The class name here is "axes", not figure. The descriptors are built once and the same
        // array is returned on every later call.
        UDDBeanInfoUtil util = new UDDBeanInfoUtil(sClass, "axes", PROPS);
        assertSame(util.getPropertyDescriptors(), util.getPropertyDescriptors());
        // The second entry has an empty name, which makes building the descriptors fail.
        UDDBeanInfoUtil bad = new UDDBeanInfoUtil(sClass, "axes", new UDDPropertyDescription[] { PROPS[0], p("", "int", 518, true, true) });
        assertThrows(RuntimeException.class, bad::getPropertyDescriptors, "a property without a name");
        // The second call rebuilds and fails again, rather than handing back what the first
        // attempt left.
        assertThrows(RuntimeException.class, bad::getPropertyDescriptors, "nothing partly built is kept");
        assertNotNull(util.getIcon(BeanInfo.ICON_COLOR_16x16));
        // Unlike figure and axes, the line class gets no 16x16 colour icon.
        assertNull(new UDDBeanInfoUtil(sClass, "line", PROPS).getIcon(BeanInfo.ICON_COLOR_16x16));
    }

    @Test
    void aRemovedClassIsBuiltAgainUnderTheNextNumber() {
        UDDPropertyDescription[] pd = { p("Size", "int", 801, true, true) };
        Class<?> first = UDDBeanClass.createUDDBeanClass("uddtest.box", pd, new UDDMethodDescription[0], new String[0]);
        // The name comes from the class name with the dot turned into an underscore, then
        // BeanAdapter and a counter, here 0.
        assertEquals("uddtest_boxBeanAdapter0", first.getName());
        // Creating an existing name again returns the class already built and ignores the new,
        // empty descriptions.
        assertSame(first, UDDBeanClass.createUDDBeanClass("uddtest.box", new UDDPropertyDescription[0],
                                                          new UDDMethodDescription[0], new String[0]));
        UDDBeanClass.removeUDDBeanClass("uddtest.box");
        assertNull(UDDBeanClass.getUDDBeanClass("uddtest.box"));
        // After removal the counter has moved on, so the rebuilt class is named
        // uddtest_boxBeanAdapter1 and differs from the first.
        Class<?> second = UDDBeanClass.createUDDBeanClass("uddtest.box", pd, new UDDMethodDescription[0], new String[0]);
        assertEquals("uddtest_boxBeanAdapter1", second.getName());
        assertEquals(Long.valueOf(801), UDDBeanClass.getPropertyMap(second).get("Size"));
    }

    @Test
    void mainRunsToItsEnd() throws Exception {
        // main builds and registers a class named "fig". Only its property names are checked here.
        UDDBeanClass.main(new String[0]);
        Class<?> fig = UDDBeanClass.getUDDBeanClass("fig");
        List<String> props = Arrays.stream(Introspector.getBeanInfo(fig).getPropertyDescriptors())
            .map(PropertyDescriptor::getName).toList();
        assertTrue(props.containsAll(List.of("Name", "Length", "Position", "Value", "Values", "Color", "Key", "Size")));
    }
}
