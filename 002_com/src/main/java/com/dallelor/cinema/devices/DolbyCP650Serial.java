/*
 * Turns text macros into commands for a serial device. macroExecute matches a keyword without
 * regard to case, then either puts a protocol key before the text that follows it or decodes that
 * text as a raw payload, and hands the bytes to send. send opens the serial link on demand through
 * the inherited ensureConnection and writes each command followed by CR LF, using the inherited
 * buffer and output stream. The keyword branches catch their exceptions and log success or
 * failure; apart from a null payload, macroExecute returns true.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DolbyCP650Serial extends TheatreSerialDevice {
    /**
     * CR LF is appended after every payload written by send, so macros never carry their own
     * terminator.
     */
    private static final byte TERMINATION_BYTES[] = "\r\n".getBytes();
    private static final String FADER_LEVEL = "fader_level=";
    private static final String FADER_SETTING = "fader_setting=";
    private static final String FORMAT_BUTTON = "format_button=";
    private static final String MUTE = "mute=";
    
    public DolbyCP650Serial(String name) {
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
        System.out.println("CP650 macro: " + macroName);
        // The keyword is compared in lower case while the argument keeps the caller's case; the
        // index passed to substring skips the keyword and one space, so "Fader Level 70" becomes
        // "fader_level=70". A macro with nothing after the keyword makes substring throw, and the
        // catch turns that into an error log.
        if(macroName.toLowerCase().startsWith("fader level")) {
            try {
                macroName = FADER_LEVEL + macroName.substring(12);
                if(this.send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Fader Level");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            }
        } else if (macroName.toLowerCase().startsWith("fader setting")) {
            try {
                macroName = FADER_SETTING + macroName.substring(14);
                if(this.send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Adjusting Fader Setting");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Adjusting Fader Setting");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Adjusting Fader Setting");
            }
        } else if (macroName.toLowerCase().startsWith("format button")) {
            try {
                // "format button" is 13 characters, so substring(14) starts just after the
                // following space.
                macroName = FORMAT_BUTTON + macroName.substring(14);
                if(this.send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Format Button");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting  Format Button");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting  Format Button");
            }
        } else if(macroName.toLowerCase().startsWith("set mute")) {
            try {
                macroName = MUTE + macroName.substring(9);
                if(this.send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Mute");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            }
        } else if(macroName.toLowerCase().startsWith("send")) {
            // This branch has no catch, so a bare "send" lets the substring exception reach the
            // caller.
            send = macroName.substring(5);
            data = null;
            // A non-null result from convertHexToString is sent; otherwise the text is sent
            // unchanged.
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
            // ISO-8859-1 maps each char to exactly one byte, so the byte count equals dataLen;
            // chars outside that set become '?'.
            ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1),0,dataBytes,0,dataLen);
            FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
            // The result of send is not passed back; the method still returns true.
            this.send(dataBytes);
        }
        return true;
    }

    /**
     * The link is opened only when no serial handle exists yet; if out is still null after that,
     * nothing is written but true is returned.
     */
    public boolean send(byte[] bytes) {
        if (serial == null) {
            if (!ensureConnection())
                return false;
        }
        try {
            if (out != null) {
                // bos is an inherited buffer reused across calls, so it is cleared first; payload
                // and terminator then reach out in a single write.
                bos.reset();
                bos.write(bytes);
                bos.write(TERMINATION_BYTES);
                out.write(bos.toByteArray());
            }
            return true;
        } catch (IOException ex) {
            // An IOException is logged and reported as false, with no reconnect attempt.
            ExceptionHandler.logException(0, ex);
        }
        return false;
    }
}
