package com.zennenia.tc;

import java.awt.EventQueue;

public final class ThreadAssertions
{
	/**
	 * Требует что бы текущий тред был
	 * AWT тредом
	 */
	public static void requireAWTThread()
	{
		// Throws instead of asserting, so the check works even when JVM assertions are off.
		if (EventQueue.isDispatchThread() == false)
		{
			String threadName = Thread.currentThread().getName();
			throw new IllegalStateException("AWT thread assertion failed. Current thread is "+threadName);
		}
	}
}
