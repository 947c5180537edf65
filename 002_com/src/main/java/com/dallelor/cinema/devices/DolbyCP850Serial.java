/*
 * Drives a Dolby CP850 over a serial line using the same macro prefixes as the Ethernet variant.
 * Each command ends with a single CR, and success is logged without the value. macroExecute is
 * synchronized while send is not. send writes straight to the inherited out stream, with no
 * buffering and no retry.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.logger.FileLogger;

import java.io.IOException;

public class DolbyCP850Serial extends TheatreSerialDevice {

    private static final String MUTE = "cp850.sys.mute ";
    private static final String INPUT_MODE = "cp850.sys.input_mode ";
    private static final String FADER_LEVEL = "cp850.sys.fader ";

    public DolbyCP850Serial(String name) {
        super(name);
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public synchronized boolean macroExecute(String macroName) {
        System.out.println("CP850 macro: " + macroName);

        if (macroName.toLowerCase().startsWith("fader level")) {
            try {
                // "fader level " is 12 characters, so "fader level 70" sends "cp850.sys.fader
                // 70\r". A macro too short for the substring is caught and logged.
                String value = macroName.substring(12);
                macroName = FADER_LEVEL + value + "\r";
                if (send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Fader Level");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            }
        } else if (macroName.toLowerCase().startsWith("input mode")) {
            try {
                // "input mode " is 11 characters; the value keeps its original case because only
                // the prefix test lowercases.
                String value = macroName.substring(11);
                macroName = INPUT_MODE + value + "\r";
                if (send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Input Mode");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            }
        } else if (macroName.toLowerCase().startsWith("set mute")) {
            try {
                // "set mute " is 9 characters, so "set mute 0" sends "cp850.sys.mute 0\r".
                String value = macroName.substring(9);
                macroName = MUTE + value + "\r";
                if (send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Mute");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            }
        } else if (macroName.toLowerCase().startsWith("send")) {
           // Only raw sends return the write result; the other branches return true even when send
           // failed.
           return send(macroName.substring(5).getBytes());
        }

        return true;
    }

    public boolean send(byte[] bytes) {
        // A connection is attempted only while serial is null. An existing port is reused without
        // being checked.
        if (serial == null) {
            if (!ensureConnection()) {
                return false;
            }
        }

        try {
            if (out != null) out.write(bytes);
        } catch (IOException ex1) {
            // A write failure reports false, and no reconnect is attempted.
            FileLogger.error(ex1);
            return false;
        }

        return true;
    }
}
