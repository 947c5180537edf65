/*
 * Polls a bitmask of channel states every 10 ms on a daemon thread and hands each listener an
 * IoEvent with the states and a mask of changed bits. The first report has mask 0, and later ones
 * come only when the states differ. Subclasses choose the source by overriding readStates.
 */
package com.lanlarex.janoslib.iolog;

import com.dallelor.system.IoEvent;
import com.dallelor.system.JANOS;

import java.util.Vector;

/**
 * Reports the changes of the digital inputs as IoEvents: first the states as found at start (no channel
 * changed), then each change.
 */
public class DigitalInputsIoLogMonitor {

    private static final int INTERVAL = 10; // ms between looks at the channels

    private final Vector<IoLogListener> _listeners = new Vector<>();

    public void addIoLogEventListener(IoLogListener listener) {
        _listeners.add(listener);
    }

    protected int readStates() {
        return JANOS.getInputStates();
    }

    public void start() {
        Thread thread = new Thread(() -> {
            int states = readStates();
            report(states, 0);
            while (true) {
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException ex) {
                    return;
                }
                int now = readStates();
                if (now != states) {
                    // XOR sets each changed bit, e.g. 0b0101 to 0b0110 gives mask 0b0011.
                    report(now, now ^ states);
                    states = now;
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    private void report(int states, int mask) {
        IoEvent ioEvent = new IoEvent();
        ioEvent.states = states;
        ioEvent.mask = mask;
        // Each report holds one event, so onIoEventsProcessed follows each onIoEvent directly.
        for (IoLogListener listener : _listeners) {
            listener.onIoEvent(ioEvent);
            listener.onIoEventsProcessed();
        }
    }
}
