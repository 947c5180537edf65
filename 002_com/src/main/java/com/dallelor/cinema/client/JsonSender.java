package com.dallelor.cinema.client;

import com.dallelor.janoslib.system.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Json;

public class JsonSender {
    
    private final Socket _socket;
    private final OutputStream _outStream;
    
    private final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
    private final DataOutputStream _dos = new DataOutputStream(_baos);
    
    public JsonSender(Socket socket) throws IOException {
        _socket = socket;
        _outStream = _socket.getOutputStream();
    }
    
    public synchronized void send(Json json) throws IOException {
        try {
            _baos.reset();
            /*
             * All messages are sent over the socket connection as Json
             *
             * |--length short--|--json string data--|
             * First the json message string length is written as short
             * (= 2 bytes), and followed immediately by the json string.
             */
            String jsonString = json.toString();
            _dos.writeShort(jsonString.length());
            _dos.writeBytes(jsonString);
            
            if (_outStream != null) {
                _outStream.write(_baos.toByteArray());
                _outStream.flush();
            }
        } catch (IOException ex) {
            ExceptionHandler.logException(0, ex);
        }
    }
    
    
    void close() throws IOException {
        _outStream.close();
    }
    
}
