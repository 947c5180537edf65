package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.JANOS;

import java.util.Arrays;

/**
 * A module on the 1-Wire bus: its address, its place in the device order (Type&lt;xx&gt;_&lt;index&gt;) and its
 * data block.
 */
public abstract class ExternalModule
{
    protected static final SensorPort SENSOR_PORT = new SensorPort();
    protected static final QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat("MM/dd/yy HH:mm:ss.fff");

    public final long Address;
    public final String AddressString;
    public final int TypeIndex; // 0 when the module has no place in the device order
    public final String TypeString; // "Type28_1", or null when the module has no place in the device order
    public long LastReadTime;

    protected boolean _hasChanged;
    protected byte[] _dataBlock;
    private byte[] _lastDataBlock;

    ExternalModule(long address, int index, String typeName)
    {
        Address = address;
        AddressString = String.format("%016X", address);
        TypeIndex = Math.max(index, 0);
        TypeString = 0 < index ? typeName + "_" + index : null;
    }

    /**
     * @return true when the data block differs from the one of the last look
     */
    protected boolean checkForChange()
    {
        _hasChanged = !Arrays.equals(_dataBlock, _lastDataBlock);
        _lastDataBlock = _dataBlock;
        return _hasChanged;
    }

    public long getMinReadInterval()
    {
        return 0;
    }

    public void read() throws Throwable
    {
        _dataBlock = JANOS.readDeviceBlock(Address);
        LastReadTime = System.currentTimeMillis();
    }

    public void commit()
    {
    }

    public void printValues()
    {
        System.out.println(AddressString + ": " + Arrays.toString(_dataBlock));
    }

    public Object get(String fieldName)
    {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no value " + fieldName);
    }
}
