package com.lanlarex.janoslib.iolog;

import com.dallelor.system.IoEvent;

public interface IoLogListener {

    /** A change of the monitored channels. */
    void onIoEvent(IoEvent ioEvent);

    /** The changes seen in one look are all reported. */
    void onIoEventsProcessed();
}
