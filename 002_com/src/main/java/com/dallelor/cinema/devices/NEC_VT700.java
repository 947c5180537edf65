/*
 * Drives an NEC VT700 projector over a serial link. NEC.getCommand turns the macro text into
 * bytes, which are logged and then written to the port once ensureConnection succeeds. The method
 * returns false for an unknown text, a failed connection or a failed write.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;

import java.io.IOException;

/**
 * An NEC VT700 projector on a serial port: the same macro texts and commands as NEC.
 */
public class NEC_VT700 extends TheatreSerialDevice {

    public NEC_VT700(String name) {
        super(name);
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public synchronized boolean macroExecute(String macroName) {
        System.out.println("NEC VT700 macro: " + macroName);
        // Uses the NEC command table, so a macro text added there works here too.
        byte[] command = NEC.getCommand(this, macroName);
        if (command == null) {
            FileLogger.error(Config.DEVICES_LOG, name + " Unknown Macro - " + macroName);
            return false;
        }
        FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
        // The port is opened only after the macro is known, so an unknown text never connects.
        if (!ensureConnection()) {
            return false;
        }
        try {
            out.write(command);
            return true;
        } catch (IOException ex) {
            ExceptionHandler.logException(0, ex);
            return false;
        }
    }
}
