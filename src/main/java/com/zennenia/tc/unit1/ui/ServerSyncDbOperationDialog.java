/*
 * Asks the server to synchronize its database and reports the outcome in a log dialog.
 * progressProcess registers as an async listener, sends a start request, then calls onTimer
 * roughly every 200 ms until termination is requested. Server messages arrive through
 * onAsyncReceived, are moved to the Swing thread and dispatched by their leading int to the
 * handlers. The state and timestamps are shared by the poll loop and the handlers, which
 * synchronize on the dialog. A busy reply leads to a resend after the retry time, while a final
 * result or 60 s without any message ends the loop.
 */
package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ServerSyncDbOperationDialog extends ProgressDialog implements ServerAsyncListener
{
    /**
     * Wait, measured from the busy reply, before the start request is resent.
     */
    private static final long BUSY_RETRY_TIME = 200; // ms
    /**
     * Longest allowed gap between server messages while in WORKING.
     */
    private static final long SERVER_SILENCE_TIMEOUT = 60000; // ms

    /**
     * When false, debug text messages are not logged but still count as server activity.
     */
    private boolean debug = false;

    // --- common members
    enum State{ WORKING, BUSY_WAIT, COMPLETED }
    /**
     * Set only by a final result of 0, which adds a 2 s pause before the dialog closes.
     */
    private boolean delayAfterProgress = false;

    /**
     * WORKING waits for replies, BUSY_WAIT waits to resend, and COMPLETED makes the result
     * handlers ignore further messages.
     */
    private State state = State.WORKING;
    private long beginTime = 0L; // set at the start of progressProcess().
    private long stateEnterTime = 0L;
    /**
     * Refreshed by each accepted server message; both time limits in onTimer are measured from it.
     */
    private long lastDataTime = 0L;

    Message syncDbStartMessage; // kept so it can be resent after a busy reply.

    protected ServerSyncDbOperationDialog(JFrame xOwner)
    {
        super(xOwner, Common.getStr("Unit1.ServerSyncDbOperationDialog.Title"));
        setTextFieldVisible(true);
        setCloseAfterCompletion(true);
    }

    @Override protected void progressProcess()
    {
        addLogLine(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.Starting"));
        syncDbStartMessage = new Message();
        try{ syncDbStartMessage.putAsyncHeader(166); }
        catch(Exception e){ }

        { long now = System.nanoTime(); synchronized(this)
        {
            // The listener is registered before the request is sent, and both happen under the
            // lock, so even a fast reply finds the state already initialized before its
            // synchronized handler can run.
            state = State.WORKING;
            beginTime = now;
            stateEnterTime = now;
            lastDataTime = now;
            Server.get().addAsyncListener(167, this);

            Server.get().sendAsync(syncDbStartMessage);
        }}

        // Ends once toBeTerminated is true, which the requestTermination calls in onTimer and
        // onSyncDbResultMsg bring about.
        while( !toBeTerminated() )
        {
            Common.sleep(200L);
            onTimer();
        }

        setProgressValue(100.0); // in case it was stopped by user.
        // Unregisters the listener that was added at the start, whatever ended the loop.
        Server.get().delAsyncListener(167, this);

        if( delayAfterProgress )
        {
            // pause after success to give user opportunity to see final
            // message in the log panel.
            try{ Thread.currentThread().sleep(2000L); }
            catch(Exception xE){ Common.logException(xE); }
        }
    }

    private synchronized void onTimer()
    {
        long now = System.nanoTime();
        if( state == State.WORKING )
        {
            // Nanoseconds are divided down to whole milliseconds; e.g. 60,000,000,000 ns becomes
            // 60000 ms and reaches the limit.
            if( ((now - lastDataTime) / 1000000L) >= SERVER_SILENCE_TIMEOUT )
            {
                // server has been silent for too long: give up.
                state = State.COMPLETED;
                stateEnterTime = now;
                addLogLine(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.TimedOut"));
                setCloseAfterCompletion(false);
                requestTermination();
            }
        }
        else if( state == State.BUSY_WAIT )
        {
            // The resend happens on the first timer tick at least 200 ms after the busy reply.
            if( ((now - lastDataTime) / 1000000L) >= BUSY_RETRY_TIME )
            {
                state = State.WORKING;
                stateEnterTime = now;
                // Resetting lastDataTime gives the resent request a fresh 60 s silence limit.
                lastDataTime = now; // ...since we are again "working" now.

                Server.get().sendAsync(syncDbStartMessage);
            }
        }
    }

    /**
     * Handles the final result: result 1 with failReason 1 means busy and triggers a retry, while
     * any other combination completes the operation.
     */
    private synchronized void onSyncDbResultMsg(int result, int failReason)
    {
        // Results received while in BUSY_WAIT or COMPLETED are dropped.
        if( state != State.WORKING )
            return; // unsolicited response

        long now = System.nanoTime();
        lastDataTime = now;

        if( ( result == 1 )
            && ( failReason == 1 ) )
        {
            // server busy: retry later
            state = State.BUSY_WAIT;
            stateEnterTime = now;
        }
        else
        {
            state = State.COMPLETED;
            stateEnterTime = now;
            StringBuffer sb = new StringBuffer();

            // Results 0 to 2 have their own text; any other value uses the Unknown format with the
            // number filled in.
            if( result >= 0 && result <= 2 )
            {
                sb.append(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.Result." + result));
            }
            else
            {
                sb.append(String.format(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.Result.Unknown"),
                    result));
            }

            addLogLine(sb.toString());

            // A non-zero result keeps the dialog open; a zero result closes it after the 2 s
            // pause.
            if( result != 0 )
                setCloseAfterCompletion(false);

            if( result == 0 )
                delayAfterProgress = true;

            {
                // Truncated to whole milliseconds, then converted to seconds, e.g. 1,234,567,890
                // ns becomes 1234 ms, shown as 1.234.
                double delay = (double)((now - beginTime) / 1000000L);
                delay /= 1000.0;
                addLogLine(String.format(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.OperationDelay"),
                    delay) );
            }

            requestTermination();
        }
    }

    /**
     * Logs one per-device report and does not end the operation; a failure only logs and keeps the
     * dialog open.
     */
    private synchronized void onSyncDbApResultMsg(int ap, int result, int errorCode, String errorText)
    {
        if( state != State.WORKING )
            return; // unsolicited response

        long now = System.nanoTime();
        lastDataTime = now;

        StringBuffer sb = new StringBuffer();
        sb.append(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.ApPrefix"));
        sb.append(" ");
        sb.append(ap);
        sb.append(": ");

        if( result == 0 )
        {
            sb.append(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.ApSucc"));
            addLogLine(sb.toString());
        }
        else
        {
            // Codes 1 to 9 have their own text. Every code except 1 and 2 also appends the
            // server's errorText in brackets.
            if( errorCode >= 1
                && errorCode <= 9 )
            {
                sb.append(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.ApError." + errorCode));
            }
            else
            {
                sb.append(String.format(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.ApError.Unknown"),
                    errorCode));
            }

            if( errorCode != 1
                && errorCode != 2 )
            {
                sb.append(" ");
                sb.append(Common.getStr("Unit1.ServerSyncDbOperationDialog.Log.ApFailTechDetails"));
                sb.append(": [");
                sb.append(errorText);
                sb.append("]");
            }

            addLogLine(sb.toString());
            setCloseAfterCompletion(false);
        }
    }

    private synchronized void onSyncDbDebugLog(String text)
    {
        long now = System.nanoTime();
        lastDataTime = now;

        if( debug )
            addLogLine(text);
    }

    // Server messages are handled on the Swing thread.
    @Override public void onAsyncReceived(final Message message)
    {
        // The synchronized handlers therefore run on the event dispatch thread, not on the thread
        // that delivered the message.
        SwingUtilities.invokeLater(new Runnable() { public void run(){ onAsyncReceivedImpl(message); }} );
    }

    private void onAsyncReceivedImpl(Message xMessage)
    {
        try
        {
            // The first int selects the layout. 1 is result plus failReason, 2 is device, result,
            // errorCode and text, 3 is debug text, and 4 is a progress value. Other types are
            // ignored, and an extraction failure is logged and the message dropped.
            int type = xMessage.extractInt();
            if( type == 1 )
            {
                int result = xMessage.extractInt();
                int failReason = xMessage.extractInt();
                onSyncDbResultMsg(result, failReason);
            }
            else if( type == 2 )
            {
                int ap = xMessage.extractInt();
                int result = xMessage.extractInt();
                int errorCode = xMessage.extractInt();
                String errorText = xMessage.extractStr();
                onSyncDbApResultMsg(ap, result, errorCode, errorText);
            }
            else if( type == 3 )
            {
                String text = xMessage.extractStr();
                onSyncDbDebugLog(text);
            }
            else if( type == 4 ) // progress message
            {
                int progressValue = xMessage.extractInt();
                setProgressValue(progressValue);
                // Progress messages also count as server activity, which postpones the silence
                // limit.
                lastDataTime = System.nanoTime();
            }
        }
        catch(Exception xE)
        {
            Common.logException(xE);
        }
    }

    /**
     * Returns right after starting the dialog; all further work runs in progressProcess.
     */
    public static void execute(JFrame xOwner)
    {
        ServerSyncDbOperationDialog xInstance = new ServerSyncDbOperationDialog(xOwner);
        xInstance.start();
    }
}
