/*
 * Owns seven card and biometric readers, starts them from one dispatcher thread, and hands the
 * keys and errors they report to registered subscribers. Reader callbacks only queue a QueueEntry.
 * The dispatcher thread takes entries off the queue and calls every ReaderSubscriber under the
 * list's lock, so subscribers run on that thread, not on a reader's. State changes skip the queue
 * and reach state subscribers on the calling thread. get makes a single instance, and stop ends
 * the loop, after which each reader is finished in start order.
 */
package com.zennenia.tc.reader;

import com.zennenia.tc.Common;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.PersonalKeys;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.reader.biometrics.AnvizReader;
import com.zennenia.tc.reader.biometrics.BioSmartPVReader;
import com.zennenia.tc.reader.biometrics.BioSmartReader;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.DebugTrace;
import com.dralevel.reader.Configuration;
import com.dralevel.reader.LicenseManager;
import com.dralevel.reader.Reader;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.ReaderStateSubscriber;
import com.dralevel.reader.ReaderSubscriber;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReader;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.readereh.SpnxCardReader;
import com.dralevel.reader.sls.SlsReader;
import com.dralevel.reader.z2.Z2CardReader;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

public class DesktopReadersManager implements ReaderSubscriber, ReaderStateSubscriber {
	/**
	 * One queued event, either a key with an optional UID or an error. The dispatcher tests sKey
	 * first, so a non-null key wins over an error in the same entry.
	 */
	private static class QueueEntry {
		String sKey;
		String sUid;
		ReaderError xError;
		
		public QueueEntry(String sKey, String sUid, ReaderError xError) {
			this.sKey = sKey;
			this.sUid = sUid;
			this.xError = xError;
		}
	}
	
	/**
	 * Hands reader parameter lookups to MifareDbParams. The dispatcher waits for
	 * MifareDbParams.isInitDone before starting any reader that uses these lookups.
	 */
	private static class MifareDbReaderParams implements ReaderParams {
		public int getInt(String qualifier, String name, int defaultValue, String paramQualifier) {
			return MifareDbParams.getInt(qualifier, name, defaultValue, paramQualifier);
		}

		public String getString(String qualifier, String name, String paramQualifier) {
			return MifareDbParams.getString(qualifier, name, paramQualifier);
		}
	}	
	private static final MifareDbReaderParams params = new MifareDbReaderParams();
	
	private record ModuleLicenseManager(ModuleManager moduleManager) implements LicenseManager {
		public String getParam(String key) {
			return moduleManager.getStr(key);
		}
	}

	private static final ModuleLicenseManager licenseManager = new ModuleLicenseManager(ModuleManager.get());

	static {
		// Runs once when the class loads, before the instance fields below create any reader. This
		// routes reader configuration and trace output to this application's configuration and
		// debug trace.
		Configuration.FACTORY = () -> new TcReaderConfiguration(com.zennenia.tc.Configuration.get());
		Tracer.handler = (msg) -> DebugTrace.traceRaw(msg);
	}

	SpnxCardReader spnxCardReader = new SpnxCardReader(params);
	Z2CardReader z2CardReader = new Z2CardReader(params) {
		// Called from the reader's side, so the message box is posted to the Swing event thread.
		public void onFailedToConnect(String comPortName) {
			SwingUtilities.invokeLater(() -> Common.infoNoOwner(String.format(Common.getStr("Z2CardReader.FailedToConnect"), comPortName)));
		}
	};
	PcscCardReader mifareCardReader = new PcscCardReader(params, licenseManager) {
		public boolean isBlockedByAnotherReader() {
			// Reports the reader as blocked whenever Misc.Sls.Activated equals 1. Any other value
			// leaves it free.
			return com.zennenia.tc.Configuration.get().getValueInt("Misc.Sls.Activated") == 1;
		}

		// Fills bytes with a freshly generated code key of the given Wiegand width and returns how
		// many bytes were written.
		public int generateEmissionCodeKey(WiegandMode keyType, byte[] bytes) {
			int length;
			byte[] data;
			switch (keyType) {
				case W26 -> data = PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W26);
				case W34 -> data = PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W34);
				case W58 -> data = PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W58);
				default -> throw new IncompatibleClassChangeError();
			}

			length = keyType.getByteCount();
			// Skips data[0]. With a byte count of n, bytes[0..n-1] receive data[1..n], so data
			// must hold at least n+1 bytes and bytes at least n.
			System.arraycopy(data, 1, bytes, 0, length);

			return length;
		}
	};
	BioSmartReader bioSmartReader = new BioSmartReader();
	BioSmartPVReader bioSmartPvReader = new BioSmartPVReader();
	AnvizReader anvizReader = new AnvizReader();
	SlsReader slsReader = new SlsReader();

	/**
	 * Filled from reader callbacks and emulateCardRead on any thread; drained only by the
	 * dispatcher.
	 */
	LinkedBlockingQueue<QueueEntry> queue = new LinkedBlockingQueue<>();
	
	/**
	 * Both lists are also locked explicitly around iteration and changes, so add or remove waits
	 * while a dispatch over that list is running.
	 */
	final Vector<ReaderSubscriber> readerSubscribers = new Vector<>();
	final Vector<ReaderStateSubscriber> readerStateSubscribers = new Vector<>();
	
	Thread dispatcher = null;
	/**
	 * Set by stop and polled by the dispatcher in both its startup wait and its main loop.
	 */
	boolean stop = false;

	private static class TcReaderConfiguration extends Configuration {
		private final com.zennenia.tc.Configuration configuration;

		private TcReaderConfiguration(com.zennenia.tc.Configuration configuration) {
			this.configuration = configuration;
		}

		public String getValue(String sParameter) {
			return configuration.getValue(sParameter);
		}

		public int getValueInt(String sParameter) {
			return configuration.getValueInt(sParameter);
		}

		@Override
		public boolean getValueBoolean(String sParameter) {
			return configuration.getValueBoolean(sParameter);
		}
	}

	/**
	 * Wraps a reader error's cause so that toString yields a localized message when the cause
	 * carries an error identifier and arguments.
	 */
	private static class LocalizedReaderError extends ReaderError{
		public LocalizedReaderError(Throwable cause) {
			super(cause);
		}

		@Override
		public String toString() {
			if (cause instanceof DescribedPcscException pcscException) {
				return Common.getStr(pcscException.getErrorIdentifier(), pcscException.getArguments());
			}
			return super.toString();
		}
	}

	public class Dispatcher implements Runnable {
		public void run() {
			// Polls every 50 ms until the database-backed parameters are ready. If stop comes
			// first, the thread returns without starting or finishing any reader.
			while(!MifareDbParams.isInitDone() && !stop) {
				Common.sleep(50);
			}
			if (stop) return;
			spnxCardReader.start();
			z2CardReader.start();
			mifareCardReader.start();
			bioSmartReader.start();
			bioSmartPvReader.start();
			anvizReader.start();
			slsReader.start();
			while(!stop) {
				try {
					if (queue.isEmpty()) {
						// An idle loop sleeps 500 ms between checks, so a new key or a stop
						// request can wait about half a second before it is handled.
						Common.sleep(500);
						continue;
					}
					QueueEntry xE = queue.take();
					if (xE.sKey != null) {
						synchronized (readerSubscribers) {
							for (ReaderSubscriber readerSubscriber : readerSubscribers) {
								readerSubscriber.desktopReaderProcessKey(xE.sKey, xE.sUid);
							}
						}
					}
					else if (xE.xError != null) {
						synchronized (readerSubscribers) {
							for (ReaderSubscriber readerSubscriber : readerSubscribers) {
								// Each subscriber receives its own wrapper around the original
								// cause, not the queued error object.
								readerSubscriber.desktopReaderProcessError(new LocalizedReaderError(xE.xError.cause));
							}
						}
					}
					// After one entry is delivered, everything queued meanwhile is dropped, so a
					// burst of reads yields only the oldest one.
					while(!queue.isEmpty()) {
						queue.take();
					}
				}
				catch (Exception xE) {
					// Any exception, including one thrown by a subscriber, is logged and the loop
					// continues. Subscribers after a throwing one miss that entry.
					Common.logException(xE);
				}
			}
			finishReader(spnxCardReader);
			finishReader(z2CardReader);
			finishReader(mifareCardReader);
			finishReader(bioSmartReader);
			finishReader(bioSmartPvReader);
			finishReader(anvizReader);
			finishReader(slsReader);
		}
	}

	private static void finishReader(Reader reader) {
		try {
			reader.finish();
		}
		catch (InterruptedException e) {
			Common.logException(e);
		}
	}
	
	protected DesktopReadersManager() {
		Thread.UncaughtExceptionHandler exceptionHandler = (t, e) -> {
			if (e instanceof Exception ex) {
				DebugTrace.trace(ex);
			}
			else {
				DebugTrace.trace("Uncaught throwable in thread=" + t + ", " + e.getMessage());
			}
		};
		// Only these four readers get this object as key and state listener, plus the handler. The
		// other three are started and finished by the dispatcher but not wired here.
		spnxCardReader.setUncaughtExceptionHandler(exceptionHandler);
		spnxCardReader.setCardReaderListener(this);
		spnxCardReader.setCardReaderStateListener(this);
		z2CardReader.setUncaughtExceptionHandler(exceptionHandler);
		z2CardReader.setCardReaderListener(this);
		z2CardReader.setCardReaderStateListener(this);
		mifareCardReader.setUncaughtExceptionHandler(exceptionHandler);
		mifareCardReader.setCardReaderListener(this);
		mifareCardReader.setCardReaderStateListener(this);
		slsReader.setUncaughtExceptionHandler(exceptionHandler);
		slsReader.setCardReaderListener(this);
		slsReader.setCardReaderStateListener(this);
		// The dispatcher starts inside the constructor, so the first get begins the parameter wait
		// and then starts all readers.
		dispatcher = new Thread(new Dispatcher());
		dispatcher.setName(Dispatcher.class.getName() + " thread");
		dispatcher.start();
	}
	
	protected static DesktopReadersManager instance = null;
	
	public static DesktopReadersManager get() {
		if (instance == null) instance = new DesktopReadersManager();
		return instance;
	}
	
	public void addSubscriber(ReaderSubscriber xListener) {
		synchronized(readerSubscribers) {
			readerSubscribers.add(xListener);
		}
	}
	
	public void removeSubscriber(ReaderSubscriber listener) {
		synchronized(readerSubscribers) {
			readerSubscribers.remove(listener);
		}
	}

	public void addStateSubscriber(ReaderStateSubscriber listener) {
		synchronized(readerStateSubscribers) {
			readerStateSubscribers.add(listener);
		}
	}
	
	public void removeStateSubscriber(ReaderStateSubscriber listener) {
		synchronized(readerStateSubscribers) {
			readerStateSubscribers.remove(listener);
		}
	}
	
	public void stop() {
		// The dispatcher sees the flag at its next poll. join then blocks the caller until every
		// reader has been finished.
		stop = true;
		if (dispatcher != null) {
			try {
				dispatcher.join();
			}
			catch (InterruptedException ex) {
				Common.logException(ex);
			}
		}
	}

	public boolean isConnected() {
		// True as soon as any one reader reports a connection, checked in field order.
		if (spnxCardReader.connected()) return true;
		if (z2CardReader.connected()) return true;
		if (mifareCardReader.connected()) return true;
		if (bioSmartReader.connected()) return true;
		if (bioSmartPvReader.connected()) return true;
		if (anvizReader.connected()) return true;
		return slsReader.connected();
	}
	
	public void notifyStateListeners() {
		synchronized(readerStateSubscribers) {
			for (ReaderStateSubscriber readerStateSubscriber : readerStateSubscribers) {
				readerStateSubscriber.onStateChanged();
			}
		}
	}
	
	public void emulateCardRead(String sKey) {
		// Queued exactly like a real read but with no UID, so subscribers receive a null sUid.
		queue.offer(new QueueEntry(sKey, null, null));
	}
	
	@Override
	public void onStateChanged() {
		// Forwards at once on the caller's thread rather than through the queue.
		notifyStateListeners();
	}

	@Override
	public void desktopReaderProcessKey(String sKey, String sUid) {
		queue.offer(new QueueEntry(sKey, sUid, null));
	}

	@Override
	public void desktopReaderProcessError(ReaderError xError) {
		queue.offer(new QueueEntry(null, null, xError));
	}

	public SpnxCardReader getSpnxCardReader() {
        return spnxCardReader;
    }

    public PcscCardReader getMifareCardReader() {
        return mifareCardReader;
    }

    public BioSmartReader getBioSmartReader() {
        return bioSmartReader;
    }

    public BioSmartPVReader getBioSmartPvReader() {
        return bioSmartPvReader;
    }

	public AnvizReader getAnvizReader() {
		return anvizReader;
	}
}
