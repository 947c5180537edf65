/*
 * Drives an environmental sensor module over the sensor port: read() sends a 35-byte frame, keeps
 * a 30-byte copy of the reply and decodes temperature. Depending on the id the module reports, it
 * also decodes humidity, dew point, heat index, pressure and light. Decoding runs only when the
 * reply differs from the cached copy, or once when a read first fails after a success. get(String)
 * maps field names to the cached values, and the static get(int, String) finds a module by 1-based
 * channel through ExternalDeviceOrder, reads it and returns one field.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class Type7E extends ExternalModule
{
        /**
         * START_ADDR goes into byte 1 of the request frame, and LENGTH sets how many 0xFF filler
         * bytes follow the 3-byte header.
         */
        private final static int START_ADDR = 0x20;
        private final static int LENGTH = 0x20;
		/**
		 * Cache of reply bytes 5 to 34 (LENGTH-2 = 30 bytes); getValue offsets index into it, so
		 * offset 0 is reply byte 5.
		 */
		private final byte[] _data;

        /**
         * NaN marks a value never decoded, or one whose bytes were all 0xFF.
         */
        private double _tempC = Double.NaN;
        private double _tempF = Double.NaN;
		private double _heatIndexC = Double.NaN;
        private double _heatIndexF = Double.NaN;
        private double _dewPointC = Double.NaN;
        private double _dewPointF = Double.NaN;
        private double _humidity = Double.NaN;
		private double _pressureMillibars = Double.NaN;
		private double _pressureInHg = Double.NaN;
		/**
		 * Stays -1 until a light value is decoded; an all-0xFF light field stores
		 * Integer.MIN_VALUE rather than NaN.
		 */
		private int _lightLux = -1;

		/**
		 * Starts true so that the first failed read still sets Updated; get(String) answers NaN
		 * while this is false.
		 */
		private boolean _lastReadResult = true;
		public boolean Updated = false;

        public static Type7E[] getDeviceArray()
        {
                return ExternalDeviceOrder.getType7EArray();
        }

        public static Type7E getByIndex(int index)
        {
            Type7E[] deviceArray = getDeviceArray();
            return deviceArray[index];
        }

        Type7E(long address) {
                super(address, -1, "Type7E");
                _data = new byte[LENGTH-2];
        }

        Type7E(long address, int index) {
                super(address, index, "Type7E");
                _data = new byte[LENGTH-2];
        }

        @Override
        public long getMinReadInterval()
        {
                return 1000;
        }

		public boolean getLastReadResult()
		{
			return _lastReadResult;
		}


		public double getTempC()
		{
			return _tempC;
		}

		public double getTempF()
		{
			return _tempF;
		}

		public double getHeatIndexF()
		{
			return _heatIndexF;
		}

        public double getHumidity()
        {
            return _humidity;
        }

		public double getPressureInHg()
		{
			return _pressureInHg;
		}

		public double getLightLux()
		{
			return _lightLux;
		}

		/**
		 * All-0xFF filler copied into each request after the header; a reply whose byte 3 is still
		 * 0xFF is treated as no answer.
		 */
		private static final byte[] _initData = new byte[LENGTH];
		static
		{
			//Fill it with 0xFF
			for (int n = 0; n < LENGTH; n++)
			{
				_initData[n] = -1; //0xFF
			}
		}
		
        @Override
        public void read() throws IOException
        {
        	int id = -1;
        	byte[] data = new byte[LENGTH + 3];
        	data[0] = (byte)0xF0;
        	data[1] = START_ADDR;
        	data[2] = 0x00;
        	ArrayUtils.arraycopy(_initData, 0, data, 3, LENGTH);
       		
        	
			synchronized(SENSOR_PORT)
			{
				try
				{
					SENSOR_PORT.open();
					SENSOR_PORT.select(Address);
					// The reply is read back from this same buffer: byte 3 is the sensor id and
					// bytes 5 onward are the data.
					SENSOR_PORT.data(data, 0, data.length);
					System.out.println("_lastReadResult: " + _lastReadResult);
				}
				catch (Exception ex)
				{
					// Transport errors are logged and swallowed, and the id check below then
					// decides whether the read counts as failed.
					_lastReadResult = false;
					AppLog.error(ex);
				}
				finally
				{
					try
					{
						SENSOR_PORT.close();
					}
					catch (Exception exc)
					{
						
					}
				}
				LastReadTime = System.currentTimeMillis();

				// See if the data is the same as before
				id = data[3] & 0xFF;
				// When no id came back, Updated takes the previous result. The first failure after
				// a success therefore still decodes once from the cached bytes, while repeated
				// failures do not.
				if (0xFF == id)
				{
					Updated = _lastReadResult;
					_lastReadResult = false;
				}
				else
				{
					_lastReadResult = true;
					// Updated is true only when the 30 data bytes differ from the cache, which is
					// then replaced.
					Updated = !ArrayUtils.arrayComp(data, 5, _data, 0, LENGTH-2);
					ArrayUtils.arraycopy(data, 5, _data, 0, LENGTH-2);
				}
			}

			if (Updated)
			{
				System.out.println(HexUtils.bytesToHex(data));

                // Temperature in Celsius
                _tempC = getValue(0, 2);
				if (Integer.MIN_VALUE != _tempC)
				{
					// The cast sign-extends the 16-bit value before it is scaled by 1/16; for
					// example, bytes 90 01 give 0x0190 = 400, so 25.0 C, and 0xFFF0 gives -16, so
					// -1.0 C.
					_tempC = (short)_tempC / 16.0;
				}
				else
				{
					_tempC = Double.NaN;
				}
				// A reading below -20 C or above 85 C throws after the cache and LastReadTime have
				// been updated. NaN passes the check because both comparisons are false.
				if (-20 > _tempC || 85 < _tempC)
				{
					throw new RuntimeException("celcius temperature out of range: " + _tempC);
				}

                // Calculate Fahrenheit
				if (Integer.MIN_VALUE != _tempC)
				{
					_tempF = (_tempC * 9.0 / 5.0) + 32.0;
				}
				else
				{
					_tempF = Double.NaN;
				}

                // Humidity
				if (101 == id || 104 == id)
                {
					double humidity = getValue(2, 2);
					if (Integer.MIN_VALUE != humidity)
					{
						humidity /= 16.0;
					}
					else
					{
						humidity = Double.NaN;
					}
					_humidity = humidity; //0 to 100 percent

					// Dew Point (deg C)
                	_dewPointC = getValue(4, 2);
					if (Integer.MIN_VALUE != _dewPointC)
					{
						_dewPointC = (short)_dewPointC / 16.0;
					}
					else
					{
						_dewPointC = Double.NaN;
					}

                    if (Integer.MIN_VALUE != _dewPointC)
					{
                    	_dewPointF = (_dewPointC * 9.0 / 5.0) + 32.0;
                    }
					else
					{
						_dewPointF = Double.NaN;
					}

                    // Humidity index and heat index (deg C)
					double humIndexC = getValue(6, 2);
					if (Integer.MIN_VALUE != humIndexC)
					{
						humIndexC /= 16.0;
					}
					else
					{
						humIndexC = Double.NaN;
					}

					_heatIndexC = getValue(8, 2);
					if (Integer.MIN_VALUE != _heatIndexC)
					{
						_heatIndexC /= 16.0;
					}
					else
					{
						_heatIndexC = Double.NaN;
					}
                	_heatIndexF = _heatIndexC;

                    if (Integer.MIN_VALUE != _heatIndexC)
					{
						_heatIndexF = (_heatIndexC * 9.0 / 5.0) + 32.0;
					}
                }

                // Ids 102 and 104 carry pressure as 3-byte values in 1/2048 units; for example,
                // 0x00F000 = 61440 gives 30.0 inHg.
                if (102 == id || 104 == id)
                {
                    // Barometric Pressure
                	_pressureMillibars = getValue(10, 3) / 2048.0; // mbar
					
                	_pressureInHg = getValue(13, 3);
					if (Integer.MIN_VALUE != _pressureInHg)
					{
						_pressureInHg /= 2048.0;
					}
					else
					{
						_pressureInHg = Double.NaN;
					}
                }

                // Ids 103 and 104 carry light as a raw 3-byte count with no scaling.
                if (103 == id || 104 == id)
                {
                    // Ambient Light
					_lightLux = getValue(16, 3);
                }
				
				if (null != TypeString)
				{
					// Temperature, humidity and the read time are written to the registry only
					// when this type's UpdateRegistryWithValues flag is true.
					if (RegistryUtils.getRegistryKey("Externals/" + TypeString + "/UpdateRegistryWithValues", false))
					{
						JANOS.setRegistryString("Externals/" + TypeString + "/$TempC", String.valueOf(_tempC));
						JANOS.setRegistryString("Externals/" + TypeString + "/$TempF", String.valueOf(_tempF));
						JANOS.setRegistryString("Externals/" + TypeString + "/$Humidity", String.valueOf(_humidity));
						JANOS.setRegistryString("Externals/" + TypeString + "/$LastReadTime", QUICK_DATE_FORMAT.format(System.currentTimeMillis()));
					}
				}
			}
        }

        @Override
        public void commit()
        {
        	throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void printValues()
        {
        	throw new UnsupportedOperationException("Not supported yet.");
        }
        
        /**
         * Assembles len bytes from _data little-endian: the loop starts at the highest offset, so
         * that byte ends up most significant. It returns Integer.MIN_VALUE only when every byte is
         * 0xFF; for example, idx 0 and len 2 with bytes 90 01 give 0x0190.
         */
        private int getValue(int idx, int len)
        {
        	boolean invalid = true;
        	int value = 0;
        	while (len-- > 0)
        	{
        		value <<= 8;
        		int b = _data[idx+len] & 0xFF;
        		invalid &= b == 0xFF;
        		value += b;
        	}
        	
        	if (invalid)
        	{
        		value = Integer.MIN_VALUE;
        	}
        	
        	return value;
        }


        /**
         * Channel is 1-based. Only IOException is wrapped, so runtime errors such as the
         * temperature range check or a bad index propagate unchanged.
         */
        @SuppressWarnings("unused")
		public static Object get(int channel, String fieldName)
		{
			try
			{
				// Get the current Type7E sensor
				int index = channel-1;
				Type7E device = getByIndex(index);
				if (null == device)
				{
					throw new RuntimeException("Environmental Sensor not present for index " + index);
				}
				
				device.read();
				return device.get(fieldName);
			}
			catch (IOException ex)
			{
				throw new RuntimeException("Error getting value for Type7E." + fieldName, ex);
			}
		}
		
		@Override
		public Object get(String fieldName)
		{
			// After a failed read, every field name, valid or not, yields NaN.
			if (!_lastReadResult)
			{
				return Double.NaN;
			}
			
			if (0 == TypeIndex)
			{
				throw new RuntimeException("Module must have an index");
			}
			
			// Names are matched ignoring case, and several aliases map to each value.
			if ("c".equalsIgnoreCase(fieldName) || "celsius".equalsIgnoreCase(fieldName) || "tempc".equalsIgnoreCase(fieldName))
			{
				return getTempC();
			}
			
			if ("f".equalsIgnoreCase(fieldName) || "fahrenheit".equalsIgnoreCase(fieldName)|| "tempf".equalsIgnoreCase(fieldName))
			{
				return getTempF();
			}
			
			if ("h".equalsIgnoreCase(fieldName) || "hum".equalsIgnoreCase(fieldName) || "humidity".equalsIgnoreCase(fieldName))
			{
				return getHumidity();
			}
			
			if ("heatindexf".equalsIgnoreCase(fieldName))
			{
				return getHeatIndexF();
			}
			
			if ("pressurehg".equalsIgnoreCase(fieldName))
			{
				return getPressureInHg();
			}
			
			if ("lux".equalsIgnoreCase(fieldName))
			{
				// The int lux is widened to double, so before any light value is decoded this
				// returns -1.0.
				return getLightLux();
			}

			throw new RuntimeException("Invalid Field Name: " + fieldName);
		}
}
