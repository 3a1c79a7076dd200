/*
 * Singleton that starts a Spnx and a Mifare reader, registers itself as their listener, and passes
 * their events on to application listeners. Card keys, whether read or emulated, go into a queue.
 * A dispatcher thread started in the constructor drains that queue, delivers one key to every
 * listener, then drops any keys that arrived meanwhile. State changes reach state listeners at
 * once, on the thread that reported them. Emission settings go only to the Mifare reader, and only
 * while it is connected.
 */
package com.zennenia.tc.reader;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.Classic.ProxEmissionTask;
import com.zennenia.tc.reader.mifare.MifareCardReader;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.reader.spnx.SpnxCardReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

public class CardReader implements CardReaderListener, CardReaderStateListener {

	/**
	 * queue
	 */
	LinkedBlockingQueue<String> queue;

    protected static CardReader instance = null;
    List<CardReaderImpl> readers;

    
    final Vector<CardReaderListener> cardReaderListeners;
    final Vector<CardReaderStateListener> cardReaderStateListeners;
    Thread dispatcher;
    boolean stop;
    
    public class Dispatcher implements Runnable {
		@Override
		public void run() {
			// Polls every 500 ms instead of blocking in take, so setting stop ends the loop within
			// about one sleep.
			while(!stop) {
				// Any exception, including one thrown by a listener, is swallowed and the loop
				// goes on.
				try {
					if(queue.size() > 0) {
						// Takes the oldest key: with A, B and C queued, listeners get A, and B and
						// C are discarded below.
						String sKey = queue.take();
						if(sKey != null) {
							synchronized (cardReaderListeners) {
								for (CardReaderListener xListener: cardReaderListeners) {
									xListener.onCardRead(sKey);
								}
							}
						}

						//- discards keys queued meanwhile
						while(queue.size() > 0) { queue.take(); };
					} else {
						Common.sleep(500);
					}
				} catch (Exception xE) { }
			}
		}
    }
    
    protected CardReader() {
        
    	readers = new ArrayList<>();
        queue = new LinkedBlockingQueue<>();
        cardReaderListeners = new Vector<>();
        cardReaderStateListeners = new Vector<>();
        dispatcher = null;
        stop = false;

        dispatcher = new Thread(new Dispatcher());
        dispatcher.setName(CardReader.Dispatcher.class.getName() + " thread");
        dispatcher.start();
        
        CardReaderImpl reader = null;
        
        reader =  new SpnxCardReader();
        reader.setCardReaderListener(this);
        reader.setCardReaderStateListener(this);
        readers.add(reader);
        
        reader =  new MifareCardReader();
        reader.setCardReaderListener(this);
        reader.setCardReaderStateListener(this);
        readers.add(reader);

        // Readers start only after both have their listeners set, since events reported while a
        // listener is unset are dropped.
        for(CardReaderImpl r: readers) {
        	r.start();
        }
    }

    /**
     * Creates the instance on first call, which also starts the dispatcher and both readers.
     */
    public static CardReader get() {
        if(instance == null) {
            instance = new CardReader();
        }
        return instance;
    }

    public void addListener(CardReaderListener xListener) {
    	synchronized (cardReaderListeners) {
    		cardReaderListeners.add(xListener);
        }
    }
    
    public void removeListener(CardReaderListener listener) {
    	synchronized (cardReaderListeners) {
			cardReaderListeners.remove(listener);
        }
	}

    public void addStateListener(CardReaderStateListener listener) {
    	synchronized (cardReaderStateListeners) {
			cardReaderStateListeners.add(listener);
		}
	}

    /**
     * Waits for the dispatcher to notice the flag, then stops each reader.
     */
    public void stop() {
    	stop = true;
    	if(this.dispatcher != null) {
    		try { dispatcher.join(); } catch (InterruptedException ex) { }
    	}
    	for(CardReaderImpl reader: readers) {
    		reader.stop();
    	}
    }

    public boolean isConnected() {
    	for(CardReaderImpl reader: readers) {
    		if(reader.connected()) return true;
    	}
    	return false;
    }
    
    public void notifyStateListeners() {
    	synchronized (cardReaderStateListeners) {
    		for(CardReaderStateListener cardReaderStateListener: cardReaderStateListeners) {
    			cardReaderStateListener.onCardReaderStateChanged();
    		}
    	}
	}
    
	public void emulateCardRead(String key) {
		// Uses the same queue as real reads, so the same dropping applies.
		queue.offer(key);
	}

	/**
	 * Установить режим излучения
	 * @param mode
	 */
	public void setEmissionMode(boolean mode) {
		for(CardReaderImpl reader: readers) {
			if(reader instanceof MifareCardReader) {
				MifareCardReader mcr = (MifareCardReader)reader;
				if(mcr.connected()) {
					mcr.setEmissionMode(mode);
				}
			}
		}
	}
	
	/**
	 * Получить режим излучения
	 */
	public boolean getEmissionMode() {
		for(CardReaderImpl reader: readers) {
			if(reader instanceof MifareCardReader) {
				MifareCardReader mcr = (MifareCardReader)reader;
				if(mcr.connected()) {
					// Returns the mode of the first connected Mifare reader, or false if none is
					// connected.
					return mcr.getEmissionMode();
				}
			}
		}
		return false;
	}

	@Override
	public void onCardReaderStateChanged() {
		notifyStateListeners();
	}

	@Override
	public void onCardRead(String sKey) {
		queue.offer(sKey);
	}

	public void setProxEmissionTask(ProxEmissionTask task) throws MifareException {
		// A connected Mifare reader receives the task. A disconnected one gets the task cancelled,
		// and a MifareException with a localized message is thrown.
		for(CardReaderImpl reader: readers) {
			if(reader instanceof MifareCardReader) {
				MifareCardReader mcr = (MifareCardReader)reader;
				if(mcr.connected()) {
					mcr.setProxEmissionTask(task);
				} else {
					task.cancel();
					throw new MifareException(Common.getStr("Mifare.ProxEmission.Error.NoReader"));
				}
			}
		}
	}
}
