/*
 * Keeps one shared TCP link to an XChange server on port 9100 and exchanges JSON messages with it.
 * A background thread retries the connection every 20 seconds while no socket is open and a host
 * is set; each successful connect starts a reader thread that decodes framed commands and passes
 * JSON to the registered listeners. The reader thread, the connect thread and callers of send
 * share _socket, and any of them sets it to null after a failure, which lets the connect loop open
 * a new one. Values sent as "update" are remembered and replayed when the server asks with
 * GET_COMMANDS.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Json;
import java.util.Vector;

public class XChangeConnection
{
    public static byte[] MACRO_NAMES = "MACRO_NAMES".getBytes();
    /**
     * Written after every outgoing JSON message and, on its own, as the keep-alive on an idle
     * link.
     */
    public static byte[] CR_LF = "\r\n".getBytes();

    private static XChangeConnection INSTANCE;
    private Socket _socket;

    /**
     * Set only by the keep-alive write in the reader thread, not by send, so it measures time
     * since the last keep-alive.
     */
    private long _lastWrite = JANOS.uptimeMillis();
    private String _host;
    /**
     * Maps trimmed keys to trimmed values from "update" sends, so later writes to the same key
     * replace the earlier value.
     */
    private Hashtable _savedCommands = new Hashtable();
    private Vector _listeners = new Vector();

    private XChangeConnection()
    {
    }

    /**
     * The first call creates the instance and starts the connect thread at once; it does nothing
     * until setHost supplies a usable host.
     */
    public static XChangeConnection getInstance()
    {
        if( INSTANCE == null )
        {
            System.out.println("xchange connection");
            INSTANCE = new XChangeConnection();
            INSTANCE.init();
        }

        return INSTANCE;
    }

    /**
     * The connect loop reads this on its next pass, within about 20 seconds; "none" or an empty
     * string keeps it idle.
     */
    public void setHost( String host )
    {
        System.out.println("Set XChange host: " + host);
        _host = host;
    }

    public void addListener( XChangeListener listener )
    {
        _listeners.addElement(listener);
    }

    private void init()
    {
        Thread thd =new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    boolean exceptionShown = false;

                    while( true )
                    {
                        try
                        {
                            // Connects only when no socket is open, so the loop just sleeps while
                            // a reader thread is using the current socket.
                            if( _socket == null && _host != null && !_host.equals("") && !_host.equals("none") )
                            {
                                System.out.println("Connecting to Cinema Manager @ " + _host);

                                _socket = new Socket(_host, 9100);
                                // Re-arms error reporting so the next failure after a good
                                // connection is reported again.
                                exceptionShown = false;

                                FileLogger.info("Connected to XChange server: " + _host);
                                // Returns at once after starting the reader thread, so this loop
                                // keeps running and can reconnect once the reader clears _socket.
                                handleConnection();
                            }
                        }

                        catch( UnknownHostException ex )
                        {
                            ex.printStackTrace();
                            // Listeners and the log hear about a failure only once per run of
                            // consecutive failures, not every 20 seconds.
                            if( !exceptionShown )
                                exceptionThrown(ex);
                            exceptionShown = true;
                        }

                        catch( IOException ex )
                        {
                            ex.printStackTrace();
                            if( !exceptionShown )
                                FileLogger.error("Unable to connect to XChange server: " + _host);

                            exceptionShown = true;
                        }

                        //wait 20 secs between connection attempts
                        try{ Thread.sleep(20000); } catch( InterruptedException ex ) { exceptionThrown(ex); }
                    }
                }

                catch( Exception ex )
                {
                    ex.printStackTrace();
                }
            }
        }, "Establish CM Connection");

        thd.setDaemon(true);
        thd.start();
    }

    /**
     * Starts a daemon thread that owns reading from the current socket until it fails or closes,
     * then closes it and sets _socket to null.
     */
    private void handleConnection()
    {
        Thread thd =new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    System.out.println("Client Connected");

                    // A 10-second read timeout lets the loop wake up on a quiet link so it can
                    // send keep-alives.
                    _socket.setSoTimeout(10000);

                    if( _listeners != null && _listeners.size() > 0 )
                    {
                        for( int i = 0; i < _listeners.size(); i++ )
                            ((XChangeListener)_listeners.elementAt(i)).clientConnected();
                    }

                    DataInputStream dis = null;
                    byte[] bytes = new byte[1024];

                    while( _socket != null )
                    {
                        if( dis == null )
                            dis = new DataInputStream(_socket.getInputStream());

                        try
                        {
                            // Bytes are skipped until the 0x01 frame marker, so the reader can
                            // resynchronise after stray data.
                            int c = dis.readByte();

                            if( c != 0x01 )
                                continue;

                            // Two-byte big-endian signed length; a value of 32768 or more reads as
                            // negative and is treated as the peer closing.
                            int bytesToRead = dis.readShort();

                            if( bytesToRead < 0 )
                                throw new IOException("Client closing connection");

                            // The buffer only grows, so it is reused for all later frames on this
                            // connection.
                            if( bytesToRead > bytes.length )
                                bytes = new byte[bytesToRead];

                            dis.readFully(bytes, 0, bytesToRead);

                            if( bytesToRead < 2 )
                                continue;

                            // Java bytes are signed, so a command length of 128 or more reads as
                            // negative and the frame is dropped.
                            int commandLength = bytes[0];
                            if( commandLength < 0 || commandLength + 2 > bytesToRead )
                                continue;

                            String command = new String(bytes, 1, commandLength);

                            // Layout is [cmdLen][cmd][payLen][payload]; for "json" with a 4-byte
                            // payload, bytesToRead is 10, the payload length sits at index 5, the
                            // payload starts at index 6, and 4+2+4=10 passes the check.
                            int payloadLength = bytes[commandLength + 1];
                            if( payloadLength < 0 || commandLength + 2 + payloadLength > bytesToRead )
                                continue;

                            String payload = new String(bytes, commandLength + 2, payloadLength);

                            System.out.println("Command Recv'd: " + command + " " + payloadLength + " " + payload);

                            // Frames with any other command are only printed and then ignored.
                            if( command.equalsIgnoreCase("json") )
                            {
                                Json json = new Json(payload);
                                String source = (String) json.get("source");
                                String jsonCommand = (String) json.get("command");

                                // A GET_COMMANDS request is answered here and not passed to the
                                // listeners.
                                if( "GET_COMMANDS".equalsIgnoreCase(jsonCommand) )
                                    sendKnownStatuses(source);

                                else if( _listeners != null && _listeners.size() > 0 )
                                {
                                    for( int i = 0; i < _listeners.size(); i++ )
                                        ((XChangeListener)_listeners.elementAt(i)).clientMessageReceived(json);
                                }
                            }
                        }

                        catch( InterruptedIOException ex )
                        {
                            //Made it here due to timeout so write back CR/LF periodically keep connection alive
                            if( (JANOS.uptimeMillis() - _lastWrite) > 10000 )
                            {
                                // If the keep-alive write fails, the socket is closed and cleared,
                                // which ends the while loop and lets the connect thread reconnect.
                                try
                                {
                                    _socket.getOutputStream().write(CR_LF);
                                    _lastWrite = JANOS.uptimeMillis();
                                }

                                catch( Exception ex1 )
                                {
                                    _socket.close();
                                    _socket = null;
                                }
                            }
                        }

                        // Pauses 100 ms between reads, so under steady traffic at most about ten
                        // frames are handled per second.
                        try{ Thread.sleep(100); } catch( Exception e ) { exceptionThrown(e); }
                    }
                }

                catch( EOFException ex )
                {
                    FileLogger.error("XChange server disconnected");
                }

                catch( IOException ex )
                {
                    FileLogger.error("XChange server disconnected: IOException");
                }

                catch( Exception ex )
                {
                    exceptionThrown(ex);
                }

                // Runs after any exit from the read loop, closing the socket if it is still set so
                // the connect loop opens a new one.
                try
                {
                    System.out.println("Client disconnected");

                    if( _socket != null )
                    {
                        _socket.close();
                        _socket = null;
                    }
                }

                catch( Exception ex )
                {
                    exceptionThrown(ex);
                }
            }
        }, "Handle CM Connection");
        thd.setDaemon(true);
        thd.start();
    }


    //sends all saved 'update' values to the requester as 'key=value' pairs separated by ';'
    public void sendKnownStatuses( String requester )
    {
        System.out.println("get known statuses");

        StringBuffer sb = new StringBuffer();

        // Hashtable enumeration order is unspecified, so the order of the pairs can vary between
        // replies.
        Enumeration e = _savedCommands.keys();

        while( e.hasMoreElements() )
        {
            String key = (String) e.nextElement();
            String value = (String) _savedCommands.get(key);

            System.out.println(key + " = " + value);

            if( sb.length() > 0 )
                sb.append(';');

            sb.append(key);
            sb.append('=');
            sb.append(value);
        }

        System.out.println("known statuses: " + sb.toString());

        // Nothing is sent when no updates have been saved; replies use the unit serial number as
        // the source and address the requester as "dest".
        if( sb.length() > 0 )
            send(String.valueOf(UnitConfig.SERIAL_NUMBER), "status", sb.toString(), requester);
    }

    /**
     * Sends with no "dest" field.
     */
    public void send( String source, String command, String value )
    {
        send(source, command, value, null);
    }

    /**
     * Synchronized so that messages from different threads do not interleave on the socket;
     * messages sent while disconnected are dropped.
     */
    public synchronized void send( String source, String command, String value, String destination )
    {
        System.out.println(command + ", " + value);

        if( command.equalsIgnoreCase("update") )
        {
            int equalPos = value.indexOf('=');
            // A value needs text before its '=' to be saved; "volume = 5" stores "volume" with
            // "5", while "=5" or "volume" alone is sent but not saved.
            if( equalPos > 0 )
                _savedCommands.put(value.substring(0, equalPos).trim(), value.substring(equalPos + 1).trim());
        }

        Json json = new Json();

        json.put("source", source);
        json.put("command", command);
        json.put("value", value);

        if( destination != null )
            json.put("dest", destination);

        try
        {
            if( _socket != null )
            {
                _socket.getOutputStream().write(json.toString().getBytes());
                // CR/LF marks the end of each outgoing JSON message.
                _socket.getOutputStream().write(CR_LF);
            }
        }

        catch( IOException ex )
        {
            ex.printStackTrace();

            try
            {
                _socket.close();
            }

            catch( IOException ex1 )
            {
                ex1.printStackTrace();
            }

            // Clearing the socket after a write failure makes the reader loop stop and lets the
            // connect thread open a fresh connection.
            _socket = null;
        }
    }

    /**
     * Passes the exception to each listener in the order they were added.
     */
    private void exceptionThrown( Exception ex )
    {
        if( _listeners != null && _listeners.size() > 0 )
        {
            for( int i = 0; i < _listeners.size(); i++ )
                ((XChangeListener)_listeners.elementAt(i)).exceptionThrown(ex);
        }
    }
}
