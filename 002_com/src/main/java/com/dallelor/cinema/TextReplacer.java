package com.dallelor.cinema;

import com.dallelor.system.JANOS;

public class TextReplacer {


    /**
     * This method replaces variable names enclosed in double brackets within
     * the passed in string with actual values obtained from the software regisitry.
     *
     * @param text input text from a device incoming event for example.
     * @return The text with the internal variable names replaced with their values..
     */
    public static String replace(final String text) {
        final boolean __debug = true;
        if (__debug) System.out.println("\r\n\r\n");

        if (__debug) System.out.println(String.format("text replacer: %s", text));
        final StringBuilder sb = new StringBuilder();

        int lastIndex = 0;
        while (text.length() > lastIndex) {
            if (__debug) System.out.println("text remaining: " + text.substring(lastIndex));
            final int doubleLeftBracketPos = text.indexOf("{{", lastIndex);
            if (-1 == doubleLeftBracketPos) {
                // no more double brackets, so copy rest of string to sb
                sb.append(text.substring(lastIndex));
                lastIndex = text.length();
            } else {
                final int doubleRightBracketPos = text.indexOf("}}", doubleLeftBracketPos);
                if (-1 == doubleRightBracketPos) {
                    //no ending double brackets found, so copy rest of string to sb
                    sb.append(text.substring(lastIndex));
                    lastIndex = text.length();
                } else {

                    if (doubleLeftBracketPos != lastIndex) {
                        // not at the beginning of a variable name, so copy characters up until the leftbracket
                        sb.append(text.substring(lastIndex, doubleLeftBracketPos));
                    }

                    final String variableName = text.substring(doubleLeftBracketPos + 2, doubleRightBracketPos);
                    if (__debug) System.out.println("variableName: " + variableName);

                    final String variableValueFromRegistry = JANOS.getRegistryString("AppData/Cinema/DeviceValues/" + variableName, "");
                    sb.append(variableValueFromRegistry);
                    if (__debug) System.out.println("sb: " + sb.toString());
                    lastIndex = doubleRightBracketPos + 2;
                    if (__debug) System.out.println("lastIndex = " + lastIndex);
                }
            }
            if (__debug)
                System.out.println("text.length(): " + text.length() + ", lastIndex: " + lastIndex);
        }
        return sb.toString();
    }
}
