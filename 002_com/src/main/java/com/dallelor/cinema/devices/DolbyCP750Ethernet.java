/*
 * Drives a device over a network connection. macroExecute maps keyword macros, matched without
 * regard to case, to "cp750.sys." commands ending in CR LF, or turns a "send" macro into raw
 * bytes, and passes the result to send. send calls the inherited ensureConnection before each
 * write, stages the bytes in the inherited bos buffer and writes them to out. If a write fails, it
 * disconnects, reconnects once, writes the buffered bytes again, waits two seconds and logs how
 * many reply bytes arrived. Both public methods are synchronized on the instance, so one caller's
 * command is not interleaved with another's.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DolbyCP750Ethernet extends TheatreEthernetDevice {

    private static final String FADER_LEVEL = "cp750.sys.fader ";
    private static final String INPUT_MODE = "cp750.sys.input_mode ";
    private static final String MUTE = "cp750.sys.mute ";

    public DolbyCP750Ethernet(String name) {
        super(name);
        // This is the default TCP port, set after super so it replaces whatever the superclass
        // constructor left in port.
        port = "61408";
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
        System.out.println("CP750 macro: " + macroName);
        // Each keyword branch lower-cases the macro only for matching, and the argument keeps its
        // case. For example, "Fader Level 55" sends "cp750.sys.fader 55\r\n" and logs "Setting
        // Fader Level 55". A missing argument makes substring throw into the catch, which logs an
        // error and then falls through to return true.
        if (macroName.toLowerCase().startsWith("fader level")) {
            try {
                data = macroName.substring(12);
                macroName = FADER_LEVEL + data + '\r' + '\n';
                if (this.send(macroName.getBytes())) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Fader Level " + data);
                } else {
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
                }
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            }
        } else if (macroName.toLowerCase().startsWith("input mode")) {
            try {
                data = macroName.substring(11);
                macroName = INPUT_MODE + data + '\r' + '\n';
                if (this.send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Input Mode " + data);
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            }
        } else if (macroName.toLowerCase().startsWith("set mute")) {
            try {
                data = macroName.substring(9);
                macroName = MUTE + data + '\r' + '\n';
                if (this.send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Mute " + data);
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            }
        } else if (macroName.toLowerCase().startsWith("send")) {
            send = macroName.substring(5);
            data = null;
            convertedString = convertHexToString(send);
            if (convertedString != null) {
                data = convertedString;
            } else {
                // When the text is not hex-decoded, the inherited convertedTermString is appended
                // if it is non-null; a decoded hex payload has nothing appended.
                data = send + (convertedTermString == null ? "" : convertedTermString);
            }
            if (data == null) {
                FileLogger.error(Config.DEVICES_LOG, name + " Send aborted: null string");
                return false;
            }
            int dataLen = data.length();
            dataBytes = new byte[dataLen];
            // ISO-8859-1 gives one byte per char, so exactly dataLen bytes are copied.
            ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);
            FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
            // Unlike the keyword branches, this branch returns the outcome of send.
            return this.send(dataBytes);
        }
        return true;
    }

    public synchronized boolean send(byte[] dataBytes) {
        byte inBytes[];
        int bytesRead;
        String bytesBack;
        // ensureConnection runs on every send; if it fails, nothing is written and false is
        // returned.
        if (ensureConnection()) {
            try {
                if (dataBytes == null) {
                    System.out.println(name + " databytes null");
                }
                System.out.println(name + " try to send " + dataBytes.length + " bytes" + HexUtils.hexDump(dataBytes));
                // The bytes are staged in bos so the retry path below can write the same bytes
                // again after reconnecting.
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

                        try {
                            // The method waits two seconds before checking for a reply; an
                            // interrupt is logged and ends the wait early.
                            Thread.sleep(2000);
                        } catch (InterruptedException ex1) {
                            ExceptionHandler.logException(0, ex1);
                        }
                        // At most 128 waiting bytes are read and only their count is logged; the
                        // content is discarded, and anything that has not yet arrived stays
                        // unread.
                        if (in.available() > 0) {
                            inBytes = new byte[128];
                            bytesRead = in.read(inBytes);
                            bytesBack = bytesRead + " bytes back from cp750";
                            FileLogger.info(Config.DEVICES_LOG, name + " " + bytesBack);
                        }

                        return true;
                    } else {
                        disconnect();
                        return false;
                    }
                } catch (IOException ex2) {
                    // A second IOException during the retry is logged, disconnects and ends in
                    // false.
                    ExceptionHandler.logException(0, ex2);
                    disconnect();
                }
            }
        } else {
            System.out.println("Could not connect");
        }
        return false;
    }
}
