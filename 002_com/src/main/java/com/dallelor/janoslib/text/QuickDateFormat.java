/*
 * Wraps SimpleDateFormat after turning fff in the pattern into SSS, its milliseconds field, and
 * formats in the default time zone.
 */
package com.dallelor.janoslib.text;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates with a pattern in which "fff" stands for the milliseconds.
 */
public class QuickDateFormat {

    private static final QuickDateFormat DEFAULT = new QuickDateFormat("MM/dd/yy HH:mm:ss.fff");

    private final SimpleDateFormat _format;

    public QuickDateFormat(String pattern) {
        _format = new SimpleDateFormat(pattern.replace("fff", "SSS"));
    }

    public static QuickDateFormat getDefault() {
        return DEFAULT;
    }

    public String format() {
        return format(System.currentTimeMillis());
    }

    /**
     * Synchronized because SimpleDateFormat is not thread-safe and the shared default instance
     * serves every Logger.
     */
    public synchronized String format(long time) {
        return _format.format(new Date(time));
    }
}
