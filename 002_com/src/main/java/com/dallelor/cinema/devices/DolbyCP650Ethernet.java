/*
 * Sends plain-text key=value commands over the inherited socket connection, with a default port of
 * 61412, each line ending in CR LF. macroExecute rewrites a spaced name such as fader level 70
 * into the key form and passes it to send. send appends the terminator, writes the line, and
 * retries once after reconnecting on a write error. No reply is read.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DolbyCP650Ethernet extends TheatreEthernetDevice{
    /**
     * send appends this to every payload, including raw payloads from send names.
     */
    private static final byte[] TERMINATION_BYTES = "\r\n".getBytes();
    private static final String FADER_LEVEL = "fader_level=";
    private static final String FADER_SETTING = "fader_setting=";
    private static final String FORMAT_BUTTON = "format_button=";
    private static final String MUTE = "mute=";

    
    public DolbyCP650Ethernet(String name) {
        super(name);
        port = "61412";
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public synchronized boolean macroExecute(String macroName) {
        System.out.println("CP650 macro: " + macroName);
 
        if(macroName.toLowerCase().startsWith("fader level")){
            try{
                macroName = FADER_LEVEL + macroName.substring(12);
                if(send(macroName.getBytes())){
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Fader Level");
                }
                else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Error Setting Fader Level");
                }
            }
            catch(Exception ex){
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Fader Level");
            }
        }
        else if(macroName.toLowerCase().startsWith("fader setting")){
            try{
                // fader setting plus its space is 14 characters, the same skip as format button
                // below, while set mute plus its space skips 9.
                macroName = FADER_SETTING + macroName.substring(14);
                if(send(macroName.getBytes())){
                    FileLogger.info(Config.DEVICES_LOG, name + " Adjusting Fader Setting");
                }
                else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Error Adjusting Fader Setting");
                }
            }
            catch(Exception ex){
                FileLogger.error(Config.DEVICES_LOG, name + " Error Adjusting Fader Setting");
            }
        }
        else if(macroName.toLowerCase().startsWith("format button")){
            try{
                macroName = FORMAT_BUTTON + macroName.substring(14);
                if(send(macroName.getBytes())){
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Format Button");
                }
                else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Error Setting  Format Button");
                }
            }
            catch(Exception ex){
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting  Format Button");
            }
        }
        else if(macroName.toLowerCase().startsWith("set mute")){
            try{
                macroName = MUTE + macroName.substring(9);
                if(send(macroName.getBytes())){
                    FileLogger.info(Config.DEVICES_LOG, name + " Setting Mute");
                }
                else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Error Setting Mute");
                }
            }
            catch(Exception ex){
                FileLogger.error(Config.DEVICES_LOG, name + " Error Setting Mute");
            }
        }
        else if(macroName.toLowerCase().startsWith("send")){
            // Drops send and one separator; the remainder, or its convertHexToString result, is
            // copied one byte per character via ISO-8859-1.
            String send = macroName.substring(5);
            String data = null;
            String converted = convertHexToString(send);
            if(converted == null){
                data = send;
            }
            else {
                data = converted;
            }
            
            if(data == null){
                FileLogger.info(Config.DEVICES_LOG, name + " Send aborted: null string");
                return false;
            }
            else {
            int dataLen = data.length();
            byte[] dataBytes = new byte[dataLen];
            ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);
            FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
            // The result of send is ignored here, so this branch returns true even when the write
            // fails.
            send(dataBytes);
            }
            
        }
        return true;
    }

    /**
     * Returns true once the line is written. On an IOException it disconnects, reconnects once and
     * rewrites the buffered bytes, returning false if that fails. bos holds the payload plus its
     * terminator, so the retry sends the complete line.
     */
    public synchronized boolean send(byte[] dataBytes) {
        if (ensureConnection()) {
            try {
                if(dataBytes == null){
                    System.out.println(name + " databytes null");
                }
                // Resetting first leaves only this payload and its terminator in the shared buffer
                // that the retry resends.
                bos.reset();
                bos.write(dataBytes);
                bos.write(TERMINATION_BYTES);
                out.write(bos.toByteArray());
                return true;
            } catch (IOException ex) {
                ExceptionHandler.logException(0, ex);
                try {
                    disconnect();
                    if(ensureConnection()){
                    out.write(bos.toByteArray());
                    return true;
                    }
                    else {
                        return false;
                    }
                    
                } catch (IOException ex2) {
                    ExceptionHandler.logException(0, ex2);
                    return false;
                }
            }
        }
        else{
            System.out.println("Could not connect");
        }
        return false;
    }
    
}
