/*
 * Runs a reader thread that finds supported PC/SC terminals, waits for cards, and passes each
 * card's key and UID either to the reader listeners or to a pending PcscCardReaderTask. The run
 * loop picks one group of terminals through SupportedReaderTypes and marks the reader connected.
 * It then cycles through waiting for a card, connecting a PcscCard, handling it and waiting for
 * the card's removal. A task can only be installed while connected, and each of its four callbacks
 * clears it again. Per-card-type enable and reverse flags come from ReaderParams.
 */
package com.dralevel.reader.pcsc;

import com.zennenia.tc.platform.spnxsmartcard.SigurCardTerminal;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminalFactory;
import com.dralevel.reader.Common;
import com.dralevel.reader.Configuration;
import com.dralevel.reader.LicenseManager;
import com.dralevel.reader.OsType;
import com.dralevel.reader.Reader;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.hce.HCECard;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;
import com.dralevel.reader.pcsc.mifare.DesfireEv1.MifareDesfireEv1Card;
import com.dralevel.reader.pcsc.mifare.MifareCardRetryException;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;
import com.dralevel.reader.pcsc.mobile.Mobile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class PcscCardReader extends Reader implements PcscCardReaderTaskListener
{

	/**
	 * Holds the terminals chosen by the last successful scan and is reset to an empty list on
	 * disconnect. It is volatile so threads calling toString see what run last wrote.
	 */
	private volatile List<SpnxCardTerminal> connectedReaderNames = Collections.emptyList();
	private volatile boolean connected = false;
	private volatile boolean emissionMode = false;
	/**
	 * At most one pending task. It is cleared by every task callback, so it serves a single card,
	 * then times out or is cancelled.
	 */
	private PcscCardReaderTask task = null;
	private final ReaderParams readerParams;
	private final LicenseManager licenseManager;

	public abstract boolean isBlockedByAnotherReader();

	public abstract int generateEmissionCodeKey(WiegandMode mode, byte[] uid);

	public PcscCardReader(final ReaderParams readerParams, LicenseManager licenseManager)
	{
		this.readerParams = Objects.requireNonNull(readerParams);
		this.licenseManager = Objects.requireNonNull(licenseManager);
	}

	@Override
	public boolean connected()
	{
		return connected;
	}

	public void setEmissionMode(boolean emissionMode)
	{
		this.emissionMode = emissionMode;
		Tracer.trace("emissionMode=" + this.emissionMode + " now");
	}

	public boolean getEmissionMode()
	{
		return emissionMode;
	}

	public void setMifareCardReaderTask(PcscCardReaderTask task) throws PcscException
	{
		// The task is cancelled before throwing, which wakes its timeout watcher and tells its
		// listeners, so a rejected task does not linger.
		if (!connected())
		{
			task.cancel();
			throw new DescribedPcscException("CardReader.NoMifareCardReader");
		}
		Tracer.trace("called. task=[" + task.toString() + "]");
		this.task = task;
		// Registering as a listener is what lets the task's outcome null the field again.
		this.task.addListener(this);
	}

	@Override
	public void onMifareCardReaderTaskTimeout()
	{
		Tracer.trace("called");
		task = null;
	}

	@Override
	public void onMifareCardReaderTaskException(PcscException e)
	{
		Tracer.trace("called");
		task = null;
	}

	@Override
	public void onMifareCardReaderTaskCanceled()
	{
		Tracer.trace("called");
		task = null;
	}

	@Override
	public void onMifareCardReaderTaskSucceed()
	{
		Tracer.trace("called");
		task = null;
	}

	@Override
	public void finish() throws InterruptedException
	{
		// Interrupting stops run, because every loop checks the interrupt flag and a blocked sleep
		// throws InterruptedException, which ends the thread. join then waits for that.
		interrupt();
		join();
	}

	private void processCardRead(PcscCard card) throws PcscException, InterruptedException
	{
		if (isCardReadEnabled(card))
		{
			// The field is read once so the null check and the call use the same task, even if a
			// callback clears the field meanwhile.
			PcscCardReaderTask currentTask = task;
			if (currentTask != null)
			{
				currentTask.execute(card);
			}
			else
			{
				String uid = Tools.bytesToHexString(card.getUid());
				String key = card.getKey();
				// Reversal applies only to the listener path; a task gets the card object itself.
				if (isReverseMode(card))
				{
					key = reverseKey(key);
				}
				Tracer.trace("got uid=[" + uid + "] and key=[" + key + "]");
				notifyCardReaderListener(key, uid);
			}
		}
		else
		{
			Tracer.trace("Card type not enabled: " + card.getClass().getSimpleName());
		}
	}

	private <T extends PcscCard> boolean isCardReadEnabled(T card)
	{
		if (card == null)
		{
			return false;
		}
		Class<? extends PcscCard> cardClass = card.getClass();
		String dbQualifier = ReaderParams.getDbQualifier(cardClass);
		// Mobile cards are enabled by their TAG_MODE string naming any Mobile.Mode other than
		// DISABLED. A name that matches no mode counts as disabled.
		if (card instanceof HCECard)
		{
			try
			{
				return Mobile.Mode.valueOf(readerParams.getString(dbQualifier, "TAG_MODE")) != Mobile.Mode.DISABLED;
			}
			catch (IllegalArgumentException ex)
			{
				return false;
			}
		}
		String enabledSuffix = ReaderParams.getEnabledParamName(cardClass);
		if (dbQualifier != null)
		{
			// The enabled parameter defaults to 1, so a card type is on unless its value is set to
			// 0 or below.
			return readerParams.getInt(dbQualifier, enabledSuffix, 1) > 0;
		}
		return false;
	}

	private String reverseKey(String key)
	{
		byte[] result = Common.strToKey(key);
		// reverse the bytes from index 1 up to the last non-zero byte
		int i, j;
		// Skips trailing zero bytes to find the last non-zero byte, then swaps inward from index
		// 1. For example, key bytes 0A 01 02 03 00 become 0A 03 02 01 00: byte 0 and the zero
		// padding stay put.
		for (i = 1, j = result.length - 1; result[j] == 0; j--);
		for (; j > i; j--, i++)
		{
			byte tmp = result[j];
			result[j] = result[i];
			result[i] = tmp;
		}
		return Common.keyToStr(result);
	}

	private boolean isReverseMode(PcscCard card)
	{
		// Classic uses instanceof, so its subclasses also match. Plus and DESFire EV1 need the
		// exact class. Each type reads REVERSE under its own qualifier, and only the value 1 turns
		// reversal on.
		if (card instanceof MifareClassicCard)
		{
			return readerParams.getInt("C", "REVERSE") == 1;
		}
		else if (card.getClass() == MifarePlusCard.class)
		{
			return readerParams.getInt("P", "REVERSE") == 1;
		}
		else if (card.getClass() == MifareDesfireEv1Card.class)
		{
			return readerParams.getInt("DF", "REVERSE") == 1;
		}
		return false;
	}

	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("PC/SC reader");
		if (connectedReaderNames.isEmpty())
		{
			return ret.toString();
		}
		ret.append(" - [");
		connectedReaderNames.forEach((t) ->
		{
			ret.append(t.name());
		});
		ret.append("]");
		return ret.toString();
	}

	/**
	 * Each constant supplies a predicate over PC/SC reader names. Declaration order sets priority:
	 * getReaderGroup returns the terminals of the first type that matches any connected reader.
	 */
	private enum SupportedReaderTypes
	{
		MANUAL
		{

			// Read once, when the enum constant is initialised, so later configuration changes are
			// not seen.
			private final String manualReader = Configuration.get().getValue("MifareCardReader.Name");

			@Override
			Predicate<String> readerTypePredicate(LicenseManager licenseManager)
			{
				// A manually named reader that looks like an ESMART device gets ESMART's filter,
				// which includes its licence check. Otherwise the name must match exactly,
				// ignoring case, and a null name matches nothing.
				if (manualReader != null)
				{
					if (ESMART.readerTypePredicate(licenseManager).test(manualReader))
					{
						return ESMART.filerPredicate(licenseManager);
					}
				}
				return (String readerName) ->
				{
					return readerName.equalsIgnoreCase(manualReader);
				};
			}

		},
		SIGUR
		{

			@Override
			Predicate<String> readerTypePredicate(LicenseManager licenseManager)
			{
				return (String readerName) ->
				{
					// Names are upper-cased and split on whitespace. The word SIGUR must appear
					// whole, while PICC may be part of a word: "Sigur PICC 0" matches.
					List<String> vendorAndModel = Arrays.asList(readerName.toUpperCase(Locale.ROOT).split("\\s+"));
					return vendorAndModel.contains("SIGUR")
							&& vendorAndModel.stream().anyMatch((String t) -> t.contains("PICC"));
				};
			}

			@Override
			SpnxCardTerminal createReaderFunction(String readerName, SpnxCardTerminalFactory factory)
			{
				// Wraps the terminal the factory creates in SigurCardTerminal; the other types use
				// the plain terminal.
				return new SigurCardTerminal(super.createReaderFunction(readerName, factory));
			}

		},
		ACS
		{

			@Override
			Predicate<String> readerTypePredicate(LicenseManager licenseManager)
			{
				return (String readerName) ->
				{
					List<String> vendorAndModel = Arrays.asList(readerName.toUpperCase(Locale.ROOT).split("\\s+"));
					// Needs the whole word ACS and some word containing PICC, e.g. "ACS ACR122U
					// PICC Interface 0".
					return vendorAndModel.contains("ACS")
							&& vendorAndModel.stream().anyMatch((String t) -> t.contains("ACS"))
							&& vendorAndModel.stream().anyMatch((String t) -> t.contains("PICC"));
				};
			}

		},
		ESMART
		{

			// Fixed once, when the enum is initialised, and used by every predicate this constant
			// creates.
			final OsType os = Common.getOsType();

			@Override
			Predicate<String> filerPredicate(LicenseManager licenseManager)
			{
				// The name test is combined with a licence test, so ESMART terminals are used only
				// while Esmart.UsbReaders is above 0.
				return super.filerPredicate(licenseManager)
						.and(new LicencedReaderPredicate(licenseManager,
								"Esmart.UsbReaders"));
			}

			@Override
			public Predicate<String> readerTypePredicate(LicenseManager licenseManager)
			{
				return (String readerName) ->
				{
					List<String> vendorAndModel = Arrays.asList(readerName.toUpperCase(Locale.ROOT).split("\\s+"));
					return vendorAndModel.contains("ESMART")
							&& vendorAndModel.contains("ER773X")
							&& (os != OsType.WINDOWS || vendorAndModel.stream().anyMatch((String t) -> t.contains("PICC")));

				};
			}

		};

		abstract Predicate<String> readerTypePredicate(LicenseManager licenseManager);

		Predicate<String> filerPredicate(LicenseManager licenseManager)
		{
			return readerTypePredicate(licenseManager);
		}

		SpnxCardTerminal createReaderFunction(String readerName, SpnxCardTerminalFactory factory)
		{
			return factory.createReader(readerName);
		}

		/**
		 * Tries the types in order and returns on the first non-empty result. For example, with
		 * readers "Sigur PICC 0" and "ACS ACR122U PICC 0" only the Sigur terminal is returned.
		 * Null names are skipped, and an empty list means nothing matched.
		 */
		public static List<SpnxCardTerminal> getReaderGroup(List<String> readerList, LicenseManager licenseManager,
				SpnxCardTerminalFactory factory)
		{
			for (SupportedReaderTypes type : values())
			{
				List<SpnxCardTerminal> terminals = readerList
						.stream()
						.filter(Objects::nonNull)
						.filter(type.filerPredicate(licenseManager))
						.map((String readerName) -> type.createReaderFunction(readerName, factory))
						.collect(Collectors.toList());
				if (!terminals.isEmpty())
				{
					return terminals;
				}
			}
			return Collections.emptyList();
		}

		private static class LicencedReaderPredicate implements Predicate<String>
		{

			private final LicenseManager licenseManager;
			private final String licenceName;

			LicencedReaderPredicate(LicenseManager licenseManager, String licenceName)
			{
				this.licenseManager = licenseManager;
				this.licenceName = licenceName;
			}

			@Override
			public boolean test(String o)
			{
				// The reader name is ignored: the result depends only on the licence parameter.
				return licenseManager.getParamInt(licenceName) > 0;
			}
		}
	}

	@Override
	public void run()
	{
		Tracer.trace("started");
		SpnxCardTerminalFactory factory = null;
		try
		{
			while (!Thread.currentThread().isInterrupted())
			{
				// Stays idle, polling every 500 ms, while the reader is disabled in configuration
				// or another reader holds it.
				if (Configuration.get().getValueBoolean("MifareCardReader.Disabled"))
				{
					sleep(500);
					continue;
				}
				if (isBlockedByAnotherReader())
				{
					sleep(500);
					continue;
				}
				if (factory == null)
				{
					try
					{
						// The factory is created lazily and kept across scans. If it cannot be
						// created, the thread ends for good.
						factory = Objects.requireNonNull(SpnxCardTerminalFactory.get());
					}
					catch (SpnxCardException ex)
					{
						Tracer.trace(ex);
						return;
					}
				}
				Tracer.trace("going to get readers");
				List<SpnxCardTerminal> supportedReaders = null;
				try
				{
					List<String> connectedReaders = factory.getReaderNames();
					if (connectedReaders == null || connectedReaders.isEmpty())
					{
						sleep(1000);
						continue;
					}
					Tracer.trace("connected readers: " + connectedReaders);
					supportedReaders = SupportedReaderTypes.getReaderGroup(connectedReaders, licenseManager, factory);
				}
				catch (SpnxCardException ex)
				{
					Tracer.trace(ex);
					try
					{
						Tracer.trace("trying to refresh factory context.");
						// After a failed scan the context is refreshed and the scan is retried at
						// once. If the refresh also fails, the null list below leads to a 1 s
						// sleep before the next try.
						factory.refreshContext();
						continue;
					}
					catch (SpnxCardException ex2)
					{
						Tracer.trace("Failed to refresh context", ex2);
					}
				}
				if (supportedReaders == null || supportedReaders.isEmpty())
				{
					sleep(1000);
					continue;
				}
				Tracer.trace("supported readers list: " + supportedReaders);
				// Publish the terminals before setting connected, so anything reacting to the
				// state change sees the new list.
				connectedReaderNames = supportedReaders;
				connected = true;
				notifyCardReaderStateListener();
				Tracer.trace("reader connected now");
				while (!Thread.currentThread().isInterrupted())
				{
					SpnxCardTerminal matchedTerminal = null;
					try
					{
						Tracer.trace("going to wait for card presence");
						while (!Thread.currentThread().isInterrupted())
						{
							// Polls with a 100 ms timeout so interruption is noticed quickly.
							// cardPresent is checked again to confirm the event.
							matchedTerminal = factory.waitForCardState(supportedReaders, SpnxCardTerminal.SpnxCardState.PRESENT, 100).orElse(null);
							if (matchedTerminal != null && matchedTerminal.cardPresent())
							{
								Tracer.trace("card present");
								break;
							}
						}
						if (Thread.currentThread().isInterrupted())
						{
							Tracer.trace("going to return due to stop");
							return;
						}
					}
					catch (SpnxCardException ex)
					{
						Tracer.trace(ex);
						connectedReaderNames = Collections.emptyList();
						connected = false;
						notifyCardReaderStateListener();
						Tracer.trace("reader disconnected now");
						break;
					}
					Objects.requireNonNull(matchedTerminal);
					PcscCardReaderTask currentTask = this.task;
					// A pending task decides how a MIFARE Plus SL1 card is treated. Without a
					// task, the card is treated as other unless the P DATA_MODE parameter is
					// MEMORY.
					boolean treatMfPlusSl1AsOther = (currentTask != null) ? currentTask.treatMfPlusSl1AsOther()
							: PcscDataMode.fromName(readerParams.getString("P", "DATA_MODE")) != PcscDataMode.MEMORY;
					PcscCard card = null;
					try
					{
						card = PcscCard.connect(this, matchedTerminal, treatMfPlusSl1AsOther, readerParams, licenseManager);
						try
						{
							processCardRead(card);
						}
						catch (MifareCardRetryException ex)
						{
							Tracer.trace("Card read RETRY requested: " + ex.getMessage());
							if (card != null)
							{
								card.disconnect();
							}
							card = PcscCard.connect(this, matchedTerminal, treatMfPlusSl1AsOther, readerParams, licenseManager);
							processCardRead(card);
						}
					}
					catch (PcscException ex)
					{
						// Card errors go to listeners as a ReaderError; the terminal stays
						// connected.
						notifyCardReaderListener(new ReaderError(ex));
					}
					finally
					{
						// Always disconnects the card and waits for it to leave, so one card
						// placed on the reader is handled only once.
						if (card != null)
						{
							card.disconnect();
						}
						try
						{
							Tracer.trace("going to wait for card absence");
							while (!Thread.currentThread().isInterrupted())
							{
								if (factory.waitForCardState(Collections.singletonList(matchedTerminal),
										SpnxCardTerminal.SpnxCardState.ABSENT, 100).isPresent())
								{
									if (!matchedTerminal.cardPresent())
									{
										Tracer.trace("card absent");
										break;
									}
								}
							}
							if (Thread.currentThread().isInterrupted())
							{
								Tracer.trace("going to return due to stop");
							}
						}
						catch (SpnxCardException ex)
						{
							Tracer.trace(ex);
							connectedReaderNames = Collections.emptyList();
							connected = false;
							notifyCardReaderStateListener();
							Tracer.trace("reader disconnected now");
						}
					}
				}
			}
		}
		catch (InterruptedException ex)
		{
		}
	}

}
