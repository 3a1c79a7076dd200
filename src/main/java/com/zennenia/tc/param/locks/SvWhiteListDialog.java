/*
 * Runs a server-side whitelist sync inside a progress dialog. progressProcess sends a begin-sync
 * request, then polls the shared done flag every 200 ms until the start reply, a timeout, a cancel
 * or an async progress message ends it. The async handler registered in the constructor moves the
 * bar and logs results for each item. A start reply ends the wait only when its result is nonzero.
 */
package com.zennenia.tc.param.locks;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;

import javax.swing.JDialog;

class SvWhiteListDialog extends ProgressDialog
{
	/**
	 * Set by the reply, timeout and async handlers, and read by the polling loop in
	 * progressProcess.
	 */
	private boolean done = false;
	public SvWhiteListDialog(JDialog parent)
	{
        super(parent, Common.getStr("SvWhiteListDialog.Title"));
        setCancelable(true, null);
        setTextFieldVisible(true);
        setCloseAfterCompletion(false);

        // Registered in the constructor, so async progress messages can drive the bar and log
        // while progressProcess is waiting.
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_SVWHITELIST_PROGRESS, m -> onProgressAsyncReceived(m));
	}

    @Override
    protected void progressProcess()
    {
        if(!Server.get().isConnected())
        {
        }

        Message requestMessage = new Message();
        try {
			requestMessage.putRequestHeader(ServerProtocol.GATE_SVWHITELIST_BEGINSYNC_REQUEST);
			requestMessage.putInt(1);
		} catch (Exception e) {
		} 

        // Waits up to 5000 ms for the start reply; the listener only reports, and completion still
        // flows through the done flag.
        Server.get().sendRequest(requestMessage,5000,new ServerReplyListener()
        {
            @Override
            public void onReplyReceived(Message m)
            {
                onStartReplyReceived(m);
            }

            @Override
            public void onReplyTimedout()
            {
            	onStartReplyTimedout();
            }
        });

        // Polls every 200 ms; a cancel returns early, without setting the bar to 100.
        while(!done)
        {
        	if (toBeTerminated())
        		return;
        	Common.sleep(200);
        }

        setProgressValue(100);
    }
    private void onStartReplyReceived(Message m)
    {
        try
        {
            int r = m.extractInt();
            // Zero means the sync started, so the dialog keeps waiting for async progress; codes 1
            // to 3 have their own text, and any other code is logged with its number.
            if(r != 0)
            {
            	switch (r)
            	{
            	case 1 : 
            	case 2 : 
            	case 3 : 
            		addLogLine(Common.getStr("SvWhiteListDialog.Log.ReplyResult."+r));
            		break;
            	default : addLogLine(String.format(Common.getStr("SvWhiteListDialog.Log.ReplyResult.Unknown"),r));
            	}
            }
            
            if(r != 0)
            	done = true;
        }
        catch(Exception xE)
        {
            addLogLine(Common.getStr("SvWhiteListDialog.Log.ReplyResult.BadMsg"));
            done = true;
        }
    }
    private void onStartReplyTimedout()
    {
        addLogLine(Common.getStr("SvWhiteListDialog.Log.ReplyResult.TimedOut"));
        done = true;
    }
    private void onProgressAsyncReceived(Message m)
    {
        try
        {
            int type = m.extractInt();

            
            if (type == 1)//진행상태
            {
                int totalCount = m.extractInt();
                int doneCount = m.extractInt();
                // Percentage as a double, e.g. 3 of 12 done gives 25.0.
                setProgressValue(100. * doneCount / totalCount);
                // Uses >= so that a count past the total also ends the wait.
                if (doneCount >= totalCount) {
                	done = true;
                }
            }
            
            else if (type == 2)//타임아웃된 eventReader 전부 표시
            {
            	int ap=-1;
            	// Reads ids until a -1 terminator; only positive ids are logged, so 0 and other
            	// negatives are skipped.
            	do
            	{
            		ap = m.extractInt();
            		if (ap>0)
            			addLogLine(String.format(Common.getStr("SvWhiteListDialog.Log.Async.ApReqTimedOut"), ap));
            	}while (ap != -1);
            }
            
            else if (type == 3)//eventReader 접근성공 or 실패
            {
        		int ap = m.extractInt();
	            int r = m.extractInt();
	            if(r== 0)
	            {
	            	addLogLine(String.format(Common.getStr("SvWhiteListDialog.Log.Async.ApSucc"), ap));
	            }
	            else 
	            {
	            	// Each result code maps to a text key; a code with no text falls back to a
	            	// generic line that shows both ap and the code.
	            	String key="SvWhiteListDialog.Log.Async.DoorResult."+r;
	            	if(Common.isStrAvailable(key))
	            		addLogLine(String.format(Common.getStr(key), ap));
	            	else
	            		addLogLine(String.format(Common.getStr("SvWhiteListDialog.Log.Async.DoorResult.UnknownError"), ap,r));
	            }
            }
            
            else if (type == 4)//타임아웃된 EventHub 전부 표시
            {
            	int ap=-1;
            	do
            	{
            		ap = m.extractInt();
            		if (ap>0)
            			addLogLine(String.format(Common.getStr("SvWhiteListDialog.Log.Async.ApHubIsOffline"), ap));
            	}while (ap != -1);
            }
            
            else 
            {
                addLogLine(String.format(Common.getStr("SvWhiteListDialog.Log.Async.BadMsg"),type));
            }
        }
        catch(Exception xE)
        {
            // A malformed async message is only logged; done is left unchanged.
            addLogLine(Common.getStr("SvWhiteListDialog.Log.Async.BadMsg"));
        }
    }
}
