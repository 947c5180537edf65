package com.dallelor.janoslib.system;

import java.util.Enumeration;
import java.util.Hashtable;

public class EnvironmentHash
{
    /**
     * The Environment used to store properties
     */
    private static final Hashtable _environment = new Hashtable();

    /**
     * Get an object from the Environment
     * @param key Object key
     * @return Object retrieved
     */
    public static Object get(String key)
    {
        key = key.toLowerCase();
        
        return _environment.get(key);
    }

    /**
     * Put an object into the Environment
     * @param key Object key
     * @param value Object value
     **/
    public static void put(String key, Object value)
    {
        key = key.toLowerCase();
        
        _environment.put(key, value);
    }
    
    /**
     * Check if the Environment contains a key
     * @param key Object key
     * @return True if the Environment contains the key
     **/
    public static boolean containsKey(String key)
    {
        key = key.toLowerCase();
        
        return _environment.containsKey(key);
    }

    /**
     * Remove a key-value pair from the Environment
     * @param key Object Key
     **/
    public static void remove(String key)
    {
        key = key.toLowerCase();
        
        _environment.remove(key);
    }

    /**
     * Returns the Environment hashtable
     * @return The Environment hashtable
     **/
    public static Hashtable getHashtable()
    {
        return _environment;
    }

    /**
     * Prints the Environment hashtable
     **/
    public static void print()
    {
        System.out.println("Environment Hash:");
        
        Enumeration e = _environment.keys();

        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            Object value = _environment.get(key);
            System.out.println("  " + key + " = " + value);
        }
    }
    
    /**
     * Size of Environment hashtable
     * @return The number of key-value pairs
     **/
    public static int size()
    {
        return _environment.size();
    }
}
