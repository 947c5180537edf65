package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.logger.FileLogger;

import java.io.IOException;

public class DolbyCP850Serial extends TheatreSerialDevice {

    private static final String MUTE = "cp850.sys.mute ";
    private static final String INPUT_MODE = "cp850.sys.input_mode ";
    private static final String FADER_LEVEL = "cp850.sys.fader ";

    public DolbyCP850Serial(String label) {
        super(label);
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public synchronized boolean macroExecute(String param) {
        System.out.println("CP850 macro: " + param);

        if (param.toLowerCase().startsWith("fader level")) {
            try {
                String value = param.substring(12);
                param = FADER_LEVEL + value + "\r";
                if (send(param.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Fader Level");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            }
        } else if (param.toLowerCase().startsWith("input mode")) {
            try {
                String value = param.substring(11);
                param = INPUT_MODE + value + "\r";
                if (send(param.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Input Mode");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Input Mode");
            }
        } else if (param.toLowerCase().startsWith("set mute")) {
            try {
                String value = param.substring(9);
                param = MUTE + value + "\r";
                if (send(param.getBytes()))
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Mute");
                else
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            }
        } else if (param.toLowerCase().startsWith("send")) {
           return send(param.substring(5).getBytes());
        }

        return true;
    }

    public boolean send(byte[] bytes) {
        if (serial == null) {
            if (!ensureConnection()) {
                return false;
            }
        }

        try {
            if (out != null) out.write(bytes);
        } catch (IOException ex1) {
            FileLogger.error(ex1);
            return false;
        }

        return true;
    }
}
