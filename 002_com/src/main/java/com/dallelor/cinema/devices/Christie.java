/*
 * Controls a projector with short parenthesised text commands written to the inherited socket
 * connection, with a default port of 5000. macroExecute maps four fixed names to preset commands,
 * passes hex or literal text through for send names, and hands the bytes to send. send writes them
 * with no terminator and reads no reply, so success means only that the write went through.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Christie extends TheatreEthernetDevice{
    private static final byte LOGIN_BYTES[] = "(UID \"\" \"\")".getBytes();
    /**
     * Open dowser sends SHU 0 and close sends SHU 1, while lamp on and off send PWR 1 and PWR 0.
     */
    private static final byte OPEN_DOWSER_BYTES[] = "(SHU 0)".getBytes();
    private static final byte CLOSE_DOWSER_BYTES[] = "(SHU 1)".getBytes();
    private static final byte LAMP_OFF_BYTES[] = "(PWR 0)".getBytes();
    private static final byte LAMP_ON_BYTES[] = "(PWR 1)".getBytes();
    
    
    public Christie(String name) {
        super(name);
        port = "5000";
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public synchronized boolean macroExecute(String macroName) {
        System.out.println("Christie macro: " + macroName);
        if(macroName.toLowerCase().equals("close dowser")){
            try{
                if(send(CLOSE_DOWSER_BYTES)){
                    FileLogger.info(Config.DEVICES_LOG, name + " Closing Dowser");
                }
                else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Error Closing Dowser");
                    return false;
                }
            }
            catch(Exception ex){
                FileLogger.info(Config.DEVICES_LOG, name + " Error Closing Dowser");
                return false;
            }
        }
        else if(macroName.toLowerCase().equals("open dowser")){
            try{
                if(send(OPEN_DOWSER_BYTES)){
                    FileLogger.info(Config.DEVICES_LOG, name + " Opening Dowser");
                }
                else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Error Opening Dowser");
                    return false;
                }
            }
            catch(Exception ex){
                FileLogger.info(Config.DEVICES_LOG, name + " Error Opening Dowser");
                return false;
            }
        }
        else if(macroName.toLowerCase().equals("lamp on")){
            try{
                if(send(LAMP_ON_BYTES)){
                    FileLogger.info(Config.DEVICES_LOG, name + " Turning Lamp On");
                }
                else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Error Turning Lamp On");
                    return false;
                }
            }
            catch(Exception ex){
                FileLogger.error(Config.DEVICES_LOG, name + " Error Turning Lamp On");
                return false;
            }
        }
        else if(macroName.toLowerCase().equals("lamp off")){
            try{
                if(send(LAMP_OFF_BYTES)){
                    FileLogger.info(Config.DEVICES_LOG, name + " Turning Lamp Off");
                }
                else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Error Turning Lamp Off");
                    return false;
                }
            }
            catch(Exception ex){
                FileLogger.error(Config.DEVICES_LOG, name + " Error Turning Lamp Off");
                return false;
            }
        }
        else if(macroName.startsWith("send")){
            // Drops the word send and one separator character; when convertHexToString gives null,
            // the remainder goes out as literal text.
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
            // ISO-8859-1 gives one byte per character, so exactly dataLen bytes are copied; a
            // three-character remainder becomes a three-byte command.
            ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);
            FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
            return send(dataBytes);
            }
            
        }
        
        return true;
    }

    /**
     * Writes through the inherited bos buffer so that the same bytes can be resent after an
     * IOException. In that case it disconnects, reconnects once and rewrites, and it returns false
     * and disconnects if reconnecting fails or the second write throws. A failed first connection
     * returns false without writing.
     */
    public synchronized boolean send(byte[] dataBytes) {
        if (ensureConnection()) {
            try {
                if(dataBytes == null){
                    System.out.println(name + " databytes null");
                }
                // Clearing bos first keeps bytes left over from an earlier command out of both
                // this write and the retry.
                bos.reset();
                bos.write(dataBytes);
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
                        disconnect();
                        return false;
                    }
                    
                } catch (IOException ex2) {
                    ExceptionHandler.logException(0, ex2);
                    disconnect();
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
