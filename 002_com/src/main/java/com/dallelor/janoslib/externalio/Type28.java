/*
 * Represents a temperature module whose 8-byte device block holds the Celsius reading as the raw
 * bits of a double. Modules are looked up through ExternalDeviceOrder's snapshot arrays, and
 * read() refreshes the cached temperatures that the getters and get(String) return.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class Type28 extends ExternalModule
{
	private double _tempC;
	private double _tempF;
	
	public static Type28[] getDeviceArray()
	{
		return ExternalDeviceOrder.getType28Array();
	}
	
	/**
	 * Index is 0-based into the snapshot array. A slot the registry order left empty returns null,
	 * and an index past the end throws ArrayIndexOutOfBoundsException.
	 */
	public static Type28 getByIndex(int index)
	{
		Type28[] deviceArray = getDeviceArray();
		return deviceArray[index];
	}
	
	Type28(long address)
	{
		super(address, -1, "Type28");
	}

	Type28(long address, int index)
	{
		super(address, index, "Type28");
	}
	
	@Override
	public long getMinReadInterval()
	{
		return 1000;
	}
	
	public double getTempC()
	{
		return _tempC;
	}
	
	public double getTempF()
	{
		return _tempF;
	}
	
	@Override
	public void read() throws Throwable
	{
		try
		{
			_hasChanged = false;
			// Holds the SENSOR_PORT lock for both the block read and its length check, which
			// requires exactly 8 bytes.
			synchronized(SENSOR_PORT)
			{
				_dataBlock = SensorPort.readDeviceBlock(Address);
				if (null == _dataBlock || _dataBlock.length != 8)
				{
					throw new IOException("Unable to read " + AddressString);
				}
			}
			LastReadTime = System.currentTimeMillis();

			//only continue if the 8 byte data block has changed
			if (checkForChange())
			{
				// Reads bytes 0 to 7 as a long and reinterprets them as a double; for example,
				// 25.0 C gives 25 * 9 / 5 + 32 = 77.0 F.
				long longBits = ArrayUtils.getLong(_dataBlock, 0);
				_tempC = Double.longBitsToDouble(longBits);
				_tempF = (_tempC * 9.0 / 5.0) + 32.0;

				if (null != TypeString)
				{
					// Registry values are written only when the block changed and this type's
					// UpdateRegistryWithValues flag is true.
					if (RegistryUtils.getRegistryKey("Externals/" + TypeString + "/UpdateRegistryWithValues", false))
					{
						JANOS.setRegistryString("Externals/" + TypeString + "/$TempC", String.valueOf(_tempC));
						JANOS.setRegistryString("Externals/" + TypeString + "/$TempF", String.valueOf(_tempF));
						JANOS.setRegistryString("Externals/" + TypeString + "/$LastReadTime", QUICK_DATE_FORMAT.format(System.currentTimeMillis()));
					}
				}
			}
		}
		catch (IOException ex)
		{
			// Only IOExceptions are wrapped here; initCause returns Throwable, so read() must
			// declare Throwable.
			throw new IOException("Error reading temperature module").initCause(ex);
		}
	}

	@Override
	public void commit()
	{
	}

	@Override
	public void printValues()
	{
	}
	
	/**
	 * Channel is 1-based, so channel 1 reads slot 0. The method reads the device before returning
	 * the named field, and any failure, including a bad index or field name, comes back as a
	 * RuntimeException.
	 */
	public static Object get(int channel, String fieldName)
	{
		try
		{
			// Get the temperature module for the channel
			int index = channel-1;
			Type28 device = getByIndex(index);
			if (null == device)
			{
				throw new RuntimeException("Ten Volt Module not present for index " + index);
			}
			
			device.read();
			return device.get(fieldName);
		}
		catch (Throwable ex)
		{
			throw new RuntimeException("Error getting value for Type28." + fieldName, ex);
		}
	}
	
	@Override
	public Object get(String fieldName)
	{
		if ("tempf".equalsIgnoreCase(fieldName))
		{
			return getTempF();
		}
		
		if ("tempc".equalsIgnoreCase(fieldName))
		{
			return getTempC();
		}
		
		throw new RuntimeException("Invalid Field Name: " + fieldName);
	}
	
	@Override
	public String toString()
	{
		return String.format("   %s: %.3f C, %.3f F", AddressString, getTempC(), getTempF());
	}
}
