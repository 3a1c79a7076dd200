package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

/**
 * ComPort class implementation.
 * To easy control of win32 com ports
 *
 */
public class ComPort {
	/**
	 * Marks a closed or never opened port, matching the value openImpl returns on failure.
	 */
	static final int INVALID_HANDLE_VALUE = -1;

	private int handle = INVALID_HANDLE_VALUE;
	
	static {
		if (Common.getOsType() == OsType.WINDOWS)
			System.loadLibrary("guinative");
	}
	
	private static native int  openImpl(String port, int baudRate);
	private static native void closeImpl(int handle);
	private static native int  readImpl(int handle, byte[] buffer, int len);
	private static native int  writeImpl(int handle, byte[] buffer, int len);
	private static native void setTimeoutsImpl(int handle, int ReadIntervalTimeout, int ReadTotalTimeoutMultiplier, int ReadTotalTimeoutConstant, int WriteTotalTimeoutMultiplier, int WriteTotalTimeoutConstant);
	

	/////////////////////////////////////////////////////
	// PUBLIC

	private ComPort(int _handle) {
		handle = _handle;
	}
	/**
	 * Static fabric method, creates ComPort instance and opens com port
	 * @param port is com port name
	 * @param baudRate is baud rate
	 * @return ComPort instance
	 * @throws NativeWin32Exception
	 */
	public static ComPort open(String port, int baudRate) throws NativeWin32Exception {
		// Instances exist only for ports that opened, so a new ComPort is always open.
		int handle = openImpl(port,baudRate);
		if (handle == INVALID_HANDLE_VALUE)
			throw new NativeWin32Exception("Failed to open port "+port);
		return new ComPort(handle);
	}

	/**
	 * Closes com port.
	 * @throws NativeWin32Exception
	 */
	public void close() throws NativeWin32Exception {
		// Closing an already closed port throws instead of doing nothing.
		if (handle == INVALID_HANDLE_VALUE)
			throw new NativeWin32Exception("close(): port is not opened");
		closeImpl(handle);
		handle = INVALID_HANDLE_VALUE;
	}
	
	/**
	 * Reads bytes from com port.
	 * It read no more than len bytes into buffer.
	 * function returns number of bytes read
	 * @returns number of bytes read
	 * @throws NativeWin32Exception
	 */
	public int read(byte[] buffer, int len) throws NativeWin32Exception {
		if (handle == INVALID_HANDLE_VALUE)
			throw new NativeWin32Exception("read(): port is not opened");
		int r = readImpl(handle, buffer, len);
		// A negative native result means failure; 0 is a valid count of bytes.
		if (r<0)
			throw new NativeWin32Exception("read(): failed");
		return r;
	}

	/**
	 * Writes len bytes into com port from buffer
	 * @returns number of bytes written
	 * @throws NativeWin32Exception
	 */
	public int write(byte[] buffer, int len) throws NativeWin32Exception {
		if (handle == INVALID_HANDLE_VALUE)
			throw new NativeWin32Exception("write(): port is not opened");
		int r = writeImpl(handle, buffer, len);
		if (r<0)
			throw new NativeWin32Exception("write(): failed");
		return r;
	}

	/**
	 * Sets timeouts for reading/writing operations.
	 * all parameters in ms
	 * @see COMMTIMEOUTS structure
	 * @throws NativeWin32Exception
	 */
	public void setTimeouts(int ReadIntervalTimeout,
							int ReadTotalTimeoutMultiplier,
							int ReadTotalTimeoutConstant,
							int WriteTotalTimeoutMultiplier,
							int WriteTotalTimeoutConstant) throws NativeWin32Exception {
		if (handle == INVALID_HANDLE_VALUE)
			throw new NativeWin32Exception("setTimeouts(): port is not opened");
		// Values are passed straight through to the native call; no range checks are made here.
		setTimeoutsImpl(handle,ReadIntervalTimeout,ReadTotalTimeoutMultiplier,
				ReadTotalTimeoutConstant,WriteTotalTimeoutMultiplier,WriteTotalTimeoutConstant);
	}
	
	protected void finalize() throws Throwable {
		// The check keeps the finalizer from throwing on a port already closed.
		if (handle != INVALID_HANDLE_VALUE) {
			close();
		}
	}
}
