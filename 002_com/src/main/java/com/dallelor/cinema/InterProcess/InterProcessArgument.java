/*
 * Holds one typed argument for inter-process messages as a type code, a byte length and a value
 * byte array. Each constructor fixes the type and encodes its value through ArrayUtils, and
 * getValue decodes the bytes back into a boxed object of that type. parse fills the same three
 * fields from a buffer laid out as one type byte, a two-byte length and then the value bytes.
 */
package com.dallelor.cinema.InterProcess;

import com.dallelor.system.ArrayUtils;

public class InterProcessArgument {
	public static final int BYTES = 0;
	public static final int STRING = 1;
	public static final int BYTE = 10;
	public static final int SHORT = 11;
	public static final int INTEGER = 12;
	public static final int LONG = 13;
	public static final int DOUBLE = 14;
	private int m_type;
	private int m_len;
	private byte[] m_value;

	public InterProcessArgument() {}

	public InterProcessArgument(byte[] bytes) {
		m_type = BYTES;
		m_len = bytes.length;
		m_value = new byte[m_len];
		ArrayUtils.arraycopy(bytes, 0, m_value, 0, m_len);
	}

	public InterProcessArgument(String s) {
		m_type = STRING;
		// getBytes and the String constructor in getValue both use the platform default charset,
		// so both processes must share it.
		byte[] b = s.getBytes();
		m_len = b.length;
		m_value = new byte[m_len];
		ArrayUtils.arraycopy(b, 0, m_value, 0, m_len);
	}

	public InterProcessArgument(byte b) {
		m_type = BYTE;
		m_len = 1;
		m_value = new byte[m_len];
		m_value[0] = b;
	}

	public InterProcessArgument(short s) {
		m_type = SHORT;
		m_len = 2;
		m_value = new byte[m_len];
		ArrayUtils.setShort(m_value, 0, s);
	}

	public InterProcessArgument(int i) {
		m_type = INTEGER;
		m_len = 4;
		m_value = new byte[m_len];
		ArrayUtils.setInt(m_value, 0, i);
	}

	public InterProcessArgument(long l) {
		m_type = LONG;
		m_len = 8;
		m_value = new byte[m_len];
		ArrayUtils.setLong(m_value, 0, l);
	}

	public InterProcessArgument(double l) {
		m_type = DOUBLE;
		m_len = 8;
		m_value = new byte[m_len];
		// Stored as the double's 64-bit pattern in the same eight-byte form as LONG, and getValue
		// reverses it with longBitsToDouble.
		ArrayUtils.setLong(m_value, 0, Double.doubleToLongBits(l));
	}

	public byte getType() {
		// Every type code is at most 14, so the byte cast keeps its value.
		return (byte) m_type;
	}

	public int getLength() {
		return m_len;
	}

	public byte[] getBytes() {
		return m_value;
	}

	/** gets the value as an object of the type given by the argument type */
	public Object getValue() {
		// Stays null when m_type matches none of the codes, for example a parsed type byte of 2.
		Object retValue = null;
		if (m_type == BYTES) {
			retValue = m_value;
		} else if (m_type == STRING) {
			retValue = new String(m_value);
		} else if (m_type == BYTE) {
			retValue = new Byte(m_value[0]);
		} else if (m_type == SHORT) {
			retValue = new Short(ArrayUtils.getShort(m_value, 0));
		} else if (m_type == INTEGER) {
			retValue = new Integer(ArrayUtils.getInt(m_value, 0));
		} else if (m_type == LONG) {
			retValue = new Long(ArrayUtils.getLong(m_value, 0));
		} else if (m_type == DOUBLE) {
			long longBits = ArrayUtils.getLong(m_value, 0);
			retValue = new Double(Double.longBitsToDouble(longBits));
		}
		return retValue;
	}

	public void parse(byte[] bytes, int pos) {
		// With pos 10, the type is read at 10, the length at 11 and 12, and the value from 13.
		m_type = bytes[pos++];
		m_len = ArrayUtils.getShort(bytes, pos);
		pos += 2;
		m_value = new byte[m_len];
		ArrayUtils.arraycopy(bytes, pos, m_value, 0, m_len);
	}
}
