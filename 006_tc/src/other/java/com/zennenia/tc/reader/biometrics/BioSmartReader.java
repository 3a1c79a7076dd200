/*
 * Runs a background worker that reads fingerprint templates from a ProSoftImpl device while any
 * template or card listener is registered, and turns each read into listener callbacks and, when
 * card listeners exist, a server lookup. The worker opens the device only when needed and drops it
 * after errors so a later pass reopens it. A template goes to template listeners and, as request
 * 215, to the server, whose three-byte reply becomes a key string for card listeners. stop()
 * cancels any pending capture, clears both lists, sets the termination flag and joins the worker,
 * which closes the device before it returns.
 */
package com.zennenia.tc.reader.biometrics;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.platform.biosmart.ProSoftImpl;
import com.zennenia.tc.reader.ReaderImpl;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;

import java.util.Vector;

public class BioSmartReader extends ReaderImpl {

    /**
     * Registered template and card listeners; while both lists are empty the worker neither opens
     * the device nor reads from it.
     */
    private Vector<FingerprintReaderTemplateListener> m_xFingerprintReaderTemplateListeners = new Vector<FingerprintReaderTemplateListener>();
    private Vector<FingerprintReaderCardListener> m_xFingerprintReaderCardListeners = new Vector<FingerprintReaderCardListener>();

    private class Communicator implements Runnable {

        /**
         * Each pass pauses 500 ms at its end, and one more 500 ms after a failed device open.
         */
        public void run() {

            while (true) {

                // Termination is checked first so the device is closed on the worker thread itself
                // before it exits.
                if (m_isTerminated) {
                    if (sdk != null) {
                        try {
                            sdk.close();
                        } catch (Exception xE) {
                        }
                    }
                    return;
                }

                if (!m_xFingerprintReaderTemplateListeners.isEmpty()
                        || !m_xFingerprintReaderCardListeners.isEmpty()) {
                    // The device is opened lazily; if opening fails, template listeners receive a
                    // null template as the failure signal.
                    if (sdk == null) {
                        try {
                            sdk = new ProSoftImpl();
                        } catch (Exception xE) {
                            notifyFingerprintReaderListenerOnTemplate(null);
                            Common.sleep(500);
                        }
                    }
                }

                // Checked again because the open above may have failed and left sdk null.
                if (!m_xFingerprintReaderTemplateListeners.isEmpty()
                        || !m_xFingerprintReaderCardListeners.isEmpty()) {
                    if (sdk != null) {

                        try {
                            byte[] xTemplate = sdk.getTemplate();
                            notifyFingerprintReaderListenerOnTemplate(xTemplate);

                            // The identify request goes out only when card listeners exist, since
                            // only they use the server's reply.
                            if (!m_xFingerprintReaderCardListeners.isEmpty()) {
                                sendBSTemplateIdentifyRequestToServer(xTemplate);
                            }

                        } catch (ProSoftImpl.PsSdkException xPsE) {

                            // Only code 5 makes the worker close the device and reopen it on a
                            // later pass; other codes keep the same handle.
                            if (xPsE.m_iCode == 5) {
                                if (sdk != null) {
                                    try {
                                        sdk.close();
                                    } catch (Exception xE) {
                                    }
                                }
                                sdk = null;
                            }

                        } catch (Exception xE) {

                            if (sdk != null) {
                                try {
                                    sdk.close();
                                } catch (Exception xE2) {
                                }
                            }
                            sdk = null;
                        }
                    }
                }

                Common.sleep(500);
            }
        }
    }

    private ProSoftImpl sdk = null;
    private Thread m_xThread;
    private boolean m_isTerminated = false;

    @Override
    public void start() {
        m_xThread = new Thread(new Communicator());
        m_xThread.setName(Communicator.class.getName() + " thread");
        m_xThread.start();
    }

    @Override
    public void stop() {

        if (!m_xFingerprintReaderTemplateListeners.isEmpty()
                || !m_xFingerprintReaderCardListeners.isEmpty()) {
            // Cancels a capture that may be in progress before the lists are cleared and the
            // worker is joined.
            cancelTemplate();
        }

        m_xFingerprintReaderTemplateListeners.clear();
        m_xFingerprintReaderCardListeners.clear();

        m_isTerminated = true;

        if (m_xThread != null) {
            try {
                m_xThread.join();
            } catch (InterruptedException ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Returns true while the server is offline; once the server is connected, true only when
     * BIOSMART_ENABLED is 1.
     */
    public boolean connected() {
        if (Server.get().isConnected()) {
            return Globals.get().getInt("BIOSMART_ENABLED") == 1;
        }
        return true;
    }

    // Biometrics
    private byte[] m_codekey = null;
    /**
     * Shared by every identify request; a timeout is ignored and sends nothing to card listeners.
     */
    private ServerReplyListener m_xServerReplyListener = new ServerReplyListener() {

        public void onReplyReceived(Message xMessage) {
            try {
                m_codekey = xMessage.extractBin(3);

                // Only a reply of exactly three bytes that are not all zero becomes a key; for
                // example bytes 0x01, 0x2A and 0xFF give "18012AFF00000000", with negative bytes
                // printed unsigned by %02X.
                if (m_codekey.length == 3 && (m_codekey[0] != 0 || m_codekey[1] != 0 || m_codekey[2] != 0)) {
                    String sCodekey = String.format(
                            "18%02X%02X%02X00000000",
                            m_codekey[0],
                            m_codekey[1],
                            m_codekey[2]);
                    notifyFingerprintReaderListenerOnCard(sCodekey);
                }
            } catch (Message.EndOfBufferException xEOBE) {
                Common.logException(xEOBE);
            }
        }

        public void onReplyTimedout() {
        }
    };

    /**
     * Sends the template as a binary field of request 215, with a 10 second reply timeout.
     */
    private void sendBSTemplateIdentifyRequestToServer(byte[] x_template) {
        try {
            Message message = new Message();
            message.putRequestHeader(215);
            message.putBin(x_template);
            Server.get().sendRequest(message, 10 * 1000, m_xServerReplyListener);
        } catch (Message.EndOfBufferException xEOBE) {
            Common.logException(xEOBE);
        }

    }

    public void addTemplateListener(FingerprintReaderTemplateListener x_listener) {
        m_xFingerprintReaderTemplateListeners.add(x_listener);
    }

    /**
     * Removing the last listener of either kind cancels the capture, after which the worker stops
     * reading templates.
     */
    public void removeFingerprintReaderTemplateListener(FingerprintReaderTemplateListener x_listener) {
        m_xFingerprintReaderTemplateListeners.remove(x_listener);

        if (m_xFingerprintReaderTemplateListeners.isEmpty()
                && m_xFingerprintReaderCardListeners.isEmpty()) {
            cancelTemplate();
        }
    }

    protected void notifyFingerprintReaderListenerOnTemplate(byte[] x_template) {

        // Iterates a copy, so a listener can add or remove listeners from inside its callback.
        for (FingerprintReaderTemplateListener xListener : new Vector<FingerprintReaderTemplateListener>(m_xFingerprintReaderTemplateListeners)) {
            xListener.onFingerprintReaderTemplate(x_template);
        }
    }

    public void addFingerprintReaderCardListener(FingerprintReaderCardListener x_listener) {
        m_xFingerprintReaderCardListeners.add(x_listener);
    }

    public void removeFingerprintReaderCardListener(FingerprintReaderCardListener x_listener) {
        m_xFingerprintReaderCardListeners.remove(x_listener);

        if (m_xFingerprintReaderTemplateListeners.isEmpty()
                && m_xFingerprintReaderCardListeners.isEmpty()) {
            cancelTemplate();
        }
    }

    protected void notifyFingerprintReaderListenerOnCard(String sKey) {

        for (FingerprintReaderCardListener xListener : new Vector<FingerprintReaderCardListener>(m_xFingerprintReaderCardListeners)) {
            xListener.onFingerprintReaderCard(sKey);
        }
    }

    /**
     * Copies sdk into a local first because the worker may set it to null between the check and
     * the call; errors are only logged.
     */
    private void cancelTemplate() {
        try {
            ProSoftImpl x = sdk;
            if (x != null) {
                x.cancelTemplate();
            }
        } catch (Exception xE) {
            Common.logException(xE);
        }
    }
}
