package com.mathworks.jmi.bean;

/**
 * The Java peer of an engine UDD object. The engine keeps one peer per object, so peers can be
 * compared with == and used as keys. Property and method ids come from the UDD descriptions.
 */
public class UDDObject {
    /**
     * The engine object this peer stands for.
     */
    private long fHandle;
    /**
     * Position among the parent's children as last computed; -1 until then.
     */
    private int fIndex = -1;
    /**
     * Number of children as last counted; -1 until then.
     */
    private int fChildCount = -1;
    private boolean fDirty = false;

    public UDDObject(long handle) {
        fHandle = handle;
    }

    public native void set_value(long propInfo, boolean value);
    public native void set_value(long propInfo, byte value);
    public native void set_value(long propInfo, char value);
    public native void set_value(long propInfo, short value);
    public native void set_value(long propInfo, int value);
    public native void set_value(long propInfo, long value);
    public native void set_value(long propInfo, double value);
    public native void set_value(long propInfo, float value);
    public native void set_value(long propInfo, Object value);

    public native boolean get_boolean_value(long propInfo);
    public native byte get_byte_value(long propInfo);
    public native char get_char_value(long propInfo);
    public native short get_short_value(long propInfo);
    public native int get_int_value(long propInfo);
    public native long get_long_value(long propInfo);
    public native double get_double_value(long propInfo);
    public native float get_float_value(long propInfo);
    public native Object get_Object_value(long propInfo);

    public native Object invokeMethod(long methodInfo, long signature, Object[] args);

    public native UDDObject firstDown();

    public native UDDObject right();

    public native UDDObject up();

    public native String getClassName();

    public native Object getPropertyValue(String name);

    public UDDObject getChildAt(int index) {
        UDDObject child = firstDown();
        for (int i = 0; child != null && i < index; i++)
            child = child.right();
        if (child != null)
            child.fIndex = index;
        return child;
    }

    public int getChildCount() {
        if (fChildCount < 0 || fDirty)
            updateChildCount();
        return fChildCount;
    }

    public int getIndexOfChild(UDDObject child) {
        int i = 0;
        for (UDDObject c = firstDown(); c != null; c = c.right(), i++) {
            if (c == child)
                return i;
        }
        return -1;
    }

    /**
     * The cached index; a child removed from its parent keeps the index it last had.
     */
    public int getIndex() {
        if (fIndex < 0)
            updateIndex();
        return fIndex;
    }

    public void updateIndex() {
        UDDObject parent = up();
        fIndex = (parent == null) ? -1 : parent.getIndexOfChild(this);
    }

    /**
     * Counts the children again and refreshes the index each of them caches.
     */
    public void updateChildCount() {
        int i = 0;
        for (UDDObject c = firstDown(); c != null; c = c.right())
            c.fIndex = i++;
        fChildCount = i;
        fDirty = false;
    }

    /**
     * Marks the children as changed, so the next count walks them again.
     */
    public void setDirtyFlag() {
        fDirty = true;
    }

    public boolean isLeaf() {
        return firstDown() == null;
    }
}
