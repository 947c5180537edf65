/*
 * Maps a configured device type string to a new TheatreDevice implementation, passing only the
 * device name to the chosen constructor. The port string matters only for Barco, and an
 * unrecognized type returns null, which callers must handle. deviceType must be non-null, because
 * equals is called on it directly.
 */
package com.dallelor.cinema;

import com.dallelor.cinema.devices.Barco;
import com.dallelor.cinema.devices.BarcoSeries4;
import com.dallelor.cinema.devices.Christie;
import com.dallelor.cinema.devices.DolbyCP650Ethernet;
import com.dallelor.cinema.devices.DolbyCP650Serial;
import com.dallelor.cinema.devices.DolbyCP750Ethernet;
import com.dallelor.cinema.devices.DolbyCP750Serial;
import com.dallelor.cinema.devices.HttpRequest;
import com.dallelor.cinema.devices.Jsd100Ethernet;
import com.dallelor.cinema.devices.NEC;
import com.dallelor.cinema.devices.NEC_VT700;
import com.dallelor.cinema.devices.QSCDCP300Ethernet;
import com.dallelor.cinema.devices.RawEthernet;
import com.dallelor.cinema.devices.RawSerial;
import com.dallelor.cinema.devices.RawUdp;
import com.dallelor.cinema.devices.TheatreDevice;

class DeviceFactory {
	/**
	 * Factory used to create devices by type name
	 *
	 */
	public static TheatreDevice getDevice(String deviceName, String deviceType, String portString) {
		
		// debug statement
		System.out.println("deviceName = " + deviceName);
		System.out.println("deviceType = " + deviceType);
		System.out.println("portString = " + portString);
		
		
		// Some types are compared exactly, so "barco" matches nothing, while those using
		// equalsIgnoreCase also accept any letter case, such as "dolby cp650 serial".
		if (deviceType.equals("BARCO")) {
			// The literal is the receiver, so a null portString is allowed: port "43731" gives
			// BarcoSeries4, and any other port, including null, falls through to Barco.
			if ("43731".equals(portString)) {
				return new BarcoSeries4(deviceName);
			}
			return new Barco(deviceName);
		}
		else if (deviceType.equals("CHRISTIE")) {
			return new Christie(deviceName);
		}
		else if (deviceType.equals("NEC")) {
			return new NEC(deviceName);
		}
		else if (deviceType.equals("NEC SERIES 2")) {
			// "NEC SERIES 2" builds the same NEC class as plain "NEC".
			return new NEC(deviceName);
		}
		else if (deviceType.equalsIgnoreCase("NEC VT700 SERIAL")) {
			return new NEC_VT700(deviceName);
		}
		else if (deviceType.equalsIgnoreCase("USL JSD100 ETHERNET")) {
			return new Jsd100Ethernet(deviceName);
		}
		else if (deviceType.equalsIgnoreCase("DOLBY CP650 SERIAL")) {
			return new DolbyCP650Serial(deviceName);
		}
		else if (deviceType.equalsIgnoreCase("DOLBY CP650 ETHERNET")) {
			return new DolbyCP650Ethernet(deviceName);
		}
		else if (deviceType.equalsIgnoreCase("DOLBY CP750 SERIAL")) {
			return new DolbyCP750Serial(deviceName);
		}
		else if (deviceType.equalsIgnoreCase("DOLBY CP750 ETHERNET")) {
			return new DolbyCP750Ethernet(deviceName);
		}
		else if (deviceType.equalsIgnoreCase("QSC DCP300 ETHERNET")) {
			return new QSCDCP300Ethernet(deviceName);
		}
		else if (deviceType.equals("RAW SERIAL")) {
			return new RawSerial(deviceName);
		}
		else if (deviceType.equals("RAW ETHERNET")) {
			return new RawEthernet(deviceName);
		}
		else if (deviceType.equals("RAW UDP")) {
			return new RawUdp(deviceName);
		}
		else if (deviceType.equals("HTTP Request")) {
			// The mixed-case "HTTP Request" must match exactly, so "HTTP REQUEST" falls through to
			// null.
			return new HttpRequest(deviceName);
		}
		
		// no device match
		return null;
	}
}
