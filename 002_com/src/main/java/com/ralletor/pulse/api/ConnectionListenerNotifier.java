/*
 * Fans connection lifecycle events out to listeners kept in a copy-on-write list, so listeners can
 * be added while a notification loop is iterating. Each notify method calls the matching listener
 * method on every registered listener, in registration order. All but the closed notification run
 * on the caller's thread. The notify methods are package-private, so only code in this package can
 * fire events.
 */
package com.ralletor.pulse.api;

import com.dallelor.janoslib.net.BytesReceivedEvent;

import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionListenerNotifier {
    private final CopyOnWriteArrayList<PulseApiConnectionListener> _connecitonListeners = new CopyOnWriteArrayList<PulseApiConnectionListener>();
    public ConnectionListenerNotifier(){}

    public void addConnectionListener(PulseApiConnectionListener listener) {
        _connecitonListeners.add(listener);
    }

    void notifyConnectionAttempt(EventObject eventObject) {
        for (PulseApiConnectionListener listener : _connecitonListeners) {
            listener.connectionAttempt(eventObject);
        }
    }
    void notifyAuthenticationReceived(AuthenticationReceivedEvent authenticationReceivedEvent) {
        for (PulseApiConnectionListener listener : _connecitonListeners) {
            listener.authenticationReceived(authenticationReceivedEvent);
        }
    }
    void notifyBytesReceived(BytesReceivedEvent bytesReceivedEvent) {
        for (PulseApiConnectionListener listener : _connecitonListeners) {
            listener.bytesReceived(bytesReceivedEvent);
        }
    }
    void notifyConnectionEstablished(EventObject eventObject) {
        for (PulseApiConnectionListener listener : _connecitonListeners) {
            listener.connectionEstablished(eventObject);
        }
    }
    /**
     * Closed notifications run on a new thread, so the caller, which may be the socket reader
     * thread in close(), returns without waiting on listeners.
     */
    void notifyConnectionClosed(final EventObject eventObject) {
        new Thread(new Runnable(){
             public void run() {
                 for (PulseApiConnectionListener listener : _connecitonListeners) {
                        listener.connectionClosed(eventObject);
                }
             }
        }).start();
    }
}
