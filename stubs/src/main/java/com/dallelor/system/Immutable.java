/*
 * Stand-in for the device runtime (JANOS): a named store of bytes that survives restarts, kept here as the file
 * <name>.immutable in the working directory. Values are big-endian.
 */
package com.dallelor.system;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class Immutable {

	private File _file;
	private byte[] _data;

	private static File file(String name) {
		return new File(name + ".immutable");
	}

	public boolean exists(String name) {
		return file(name).exists();
	}

	public synchronized void create(String name, int size) {
		_file = file(name);
		_data = new byte[size];
		save();
	}

	public synchronized void open(String name) {
		_file = file(name);
		try {
			_data = Files.readAllBytes(_file.toPath());
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public static void remove(String name) {
		file(name).delete();
	}

	public void close() {
	}

	public synchronized int size() {
		return _data.length;
	}

	private void save() {
		try {
			Files.write(_file.toPath(), _data);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public synchronized int read(int address) {
		return _data[address] & 0xFF;
	}

	public synchronized void write(int address, int value) {
		_data[address] = (byte) value;
		save();
	}

	public void writeByte(int address, byte value) {
		write(address, value);
	}

	public synchronized int readInt(int address) {
		return ByteBuffer.wrap(_data).getInt(address);
	}

	public synchronized void writeInt(int address, int value) {
		ByteBuffer.wrap(_data).putInt(address, value);
		save();
	}

	public synchronized long readLong(int address) {
		return ByteBuffer.wrap(_data).getLong(address);
	}

	public synchronized void writeLong(int address, long value) {
		ByteBuffer.wrap(_data).putLong(address, value);
		save();
	}

	public synchronized void readBytes(int address, byte[] b, int offset, int length) {
		System.arraycopy(_data, address, b, offset, length);
	}

	public synchronized void writeBytes(int address, byte[] b, int offset, int length) {
		System.arraycopy(b, offset, _data, address, length);
		save();
	}
}
