package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;

import java.io.IOException;

/**
 * An NEC projector on the network (control port 7142). The macro texts lamp on, lamp off, open dowser,
 * close dowser and input switch &lt;n&gt; become NEC control commands: 02H, the command, 00H, 00H, the data
 * length, the data and a checksum, the low byte of the sum of the bytes before it. send &lt;text|HEX ...&gt;
 * sends the text as it stands.
 */
public class NEC extends TheatreEthernetDevice {

    public NEC(String name) {
        super(name);
        port = "7142";
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public synchronized boolean macroExecute(String macroName) {
        System.out.println("NEC macro: " + macroName);
        byte[] command = getCommand(this, macroName);
        if (command == null) {
            FileLogger.error(Config.DEVICES_LOG, name + " Unknown Macro - " + macroName);
            return false;
        }
        FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
        return send(command);
    }

    /**
     * @return the bytes for a macro text, or null for a text NEC projectors do not know
     */
    static byte[] getCommand(TheatreDevice device, String macroName) {
        String macro = macroName.toLowerCase();
        if (macro.equals("lamp on")) {
            return frame(0x00);
        } else if (macro.equals("lamp off")) {
            return frame(0x01);
        } else if (macro.equals("close dowser")) {
            return frame(0x16);
        } else if (macro.equals("open dowser")) {
            return frame(0x17);
        } else if (macro.startsWith("input switch ")) {
            return frame(0x03, 0x01, Integer.parseInt(macro.substring(13).trim()));
        } else if (macro.startsWith("send ")) {
            String data = device.convertHexToString(macroName.substring(5));
            return (data == null ? macroName.substring(5) : data).getBytes();
        }
        return null;
    }

    private static byte[] frame(int command, int... data) {
        byte[] bytes = new byte[6 + data.length];
        bytes[0] = 0x02;
        bytes[1] = (byte) command;
        bytes[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            bytes[5 + i] = (byte) data[i];
        }
        int sum = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            sum += bytes[i];
        }
        bytes[bytes.length - 1] = (byte) sum;
        return bytes;
    }

    public synchronized boolean send(byte[] dataBytes) {
        if (!ensureConnection()) {
            System.out.println("Could not connect");
            return false;
        }
        try {
            out.write(dataBytes);
            return true;
        } catch (IOException ex) {
            ExceptionHandler.logException(0, ex);
            disconnect();
            return false;
        }
    }
}
