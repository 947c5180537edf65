/*
 * Sends text commands to a device over a serial link. macroExecute matches keywords without regard
 * to case and builds "cp750.sys." commands ending in a lone CR, or turns a "send" macro into raw
 * bytes, and passes the result to send. send opens the port through the inherited ensureConnection
 * only when no serial handle exists. It then writes the bytes unchanged to the inherited output
 * stream, adding no terminator of its own.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DolbyCP750Serial extends TheatreSerialDevice {
    private static final String FADER_LEVEL = "cp750.sys.fader ";
    private static final String INPUT_MODE = "cp750.sys.input_mode ";
    private static final String MUTE = "cp750.sys.mute ";

    public DolbyCP750Serial(String name) {
        super(name);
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
        byte[] dataBytes;
        int dataLen;

        System.out.println("CP750 macro: " + macroName);
        // The argument after the keyword and one space keeps its case, so "Input Mode 2" becomes
        // "cp750.sys.input_mode 2\r". A missing argument makes substring throw, and the catch logs
        // the error.
        if (macroName.toLowerCase().startsWith("fader level")) {
            try {
                macroName = FADER_LEVEL + macroName.substring(12) + "\r";
                if (this.send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Fader Level");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            }
        } else if (macroName.toLowerCase().startsWith("input mode")) {
            try {
                macroName = INPUT_MODE + macroName.substring(11) + "\r";
                if (this.send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Input Mode");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            }
        } else if(macroName.toLowerCase().startsWith("set mute")) {
            try {
                macroName = MUTE + macroName.substring(9) + "\r";
                if(this.send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Mute");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            }
        } else if(macroName.toLowerCase().startsWith("send")) {
            // Neither this branch nor send adds a terminator, so raw text must carry its own line
            // ending. A bare "send" throws out of the method because this branch has no catch.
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
            // ISO-8859-1 yields one byte per char, so exactly dataLen bytes are copied; chars
            // outside that set become '?'.
            ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1),0,dataBytes,0,dataLen);
            FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
            return this.send(dataBytes);
        }
        // Unrecognised macros report true, and so do all keyword branches, even when the send
        // failed.
        return true;
    }

    public boolean send(byte[] bytes) {
        if(serial == null) {
            if(!ensureConnection())
                return false;
        }
        
        try {
            // If out is still null after connecting, nothing is written yet true is returned. An
            // IOException is logged and returns false without a retry.
            if (out != null)
                out.write(bytes);
            return true;
        } catch (IOException ex) {
            ExceptionHandler.logException(0, ex);
        }
        return false;
    }
}
