/*
 * Dialog that sends one server request each time its button is pressed and logs the outcome in a
 * text area. The dialog itself is the reply listener. onReplyReceived reads two ints from the
 * reply, result and failReason, and onReplyTimedout logs the timeout.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

public class SyncDbDialog extends TCDialog implements ServerReplyListener
{
	
	JButton button1;
	JTextArea textArea;
	
	
	protected SyncDbDialog(JDialog xOwner)
	{
		super(xOwner, "SyncDb");
		setSize(840, 600);
		setResizable(true);
		center();
		setLayout(null);
		button1 = new JButton("send request"); 
		add(button1);
		button1.setBounds(20, 20, 300, 20);
		
		button1.addActionListener(
			new ActionListener()
			{
				
				@Override
				public void actionPerformed(ActionEvent xEvent)
				{
					onButton1clicked();
				}
			}
		);
		
		textArea = new TextAreaWithContextMenu();
		add(textArea);
		textArea.setBounds(20, 50, 600, 400);
	}

	
	public static void execute(JDialog xOwner)
	{
		SyncDbDialog xInstance = new SyncDbDialog(xOwner);
		xInstance.setVisible(true);
	}
	
	
	private void onButton1clicked()
	{
		addLogLine("sending request");
		Message xRequest = new Message();
		try
		{
			xRequest.putRequestHeader(136);
		}
		catch (Exception xE)
		{
			Common.logException(xE);
		}
		// 60000 is the wait value passed to sendRequest. This dialog is the listener whose two
		// callbacks below log either the reply or the timeout.
		Server.get().sendRequest(xRequest, 60000, this);
	}
	

	private void addLogLine(String s)
	{
		// Appends by rebuilding the whole text, so each new line lands at the end followed by a
		// newline.
		textArea.setText(textArea.getText() + s + "\n");
	}

	
	@Override
	public void onReplyReceived(Message xMessage)
	{
		int result = -1;
		int failReason = -1;

		try
		{
			// The two ints are read in this order. If the reply cannot be read this way, an error
			// is shown and nothing is logged.
			result = xMessage.extractInt();
			failReason = xMessage.extractInt();
		}
		catch (Exception xE)
		{
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		addLogLine("got reply. result="+result+", failReason="+failReason);
	}
	
	
	@Override
	public void onReplyTimedout()
	{
		addLogLine("reply timed out");
	}
	
}
