/*
 * Supplies one shared Logger whose write prints entries to the console instead of appending them
 * to a file.
 */
package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.logging.Logger;

/**
 * A log that writes to System.out.
 */
public class SystemOutLog {

    private static final Logger LOGGER = new Logger("System.out") {
        @Override
        protected void write(String entry) {
            System.out.print(entry);
        }
    };

    public static Logger getLogger() {
        return LOGGER;
    }
}
