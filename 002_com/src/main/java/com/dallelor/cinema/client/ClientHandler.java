/*
 * Splits a byte stream into messages ended by a configurable termination sequence, keeping bytes
 * past a terminator in a fixed 1024-byte buffer for the next call. For non-socket streams,
 * getMessage polls available() every 250 ms before reading, so the read does not block. A full
 * buffer without a terminator, or the end of the stream, returns whatever is buffered as one
 * message, and null comes back only when nothing is left.
 */
package com.dallelor.cinema.client;

import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ClientHandler
{
	private final byte[] _inBuffer = new byte[1024];
	private final InputStream _in;
    private boolean _isSocket;
	private int _inBufferPos = 0;
	private byte[] _terminationBytes = new byte[] {};

	public ClientHandler(InputStream in, boolean isSocket)
	{
		_in = in;
        _isSocket = isSocket;
	}

	public void setTerminationBytes(byte[] terminationBytes)
	{
		_terminationBytes = terminationBytes;
	}

	public String getMessage() throws Throwable
	{
		try
		{
			while (true)
			{
				if (0 < _inBufferPos)
				{
					int terminationIndex = getTerminationIndex();
					System.out.println("termination found at " + terminationIndex);
					// With terminator "\r\n" and buffer "run A\r\npa" (9 bytes), the index is 5.
					// "run A" is returned, 7 bytes are consumed, "pa" moves to the front, and
					// _inBufferPos becomes 2.
					if (0 <= terminationIndex)
					{
						String message = new String(_inBuffer, 0, terminationIndex);

						// consume the termination bytes as well
						int bytesConsumed = terminationIndex + _terminationBytes.length;

						ArrayUtils.arraycopy(_inBuffer, bytesConsumed, _inBuffer, 0, _inBufferPos - bytesConsumed);
						_inBufferPos -= bytesConsumed;
						return message;
					}
				}

				if (_inBufferPos == _inBuffer.length)
					throw new IOException("no termination in " + _inBuffer.length + " bytes"); // handed on below

                if (!_isSocket) {
                    waitForNewData();
                }

				int bytesRead = _in.read(_inBuffer, _inBufferPos, _inBuffer.length - _inBufferPos);
				if (bytesRead < 0)
					throw new EOFException();
                _inBufferPos += bytesRead;
                System.out.println(bytesRead + " bytesRead");
			}
		} catch (InterruptedException e)
		{
			// An interrupted wait yields an empty message rather than ending the connection.
			return "";
		} catch (IOException ex)
		{
			// Overflow and end of stream both arrive here. Leftover bytes are logged as hex,
			// returned as a final message, and the buffer is emptied.
			if (0 != _inBufferPos)
			{
				String hexDump = HexUtils.hexDump(_inBuffer, 0, _inBufferPos);
				FileLogger.warn("/cinema_debug.log", "bytes received: " + hexDump + "\r\n");
				String message = new String(_inBuffer, 0, _inBufferPos);
				ArrayUtils.arraycopy(_inBuffer, 0, _inBuffer, 0, _inBufferPos);
				_inBufferPos = 0;
				return message;
			} else
			{
				return null;
			}
		}
	}

    private boolean isDataAvailable() throws IOException
    {
        return _in.available() > 0;
    }

    private void waitForNewData() throws IOException, InterruptedException
    {
        while (!isDataAvailable())
        {
            Thread.sleep(250);
        }
    }

	/**
	 * Returns where the first complete terminator starts, or -1. A terminator cut off at the
	 * buffer's end does not count, so more bytes are read and the search repeats.
	 */
	private int getTerminationIndex()
	{
		if (_terminationBytes.length == 0)
			return _inBufferPos; // no termination: whatever has arrived is a message
		for (int i = 0; i < _inBufferPos; i++)
		{
			if (_inBuffer[i] == _terminationBytes[0])
			{
				int j;
				for (j = 1; j < _terminationBytes.length && i + j < _inBufferPos && _inBuffer[i + j] == _terminationBytes[j]; j++)
					;
				if (j == _terminationBytes.length)
					return i;
			}
		}
		return -1;
	}
}
