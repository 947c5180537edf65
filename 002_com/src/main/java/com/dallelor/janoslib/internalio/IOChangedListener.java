package com.dallelor.janoslib.internalio;

import java.util.EventObject;

public interface IOChangedListener {

	/**
	 * @param event its source is the IoEvent of the change
	 */
	void ioChanged(EventObject event);
}
