/*
 * With the first listener, sets up one notifier on both a digital inputs and a digital outputs
 * IoLog monitor. The notifier relays each IoEvent to every listener, wrapped in an EventObject.
 */
package com.dallelor.janoslib.internalio;

import com.dallelor.system.IoEvent;
import com.lanlarex.janoslib.iolog.DigitalInputsIoLogMonitor;
import com.lanlarex.janoslib.iolog.DigitalOutputsIoLogMonitor;
import com.lanlarex.janoslib.iolog.IoLogListener;

import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of each change of the internal inputs and outputs. A listener that fails does not keep
 * the others from hearing.
 */
public class IOMonitor {

	/**
	 * Copy-on-write lets the notifier loop over the listeners while another thread adds one.
	 */
	private static final CopyOnWriteArrayList<IOChangedListener> LISTENERS = new CopyOnWriteArrayList<>();

	public static synchronized void addListener(IOChangedListener listener) {
		// Only the first add starts the monitors. Because the method is synchronized, two first
		// calls cannot both start them.
		if (LISTENERS.isEmpty()) {
			IoLogListener notifier = new IoLogListener() {
				@Override
				public void onIoEvent(IoEvent ioEvent) {
					for (IOChangedListener each : LISTENERS) {
						try {
							each.ioChanged(new EventObject(ioEvent));
						} catch (RuntimeException ex) {
							ex.printStackTrace();
						}
					}
				}

				@Override
				public void onIoEventsProcessed() {
				}
			};
			DigitalInputsIoLogMonitor inputs = new DigitalInputsIoLogMonitor();
			DigitalInputsIoLogMonitor outputs = new DigitalOutputsIoLogMonitor();
			inputs.addIoLogEventListener(notifier);
			outputs.addIoLogEventListener(notifier);
			inputs.start();
			outputs.start();
		}
		LISTENERS.add(listener);
	}
}
