/*
 * Single-use operation on the next presented card, with a timeout watcher thread that starts as
 * soon as the object is built. Whichever comes first decides the outcome: execute or cancel flags
 * the state under mutex and wakes the watcher, otherwise the watcher reports a timeout once the
 * wait ends. Listeners are cleared after execute or cancel.
 */
package com.dralevel.reader.pcsc;

import com.dralevel.reader.Tracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PcscCardReaderTask implements Runnable
{

	/**
	 * Time in milliseconds the watcher waits for execute or cancel.
	 */
	protected long timeout = 10000; // 10 sec.
	private final List<PcscCardReaderTaskListener> listeners = Collections.synchronizedList(new ArrayList<>());
	private boolean started = false;
	private boolean canceled = false;
	private final Object mutex = new Object();


	protected abstract void executeImpl(PcscCard card) throws PcscException, InterruptedException;

	public abstract boolean treatMfPlusSl1AsOther();

	public void addListener(PcscCardReaderTaskListener listener)
	{
		listeners.add(listener);
	}

	public PcscCardReaderTask()
	{
		Tracer.trace("called");
		new Thread(this).start();
	}

	public void run()
	{
		Tracer.trace("going to monitor timeout");
		synchronized (mutex)
		{
			try
			{
				mutex.wait(timeout);
			}
			catch (InterruptedException ex)
			{
				Tracer.trace(ex);
			}
			// A wake-up caused by execute or cancel ends the watcher quietly. Only an unflagged
			// task reports a timeout.
			if (started || canceled)
			{
				Tracer.trace("started=" + started + ". canceled=" + canceled);
				return;
			}
			Tracer.trace("timeout reached");
			for (PcscCardReaderTaskListener listener : listeners)
			{
				listener.onMifareCardReaderTaskTimeout();
			}
		}
	}

	public void cancel()
	{
		Tracer.trace("called");
		synchronized (mutex)
		{
			Tracer.trace("task canceled");
			canceled = true;
			mutex.notify();
		}
		for (PcscCardReaderTaskListener listener : listeners)
		{
			listener.onMifareCardReaderTaskCanceled();
		}
		// Clearing here means a later execute on this task reaches no listeners.
		listeners.clear();
	}

	public void execute(PcscCard card) throws InterruptedException
	{
		Tracer.trace("called. card=[" + card.getClass().getSimpleName() + "]");
		synchronized (mutex)
		{
			Tracer.trace("task started");
			started = true;
			mutex.notify();
		}
		try
		{
			// executeImpl runs outside the mutex, so a long card operation does not block cancel
			// or the watcher.
			executeImpl(card);
			Tracer.trace("task succeed");
			for (PcscCardReaderTaskListener listener : listeners)
			{
				listener.onMifareCardReaderTaskSucceed();
			}
		}
		catch (PcscException ex)
		{
			Tracer.trace(ex);
			for (PcscCardReaderTaskListener listener : listeners)
			{
				listener.onMifareCardReaderTaskException(ex);
			}
		}
		listeners.clear();
	}
}
