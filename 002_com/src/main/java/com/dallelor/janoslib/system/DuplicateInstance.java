package com.dallelor.janoslib.system;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.system.JANOS;

/**
 * Keeps a second instance of the application from running.
 */
public class DuplicateInstance {

    public static void exitOnDuplicateInstance() {
        if (1 < JANOS.registerProcess(Application.getAppName())) {
            AppLog.error("another instance of " + Application.getAppName() + " is running");
            System.exit(-1);
        }
    }
}
