/*
 * Wait dialog that sends a prepared server request and keeps the reply: setRequestMessage must
 * supply the message before progressProcess runs, which passes it to ServerRequestor.request with
 * a second argument of 10000 and stores the result for getReplyMessage.
 */
package com.zennenia.tc.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.WaitDialogWithPicture;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class RequestWaitDialog extends WaitDialogWithPicture
{ 
    Message request,reply;

    public void setRequestMessage(Message request){
        this.request=request;
    }

    public Message getReplyMessage(){
        return this.reply;
    }

    public RequestWaitDialog(JDialog xOwner, String title)
    {
        // A null or empty title falls back to the localized default wait title.
        super(xOwner, (title == null || "".equals(title)) ? Common.getStr("WaitDialog.Title") : title);

        setText(Common.getStr("WaitDialog.DefaultText"));
    }

    public RequestWaitDialog(JFrame xOwner, String title)
    {
        super(xOwner, (title == null || "".equals(title)) ? Common.getStr("WaitDialog.Title") : title);

        setText(Common.getStr("WaitDialog.DefaultText"));
    }

    public void setTextToWaitDialog(String text)
    {
        setText(text);
    }

    @Override
    protected void progressProcess()
    {
        this.reply=ServerRequestor.request(this.request,10*1000);
    }
}
