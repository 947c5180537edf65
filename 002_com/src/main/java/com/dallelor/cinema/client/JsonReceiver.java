/*
 * Reads length-prefixed JSON messages from a socket: getJson takes a two-byte length, then reads
 * exactly that many UTF-8 bytes and parses them as Json.
 */
package com.dallelor.cinema.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Json;

public class JsonReceiver {
    
    private final Socket _socket;
    private final DataInputStream _din;
    private byte[] _inBuffer = new byte[1024];
    
    
    public JsonReceiver(Socket socket) throws IOException {
        _socket = socket;
        _din = new DataInputStream(_socket.getInputStream());
    }
    
    public Json getJson() throws IOException {
        int len = _din.readShort();
        // The buffer is reused across calls and only grows, so a 2000-byte message replaces the
        // 1024-byte buffer for every later read.
        if (_inBuffer.length < len) {_inBuffer = new byte[len];}
        _din.readFully(_inBuffer, 0, len);
        
        return new Json(new String(_inBuffer, 0, len, StandardCharsets.UTF_8));
    }
    
    void close() throws IOException {_din.close();}
    
    
}
