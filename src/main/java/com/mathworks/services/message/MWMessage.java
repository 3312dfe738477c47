package com.mathworks.services.message;

import java.util.Hashtable;

/**
 * A typed message with named fields. Safe for use from several threads.
 */
public class MWMessage {
    private int fType;
    private Hashtable fFields = new Hashtable();

    public MWMessage(int type) {
        fType = type;
    }

    public int getType() {
        return fType;
    }

    /**
     * Stores value under key as an Integer.
     */
    public void addInteger(String key, int value) {
        fFields.put(key, Integer.valueOf(value));
    }

    /**
     * Stores data under key; null removes the field.
     */
    public void addData(String key, Object data) {
        if (data == null)
            fFields.remove(key);
        else
            fFields.put(key, data);
    }

    /**
     * Stores obj under key; null removes the field.
     */
    public void addObject(String key, Object obj) {
        addData(key, obj);
    }

    /**
     * The value stored under key, or null.
     */
    public Object findData(String key) {
        return fFields.get(key);
    }
}
