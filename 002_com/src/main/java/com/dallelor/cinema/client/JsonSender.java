package com.dallelor.cinema.client;

import com.dallelor.janoslib.system.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
    
    /**
     * Synchronized, so two threads cannot mix their frames in the shared buffer.
     */
    public synchronized void send(Json json) throws IOException {
        try {
            _baos.reset();
            /*
             * All messages are sent over the socket connection as Json
             *
             * |--length short--|--json string data--|
             * First the length of the json message's UTF-8 bytes is written
             * as short (= 2 bytes), and followed immediately by those bytes.
             */
            byte[] jsonBytes = json.toString().getBytes(StandardCharsets.UTF_8);
            // Length counts UTF-8 bytes, not characters. For example, "{}" is sent as 00 02 7B 7D.
            _dos.writeShort(jsonBytes.length);
            _dos.write(jsonBytes);
            
            if (_outStream != null) {
                // Length and body go out in a single write.
                _outStream.write(_baos.toByteArray());
                _outStream.flush();
            }
        } catch (IOException ex) {
            // Failures are only logged, so callers never see this exception.
            ExceptionHandler.logException(0, ex);
        }
    }
    
    
    void close() throws IOException {
        _outStream.close();
    }
    
}
