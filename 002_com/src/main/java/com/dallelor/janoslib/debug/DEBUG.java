package com.dallelor.janoslib.debug;

import com.dallelor.janoslib.system.Application;
import com.dallelor.system.JANOS;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Console debug switch. ON is decided once, when the class loads, and afterwards changes only
 * through set().
 */
public class DEBUG
{
    /** When true, print() and println() write to System.out. Set from the
     * application's "all" debug registry key, or from the DEBUG environment
     * variable when no application name is available.
     */
    public static boolean ON;
    private static String APPLICATION_NAME = "debug";

    static
    {
        try
        {
            ON = false;
            if (null != Application.getAppName())
            {
                // For app "demo" the two steps give "appdata/demo/debug/$", so is("all") reads
                // "appdata/demo/debug/$all".
                DEBUG.APPLICATION_NAME = Application.getAppName() + "/" + DEBUG.APPLICATION_NAME;
                DEBUG.APPLICATION_NAME = "appdata/" + DEBUG.APPLICATION_NAME + "/$";

                //setting debug for all sections of the application
                ON = is("all");
            }
            else
            {
            	// The whole environment is echoed first. DEBUG is parsed with Boolean.valueOf, so
            	// any value other than "true" (in any case) leaves ON false.
            	Hashtable env = JANOS.getCurrentEnvironment();
            	System.out.println("Environment size: " + env.size());
            	Enumeration<String> e = env.keys();
            	while (e.hasMoreElements())
            	{

            		String key = e.nextElement();
            		System.out.println(key + ": " + env.get(key).toString().trim());
            	}

            	if (env.containsKey("DEBUG"))
            	{
            		ON = Boolean.valueOf(env.get("DEBUG").toString().trim());
            	}
            }
            System.out.println("DEBUG.ON = " + ON);
        }
        catch (Throwable ex)
        {
            // Catching Throwable stops class loading from failing; ON keeps whatever was set
            // before the error.
            ex.printStackTrace();
        }
    }

    /** Whether a given section name has debugging turned on */
    public static boolean is(String debugKey)
    {
        // Without an application name the prefix stays "debug", so is("x") reads "debugx".
        debugKey = APPLICATION_NAME + debugKey;
        return JANOS.getRegistryBoolean(debugKey, false);
    }

    /** Does a System.out.print() only if ON == true */
    public static void print(String string)
    {
        if (ON)
        {
            System.out.print(string);
        }
    }

    /** Does a System.out.println() only if ON == true */
    public static void println(String string)
    {
        if (ON)
        {
            System.out.println(string);
        }
    }

    /** Throws a RuntimeException */
    public static void throwException()
    {
        throw new RuntimeException();
    }

    /** Throws a RuntimeException */
    public static void throwException(String message)
    {
        throw new RuntimeException(message);
    }

    /** Sets the DEBUG.ON variable */
    public static void set(boolean b)
    {
        ON = b;
    }
}
