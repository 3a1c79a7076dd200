/*
 * Gathers key events from the smart card and MIFARE readers, plus emulated reads, into one queue,
 * and a dedicated dispatcher thread hands them to subscribers. State changes skip the queue and
 * are relayed at once on the calling thread. The manager registers itself as listener of both card
 * readers, so their key callbacks only enqueue entries. The Dispatcher checks that queue every 500
 * ms, delivers one entry to a snapshot of the subscribers and then discards whatever else is
 * waiting. get creates the instance lazily, starting the thread and all three readers, and stop
 * shuts the readers down and joins the thread.
 */
package com.zennenia.tc.reader;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.biometrics.BioSmartReader;
import com.zennenia.tc.reader.mifare.MifareCardReader;
import com.zennenia.tc.reader.spnx.SpnxCardReader;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

public class DesktopReadersManager implements ReaderSubscriber, ReaderStateSubscriber {
	/**
	 * Set on the first call to get and returned by every later call.
	 */
	protected static DesktopReadersManager instance = null;

    /*---------------------------------------------------------------------------------------------
    * QueueEntry class
    *--------------------------------------------------------------------------------------------*/
	private static class QueueEntry {
		/**
		 * Key event text; an entry with a null key is taken from the queue but delivered to no
		 * one.
		 */
		String sKey;
		/**
		 * UID reported by the reader, or null for an emulated read.
		 */
		String sUid;
		
		public QueueEntry(String sKey, String sUid) {
			this.sKey = sKey;
			this.sUid = sUid;
		}
		
	}
		
	// Members
	SpnxCardReader spnxCardReader = new SpnxCardReader();
	MifareCardReader mifareCardReader = new MifareCardReader();
	BioSmartReader bioSmartReader = new BioSmartReader();

	/**
	 * Filled from reader callbacks and emulateCardRead and emptied only by the dispatcher thread;
	 * it is unbounded, so offer never refuses an entry.
	 */
	LinkedBlockingQueue<QueueEntry> queue = new LinkedBlockingQueue<QueueEntry>();
	final Vector<ReaderSubscriber> readerSubscribers = new Vector<ReaderSubscriber>();
	final Vector<ReaderStateSubscriber> readerStateSubscribers = new Vector<ReaderStateSubscriber>();
	Thread dispatcher = null;
	
	/**
	 * Set by stop and checked once per dispatcher pass, so the thread exits after finishing its
	 * current pass or sleep.
	 */
	boolean stop = false;
	
    /*---------------------------------------------------------------------------------------------
    * Dispatcher
    *--------------------------------------------------------------------------------------------*/
	public class Dispatcher implements Runnable {
		public void run() {
			while (!stop) {
				try {
					// Checking size and sleeping, rather than blocking in take, lets the loop
					// recheck stop; take then returns at once because only this thread removes
					// entries.
					if (queue.size() > 0) {
						QueueEntry e = queue.take();

						if (e.sKey != null) {
							synchronized(readerSubscribers) {
								// Iterating over a copy lets a subscriber add or remove
								// subscribers from within its callback without disturbing the
								// loop, while the held lock makes other threads wait.
								for (ReaderSubscriber readerSubscriber : new Vector<ReaderSubscriber>(readerSubscribers)) {
									readerSubscriber.desktopReaderProcessKey(e.sKey, e.sUid);
								}
							}
						}

						// drop events queued while subscribers were processing
						while (queue.size() > 0) {
							// For example, if two more cards are read while a subscriber handles
							// the first, both are discarded here and never delivered.
							queue.take();
						}
					} else {
						Common.sleep(500L);
					}
				}
				catch (Exception xE) {
					// An exception from a subscriber is logged and the loop continues, but the
					// entries still waiting are then not drained in this pass.
					Common.logException(xE);
				}
			}
		}
	}
	
	/*---------------------------------------------------------------------------------------------
	 * Constructor 	 
	 *--------------------------------------------------------------------------------------------*/
	protected DesktopReadersManager() {
        // The dispatcher runs before any reader starts, and each card reader gets its listeners
        // before start, so the manager receives its events from the first one.
        dispatcher = new Thread(new Dispatcher());
        dispatcher.setName(Dispatcher.class.getName() + " thread");
        dispatcher.start();    

        spnxCardReader.setCardReaderListener(this);
        spnxCardReader.setCardReaderStateListener(this);        
        spnxCardReader.start();
        
        mifareCardReader.setCardReaderListener(this);
        mifareCardReader.setCardReaderStateListener(this);        
        mifareCardReader.start();

        bioSmartReader.start();        
    }

	/*---------------------------------------------------------------------------------------------
	 * get - get instance	 
	 *--------------------------------------------------------------------------------------------*/    
    public static DesktopReadersManager get() {
		if (instance == null) {	
			instance = new DesktopReadersManager();
		}
		return instance;
	}
	
	/*---------------------------------------------------------------------------------------------
	 * addSubscriber	 
	 *--------------------------------------------------------------------------------------------*/
	public void addSubscriber(ReaderSubscriber xListener) {
        synchronized(readerSubscribers) {
            readerSubscribers.add(xListener);
        }
	}

	/*---------------------------------------------------------------------------------------------
	 * removeSubscriber 	 
	 *--------------------------------------------------------------------------------------------*/	
    public void removeSubscriber(ReaderSubscriber listener) {
        synchronized(readerSubscribers) {
            readerSubscribers.remove(listener);
        }
    }	

	/*---------------------------------------------------------------------------------------------
	 * addStateSubscriber	 
	 *--------------------------------------------------------------------------------------------*/    
	public void addStateSubscriber(ReaderStateSubscriber listener) {
        synchronized(readerStateSubscribers) {
            readerStateSubscribers.add(listener);
        }
    }
	
	/*---------------------------------------------------------------------------------------------
	 * removeStateSubscriber 
	 *--------------------------------------------------------------------------------------------*/
	public void removeStateSubscriber(ReaderStateSubscriber listener) {
        synchronized(readerStateSubscribers) {
            readerStateSubscribers.remove(listener);
        }
    }	

	/*---------------------------------------------------------------------------------------------
	 * stop
	 *--------------------------------------------------------------------------------------------*/
	public void stop() {
		// The readers are stopped before the join so that no new entries arrive; the join can last
		// up to a 500 ms sleep plus any subscriber call in progress.
		stop = true;
		
		spnxCardReader.stop();
		mifareCardReader.stop();
		bioSmartReader.stop();  

		if (dispatcher != null) {
        	try {
        		dispatcher.join();
			}
        	catch (InterruptedException ex) {
        		Common.logException(ex);
			}        	
        }
	}

	/*---------------------------------------------------------------------------------------------
	 * isConnected
	 *--------------------------------------------------------------------------------------------*/	
	public boolean isConnected() {
		// True as soon as any of the three readers reports a connection.
		if (spnxCardReader.connected()) {
			return true;
		}
		
		if (mifareCardReader.connected()) {
			return true;
		}

		if (bioSmartReader.connected()) {
			return true;
		}
		
		return false;
	}
	
	/*---------------------------------------------------------------------------------------------
	 * notifyStateListeners
	 *--------------------------------------------------------------------------------------------*/    
	public void notifyStateListeners() {
        // Subscribers run synchronously while the list lock is held; called through
        // onStateChanged, this happens on the thread of the reader that reported the change.
        synchronized(readerStateSubscribers) {
            for (ReaderStateSubscriber readerStateSubscriber : readerStateSubscribers) {
                readerStateSubscriber.onStateChanged();
            }
        }
	}

	/*---------------------------------------------------------------------------------------------
	 * emulateCardRead
	 *--------------------------------------------------------------------------------------------*/    
	public void emulateCardRead(String sKey) {
		// Goes through the same queue and dispatcher as a real read, with a null UID.
		queue.offer(new QueueEntry(sKey, null));
	}
	
    /*---------------------------------------------------------------------------------------------
    * onStateChanged 
    *--------------------------------------------------------------------------------------------*/    
    @Override
    public void onStateChanged() {
        notifyStateListeners();
    }
    
    /*---------------------------------------------------------------------------------------------
    * desktopReaderProcessKey 
    *--------------------------------------------------------------------------------------------*/
    @Override
    public void desktopReaderProcessKey(String sKey, String sUid) {
    	// Only enqueues, so the reader's thread returns without waiting for any subscriber.
    	queue.offer(new QueueEntry(sKey, sUid));
    }
    
    /*---------------------------------------------------------------------------------------------
    * desktopReaderExpectsBiometrics 
    *--------------------------------------------------------------------------------------------*/
    @Override
    public boolean desktopReaderExpectsBiometrics() {
    	return false;
    }    
    
    /*---------------------------------------------------------------------------------------------
    * getSpnxCardReader 
    *--------------------------------------------------------------------------------------------*/    
    public SpnxCardReader getSpnxCardReader() {
        return spnxCardReader;
    }

    /*---------------------------------------------------------------------------------------------
    * getMifareCardReader  
    *--------------------------------------------------------------------------------------------*/
    public MifareCardReader getMifareCardReader() {
        return mifareCardReader;
    }   

    /*---------------------------------------------------------------------------------------------
    * getBioSmartReader 
    *--------------------------------------------------------------------------------------------*/
    public BioSmartReader getBioSmartReader() {
        return bioSmartReader;
    }   
    
}
