/*
 * Sends one request to the server for a given device and port from a progress dialog, then blocks
 * the worker until a reply, a timeout or termination. sendMrIdentificationProfile builds a fresh
 * dialog, fills in the vendor code, device id and port, and calls start(). progressProcess shows
 * the dialog and sends the request, and sendRequest waits on this object's monitor. The server
 * callbacks onReplyReceived and onReplyTimedout share haveResponse and that monitor with the
 * waiting thread, and either request termination or let progress reach 100.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.hwtab.confedit.dto.ReaderInfo;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;

import javax.swing.JFrame;

public class MrIdentificationProfileUpdater extends ProgressDialog implements ServerReplyListener {

    private static MrIdentificationProfileUpdater instance;
    private static final int MESSAGE_TIMEOUT = 5000;
    private int deviceId;
    private int portNumber;

    String vendorCode = null;
    private boolean haveResponse;

    private static class ReplyCode {
        static int OK = 0;
        static int NOT_OK = 1;
    }

    enum ErrorCode {

        UNKNOWN;

        @Override
        public String toString() {
            return Common.getStr("IdentificationProfileSender.ErrorCode." + this.name());
        }
    }

    /**
     * This method starts a new thread for updating identification profile
     */
    public static synchronized void sendMrIdentificationProfile(ReaderInfo readerInfo, int deviceId, int port) {
        // A null vendor code throws before a dialog is built, so the static instance stays
        // unchanged.
        if (readerInfo.vendorCode() == null)
            throw new IllegalStateException("OsdpDevice is incorrect");
        // The static instance is replaced on every call; synchronized keeps two callers from
        // interleaving this field setup.
        instance = new MrIdentificationProfileUpdater(MainWindow.get(), Common.getStr("ProgressDialog.Log.Title"));
        instance.vendorCode = readerInfo.vendorCode();
        instance.deviceId = deviceId;
        instance.portNumber = port;
        instance.start();
    }

    /**
     * Creates the progress dialog.
     *
     * @param ownerFrame - owner frame.
     * @param title - dialog title.
     */
    private MrIdentificationProfileUpdater(JFrame ownerFrame, String title) {
        super(ownerFrame, title);
        // The dialog can't be cancelled; the closeError string is given for a close attempt.
        setCancelable(false, Common.getStr("MrIdentificationProfileUpdater.closeError"));
        setTextFieldVisible(true);
    }

    @Override
    public void onReplyReceived(Message message) {
        // Any reply, even one whose code can't be read, counts as a response; the waiting loop
        // sees it at its next wake-up or time check.
        haveResponse = true;
        try {
            int replyCode = message.extractInt();
            // OK changes nothing here, so progress continues; NOT_OK logs the UNKNOWN error,
            // requests termination and wakes the waiting thread.
            if (replyCode == ReplyCode.OK) {
                // NOP
            } else if (replyCode == ReplyCode.NOT_OK) {
                ErrorCode errorCode = ErrorCode.UNKNOWN;
                addLogLine(errorCode.toString());
                requestTermination();
                synchronized (this) {
                    notify();
                }
            }
        } catch (Message.EndOfBufferException exception) {
            Common.logException(exception);
        }
    }

    @Override
    public void onReplyTimedout() {
        addLogLine(Common.getStr("Common.TimedOut"));
        requestTermination();
        synchronized (this) {
            // Wakes sendRequest so it stops waiting instead of running out its remaining time.
            notify();
        }
    }

    @Override
    protected void progressProcess() {
        try {
            setProgressValue(0.0);
            clearLog();
            setVisibility(true);
            sendNewRequest();
            addLogLine(Common.getStr("MrIdentificationProfileUpdater.step1"));
            // A NOT_OK reply or a timeout has set termination by now, so progress stays at 0 and
            // is not set to 100.
            if (toBeTerminated())
                return;
            setProgressValue(100.0);
        } catch (Exception e) {
            Common.logException(e);
            requestTermination();
        }
    }

    private void sendNewRequest() throws Message.EndOfBufferException, InterruptedException {
        Message request = new Message();
        // Wire layout: header 409, then deviceId, then portNumber, each as an int.
        request.putRequestHeader(409);
        request.putInt(deviceId);
        request.putInt(portNumber);
        sendRequest(request);
    }

    private void sendRequest(Message request) throws InterruptedException {
        Server.get().sendRequest(request, MESSAGE_TIMEOUT, this);
        // The 5000 ms deadline starts after the request has been handed to the server.
        long lastMessageTime = System.currentTimeMillis();
        haveResponse = false;
        synchronized (this) {
            while (lastMessageTime + MESSAGE_TIMEOUT > System.currentTimeMillis() && !haveResponse && !toBeTerminated()) {
                // Example: 1200 ms after sending, waitTime is 3800. The check below matters
                // because wait(0) would wait with no time limit.
                long waitTime = lastMessageTime + MESSAGE_TIMEOUT - System.currentTimeMillis();
                if (waitTime <= 0)
                    break;
                wait(waitTime);
            }
        }
    }
}
