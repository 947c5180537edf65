package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.logging.Logger;

/**
 * Log files that keep their older half in a .bak file: one Logger per file name.
 */
public class FileLog {

    public static Logger getHalfBackupLog(String filename) {
        return Logger.getLogger(filename);
    }

    public static Logger getHalfBackupLog(LogOptions options) {
        return getHalfBackupLog(options.getFilename());
    }
}
