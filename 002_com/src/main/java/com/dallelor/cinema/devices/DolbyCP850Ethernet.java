/*
 * Drives a Dolby CP850 over a TCP connection on port 61408 by turning text macros into CP850
 * command lines. macroExecute matches a macro prefix case-insensitively, builds a command such as
 * "cp850.sys.fader 70" ended by CR LF, and hands the bytes to send, which uses the inherited
 * ensureConnection, bos, out and in. Both methods are synchronized on the instance, so a macro and
 * a raw send never interleave their writes.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.logger.FileLogger;

import java.io.IOException;

public class DolbyCP850Ethernet extends TheatreEthernetDevice {

    private static final String MUTE        = "cp850.sys.mute ";
    private static final String INPUT_MODE  = "cp850.sys.input_mode ";
    private static final String FADER_LEVEL = "cp850.sys.fader ";

    public DolbyCP850Ethernet(String name) {
        super(name);
        // Fixed port this device connects on, kept as a string to match the inherited field.
        port = "61408";
    }

    @Override
    public boolean login() {
        // Login does nothing and always reports success, so getting connected rests on
        // ensureConnection alone.
        return true;
    }

    @Override
    public synchronized boolean macroExecute(String macroName) {
        System.out.println("CP850 macro: " + macroName);

        if (macroName.toLowerCase().startsWith("fader level")) {
            try {
                // "fader level " is 12 characters, so "Fader Level 70" gives "70" and sends
                // "cp850.sys.fader 70\r\n". Only the prefix test lowercases, so the value keeps
                // its case. A macro too short for the substring throws and is logged by the catch.
                String value = macroName.substring(12);
                macroName = FADER_LEVEL + value + '\r' + '\n';
                if (send(macroName.getBytes())) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Fader Level " + value);
                } else {
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
                }
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            }
        } else if (macroName.toLowerCase().startsWith("input mode")) {
            try {
                // "input mode " is 11 characters, so everything after it is the value.
                String value = macroName.substring(11);
                macroName = INPUT_MODE + value + '\r' + '\n';
                if (send(macroName.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Input Mode " + value);
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            }
        } else if (macroName.toLowerCase().startsWith("set mute")) {
            try {
                // "set mute " is 9 characters, so "Set Mute 1" sends "cp850.sys.mute 1\r\n".
                String value = macroName.substring(9);
                macroName = MUTE + value + '\r' + '\n';
                if (send(macroName.getBytes())) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Mute " + value);
                } else {
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
                }
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            }
        } else if (macroName.toLowerCase().startsWith("send")) {
           // The text after "send " is written unchanged, with no line ending added. Only this
           // branch returns the send result; the other branches log a failure and still return
           // true.
           return send(macroName.substring(5).getBytes());
        }

        return true;
    }

    public synchronized boolean send(byte[] dataBytes) {
        if (ensureConnection()) {
            try {
                if (dataBytes == null) {
                    System.out.println(name + " databytes null");
                }
                System.out.println(name + " try to send " + dataBytes.length + " bytes" + HexUtils.hexDump(dataBytes));
                // bos keeps a copy of the outgoing bytes so the reconnect path below can write
                // them again after the first write fails.
                bos.reset();
                bos.write(dataBytes);
                out.write(bos.toByteArray());
                return true;
            } catch (IOException ex) {
                FileLogger.error(ex);
                try {
                    // reconnect once and resend the buffered data
                    disconnect();
                    // There is only one retry. After disconnecting and connecting afresh, the
                    // buffered bytes are written again. If reconnecting fails, the connection is
                    // dropped and false is returned.
                    if (ensureConnection()) {
                        out.write(bos.toByteArray());
                        try {
                            // Waits two seconds, then reads at most 128 bytes of any reply. Only
                            // the byte count is logged and the data is discarded.
                            Thread.sleep(2000);
                        } catch (InterruptedException ex2) {
                            FileLogger.error(ex2);
                        }

                        if (in.available() > 0) {
                            byte[] arr = new byte[128];
                            int read = in.read(arr);

                            String bytesBack = read + " bytes back from cp850";
                            FileLogger.info(Config.DEVICES_LOG, name + " " + bytesBack);
                        }
                    } else {
                        disconnect();
                        return false;
                    }
                    // The retry counts as success even when no reply arrived.
                    return true;
                } catch (IOException ex1) {
                    // A failure during the retry disconnects and reports false.
                    FileLogger.error(ex1);
                    disconnect();
                    return false;
                }
            }
        } else {
            System.out.println("Could not connect");
            return false;
        }
    }

}
