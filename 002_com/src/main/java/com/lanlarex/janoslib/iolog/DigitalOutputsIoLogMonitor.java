package com.lanlarex.janoslib.iolog;

import com.dallelor.system.JANOS;

/**
 * Reports the changes of the relay outputs as IoEvents.
 */
public class DigitalOutputsIoLogMonitor extends DigitalInputsIoLogMonitor {

    @Override
    protected int readStates() {
        return JANOS.getOutputStates();
    }
}
