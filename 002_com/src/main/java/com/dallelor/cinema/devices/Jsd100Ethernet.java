/*
 * Controls a device over the network with tab-separated "jsd100.sys." commands ending in CR.
 * macroExecute maps keyword macros, matched without regard to case, to those commands, or turns a
 * "send" macro into raw bytes. It returns the outcome of send, and false for unknown macros or
 * failures. send calls the inherited ensureConnection before each write, stages the bytes in the
 * inherited bos and writes them to out, retrying once after a reconnect if the write throws. Both
 * methods are synchronized, so one caller's command is written completely before another's starts.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Jsd100Ethernet extends TheatreEthernetDevice {

    private static final String FADER = "jsd100.sys.fader\t";
    private static final String FADER_RELATIVE = "jsd100.sys.fader_rel\t";
    private static final String INPUT_MODE = "jsd100.sys.input_mode\t";
    private static final String MUTE = "jsd100.sys.mute\t";
    
    public Jsd100Ethernet(String name) {
        super(name);
        // This is the default TCP port, replacing whatever the superclass constructor set.
        port = "5000";
    }
    
    @Override
    public boolean login() {
        return true;
    }

    @Override
    public synchronized boolean macroExecute(String macroName) {
        String send;
        String convertedString;
        String data;
        int dataLen;
        byte[] dataBytes;

        System.out.println("Jsd100 macro: " + macroName);
        if(macroName.toLowerCase().startsWith("set fader")) {
            try {
                // "set fader" is nine characters, so substring(10) skips it and the space; "Set
                // Fader 70" sends "jsd100.sys.fader\t70\r". A missing argument throws into the
                // catch, which logs and returns false.
                macroName = FADER + macroName.substring(10) + "\r";
                if(this.send(macroName.getBytes())) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Fader Set");
                    return true;
                }
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader");
                return false;
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader");
                return false;
            }
        } else if(macroName.toLowerCase().startsWith("adjust fader")) {
            try {
                // "adjust fader" is twelve characters, so substring(13) skips it and the space;
                // "Adjust Fader -5" becomes "jsd100.sys.fader_rel\t-5\r", with the sign passed
                // through unchanged.
                macroName = FADER_RELATIVE + macroName.substring(13) + "\r";
                if(this.send(macroName.getBytes())) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Fader Adjusted");
                    return true;
                }
                FileLogger.error(Config.DEVICES_LOG, name + " Error Adjusting Fader");
                return false;
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Adjusting Fader");
                return false;
            }
        } else if(macroName.toLowerCase().startsWith("set input")) {
            try {
                macroName = INPUT_MODE + macroName.substring(10) + "\r";
                if(this.send(macroName.getBytes())) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Input Set");
                    return true;
                }
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input");
                return false;
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input");
                return false;
            }
        } else if(macroName.toLowerCase().startsWith("set mute")) {
            try {
                macroName = MUTE + macroName.substring(9) + "\r";
                if(this.send(macroName.getBytes())) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Mute Set");
                    return true;
                }
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
                return false;
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
                return false;
            }
        } else if(macroName.toLowerCase().startsWith("send")) {
            // Raw payloads get no terminator from this branch or from send. A bare "send" makes
            // substring throw, and with no catch here the exception leaves the method.
            send = macroName.substring(5);
            data = null;
            convertedString = convertHexToString(send);
            if(convertedString != null) {
                data = convertedString;
            } else {
                data = send;
            }
            if (data == null) {
                FileLogger.error(Config.DEVICES_LOG, name + " Send aborted: null string");
                return false;
            }
            dataLen = data.length();
            dataBytes = new byte[dataLen];
            // ISO-8859-1 gives one byte per char, so exactly dataLen bytes are copied.
            ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1),0,dataBytes,0,dataLen);
            FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
            return this.send(dataBytes);
        }
        // Unlike the Dolby classes, this class reports unknown macros as false.
        return false;
    }

    public synchronized boolean send(byte[] dataBytes) {
        if (ensureConnection()) {
            try {
                if (dataBytes == null) {
                    System.out.println(name + " databytes null");
                }
                // bos keeps the bytes after a failed write, so the retry below resends the same
                // command.
                bos.reset();
                bos.write(dataBytes);
                out.write(bos.toByteArray());
                return true;
            } catch (IOException ex) {
                ExceptionHandler.logException(0, ex);

                try {
                    // Attempt automatic reconnect
                    disconnect();
                    if (ensureConnection()) {
                        out.write(bos.toByteArray());
                        return true;
                    } else {
                        disconnect();
                        return false;
                    }
                } catch (IOException ex2) {
                    ExceptionHandler.logException(0, ex2);
                    disconnect();
                }
            }
        } else
            System.out.println("Could not connect");
        return false;
    }
}
