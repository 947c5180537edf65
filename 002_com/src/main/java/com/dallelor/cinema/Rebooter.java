/*
 * Reboots the device. On a JANOS version of 1.6.3 or later it runs a console reboot command; on
 * older versions it sends a UDP packet to a local port.
 */
package com.dallelor.cinema;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.ConsoleProcess;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Rebooter {
	public static void sendReboot() throws SocketException, UnknownHostException, IOException {
		sendReboot(false);
	}

	public static void sendRebootAndClearHeap() throws SocketException, UnknownHostException, IOException {
		sendReboot(true);
	}

	public static void sendReboot(boolean clearHeap) throws SocketException, UnknownHostException, IOException {
		try {		    
			if (MinimumVersion.atLeast("1.6.3")) {
				AppLog.info("Using the console to reboot");
				Thread.sleep(5000);
				// Gives "reboot -af" when clearHeap is true and "reboot -f" otherwise.
				String rebootCommand = String.format("reboot -%sf", clearHeap ? "a" : "");
				AppLog.info(rebootCommand);
				ConsoleProcess consoleProcess = new ConsoleProcess(rebootCommand);
				consoleProcess.waitPrompt();
			} else {
				AppLog.info("Using beacon to reboot");
				// The 14 bytes are a two-byte total length, the four-byte serial number, a
				// two-byte string size of 6, and the six characters REBOOT.
				byte[] sendBytes = new byte[14];
				ArrayUtils.setShort(sendBytes, 0, (short) 14); // length
				ArrayUtils.setInt(sendBytes, 2, JANOS.getSerialNumber()); // serial number
				ArrayUtils.setShort(sendBytes, 6, (short) 6); // string size
				ArrayUtils.arraycopy("REBOOT".getBytes(), 0, sendBytes, 8, 6); // packet command
				
				DatagramSocket clientSocket = new DatagramSocket();
				DatagramPacket sendPacket = new DatagramPacket(sendBytes, sendBytes.length, InetAddress.getByName("127.0.0.1"), 4444);
				clientSocket.send(sendPacket);
				clientSocket.close();
				System.out.println("Reboot sent");
			}
			
		} catch (InterruptedException e) {
			// Restores the interrupt flag and rethrows as an IOException subtype, which the
			// declared throws already covers.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("reboot not sent: interrupted");
		}
	}	
}
