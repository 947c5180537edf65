/*
 * Callback notified with a channel's type, id, state and input and output masks.
 */
package com.dallelor.cinema.Monitor;

import java.util.EventListener;

public interface IOStateListener extends EventListener {
	public void ioStateChange(int channel_type, byte channel, byte channelState, long inputMask, long outputMask);
}
