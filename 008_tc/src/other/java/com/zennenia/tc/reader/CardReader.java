/*
 * Gathers several hardware card readers behind one lazily created singleton and passes their reads
 * to registered listeners on a single dispatcher thread. The constructor starts the dispatcher
 * first, then creates the SPNX and MIFARE readers, wires this object in as both their read and
 * state listener, and starts them. Reads from readers and from emulateCardRead are queued. The
 * dispatcher delivers the head entry, then discards whatever else is queued. State changes skip
 * the queue and reach state listeners on the reporting reader's thread. stop() sets the flag,
 * waits for the dispatcher, then stops each reader.
 */
package com.zennenia.tc.reader;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.MifareCardReader;
import com.zennenia.tc.reader.mifare.MifareCardReaderTask;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.reader.spnx.SpnxCardReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

public class CardReader implements CardReaderListener, CardReaderStateListener {

	/**
	 * Set by the first call to get(); the constructor is protected so other code goes through
	 * get().
	 */
	protected static CardReader instance = null;

	/**
	 * One pending read; sUid is null for entries made by emulateCardRead.
	 */
	private static class QueueEntry {
		String sKey;
		String sUid;

		public QueueEntry( String sKey, String sUid ) {
			this.sKey = sKey;
			this.sUid = sUid;
		}

	}

	/**
	 * Filled in the constructor, SPNX first, so isConnected and the MIFARE lookups scan in that
	 * order.
	 */
	List<CardReaderImpl> readers = new ArrayList<CardReaderImpl>( );
	LinkedBlockingQueue<QueueEntry> queue = new LinkedBlockingQueue<QueueEntry>( );
	final Vector<CardReaderListener> cardReaderListeners = new Vector<CardReaderListener>( );
	final Vector<CardReaderStateListener> cardReaderStateListeners = new Vector<CardReaderStateListener>( );
	Thread dispatcher = null;
	/**
	 * Written by stop() and polled by the dispatcher loop on every pass.
	 */
	boolean stop = false;

	protected CardReader() {
		dispatcher = new Thread( new Dispatcher( ) );
		dispatcher.setName( Dispatcher.class.getName( ) + " thread" );
		dispatcher.start( );
		CardReaderImpl reader = null;
		// Add new readers to the list
		// SPNX
		reader = new SpnxCardReader( );
		reader.setCardReaderListener( this );
		reader.setCardReaderStateListener( this );
		readers.add( reader );
		// MIFARE
		reader = new MifareCardReader( );
		reader.setCardReaderListener( this );
		reader.setCardReaderStateListener( this );
		readers.add( reader );
		for( CardReaderImpl r: readers ) {
			r.start( );
		}
	}

	// Lazily created singleton
	public static CardReader get() {
		// The first call constructs the instance, which starts the dispatcher thread and every
		// reader as a side effect.
		if( instance == null ) {

			instance = new CardReader( );
		}
		return instance;
	}

	public void addListener( CardReaderListener xListener ) {
		synchronized( cardReaderListeners ) {
			cardReaderListeners.add( xListener );
		}
	}

	public void removeListener( CardReaderListener listener ) {
		synchronized( cardReaderListeners ) {
			cardReaderListeners.remove( listener );
		}
	}

	public void addStateListener( CardReaderStateListener listener ) {
		synchronized( cardReaderStateListeners ) {
			cardReaderStateListeners.add( listener );
		}
	}

	/**
	 * join returns only once the dispatcher sees the flag, which can take up to one 500 ms sleep;
	 * an interrupt is ignored and the readers are still stopped.
	 */
	public void stop() {
		stop = true;
		if( dispatcher != null ) {
			try {
				dispatcher.join( );
			}
			catch( InterruptedException ex ) {

			}
		}
		for( CardReaderImpl reader: readers ) {
			reader.stop( );
		}
	}

	public boolean isConnected() {
		for( CardReaderImpl reader: readers ) {
			if( reader.connected( ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds the vector lock for the whole loop, so addStateListener blocks until every listener
	 * has returned.
	 */
	public void notifyStateListeners() {
		synchronized( cardReaderStateListeners ) {
			for( CardReaderStateListener cardReaderStateListener: cardReaderStateListeners ) {
				cardReaderStateListener.onCardReaderStateChanged( );
			}
		}
	}

	/**
	 * Goes through the same queue as a real read, so it is delivered on the dispatcher thread and
	 * subject to the same draining.
	 */
	public void emulateCardRead( String sKey ) {
		queue.offer( new QueueEntry( sKey, null ) );
	}

	/**
	 * Only connected MifareCardReader instances are changed; with none connected the call does
	 * nothing.
	 */
	public void setEmissionMode( boolean mode ) {
		for( CardReaderImpl reader: readers ) {
			if( reader instanceof MifareCardReader ) {
				MifareCardReader mcr = ( MifareCardReader )reader;
				if( mcr.connected( ) ) {
					mcr.setEmissionMode( mode );
				}
			}
		}
	}

	/**
	 * Returns the mode of the first connected MIFARE reader, or false when none is connected.
	 */
	public boolean getEmissionMode() {
		for( CardReaderImpl reader: readers ) {
			if( reader instanceof MifareCardReader ) {
				MifareCardReader mcr = ( MifareCardReader )reader;
				if( mcr.connected( ) ) {
					return mcr.getEmissionMode( );
				}
			}
		}
		return false;
	}

	@Override
	public void onCardReaderStateChanged() {
		notifyStateListeners( );
	}

	@Override
	public void onCardRead( String sKey, String sUid ) {
		queue.offer( new QueueEntry( sKey, sUid ) );
	}

	public class Dispatcher implements Runnable {

		@Override
		public void run() {
			while( !stop ) {
				try {
					if( queue.size( ) > 0 ) {
						// Only this thread removes entries, so after the size check take does not
						// block.
						QueueEntry e = queue.take( );
						// An entry with a null key is not delivered, but it still triggers the
						// drain below.
						if( e.sKey != null ) {
							synchronized( cardReaderListeners ) {
								for( CardReaderListener cardReaderListener: cardReaderListeners ) {
									cardReaderListener.onCardRead( e.sKey, e.sUid );
								}
							}
						}
						// Drop reads that queued up while listeners were notified
						while( queue.size( ) > 0 ) {
							queue.take( );
						}
					}
					else {
						// Empty queue: poll again after 500 ms, which also bounds how long stop()
						// waits.
						Common.sleep( 500 );
					}

				}
				catch( Exception xE ) {

				}
			}
		}

	}

	/**
	 * A connected MIFARE reader receives the task; a disconnected one cancels it and throws. With
	 * no MIFARE reader in the list nothing happens and the task is left as is.
	 */
	public void setMifareCardReaderTask( MifareCardReaderTask task ) throws MifareException {
		for( CardReaderImpl reader: readers ) {
			if( reader instanceof MifareCardReader ) {
				MifareCardReader mcr = ( MifareCardReader )reader;
				if( mcr.connected( ) ) {
					mcr.setMifareCardReaderTask( task );
				}
				else {
					task.cancel( );
					throw new MifareException( Common.getStr( "CardReader.NoMifareCardReader" ) );
				}
			}
		}
	}

}
