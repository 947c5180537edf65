package com.dallelor.janoslib.text;

/**
 * Formats dates as MM/dd/yy HH:mm:ss, with or without the milliseconds.
 */
public class JDateFormat {

    private boolean _includeMilliseconds = false;

    public JDateFormat includeMilliseconds(boolean includeMilliseconds) {
        _includeMilliseconds = includeMilliseconds;
        return this;
    }

    public String format(long time) {
        return (_includeMilliseconds ? QuickDateFormat.getDefault() : new QuickDateFormat("MM/dd/yy HH:mm:ss")).format(time);
    }
}
