/*
 * Keeps one TCP client connection, writes JSON-RPC commands to it as raw text and pairs each reply
 * with its request by "id". connect() opens the socket and starts run() as the reader thread,
 * which only appends received text to the JsonStream. A daemon processor thread started in the
 * constructor takes whole JSON objects from that stream, stores replies to sent ids, wakes any
 * waiting request(), and hands every object to listeners on its own thread. setHost must be called
 * before connect(), and send() or request() throw NotConnectedException until a connection exists.
 */
package com.ralletor.pulse.api;

import com.ralletor.pulse.json.JsonStream;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.net.BytesReceivedEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Json;

/**
 * Encapsulates a connection to Pulse [Simulator]
 */
public class PulseApiConnection implements Runnable {
    private static final Logger LOG = FileLog.getHalfBackupLog(new LogOptions("/barco_pulseApi_protocol.log"));
    private static final Logger ERROR_LOG = FileLog.getHalfBackupLog(new LogOptions("/barco_pulseApi_error.log"));
    private Socket _client = null;
    private String _host = null;
    /**
     * Default port, used unless setPort is called before connect().
     */
    private int _port = 43731;
    /**
     * Holds "host:port" from the start of connect(), then the remote and local ports once the
     * socket is open; it stays null until connect() is called.
     */
    private String _connectionInfomationString = null;
    /**
     * Also serves as the lock in send(), so concurrent sends cannot interleave their bytes on the
     * socket.
     */
    private final ByteArrayOutputStream _baosOut = new ByteArrayOutputStream();
    private final DataOutputStream _dataOut = new DataOutputStream(_baosOut);
    private DataInputStream _dataIn = null;
    private Thread _thread = null;

    private final ConnectionListenerNotifier _connectionListenerNotifier = new ConnectionListenerNotifier();
    private final JsonStream _jsonStream = new JsonStream();


    /**
     * The processor stores a reply only when its id is recorded here.
     */
    private final Hashtable<Integer, JsonRpcCommand> _commandsSentById = new Hashtable<Integer, JsonRpcCommand>();

    private final Hashtable<Integer, Json> _responsesById = new Hashtable<Integer, Json>();
    private Hashtable<Integer, Object> _responseLocksById = new Hashtable<Integer, Object>();
    /**
     * Shared fallback lock for replies whose id has no lock of its own, for example commands
     * written with send() rather than request().
     */
    private Object _responseLock = new Object();


    public PulseApiConnection() {
        Thread thd = new Thread(new Runnable() {
            public void run() {
                // message process loop
                while (true) {
                    try {
                        while (true) {
                            final Json json = _jsonStream.getNextJson();
                            // A null result means no complete object is available yet; the loop
                            // just asks again.
                            if (null != json) {

                                LOG.info(String.format("  --> %s", json.toString()));

                                // Messages without an "id" skip reply matching and only reach
                                // listeners.
                                if (json.containsKey("id")) {
                                    // notify the lock, if there is one waiting for this id
                                    int id = json.getInt("id");
                                    Object responseLock = _responseLock;

                                    // The lock is removed when it is used, so a second reply with
                                    // the same id falls back to the shared lock.
                                    if (_responseLocksById.containsKey(id)) {
                                        responseLock = _responseLocksById.remove(id);
                                    }

                                    // request() holds this lock from before sending until wait()
                                    // releases it, so the put and notifyAll cannot happen before
                                    // the requester is waiting.
                                    synchronized (responseLock) {
                                        if (_commandsSentById.containsKey(id)) {
                                            _responsesById.put(id, json);
                                            responseLock.notifyAll();
                                        }
                                    }
                                }

                                // Each message goes to listeners on a new thread, so slow
                                // listeners do not stall matching; delivery order across messages
                                // is therefore not fixed.
                                new Thread(new Runnable() {
                                    public void run() {
                                        final String jsonString = json.toString();
                                        _connectionListenerNotifier.notifyBytesReceived(new BytesReceivedEvent(PulseApiConnection.this, jsonString.getBytes(), 0, jsonString.length()));
                                    }
                                }).start();

                            }
                        }
                    } catch (Exception ex) {
                        // Any exception is logged and the outer loop starts over, so the processor
                        // thread keeps running.
                        ERROR_LOG.error(ex);
                    }

                }


            }
        });
        thd.setName(PulseApiConnection.class.getName() + "-processor");
        // Daemon, so this thread does not keep the JVM alive.
        thd.setDaemon(true);
        thd.start();
    }

    /**
     * Setters return this for chaining, as in setHost(h).setPort(p).connect().
     */
    public PulseApiConnection setHost(String host) {
        _host = host;
        return this;
    }

    public PulseApiConnection setPort(int port) {
        _port = port;
        return this;
    }

    public String getConnectionInfo() {
        return _connectionInfomationString;
    }


    /**
     * add a listener to this connection
     *
     * @param listener
     */
    public void addConnectionListener(PulseApiConnectionListener listener) {
        _connectionListenerNotifier.addConnectionListener(listener);
    }

    /**
     * True from the moment connect() opens the socket until close() clears _client.
     */
    public boolean isConnected() {
        return null != _client;
    }

    /**
     * Connect synchronously
     *
     * @throws UnableToConnectException
     */
    public synchronized void connect() throws Throwable {
        try {
            if (null == _client) {
                if (null == _host) {
                    throw new RuntimeException("Host is not yet set");
                }

                _connectionInfomationString = String.format("%s:%d", _host, _port);

                LOG.info(String.format("connect to %s:%d", _host, _port));
                _connectionListenerNotifier.notifyConnectionAttempt(new EventObject(this));

                _client = new Socket(_host, _port);

                // For example "host:43731 using local 51234", with the local port chosen by the
                // system.
                _connectionInfomationString = String.format("%s:%d using local %d", _host, _client.getPort(), _client.getLocalPort());

                LOG.info(String.format("connected to %s", _connectionInfomationString));

                _dataIn = new DataInputStream(_client.getInputStream());

                // start the processing thread
                _thread = new Thread(this);
                _thread.setName(this.getClass().getName());
                _thread.setDaemon(true);
                _thread.start();


                // Established is fired only once the reader thread is running.
                _connectionListenerNotifier.notifyConnectionEstablished(new EventObject(this));
            }
        } catch (Exception ex) {
            close();
            throw new UnableToConnectException(_host, _port).initCause(ex);
        }

    }


    /**
     * Non-graceful close
     */
    public void close() {
        close(false);
    }

    /**
     * Closing the socket makes a blocked read in run() fail, and run() then calls close() again;
     * that second call does nothing because _client is already null. _client is cleared in finally
     * even if closing throws, so isConnected() turns false either way.
     */
    public void close(boolean graceful) {
        try {
            if (null != _client) {
                LOG.info(String.format("closing connection to %s", _connectionInfomationString));
                _client.close();
                _connectionListenerNotifier.notifyConnectionClosed(new EventObject(this));
            }
        } catch (IOException ex) {
            ERROR_LOG.error("error closing socket", ex);
        } finally {
            _client = null;
        }
    }

    public void run() {
        // just read the bytes in to buffer and let the message processor do
        // the rest
        byte[] buffer = new byte[1024];
        int bytesRead = -1;

        try {
            while (null != _client) {


                bytesRead = _dataIn.read(buffer);
                // End of stream is turned into an exception, so the outer catch closes the
                // connection.
                if (-1 == bytesRead) {
                    throw new IOException();
                }


                try {
                    String asciiData = new String(buffer, 0, bytesRead);
                    LOG.info(String.format("<-- %d bytes: %s", bytesRead, asciiData));
                    // Chunks are appended as read; the JsonStream reassembles objects that are
                    // split across reads.
                    _jsonStream.append(asciiData);


                } catch (Exception ex) {
                    // A failing chunk is logged and reading continues with the next one.
                    LOG.error("error processing read bytes", ex);
                }
            }
        } catch (Exception ex) {
            close();
            ERROR_LOG.error("error in run()", ex);
        }

    }


    public void send(JsonRpcCommand jsonRpcCommand) {
        if (null == _client) {
            throw new NotConnectedException();
        }

        final String jsonString = jsonRpcCommand.toString();

        // The id is recorded before writing, so a fast reply is already recognised by the
        // processor.
        _commandsSentById.put(jsonRpcCommand.getId(), jsonRpcCommand);

        try {
            synchronized (_baosOut) {
                _baosOut.reset();

                // Write string without modification
                _dataOut.write(jsonString.getBytes());

                byte[] outBytes = _baosOut.toByteArray();
                LOG.info(String.format("<--   %s", jsonString));
                _client.getOutputStream().write(outBytes);
                _client.getOutputStream().flush();
            }

        } catch (Exception ex) {
            ERROR_LOG.error(String.format("error sending: %s", jsonString), ex);
            // A write failure is logged and closes the connection instead of being thrown to the
            // caller.
            close(false);
        }


    }


    /**
     * Send an rpc, and wait for and return it's response
     *
     * @param jsonRpcCommand
     * @return
     */
    public Json request(JsonRpcCommand jsonRpcCommand) {
        // the lock is registered and held before sending, so the response
        // cannot be notified before lock.wait(), which would cause an infinite wait
        Object responseLock = new Object();
        // Ids must be unique among pending requests, because both locks and replies are keyed only
        // by id.
        _responseLocksById.put(jsonRpcCommand.getId(), responseLock);

        LOG.info("wait for lock: " + jsonRpcCommand);
        synchronized (responseLock) {
            LOG.info("acquired lock: " + jsonRpcCommand);
            send(jsonRpcCommand);
            try {
                responseLock.wait(5000); // a reply that never comes ends the wait
            } catch (InterruptedException ex) {
                // An interrupt is logged and then treated like a timeout.
                ERROR_LOG.error(String.format("error blocking on sending %s", jsonRpcCommand.getJson().toString()), ex);
            }
            return _responsesById.remove(jsonRpcCommand.getId()); // null when no reply came in time
        }
    }



}
