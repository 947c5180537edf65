package com.dallelor.janoslib.logger;

/**
 * How a log is kept: its file.
 */
public class LogOptions {

    private final String _filename;

    public LogOptions(String filename) {
        _filename = filename;
    }

    public String getFilename() {
        return _filename;
    }
}
