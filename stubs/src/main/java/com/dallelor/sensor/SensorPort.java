/*
 * Stand-in for the device runtime (JANOS): the 1-Wire bus port. The modules on the bus and their memory are the
 * registry keys StandIn/OneWire/<16 hex digit address> = <memory in hex>; the read memory command (F0, address
 * low, address high, fill bytes) answers from that memory.
 */
package com.dallelor.sensor;

import com.dallelor.system.JANOS;

import java.io.IOException;

public class SensorPort {

	private long _selected;

	public static byte[] readDeviceBlock(long address) throws IOException {
		return JANOS.readDeviceBlock(address);
	}

	public void open() {
	}

	public void select(long address) {
		_selected = address;
	}

	public void data(byte[] buffer, int offset, int length) throws IOException {
		if ((buffer[offset] & 0xFF) != 0xF0) {
			throw new IOException("the stand-in's 1-Wire modules answer only the read memory command");
		}
		byte[] memory = JANOS.readDeviceBlock(_selected);
		int start = (buffer[offset + 1] & 0xFF) | (buffer[offset + 2] & 0xFF) << 8;
		for (int i = 3; i < length; i++) {
			buffer[offset + i] = start + i - 3 < memory.length ? memory[start + i - 3] : (byte) 0xFF;
		}
	}

	public void close() {
	}
}
