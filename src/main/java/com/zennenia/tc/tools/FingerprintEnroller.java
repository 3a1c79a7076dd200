/*
 * Drives one fingerprint capture from either a USB reader through ProSoftImpl or a network reader
 * reached through Server, and reports progress as EnrollingState values to registered listeners.
 * Each constructor runs init, which may mark the enroller stopped at once; for the network model
 * it also sends the first capture request, and the reply callback stores the template or resends.
 * enrollFingerprintTemplate then starts run on a new thread, which loops until a template of
 * sufficient quality is kept or the stop flag is set, and getTemplate reads the result. The
 * template field, the current state and the stop flag are shared between the caller, the worker
 * thread and the reply callback.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.biosmart.ProSoftImpl;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;

import java.awt.Color;
import java.util.HashSet;

import javax.swing.SwingUtilities;

public class FingerprintEnroller implements Runnable {

    public static enum BioReaderModel {

        NOT_DEFINED,
        BIOSMART_USB_FPS_150,
        BIOSMART_ETHERNET_BS4
    }

    public static interface EnrollingStateListener {

        public void onEnrollingStateChanged(EnrollingState xEnrollingState);
    }

    /**
     * Each constant carries a display color that the enrolling code assigns just before notifying
     * listeners; because the color is stored on the constant itself, every enroller shares it.
     */
    public static enum EnrollingState {

        BRING_FINGER,
        LOW_QUALITY,
        ENROLLED,
        NETWORK_DEVICE_BUSY;
        private Color m_xEnrollingStateColor;

        @Override
        public String toString() {
            // The label is looked up by the constant's name, for example the key
            // EnrollingState.LOW_QUALITY.
            return Common.getStr("EnrollingState." + this.name());
        }

        public String getSecondLine() {
            // Only the busy state has a second line; every other state returns an empty string.
            if ("NETWORK_DEVICE_BUSY".equals(name())) {
                return Common.getStr("EnrollingState.NetworkDeviceBusy2");
            }
            return "";
        }

        public Color getEnrollingStateColor() {
            return m_xEnrollingStateColor;
        }
    }

    public void addEnrollingStateListener(EnrollingStateListener xEnrollingStateListener) {
        m_xEnrollingStateListeners.add(xEnrollingStateListener);
    }

    public void removeEnrollingStateListener(EnrollingStateListener xEnrollingStateListener) {
        m_xEnrollingStateListeners.remove(xEnrollingStateListener);
    }

    /**
     * Listeners run on the caller's thread: the USB path calls this from the worker thread, while
     * the busy reply on the network path defers it to the Swing event thread.
     */
    private void notifyEnrollingStateListeners() {
        for (EnrollingStateListener xEnrollingStateListener : m_xEnrollingStateListeners) {
            xEnrollingStateListener.onEnrollingStateChanged(m_eEnrollingState);
        }
    }
    private EnrollingState m_eEnrollingState = EnrollingState.BRING_FINGER;
    private HashSet<EnrollingStateListener> m_xEnrollingStateListeners = new HashSet<>();
    private BioReaderModel m_eModel = BioReaderModel.BIOSMART_USB_FPS_150;

    private boolean m_isStopped = false;
    private byte[] m_template = null;
    private String m_sIP = "";
    private ServerReplyListener m_xServerReplyListener;
    private Message m_xMess;
    private boolean m_isLoginMode = false; // when set, enrolling goes on even if the server is not connected

    public void setIsLoginMode(boolean isLoginMode) {
        m_isLoginMode = isLoginMode;
    }

    public FingerprintEnroller(BioReaderModel eModel, boolean isLoginMode) {
        init(eModel, isLoginMode);
    }

    public FingerprintEnroller(BioReaderModel eModel) {
        init(eModel, false);
    }

    public FingerprintEnroller(BioReaderModel eModel, String sIP) {
        // The address has to be set before init, because init stops the enroller at once when the
        // address is empty for the network model.
        m_sIP = sIP;
        init(eModel, false);
    }

    private void init(BioReaderModel eModel, boolean isLoginMode) {
        m_eModel = eModel;
        m_isLoginMode = isLoginMode;

        // Outside login mode a disconnected server leaves the enroller stopped, so run returns
        // without capturing anything.
        if (!isLoginMode && !Server.get().isConnected()) {
            m_isStopped = true;
            return;
        }

        switch (m_eModel) {
            case BIOSMART_USB_FPS_150:
                // Nothing to do here.
                break;

            case BIOSMART_ETHERNET_BS4:
                if (m_sIP.equals("")) {
                    m_isStopped = true;
                    return;
                }
                // Reply handler for capture requests: result byte 0 stores a 386-byte template for
                // run to pick up, 1 resends the same request, and 2 marks the device busy and
                // stops.
                m_xServerReplyListener = new ServerReplyListener() {

                    @Override
                    public void onReplyReceived(Message xMessage) {
                        // Replies that arrive after the stop flag is set are ignored, so no resend
                        // or state change follows.
                        if (m_isStopped) {
                            return;
                        }
                        try {
                            byte bResult = xMessage.extractByte();
                            if (bResult == 0) {
                                // Enrolled
                                m_template = xMessage.extractBin(386);
                            } else if (bResult == 1) {
                                // No finger detected or retry
                                Server.get().sendRequest(m_xMess, 60000, m_xServerReplyListener);

                            } else if (bResult == 2) {
                                // Device busy
                                m_eEnrollingState = EnrollingState.NETWORK_DEVICE_BUSY;
                                m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
                                // On this path listeners are called on the Swing event thread
                                // rather than on the thread delivering the reply.
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        notifyEnrollingStateListeners();
                                    }
                                });
                                m_isStopped = true;
                            }

                        } catch (Message.EndOfBufferException xEOBE) {
                            // A reply too short to hold the expected fields is logged and dropped
                            // without a resend, so the template stays null and run keeps waiting.
                            Common.logException(xEOBE);
                            xEOBE.printStackTrace();
                        }
                    }

                    // A timed-out request is not sent again.
                    @Override
                    public void onReplyTimedout() {
                    }
                };

                // This one request, header 187 followed by the reader address, is reused for every
                // resend from the callback and from run.
                m_xMess = new Message();
                try {
                    m_xMess.putRequestHeader(187);
                    m_xMess.putStr(m_sIP);
                } catch (Message.EndOfBufferException xEOBE1) {
                    Common.logException(xEOBE1);
                    xEOBE1.printStackTrace();
                    m_isStopped = true;
                    return;
                }

                if (!m_isStopped) {
                    Server.get().sendRequest(m_xMess, 60000, m_xServerReplyListener);
                }
                break;

            default:
                // Do nothing.
                break;
        }
    }

    /**
     * Returns at once; progress arrives through the listeners and the result through getTemplate.
     */
    public void enrollFingerprintTemplate() {
        Thread xThread = new Thread(this);
        xThread.start();
    }

    /**
     * Only sets the flag; a running loop notices it at its next check, after its current read or
     * sleep.
     */
    public void setStopped() {
        m_isStopped = true;
    }

    public byte[] getTemplate() {
        // Takes the same lock that run holds for its whole loop, so a call made during capture
        // waits until run has finished.
        synchronized (this) {
            return m_template;
        }

    }

    @Override
    public void run() {
        switch (m_eModel) {
            case BIOSMART_USB_FPS_150:
                // The lock is held across the whole loop, including each blocking read from the
                // reader.
                synchronized (this) {
                    while (!m_isStopped) {
                        try {
                            m_template = ProSoftImpl.get().getTemplate();
                        } catch (ProSoftImpl.PsSdkException xPSE) {
                            // Code (byte)0xF3 reports BRING_FINGER and tries again, (byte)0xF5
                            // deactivates the reader, waits 500 ms and reactivates it, and any
                            // other code is logged and retried, so the loop ends only on an
                            // accepted template or the stop flag.
                            if (xPSE.m_iCode == (byte) 0xF3) {
                                m_eEnrollingState = EnrollingState.BRING_FINGER;
                                m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                                notifyEnrollingStateListeners();
                                continue;
                            } else if (xPSE.m_iCode == (byte) 0xF5) {
                                ProSoftImpl.get().setIsActive(false);
                                // give it some time to shut down, otherwise error
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException xIE) {
                                    Common.logException(xIE);
                                }
                                ProSoftImpl.get().setIsActive(true);
                                // let the while loop make it start again
                                continue;
                            } else {
                                Common.logException(xPSE);
                                xPSE.printStackTrace();
                                continue;
                            }

                        }

                        if (m_template != null) {

                            // Quality is the first byte compared as a signed Java byte: 79 is
                            // rejected and 80 accepted, while raw values 0x80 to 0xFF are negative
                            // and so also rejected.
                            if (m_template[0] < 80) {
                                m_template = null;
                                m_eEnrollingState = EnrollingState.LOW_QUALITY;
                                m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
                                notifyEnrollingStateListeners();

                            } else {
                                m_eEnrollingState = EnrollingState.ENROLLED;
                                m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                                notifyEnrollingStateListeners();
                                m_isStopped = true;
                                break;
                            }
                        }
                    } // while
                }
                break;

            case BIOSMART_ETHERNET_BS4:
                synchronized (this) {
                    try {
                        while (!m_isStopped) {
                            // While the reply callback has not stored a template, this reports
                            // BRING_FINGER and sleeps, so listeners hear it again every 500 ms.
                            if (m_template == null) {
                                m_eEnrollingState = EnrollingState.BRING_FINGER;
                                m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                                notifyEnrollingStateListeners();

                                Thread.sleep(500);
                                // The retry is done in the callback.
                                continue;
                            }

                            // Quality is read from the first two bytes with byte 1 as the high
                            // byte; byte 0 is read as unsigned.
                            int iQuality = (m_template[1] << 8) | (m_template[0] & 0xFF);
                            // For example bytes 0x50, 0x00 give 80 and pass, while 0x4F, 0x00 give
                            // 79 and fail; a rejected template is cleared and a fresh request is
                            // sent after 500 ms.
                            if (iQuality < 80) {
                                m_template = null;
                                m_eEnrollingState = EnrollingState.LOW_QUALITY;
                                m_eEnrollingState.m_xEnrollingStateColor = Color.RED;
                                notifyEnrollingStateListeners();

                                Thread.sleep(500);
                                Server.get().sendRequest(m_xMess, 60000, m_xServerReplyListener);
                                continue;
                            }

                            m_eEnrollingState = EnrollingState.ENROLLED;
                            m_eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                            notifyEnrollingStateListeners();
                            // The lock stays held one more second after ENROLLED is reported
                            // before run returns.
                            Thread.sleep(1000);
                            break;
                        }

                        // Also reached when the stop flag ended the loop; only the busy state adds
                        // this wait.
                        if (m_eEnrollingState == EnrollingState.NETWORK_DEVICE_BUSY) {
                            // Wait 5 seconds before finishing.
                            Thread.sleep(5000);
                        }

                    } catch (InterruptedException xIE) {
                        // An interrupt during any of the waits ends run with only a log entry.
                        Common.logException(xIE);
                    }
                }
                break;

            default:
                // Do nothing.
                break;
        }
    }
}
