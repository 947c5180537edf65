/*
 * Reads a serial port's settings from registry keys under the given node, builds a COM or AUX port
 * chosen by name, and opens it with those settings. A COM port is not opened until the unit has
 * been up for a minute. Open and configure failures come back as a RuntimeException.
 * getConfiguration reads the same keys but does not use them.
 */
package com.dallelor.serial;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.PortInUseException;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.UnsupportedCommOperationException;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class SerialHelper
{
    /**
     * Reads the same five keys with the same defaults as getSerialPort and discards every value.
     */
    public static void getConfiguration( String registryNode, String defaultPort )
    {
        RegistryUtils.getRegistryKey(registryNode + "/SerialPort", defaultPort);      //valid values are 'AUX', 'COM' or 'RS232'
        RegistryUtils.getRegistryKey(registryNode + "/Baud", 19200);
        RegistryUtils.getRegistryKey(registryNode + "/DataBits", 8);
        RegistryUtils.getRegistryKey(registryNode + "/StopBits", 1);
        RegistryUtils.getRegistryKey(registryNode + "/Parity", 0);
    }

    public static SerialPort getSerialPort( String registryNode, String defaultPort )
    {
        SerialPort serial = null;
        String serialPortName  = RegistryUtils.getRegistryKey(registryNode + "/SerialPort", defaultPort);      //valid values are 'AUX', 'COM' or 'RS232'
        int baudRate = RegistryUtils.getRegistryKey(registryNode + "/Baud", 19200);
        int dataBits = RegistryUtils.getRegistryKey(registryNode + "/DataBits", 8);
        int stopBits = RegistryUtils.getRegistryKey(registryNode + "/StopBits", 1);
        int parity = RegistryUtils.getRegistryKey(registryNode + "/Parity", 0);

        // The name is matched ignoring case. Any name other than rs232, com or aux leaves serial
        // null, so the method returns null rather than throwing.
        if( serialPortName.equalsIgnoreCase("rs232") || serialPortName.equalsIgnoreCase("com") )
        {
            serial = new COMSerialPort();

            //disable the boot dialog on the com port
            COMSerialPort.setBootDialog(false);
        }

        else if( serialPortName.equalsIgnoreCase("aux") )
            serial = new AUXSerialPort();

        if( serial == null )
            return null;

        try
        {
            //the COM port is only taken over once the unit has been up for a minute
            long duration = (60 * 1000) - JANOS.uptimeMillis();
            // With 45000 ms of uptime, duration is 15000 and the thread sleeps 15 s. From 60000 ms
            // on, duration is zero or less and there is no wait. AUX ports never wait.
            if( (serial instanceof COMSerialPort) && duration > 0 )
            {
                FileLogger.info("Waiting to take over the COM Port");
                // An interrupt ends the wait early; the port is still opened.
                try{ Thread.sleep(duration); } catch( InterruptedException ex ) { ex.printStackTrace(); }
            }

            serial.open();
            serial.setSerialPortParams(baudRate, dataBits, stopBits, parity);
            return serial;
        }

        catch( PortInUseException | IOException | UnsupportedCommOperationException ex )
        {
            // With the defaults, the message ends in "19200,8,1,0".
            throw new RuntimeException("Unable to configure serial port: " + ex.getMessage() + ": " + baudRate + "," + dataBits + "," + stopBits + "," + parity);
        }
    }
}
