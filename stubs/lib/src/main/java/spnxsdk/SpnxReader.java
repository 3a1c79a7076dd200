/*
 * Stand-in for the vendor SDK of the USB proximity (EM-Marine / HID, 26-bit Wiegand) desktop
 * reader, class spnxsdk.SpnxReader. The SDK is a native vendor library that no package registry
 * serves. This stand-in behaves as a system with no such reader attached: open() finds no device.
 */
package spnxsdk;

public class SpnxReader
{
	private SpnxReader()
	{
	}

	/**
	 * The first attached reader, or null when none is attached (always, here).
	 */
	public static SpnxReader open()
	{
		return null;
	}

	/**
	 * Waits up to timeout ms for a 26-bit Wiegand code and stores its 3 data bytes in key.
	 * Returns the number of bytes received (3), 0 on timeout, or -1 when the reader is gone.
	 */
	public int receiveW26T(byte[] key, int timeout)
	{
		return -1;
	}
}
