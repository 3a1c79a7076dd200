/*
 * Runs a background thread that finds a contactless terminal and then reads each card placed on
 * it. The thread waits for the SQL connection factory, picks a terminal by its name, and then
 * loops: it waits for a card, opens it with MifareCard.connect, and either hands it to a pending
 * task or reads its UID and key for the reader listeners. After each card it disconnects and waits
 * for the card to be removed. The volatile stop flag, set by stop(), is polled at every wait so
 * the thread can exit. The volatile task field is set by setMifareCardReaderTask and cleared by
 * the task callbacks.
 */
package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.misc.sls.SlsReader;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminalFactory;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.ReaderError;
import com.zennenia.tc.reader.ReaderImpl;
import com.zennenia.tc.reader.mifare.Classic.ProxEmissionTask;
import com.zennenia.tc.tools.DebugTrace;
import com.dralevel.reader.pcsc.PcscException;

import java.util.List;

public class MifareCardReader extends ReaderImpl implements MifareCardReaderTaskListener {
	private class Communicator implements Runnable {

		@Override
		public void run() {
			DebugTrace.trace("started");

			// If the reader is disabled, or SLS is active, the thread returns before connected is
			// ever set, so connected() stays false.
			if (Configuration.get().getValueBoolean("MifareCardReader.Disabled"))
				return;

			// in case that SLS made and activated, we should stop there
			if (SlsReader.isEnabledAndActivated())
				return;

			DebugTrace.trace("going to wait until sql connection factory initialized");
			while (!stop) {
				if (SqlConnectionFactory.isInitDone()) {
					DebugTrace.trace("sql connection factory initialized");
					break;
				}

				sleep(50);
			}

			if (stop) {
				DebugTrace.trace("going to return due to stop");
				return;
			}

			SpnxCardTerminalFactory factory;
			try {
				factory = SpnxCardTerminalFactory.get();
			} catch (SpnxCardException ex) {
				Common.logException(ex);
				return;
			}

			// A null factory throws and ends the communicator thread.
			if (null == factory) {
				throw new IllegalStateException();
			}
			// Re-entered whenever the reader drops during a presence wait, so the terminal is
			// searched for again from scratch.
			while (true) {
				// wait until terminal well-known
				terminal = null;

				DebugTrace.trace("going to get terminal");
				while (!stop) {
					try {
						List<SpnxCardTerminal> list = factory.terminals();
						if (null != list && !list.isEmpty()) {
							for (SpnxCardTerminal t : list) {
								DebugTrace.trace("going to try terminal = [" + t + "]");

								// Tokens come from the upper-cased name split on spaces. ACS and
								// PICC must be whole tokens, while ACR only needs to appear inside
								// one; for example "ACS ACR99 PICC 0" matches. The first terminal
								// in the list that matches wins.
								String name = t.name().toUpperCase();

								boolean hasACS = false;
								boolean hasACR = false;
								boolean hasPICC = false;

								String[] parts = name.split(" ");
								for (String part : parts) {
									if ("ACS".equals(part)) {
										hasACS = true;
									}

									if (part.contains("ACR")) {
										hasACR = true;
									}

									if ("PICC".equals(part)) {
										hasPICC = true;
									}
								}

								if (hasACS && hasACR && hasPICC) {
									DebugTrace.trace("got ACS ACR PICC terminal");
									terminal = t;
									break;
								}

								// check machine config name
								if (name.equalsIgnoreCase(Configuration.get().getValue("MifareCardReader.Name"))) {
									DebugTrace.trace("got terminal with name equal to MifareCardReader.Name");
									terminal = t;
									break;
								}
							}
						}
					} catch (SpnxCardException ex) {
						DebugTrace.trace(ex);
					}

					if (null != terminal) {
						break;
					}

					// Polls for terminals once a second until one matches or stop is set.
					sleep(1000);
				}

				if (stop) {
					DebugTrace.trace("going to return due to stop");
					return;
				}

				connected = true;
				notifyCardReaderStateListener();

				DebugTrace.trace("reader connected now");

				while (true) {
					if (stop) {
						DebugTrace.trace("going to return due to stop");
						return;
					}

					try {
						DebugTrace.trace("going to wait for card presence");

						while (!stop) {
							// The 100 ms timeout keeps the loop checking stop. cardPresent is
							// asked again so a state change without a card is not taken as a card.
							boolean f = terminal.waitForCardState(SpnxCardTerminal.SpnxCardState.PRESENT, 100);
							if (f) {
								f = terminal.cardPresent();
							}

							if (f) {
								DebugTrace.trace("card present");
								break;
							}
						}

						if (stop) {
							DebugTrace.trace("going to return due to stop");
							return;
						}

					} catch (SpnxCardException ex) {
						DebugTrace.trace(ex);

						// A failing terminal marks the reader disconnected and leaves to the outer
						// loop to find a terminal again.
						connected = false;
						notifyCardReaderStateListener();

						DebugTrace.trace("reader disconnected now");
						break;
					}

					MifareCard card = null;
					try {
						// Copied to a local because the task callbacks set the field to null from
						// another thread. A task gets the card instead of the listeners.
						MifareCardReaderTask currentTask = task;
						if (null != currentTask) {
							card = MifareCard.connect(terminal, currentTask.treatMfPlusSl1AsOther());
							currentTask.execute(card);
							// continue still runs the finally block, so the card is disconnected
							// and its removal awaited before the next read.
							continue;
						}

						MifareDataMode mode = MifareDataMode.fromName(MifareDbParams.getString("P", "DATA_MODE"));

						// Plus cards on SL1 are read as other cards unless the data mode is
						// MEMORY; a missing or unknown mode also gives true.
						boolean treatMfPlusSl1AsOther = (mode == MifareDataMode.MEMORY ? false : true);
						card = MifareCard.connect(terminal, treatMfPlusSl1AsOther);
						String uid = Tools.bytesToHexString(card.getUid());
						String key = card.getKey();

						DebugTrace.trace("got uid=[" + uid + "] and key=[" + key + "]");
						notifyCardReaderListener(key, uid);
					} catch (MifareException ex) {
						notifyCardReaderListener(new ReaderError(ex));
					} finally {
						// Waiting for removal keeps the same card from being read again and again
						// while it stays on the reader.
						if (null != card)
							card.disconnect();

						try {
							DebugTrace.trace("going to wait for card absence");

							while (!stop) {
								boolean f = terminal.waitForCardState(SpnxCardTerminal.SpnxCardState.ABSENT, 100);
								if (f) {
									f = !terminal.cardPresent();
								}

								if (f) {
									DebugTrace.trace("card absent");
									break;
								}
							}

							// Only traced here; the check at the top of the inner loop then
							// returns.
							if (stop) {
								DebugTrace.trace("going to return due to stop");
							}
						} catch (SpnxCardException ex) {
							DebugTrace.trace(ex);

							// Unlike the presence wait, this does not break: the loop goes back to
							// the presence wait, which hits the terminal error again if the reader
							// is gone.
							connected = false;
							notifyCardReaderStateListener();

							DebugTrace.trace("reader disconnected now");
						}
					}
				}
			}
		}

		/**
		 * Wrapper for the Thread.sleep.
		 * 
		 * @param milliseconds
		 *            Number of milliseconds to sleep.
		 */
		private void sleep(long milliseconds) {
			try {
				Thread.sleep(milliseconds);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * Written by terminal discovery and read by the card loop, both on the communicator
		 * thread.
		 */
		private SpnxCardTerminal terminal;
	}

	private volatile boolean connected;
	private volatile boolean stop;
	private Thread communicator;
	/**
	 * Only stored and returned by this class.
	 */
	private boolean emissionMode;
	private volatile MifareCardReaderTask task;

	public MifareCardReader() {
		connected = false;
		stop = false;
		emissionMode = false;
		task = null;
	}

	@Override
	public void start() {
		DebugTrace.trace("going to start");

		// Each call creates a new thread; the communicator field keeps only the last one, and that
		// is the thread stop() joins.
		communicator = new Thread(new Communicator());
		communicator.setName(Communicator.class.getName() + " thread");
		communicator.start();

		DebugTrace.trace("started");
	}

	@Override
	public void stop() {
		DebugTrace.trace("going to stop");

		// The thread sees the flag within about 100 ms in the card waits, or 1 s during terminal
		// discovery; join blocks until the thread has returned.
		stop = true;
		if (null != communicator) {
			try {
				communicator.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		DebugTrace.trace("stopped");
	}

	@Override
	public boolean connected() {
		return connected;
	}

	/**
	 * Set current working mode
	 * 
	 * @param mode
	 *            Indicated whether reader works in emission mode (true) or in
	 *            simple mode (false).
	 */
	public void setEmissionMode(boolean mode) {
		emissionMode = mode;
		DebugTrace.trace("emissionMode=" + emissionMode + " now");
	}

	/**
	 * Get current working mode.
	 * 
	 * @return Current working mode: true stand for emission mode, and false
	 *         stands for simple mode.
	 */
	public boolean getEmissionMode() {
		return emissionMode;
	}

	/**
	 * Set Mifare card reader task
	 * 
	 * @param task
	 *            Task instance.
	 * @throws MifareException
	 *             if the reader is not connected; the task is canceled then.
	 */
	public void setMifareCardReaderTask(MifareCardReaderTask task) throws MifareException {
		if (!connected()) {
			// Cancelling notifies the task's listeners, so the caller learns of the failure
			// through them as well as through the exception.
			task.cancel();
			throw new MifareException(Common.getStr("CardReader.NoMifareCardReader"));
		}

		DebugTrace.trace("called. task=[" + task.toString() + "]");

		this.task = task;
		// Registering this reader means that every end of the task (timeout, error, cancel or
		// success) clears the field, and the next card then goes back to the normal read.
		this.task.addListener(this);
	}

	/**
	 * Prox emission tasks work on the card types of the reader library, so the task is handed to
	 * the PC/SC reader of the desktop readers manager.
	 * 
	 * @throws MifareException
	 *             if that reader does not take the task.
	 */
	public void setProxEmissionTask(ProxEmissionTask task) throws MifareException {
		try {
			// Any PcscException is rethrown with only its message.
			DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
		} catch (PcscException ex) {
			throw new MifareException(ex.getMessage());
		}
	}

	@Override
	public void onMifareCardReaderTaskTimeout() {
		DebugTrace.trace("called");
		task = null;
	}

	@Override
	public void onMifareCardReaderTaskException(MifareException ex) {
		DebugTrace.trace("called");
		task = null;
	}

	@Override
	public void onMifareCardReaderTaskCanceled() {
		DebugTrace.trace("called");
		task = null;
	}

	@Override
	public void onMifareCardReaderTaskSucceed() {
		DebugTrace.trace("called");
		task = null;
	}

}
