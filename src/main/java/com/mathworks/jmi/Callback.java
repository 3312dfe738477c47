package com.mathworks.jmi;

import java.io.Serializable;

/**
 * Java wrapper for a callback.
 */
public class Callback implements Cloneable, Serializable {
    private String fCallbackString;
    
    /** @see com.mathworks.jmi.Callback(String callback) */
    public Callback() {
        // Starts as "" rather than null, so getString and toString return "" until setString is
        // called.
        fCallbackString = "";
    }
    
    /**
     * Create a callback with the specified text string.
     * @param callback The text of the callback.
     */
    public Callback(String callback) {
        fCallbackString = callback;
    }
    
    /**
     * @return The text of the callback as a String.
     * @see #toString() toString()
     */
    public String getString() {
        return fCallbackString;
    }
    
    /**
     * Set the text for the callback.
     * @param callback String containing the callback.
     */
    public void setString(String callback) {
        fCallbackString = callback;
    }
    
    /**
     * @return The text of the callback as a String.
     * @see #getString() getString()
     */
    public String toString() {
        return fCallbackString;
    }
    
    /**
     * Create a clone of the callback with the same text.
     * @return a clone of the callback
     */
    public Object clone() {
        // Deep copy of the callback text
        String newString = new String(fCallbackString);
        // Builds a fresh Callback through the constructor, so the copy shares no object with the
        // original. A null text makes this throw NullPointerException.
        return new Callback(newString);
    }
    
}
