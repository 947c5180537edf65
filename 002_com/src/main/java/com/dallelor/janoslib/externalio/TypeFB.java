package com.dallelor.janoslib.externalio;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

/**
 * Output module driven by 10-byte writes: channel mask, state mask, then four 16-bit durations.
 */
public class TypeFB extends ExternalModule
{
    public boolean[] Outputs = new boolean[4];
    private final byte[] _writeBytes = new byte[10];
	
	public static TypeFB[] getDeviceArray()
	{
    	return ExternalDeviceOrder.getTypeFBArray();
	}
	
	public static TypeFB getByIndex(int index)
	{
		TypeFB[] deviceArray = getDeviceArray();
		return deviceArray[index];
	}

	TypeFB(long address)
	{
		super(address, -1, "TypeFB");
	}

	TypeFB(long address, int index)
	{
		super(address, index, "TypeFB");
	}

	@Override
	public void read() throws IOException
	{
		// Stores the raw block only; nothing is decoded.
		_dataBlock = JANOS.readDeviceBlock(Address);
	}

    public void setOutput(int channel, boolean state)
    {
        
    }

    /**
     * Only the low 8 bits of each mask are sent. A zero duration area means no timed pulse.
     */
    public void setOutputs(int stateMask, int channelMask)
    {
        // First byte is the Channel Mask
        _writeBytes[0] = (byte)(channelMask & 0xFF);

        // Second byte is the State Mask
        _writeBytes[1] = (byte)(stateMask & 0xFF);

        // We are not using the duration in this command, just set the last 8 bytes to 0
        ArrayUtils.setLong(_writeBytes, 2, 0);

        try
        {
            // A write failure is printed and swallowed, so the caller gets no signal.
            JANOS.writeDeviceBlock(Address, _writeBytes);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public void pulseOutputs(int stateMask, int channelMask, int duration)
    {
        // First byte is the Channel Mask
        _writeBytes[0] = (byte)(channelMask & 0xFF);

        // Second byte is the State Mask
        _writeBytes[1] = (byte)(stateMask & 0xFF);

        // Set the rest of the bytes to the duration
        for (int i = 0; i < 4; i++)
        {
            // The same duration is written at offsets 2, 4, 6 and 8. The short cast keeps only 16
            // bits, so 70000 becomes 4464.
            ArrayUtils.setShort(_writeBytes, 2 + (i*2), (short)duration);
        }

        try
        {
            JANOS.writeDeviceBlock(Address, _writeBytes);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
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
	
	@Override
	public Object get(String filedName)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
