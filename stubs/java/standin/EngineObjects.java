/*
 * Stand-in for the host engine (not part of the product): the engine's object tree behind
 * UDDObject and UDDListener.
 */
package standin;

import com.mathworks.jmi.bean.UDDListener;
import com.mathworks.jmi.bean.UDDObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Each engine object has exactly one Java peer, found by the peer's handle. Host side: create,
 * register, setProperty, addChild, removeChild and defineMethod.
 */
public class EngineObjects {
    private static class Node {
        UDDObject fPeer;
        String fClassName;
        Map<String, Object> fProperties = new LinkedHashMap<String, Object>();
        Map<Long, Object> fValues = new HashMap<Long, Object>();
        Node fParent;
        List<Node> fChildren = new ArrayList<Node>();
    }

    private static class Listener {
        UDDListener fListener;
        UDDObject[] fContainers;
        UDDObject[] fSources;
        String fEventType;
        boolean fEnabled = true;
    }

    private static final Map<Long, Node> sNodes = new HashMap<Long, Node>();
    private static long sNextHandle = 1;
    private static final Map<Long, Listener> sListeners = new LinkedHashMap<Long, Listener>();
    private static long sNextListener = 1;
    private static final Map<Long, BiFunction<UDDObject, Object[], Object>> sMethods =
        new HashMap<Long, BiFunction<UDDObject, Object[], Object>>();

    private static final Field sHandle;
    private static final Field sPointer;

    static {
        try {
            sHandle = UDDObject.class.getDeclaredField("fHandle");
            sHandle.setAccessible(true);
            sPointer = UDDListener.class.getDeclaredField("fJListenerPointer");
            sPointer.setAccessible(true);
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private EngineObjects() {
    }

    // ---------------------------------------------------------------- host side

    /**
     * A new engine object of this class with these named properties (or null); returns its peer.
     */
    public static synchronized UDDObject create(String className, Map<String, ?> properties) {
        while (sNodes.containsKey(sNextHandle))
            sNextHandle++;
        return register(new UDDObject(sNextHandle++), className, properties);
    }

    /**
     * Makes an engine object for a peer that already has its handle, such as a bean made by
     * UDDBeanClass.getUDDBeanWrapper(pkg, handle).
     */
    public static synchronized UDDObject register(UDDObject peer, String className,
                                                  Map<String, ?> properties) {
        Node node = new Node();
        node.fPeer = peer;
        node.fClassName = className;
        if (properties != null)
            node.fProperties.putAll(properties);
        sNodes.put(handle(peer), node);
        return peer;
    }

    public static synchronized void setProperty(UDDObject object, String name, Object value) {
        node(object).fProperties.put(name, value);
    }

    /**
     * Appends the child on the engine thread, then fires ObjectChildAdded there.
     */
    public static void addChild(UDDObject parent, UDDObject child) {
        Engine.invokeAndWait(() -> {
            synchronized (EngineObjects.class) {
                node(child).fParent = node(parent);
                node(parent).fChildren.add(node(child));
            }
            fire("ObjectChildAdded", parent, child);
        });
    }

    /**
     * Removes the child on the engine thread, then fires ObjectChildRemoved there.
     */
    public static void removeChild(UDDObject parent, UDDObject child) {
        Engine.invokeAndWait(() -> {
            synchronized (EngineObjects.class) {
                node(parent).fChildren.remove(node(child));
                node(child).fParent = null;
            }
            fire("ObjectChildRemoved", parent, child);
        });
    }

    /**
     * What invokeMethod runs for this method id.
     */
    public static synchronized void defineMethod(long methodInfo,
                                                 BiFunction<UDDObject, Object[], Object> method) {
        sMethods.put(methodInfo, method);
    }

    /**
     * Calls the enabled listeners for this event type whose sources hold the parent, with an
     * event object whose Source is the parent and Child the child.
     */
    private static void fire(String eventType, UDDObject parent, UDDObject child) {
        UDDObject event = create("handle.EventData", null);
        setProperty(event, "Type", eventType);
        setProperty(event, "Source", parent);
        setProperty(event, "Child", child);
        List<Listener> listeners;
        synchronized (EngineObjects.class) {
            listeners = new ArrayList<Listener>(sListeners.values());
        }
        for (Listener l : listeners) {
            if (l.fEnabled && l.fEventType.equals(eventType)
                    && Arrays.asList(l.fSources).contains(parent))
                l.fListener.execute(l.fContainers[0], event);
        }
    }

    private static long handle(UDDObject object) {
        try {
            return sHandle.getLong(object);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized Node node(UDDObject object) {
        return sNodes.get(handle(object));
    }

    private static UDDObject peer(Node node) {
        return (node == null) ? null : node.fPeer;
    }

    // ---------------------------------------------------------------- UDDObject

    public static void setValue(UDDObject o, long propInfo, boolean value) { put(o, propInfo, value); }
    public static void setValue(UDDObject o, long propInfo, byte value) { put(o, propInfo, value); }
    public static void setValue(UDDObject o, long propInfo, char value) { put(o, propInfo, value); }
    public static void setValue(UDDObject o, long propInfo, short value) { put(o, propInfo, value); }
    public static void setValue(UDDObject o, long propInfo, int value) { put(o, propInfo, value); }
    public static void setValue(UDDObject o, long propInfo, long value) { put(o, propInfo, value); }
    public static void setValue(UDDObject o, long propInfo, double value) { put(o, propInfo, value); }
    public static void setValue(UDDObject o, long propInfo, float value) { put(o, propInfo, value); }
    public static void setValue(UDDObject o, long propInfo, Object value) { put(o, propInfo, value); }

    public static boolean getBooleanValue(UDDObject o, long propInfo) {
        return Boolean.TRUE.equals(getObjectValue(o, propInfo));
    }

    public static char getCharValue(UDDObject o, long propInfo) {
        Object value = getObjectValue(o, propInfo);
        return (value == null) ? 0 : ((Character) value).charValue();
    }

    public static byte getByteValue(UDDObject o, long propInfo) { return number(o, propInfo).byteValue(); }
    public static short getShortValue(UDDObject o, long propInfo) { return number(o, propInfo).shortValue(); }
    public static int getIntValue(UDDObject o, long propInfo) { return number(o, propInfo).intValue(); }
    public static long getLongValue(UDDObject o, long propInfo) { return number(o, propInfo).longValue(); }
    public static double getDoubleValue(UDDObject o, long propInfo) { return number(o, propInfo).doubleValue(); }
    public static float getFloatValue(UDDObject o, long propInfo) { return number(o, propInfo).floatValue(); }

    public static synchronized Object getObjectValue(UDDObject o, long propInfo) {
        return node(o).fValues.get(propInfo);
    }

    private static synchronized void put(UDDObject o, long propInfo, Object value) {
        node(o).fValues.put(propInfo, value);
    }

    private static Number number(UDDObject o, long propInfo) {
        Object value = getObjectValue(o, propInfo);
        return (value == null) ? Integer.valueOf(0) : (Number) value;
    }

    public static Object invokeMethod(UDDObject o, long methodInfo, long signature, Object[] args) {
        BiFunction<UDDObject, Object[], Object> method;
        synchronized (EngineObjects.class) {
            method = sMethods.get(methodInfo);
        }
        return method.apply(o, args);
    }

    public static synchronized UDDObject firstDown(UDDObject o) {
        List<Node> children = node(o).fChildren;
        return children.isEmpty() ? null : children.get(0).fPeer;
    }

    public static synchronized UDDObject right(UDDObject o) {
        Node node = node(o);
        if (node.fParent == null)
            return null;
        List<Node> siblings = node.fParent.fChildren;
        int next = siblings.indexOf(node) + 1;
        return (next < siblings.size()) ? siblings.get(next).fPeer : null;
    }

    public static synchronized UDDObject up(UDDObject o) {
        return peer(node(o).fParent);
    }

    public static synchronized String getClassName(UDDObject o) {
        return node(o).fClassName;
    }

    public static synchronized Object getPropertyValue(UDDObject o, String name) {
        return node(o).fProperties.get(name);
    }

    // ---------------------------------------------------------------- UDDListener

    public static synchronized void directConstructListener(UDDListener listener,
                                                            UDDObject[] containers,
                                                            UDDObject[] sources,
                                                            String eventType,
                                                            boolean autoDestroy) {
        Listener l = new Listener();
        l.fListener = listener;
        l.fContainers = containers;
        l.fSources = sources;
        l.fEventType = eventType;
        long id = sNextListener++;
        sListeners.put(id, l);
        try {
            sPointer.setLong(listener, id);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void directDisposeListener(UDDListener listener, long pointer) {
        sListeners.remove(pointer);
    }

    public static synchronized void directEnableListener(UDDListener listener, long pointer,
                                                         boolean enable) {
        Listener l = sListeners.get(pointer);
        if (l != null)
            l.fEnabled = enable;
    }

    public static synchronized boolean directIsListenerEnabled(UDDListener listener, long pointer) {
        Listener l = sListeners.get(pointer);
        return l != null && l.fEnabled;
    }
}
