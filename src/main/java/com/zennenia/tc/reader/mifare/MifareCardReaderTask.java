package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.DebugTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class of the MIFARE tasks performed on the next presented card. A
 * separate thread reports a timeout when no card was presented in time. The
 * {@link MifareCardReaderTask#execute(MifareCard)} performs the task.
 * 
 */
public abstract class MifareCardReaderTask implements Runnable {
	/** Timeout to wait for the event. */
	protected long timeout;

	private List<MifareCardReaderTaskListener> listeners;
	private boolean started;
	private boolean canceled;

	private final Object mutex = new Object();

	/**
	 * Perform card actually card action.
	 * 
	 * @param card
	 *            Mifare card instance.
	 * @throws MifareException
	 *             on any error.
	 */
	protected abstract void executeImpl(MifareCard card) throws MifareException;

	/**
	 * Implementations return true to treat MIFARE+ Security Level 1 cards as
	 * other cards
	 */
	public abstract boolean treatMfPlusSl1AsOther();

	/**
	 * Adding a listener should be made immediately after construction of the
	 * {@link MifareCardReaderTask} instance.
	 * 
	 * @param listener
	 *            Listener implementation.
	 */
	public void addListener(MifareCardReaderTaskListener listener) {
		listeners.add(listener);
	}

	/**
	 * The successor should declare public visible constructor in case when it
	 * should be out of package. In any case, the
	 * {@link MifareCardReaderTask#addListener} should be made just after
	 * creation of the {@link MifareCardReaderTask} instance.
	 */
	public MifareCardReaderTask() {
		DebugTrace.trace("called");

		// Default timeout is 10 seconds; subclasses may change it only before the monitor thread
		// begins its wait.
		timeout = 10 * 1000;


        started = false;
        canceled = false;
		listeners = Collections.synchronizedList(new ArrayList<MifareCardReaderTaskListener>());

		// The thread starts before any listener is added, so listeners must be added right away or
		// a timeout may be missed.
		new Thread(this).start();
	}

	@Override
	public void run() {
		DebugTrace.trace("going to monitor timeout");

		synchronized (mutex) {
			try {
				// Waking early through execute() or cancel() sets a flag first; a wait that ends
				// with neither flag set is taken as a timeout.
				mutex.wait(timeout);
			} catch (InterruptedException ex) {
				Common.logException(ex);
			}

			// if was canceled or started -- exit
			if (started || canceled) {
				DebugTrace.trace("started=" + started + ". canceled=" + canceled);
				return;
			}
			
			DebugTrace.trace("timeout reached");
			for (MifareCardReaderTaskListener listener : listeners) {
				listener.onMifareCardReaderTaskTimeout();
			}
		}
	}

	/**
	 * Cancel task. After invocation of current method, nor task nor it's
	 * internal timer will not invoke their listeners.
	 */
	public void cancel() {
		DebugTrace.trace("called");

		synchronized (mutex) {

			DebugTrace.trace("task canceled");
			canceled = true;

			// if operation was canceled, no timeout should be reported
			mutex.notify();
		
		}

		// listeners are notified outside of the synchronized block
		for (MifareCardReaderTaskListener listener : listeners) {
			listener.onMifareCardReaderTaskCanceled();
		}
        
        // Clearing the listeners makes sure a later execute() or timeout cannot notify anyone
        // after cancel.
        listeners.clear();

	}

	/**
	 * Start the task to perform execution. After successful call to the current
	 * method, all listeners (except
	 * {@link MifareCardReaderTaskListener#onMifareCardReaderTaskCanceled()})
	 * may be called in scope of the current operation.
	 * 
	 * @param card
	 *            Mifare card instance to perform card action.
	 */
	public void execute(MifareCard card) {
		DebugTrace.trace("called. card=[" + card.getClass().getSimpleName() + "]");

		synchronized (mutex) {
			// stop the timeout monitor
			DebugTrace.trace("task started");
			// Setting started under the lock before notifying stops the monitor from reporting a
			// timeout once the card work has begun.
			started = true;
			mutex.notify();
		}

		try {
			executeImpl(card);

			DebugTrace.trace("task succeed");
			// listeners are notified outside of the synchronized block
			for (MifareCardReaderTaskListener listener : listeners) {
				listener.onMifareCardReaderTaskSucceed();
			}
		} catch (MifareException ex) {
			DebugTrace.trace(ex);

			// listeners are notified outside of the synchronized block
			for (MifareCardReaderTaskListener listener : listeners) {
				listener.onMifareCardReaderTaskException(ex);
			}
		}
        
        // Listeners are dropped after the single outcome, so each task reports at most one result.
        listeners.clear();

	}
}
