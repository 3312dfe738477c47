package com.mathworks.jmi;

import java.io.Serializable;

/**
 * Holds one callback string; toString returns it unchanged, and clone returns a new Callback
 * holding an equal string.
 */
public class Callback implements Cloneable, Serializable
//**
// Class to represent a MATLAB Callback String
//*
{

    public Callback()
    {
        fCallbackString = "";
    }

    public Callback(String value)
    {
        fCallbackString = value;
    }


    //**
    // Get the Callback string
    //*
    public String getString()
    {
        return fCallbackString;
    }

    //**
    // Set the Callback string
    //**
    public void setString(String value)
    {
        fCallbackString = value;
    }

    //**
    // Get the String which represents the object
    //*
    public String toString()
    {
        return fCallbackString;
    }

    public Object clone()
    {
        // new String throws NullPointerException when the held string is null, so cloning a
        // Callback built with null fails.
        String tempString = new String(fCallbackString);

        return new Callback(tempString);
    }


    private String fCallbackString;
}
