package com.dallelor.cinema.Monitor;

import com.lanlarex.janoslib.iolog.DigitalInputsIoLogMonitor;
import com.lanlarex.janoslib.iolog.DigitalOutputsIoLogMonitor;
import com.lanlarex.janoslib.iolog.IoLogListener;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.IoEvent;

import java.util.Vector;

/**
 * Routes digital input and output log events to listeners registered per channel. Channels are
 * numbered from 1 and stored at index channel - 1.
 */
public class IOStateMonitor {
	public static final int INPUT = 0;
	public static final int OUTPUT = 1;
	public long inputStateMask = 0;
	public long outputStateMask = 0;
	protected Vector[] inputListeners = null;
	protected Vector[] outputListeners = null;
	private final DigitalInputsIoLogMonitor _digitalInputsIoLogMonitor = new DigitalInputsIoLogMonitor();
	private final DigitalOutputsIoLogMonitor _digitalOutputsIoLogMonitor = new DigitalOutputsIoLogMonitor();

	public IOStateMonitor() {
			_digitalInputsIoLogMonitor.addIoLogEventListener(new IoLogListener() {

				@Override
				public void onIoEvent(IoEvent ioEvent) {
					// The mask is stored before dispatch so listeners receive the current states
					// in both masks.
					inputStateMask = ioEvent.states;
					try {
						for (int i = 0; i < UnitConfig.getInputCount(); i++) {
							int channel = i + 1;
							if (inputListeners[i] != null) {
								int channelMask = 1 << i;
								// ioEvent.mask flags the channels this event covers, and only
								// those fire. For example, mask 0b101 notifies channels 1 and 3.
								if ((ioEvent.mask & channelMask) != 0) {
									// The state is bit i of the stored mask. For example, states
									// 0b100 gives state 1 for channel 3 (i = 2).
									fireWatcherEvent(inputListeners[i], INPUT, (byte) channel,
											(byte) ((inputStateMask >> i) & 1),
											inputStateMask, outputStateMask);
								}
							}
						}
					} catch (Exception ex) {
						// An exception here ends dispatch for the remaining channels of this
						// event.
						ex.printStackTrace();
					}
				}

				@Override
				public void onIoEventsProcessed() {
				}
			});
		
			_digitalOutputsIoLogMonitor.addIoLogEventListener(new IoLogListener() {

				@Override
				public void onIoEvent(IoEvent ioEvent) {
					outputStateMask = ioEvent.states;
					try {
						// Outputs are fixed at 16 channels, matching the array size and range
						// check in addStateListener.
						for (int i = 0; i < 16; i++) {
							int channel = i + 1;
							if (outputListeners[i] != null) {
								int channelMask = 1 << i;
								if ((ioEvent.mask & channelMask) != 0) {
									fireWatcherEvent(outputListeners[i], OUTPUT, (byte) channel,
											(byte) ((outputStateMask >> i) & 1),
											inputStateMask, outputStateMask);
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onIoEventsProcessed() {
				}
			});
	}

	/**
	 * 
	 * @param l the listener to remove
	 * @param io IOStateMonitor.INPUT or IOStateMonitor.OUTPUT
	 * @param channel channel number, starting at 1
	 */
	public void removeStateListener(IOStateListener l, int io, int channel) {
		// Converts the 1-based channel to an array index.
		channel--;
		// if this is an input
		if (io == INPUT) {
			// if the number of the channel is valid
			if (channel < inputListeners.length) {
				// if there is a listener
				if ((inputListeners[channel] != null) && (inputListeners[channel].contains(l))) {
					// remove it
					inputListeners[channel].removeElement(l);
				}
			}
		}
		// if this is an output
		if (io == OUTPUT) {
			if (channel < outputListeners.length) {
				if ((outputListeners[channel] != null) && (outputListeners[channel].contains(l))) {
					outputListeners[channel].removeElement(l);
				}
			}

		}
	}

	/**
	 * 
	 * @param l the listener to add
	 * @param io IOStateMonitor.INPUT or IOStateMonitor.OUTPUT
	 * @param channel channel number, starting at 1
	 */
	public void addStateListener(IOStateListener l, int io, int channel) {
		try {
			// if the type of channel is input
			if (io == INPUT) {
				// make sure that the channel is valid, throw exception if not
				if (channel > UnitConfig.getInputCount()) {
					throw new IllegalArgumentException("Channel Out of Range");
				}
				if (inputListeners == null) {
					inputListeners = new Vector[UnitConfig.getInputCount()];
				}
				// Each channel's Vector is created only when its first listener is added.
				if (inputListeners[channel - 1] == null) {
					inputListeners[channel - 1] = new Vector();
				}
				// Adding the same listener twice has no effect, so it is notified once per change.
				if (!inputListeners[channel - 1].contains(l)) {
					inputListeners[channel - 1].addElement(l);
				}
			} // if the type of channel is output
			else if (io == OUTPUT) {
				// make sure that the channel is valid, throw exception if not
				if (channel > 16) {
					throw new IllegalArgumentException("Channel Out of Range");
				}
				if (outputListeners == null) {
					outputListeners = new Vector[16];
				}
				if (outputListeners[channel - 1] == null) {
					outputListeners[channel - 1] = new Vector();
				}
				if (!outputListeners[channel - 1].contains(l)) {
					outputListeners[channel - 1].addElement(l);
				}
			}
		} catch (Exception ex) {
			// Range errors are logged here and are not passed back to the caller.
			AppLog.error("error adding an io state monitor", ex);
		}
	}

	public void start() {
		_digitalInputsIoLogMonitor.start();
		_digitalOutputsIoLogMonitor.start();
	}

	/**
	 * This method is used to notify all registered listeners of an event.
	 * Exceptions occurring during notification of a listener are simply caught
	 * and the notification continued.
	 */
	private void fireWatcherEvent(Vector v, int io, byte channel, byte state, long inputMask, long outputMask) {
		channel--;
		int size = v.size();
		for (int i = 0; i < size; i++) {
			try {
				IOStateListener l = (IOStateListener) v.elementAt(i);
				if (l != null) {
					l.ioStateChange(io, (byte) (channel + 1), state, inputMask, outputMask);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
