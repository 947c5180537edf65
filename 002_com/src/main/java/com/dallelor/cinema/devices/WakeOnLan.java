package com.dallelor.cinema.devices;

import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.RegistryUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wake On Lan broadcasts a wake up packet for the destination MAC address
 * 
 */
public class WakeOnLan {
	/**
	 * Sends a Wake On Lan packet to the destination MAC address
	 * 
	 * @param macAddress
	 *            The destination MAC address
	 */
	public static void SendTo(String macAddress) {
		System.out.println("Send Wake On Lan to " + macAddress);
		try {
			// The Wake On LAN ( WOL ) packet contains 6 synchronisation bytes
			// of 0xFF (48 * '1' bit) followed by 16 times the MAC address of
			// the target computer. The WOL packet does not need to be
			// received by reliable connection ( e.g. TCP ), UDP is sufficent
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Write 6 bytes of 0xFF to the frame's data object
			for (int i = 0; i < 6; i++) {
				dos.writeByte(255);
			}
			// Then parse the MAC address as a long
			long macAddressAsLong = Long.valueOf(macAddress, 16);

			// Write the MAC address in a block of bytes 16 times.
			for (int i = 0; i < 16; i++) {
				// Writes the low 48 bits, most significant byte first. The packet is 6 + 16 * 6 =
				// 102 bytes.
				for (int j = 5; j >= 0; j--) {
					dos.writeByte((int) ((macAddressAsLong >> (j * 8)) & 0xFF));
				}
			}

			// Send the broadcast package!
			DatagramSocket ds = new DatagramSocket();
			// send message to the broadcast address on port 8
			DatagramPacket dp = new DatagramPacket(baos.toByteArray(), baos.size(), InetAddress.getByName(RegistryUtils.getRegistryKey("AppData/Cinema/WakeOnLan/BroadcastAddress", "255.255.255.255")), 8);
			ds.send(dp);
			ds.close();
		}
		catch (Exception ex) {
			// Failures are only logged, so the caller cannot tell whether the packet was sent.
			ExceptionHandler.logException(0, "Sending Wake On Lan", ex);
		}
	}
}
