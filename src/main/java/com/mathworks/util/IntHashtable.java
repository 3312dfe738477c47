package com.mathworks.util;

import java.util.Hashtable;

/**
 * A table of objects keyed by int. Safe for use from several threads.
 */
public class IntHashtable {
    private Hashtable fTable = new Hashtable();

    /**
     * The object stored under key, or null.
     */
    public Object get(int key) {
        return fTable.get(Integer.valueOf(key));
    }

    /**
     * Stores value under key and gives the object it replaces, or null.
     */
    public Object put(int key, Object value) {
        return fTable.put(Integer.valueOf(key), value);
    }

    /**
     * Removes key and gives the object it held, or null.
     */
    public Object remove(int key) {
        return fTable.remove(Integer.valueOf(key));
    }

    public void clear() {
        fTable.clear();
    }
}
