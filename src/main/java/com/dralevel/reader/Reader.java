package com.dralevel.reader;

/**
 * Base of every reader: a thread that polls its device and hands keys, errors and connection
 * changes to at most one subscriber of each kind (a later set call replaces the earlier one).
 */
public abstract class Reader extends Thread
{
	/**
	 * Volatile so a listener set from another thread is seen by the reader thread.
	 */
	private volatile ReaderSubscriber cardReaderListener;
	private volatile ReaderStateSubscriber cardReaderStateListener;

	public abstract boolean connected();

	/**
	 * Stops the reader thread and waits for it to end.
	 */
	public abstract void finish() throws InterruptedException;

	public void setCardReaderListener(ReaderSubscriber cardReaderListener)
	{
		this.cardReaderListener = cardReaderListener;
	}

	public void setCardReaderStateListener(ReaderStateSubscriber cardReaderStateListener)
	{
		this.cardReaderStateListener = cardReaderStateListener;
	}

	protected void notifyCardReaderListener(String key, String uid)
	{
		// Read once into a local, so a concurrent set call that clears the field between the check
		// and the call cannot cause a NullPointerException.
		ReaderSubscriber listener = cardReaderListener;
		if (listener != null)
		{
			listener.desktopReaderProcessKey(key, uid);
		}
	}

	protected void notifyCardReaderListener(ReaderError error)
	{
		ReaderSubscriber listener = cardReaderListener;
		if (listener != null)
		{
			listener.desktopReaderProcessError(error);
		}
	}

	protected void notifyCardReaderStateListener()
	{
		ReaderStateSubscriber listener = cardReaderStateListener;
		if (listener != null)
		{
			listener.onStateChanged();
		}
	}
}
