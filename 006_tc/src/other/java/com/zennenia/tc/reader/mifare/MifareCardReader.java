/*
 * Runs a worker thread that waits for SqlConnectionFactory to finish initializing, gets the
 * terminal factory, and then looks for a terminal whose name marks it as an ACS ACR reader without
 * a SAM. Once it finds one, the worker marks the reader connected and repeats a cycle: wait for a
 * card, connect it as a MifareCard, give it to the pending MifareCardReaderTask or report its key
 * and hex UID to listeners, disconnect it, and wait until it is removed. A terminal error while
 * waiting marks the reader disconnected and sends the worker back to searching. The volatile stop
 * flag is checked in every loop so stop() can join the thread. A task is installed by
 * setMifareCardReaderTask and cleared by any of its completion callbacks.
 */
package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminalFactory;
import com.zennenia.tc.reader.ReaderImpl;
import com.zennenia.tc.tools.DebugTrace;

import java.util.List;

public class MifareCardReader extends ReaderImpl implements MifareCardReaderTaskListener {

    private class Communicator implements Runnable {

        public void run() {

            DebugTrace.trace("started");

            DebugTrace.trace("going to wait until sql connection factory initialized");
            while (true) {

                if (stop) {
                    DebugTrace.trace("going to return due to stop");
                    return;
                }

                if (SqlConnectionFactory.isInitDone()) {
                    DebugTrace.trace("sql connection factory initialized");
                    break;
                }
                // Polls every 50 ms until the factory reports it is initialized.
                sleep(50);
            }
            
            SpnxCardTerminalFactory xFactory = null;

            try {
                xFactory = SpnxCardTerminalFactory.get();
            } catch (SpnxCardException ex) {
                Common.logException(ex);
                // A factory failure ends the worker for good, and connected stays false.
                return;
            }

            while (true) {

                DebugTrace.trace("going to get terminal");
                if (stop) {
                    DebugTrace.trace("going to return due to stop");
                    return;
                }

                SpnxCardTerminal xTerminal = null;
                try {
                    List<SpnxCardTerminal> xTerminals = xFactory.terminals();
                    if (xTerminals == null || xTerminals.isEmpty()) {
                        sleep(1000);
                        continue;
                    }

                    for (SpnxCardTerminal t : xTerminals) {
                        DebugTrace.trace("going to try terminal = [" + t + "]");
                        // The name is uppercased and split on spaces. "Acs Acr9 Reader" gives ACS,
                        // ACR9 and READER, so it is chosen. "ACS ACR9 SAM" is rejected because it
                        // has a SAM piece. "ACSX ACR9" is rejected because "ACS" must match a
                        // whole piece.
                        String[] sNames = t.name().toUpperCase().split(" ");
                        boolean fACS = false;
                        boolean fACR = false;
                        boolean fSAM = false;
                        for (String sPiece : sNames) {
                            if ("ACS".equals(sPiece)) {
                                fACS = true;
                            }
                            if (sPiece.contains("ACR")) {
                                fACR = true;
                            }
                            if (sPiece.contains("SAM")) {
                                fSAM = true;
                            }
                        }
                        if (fACS && fACR && !fSAM) {
                            DebugTrace.trace("got ACS ACR terminal without SAM unit");
                            xTerminal = t;
                            break;
                        }
                    }
                } catch (SpnxCardException ex) {
                    // A listing error counts as finding no terminal, so the worker retries after
                    // one second.
                    DebugTrace.trace(ex);
                }

                if (xTerminal == null) {
                    sleep(1000);
                    continue;
                }

                // Set only after a matching terminal is found, and then listeners are told the
                // state changed.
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

                        boolean isDone = false;
                        while (!isDone) {
                            if (stop) {
                                DebugTrace.trace("going to return due to stop");
                                return;
                            }
                            // The 100 ms wait bounds how long stop goes unnoticed; a positive
                            // result is checked again with cardPresent, and the wait repeats if no
                            // card is actually there.
                            isDone = xTerminal.waitForCardState(SpnxCardTerminal.SpnxCardState.PRESENT, 100);
                            if (isDone) {
                                isDone = xTerminal.cardPresent();
                            }
                            if (isDone) {
                                break;
                            }
                        }

                        DebugTrace.trace("card present");
                    } catch (SpnxCardException ex) {
                        DebugTrace.trace(ex);
                        connected = false;
                        notifyCardReaderStateListener();
                        DebugTrace.trace("reader disconnected now");
                        break;
                    }

                    MifareCard xCard = null;

                    try {
                        xCard = MifareCard.connect(xTerminal);

                        // The volatile field is read once into a local because a task callback on
                        // another thread can set it to null at any moment.
                        MifareCardReaderTask xTask = task;
                        if (xTask != null) {
                            xTask.execute(xCard);
                        } else {
                            // With no task installed, listeners get the card's key and its UID as
                            // a hex string.
                            final String sUid = Common.bytesToHexString(xCard.getUid());
                            final String sKey = xCard.getKey();
                            DebugTrace.trace("got uid=[" + sUid + "] and key=[" + sKey + "]");
                            notifyCardReaderListener(sKey, sUid);
                        }

                    } catch (final MifareException ex) {

                        // The error is logged and shown on a separate thread, so the worker goes
                        // on to disconnect and wait for the card to be removed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Common.logException(ex);
                                ex.showToUser(MainWindow.get());
                            }
                        }).start();

                    } finally {

                        if (xCard != null) {
                            xCard.disconnect();
                        }

                        // Waiting for the card to be removed before the next presence wait keeps
                        // the same card from being handled twice while it stays on the reader.
                        try {
                            DebugTrace.trace("going to wait for card absence");

                            boolean isDone = false;
                            while (!isDone) {
                                if (stop) {
                                    DebugTrace.trace("going to return due to stop");
                                    return;
                                }
                                // Uses the same 100 ms wait and cardPresent recheck as the
                                // presence wait, here requiring that no card is present.
                                isDone = xTerminal.waitForCardState(SpnxCardTerminal.SpnxCardState.ABSENT, 100);
                                if (isDone) {
                                    isDone = !xTerminal.cardPresent();
                                }
                                if (isDone) {
                                    break;
                                }
                            }

                            DebugTrace.trace("card absent");
                        } catch (SpnxCardException ex) {
                            DebugTrace.trace(ex);
                            connected = false;
                            notifyCardReaderStateListener();
                            DebugTrace.trace("reader disconnected now");
                            // Leaves the card loop from inside finally and goes back to the
                            // terminal search.
                            break;
                        }
                    }
                }
            }
        }

        private void sleep(long x_ms) {
            try {
                Thread.sleep(x_ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Written by the worker and read by other threads through connected().
     */
    private volatile boolean connected = false;

    static {
        // Loads the native library once, when the class is initialized, and only on Windows.
        if (Common.getOsType() == OsType.WINDOWS) {
            System.loadLibrary("guinative");
        }
    }

    private volatile boolean stop = false;
    /**
     * Only stored and reported: the setter does nothing while no reader is connected, and the
     * getter then returns false.
     */
    private boolean emissionMode = false;
    private Thread communicator;
    private volatile MifareCardReaderTask task = null;

    public void start() {
        DebugTrace.trace("going to start");
        communicator = new Thread(new Communicator());
        communicator.setName(Communicator.class.getName() + " thread");
        communicator.start();
        DebugTrace.trace("started");
    }

    /**
     * Sets the flag and waits for the worker; its loops check the flag at least once per 100 ms
     * wait or 1 s sleep.
     */
    public void stop() {
        DebugTrace.trace("going to stop");
        stop = true;
        if (communicator != null) {
            try {
                communicator.join();
            } catch (InterruptedException ignored) {
            }
        }
        DebugTrace.trace("stopped");
    }

    public boolean connected() {
        return connected;
    }

    public void setEmissionMode(final boolean x_mode) {
        if (!connected()) {
            return;
        }
        this.emissionMode = x_mode;
        DebugTrace.trace("emissionMode=" + emissionMode + " now");
    }

    public boolean getEmissionMode() {
        if (!connected()) {
            return false;
        }
        return emissionMode;
    }

    /**
     * When no reader is connected, the task is cancelled before the exception is thrown so it does
     * not stay pending. Otherwise this reader registers as the task's listener so that the task's
     * completion clears the field.
     */
    public void setMifareCardReaderTask(MifareCardReaderTask x_task) throws MifareException {

        if (!connected()) {
            x_task.cancel();
            throw new MifareException(Common.getStr("CardReader.NoMifareCardReader"));
        }

        DebugTrace.trace("called. task=[" + x_task.toString() + "]");
        this.task = x_task;
        this.task.addListener(this);
    }

    /**
     * Each of the four completion callbacks clears the task, so the next card goes back to the
     * card listeners.
     */
    public void onMifareCardReaderTaskTimeout() {
        DebugTrace.trace("called");
        task = null;
    }

    @Override
    public void onMifareCardReaderTaskException(MifareException ex) {
        DebugTrace.trace("called");
        task = null;
    }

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
