/*
 * Holds theatre devices by name in a Hashtable and logs each addition; get returns the stored
 * object without a cast, and keys enumerates the names.
 */
package com.dallelor.cinema.devices;

import com.dallelor.janoslib.logging.AppLog;

import java.util.Enumeration;
import java.util.Hashtable;

public class DeviceCollection {
    private final Hashtable _devicesHash;

    public DeviceCollection() {
        _devicesHash = new Hashtable();
        AppLog.info("Device Collection Initialized");
    }

    public void add(String deviceName, TheatreDevice device) {
        // A repeated name replaces the earlier device, and a null name or device makes Hashtable
        // throw before anything is logged.
        _devicesHash.put(deviceName, device);
        AppLog.info(String.format("%s:%s has been added to the Device Collection", deviceName, device.toString()));
    }

    public Object get(String deviceName) {
        // An unknown name returns null.
        return _devicesHash.get(deviceName);
    }

    public Enumeration keys() {
        return _devicesHash.keys();
    }
    
}
