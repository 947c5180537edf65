package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;

import java.io.IOException;

/**
 * A QSC DCP 300 cinema processor on the network. Each command goes as its length (two bytes, most significant
 * first) followed by the command text: the macro texts active audio preset, active control preset, master gain,
 * master mute and master amp power on become their words joined by '_', a space and the value
 * (active_audio_preset 3). send &lt;text|HEX ...&gt; sends the text, framed the same way.
 */
public class QSCDCP300Ethernet extends TheatreEthernetDevice {

    private static final String[] COMMANDS = { "active audio preset", "active control preset", "master gain",
            "master mute", "master amp power on" };

    public QSCDCP300Ethernet(String name) {
        super(name);
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public synchronized boolean macroExecute(String macroName) {
        System.out.println("QSC DCP300 macro: " + macroName);
        String macro = macroName.toLowerCase();
        String command = null;
        for (String each : COMMANDS) {
            if (macro.startsWith(each + " ")) {
                command = each.replace(' ', '_') + macroName.substring(each.length());
            }
        }
        if (macro.startsWith("send ")) {
            command = convertHexToString(macroName.substring(5));
            command = command == null ? macroName.substring(5) : command;
        }
        if (command == null) {
            FileLogger.error(Config.DEVICES_LOG, name + " Unknown Macro - " + macroName);
            return false;
        }
        FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);

        byte[] text = command.getBytes();
        byte[] frame = new byte[2 + text.length];
        frame[0] = (byte) (text.length >> 8);
        frame[1] = (byte) text.length;
        System.arraycopy(text, 0, frame, 2, text.length);
        if (!ensureConnection()) {
            return false;
        }
        try {
            out.write(frame);
            return true;
        } catch (IOException ex) {
            ExceptionHandler.logException(0, ex);
            disconnect();
            return false;
        }
    }
}
