package com.dallelor.janoslib.system;

import com.dallelor.janoslib.logging.AppLog;

/**
 * Logs exceptions to the application's logs, with the code that says where they were caught.
 */
public class ExceptionHandler {

    public static void logException(int code, Throwable ex) {
        logException(code, String.valueOf(ex), ex);
    }

    public static void logException(int code, String message, Throwable ex) {
        AppLog.error(String.format("[0x%X] %s", code, message), ex);
    }
}
