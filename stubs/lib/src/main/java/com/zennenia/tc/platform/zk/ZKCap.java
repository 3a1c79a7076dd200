/*
 * Stand-in for the capture binding of the ZKTeco USB fingerprint sensor SDK (class ZKCap, a
 * native vendor library that no package registry serves). It behaves as a sensor that delivers no
 * image: every capture returns 0.
 */
package com.zennenia.tc.platform.zk;

public class ZKCap
{
	private ZKCap()
	{
	}

	/**
	 * Captures one image of the sensor into imageBuffer; returns the image size when a finger was
	 * scanned, 0 when there is no image yet, a negative code on error.
	 */
	public static int sensorCapture(int devHandle, byte[] imageBuffer, int imageBufferSize)
	{
		return 0;
	}
}
