/*
 * A developer dialog for driving the server's log stream by hand. Buttons send a subscribe message
 * built from the two text fields, an unsubscribe message, or a get-last-id request, and each
 * action is echoed into the text area. The constructor registers the dialog on the shared Server
 * instance for log-stream notifications, so pushed notifications are decoded in onAsyncReceived
 * and appended as lines. Subscribe and unsubscribe are async messages with no reply; get-last-id
 * goes out as a request whose reply or timeout is handled by an anonymous listener. All output
 * goes through log.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class LogStreamDialog extends TCDialog implements ServerAsyncListener {
	JTextField lastIdField;
	JTextField flagsField;
	JTextArea textArea;
	
	public LogStreamDialog(JDialog owner) {
		super(owner, "LogStream dialog");
		
		setSize(1024, 600);
		setResizable(false);
		// With a null layout, each component appears only where its setBounds call puts it, so
		// every add below needs its bounds set.
		setLayout(null);
		
		JLabel lastIdLabel = new JLabel("lastId:");
		add(lastIdLabel);
		lastIdLabel.setBounds(10, 20, 50, 20);
		
		lastIdField = new TextFieldWithContextMenu("-1");
		add(lastIdField);
		lastIdField.setBounds(60, 20, 50, 20);
		
		JLabel flagsLabel = new JLabel("flags:");
		add(flagsLabel);
		flagsLabel.setBounds(120, 20, 50, 20);
		
		flagsField = new TextFieldWithContextMenu("0");
		add(flagsField);
		flagsField.setBounds(170, 20, 50, 20);
		
		JButton subscribeButton = new JButton("send Subscribe");
		subscribeButton.setBounds(230, 20, 150, 20);
		add(subscribeButton);
		subscribeButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { sendSubscribe(); }});
		
		JButton unsubscribeButton = new JButton("send Ubsubscribe");
		unsubscribeButton.setBounds(230, 50, 150, 20);
		add(unsubscribeButton);
		unsubscribeButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { sendUnsubscribe(); }});

		JButton getLastIdButton = new JButton("send GetLastId");
		getLastIdButton.setBounds(230, 80, 150, 20);
		add(getLastIdButton);
		getLastIdButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { sendGetLastId(); }});
				
		textArea = new TextAreaWithContextMenu();
		JScrollPane textAreaScroll = new JScrollPane(textArea);
		add(textAreaScroll);
		textAreaScroll.setBounds(10, 110, 1000, 450);
		
		// From here on, notifications of this type reach onAsyncReceived for this dialog instance.
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_LOGSTREAM_NOTIFICATION, this);
	}
	
	private void log(String s) {
		// Appends by replacing the whole text with the old text plus the new line, so each call
		// copies everything logged so far.
		textArea.setText(textArea.getText() + s + "\n");
	}
	
	
	private void sendSubscribe() {
		// These defaults survive a parse failure only for fields not yet parsed. For example,
		// lastId "5" with flags "x" sends lastId=5, flags=0.
		int lastId = -1;
		int flags = 0;
		
		try {
			lastId = Integer.valueOf(lastIdField.getText().trim());
			flags = Integer.valueOf(flagsField.getText().trim());
		}
		catch (Exception xE) {}
		
		try {
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_LOGSTREAM_SUBSCRIBE);
			xMessage.putInt(lastId);
			xMessage.putInt(flags);
			// The log line below runs after the try/catch, so it is written whatever the send did.
			Server.get().sendAsync(xMessage);
		}
		catch (Exception xE) {
			Common.fatalError(this, xE.toString()); 
		}		
		
		log("Subscribe() sent. lastId=" + lastId + ", flags=" + flags);
	}
	
	
	private void sendUnsubscribe() {
		try {
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_LOGSTREAM_UNSUBSCRIBE);
			Server.get().sendAsync(xMessage);
		}
		catch (Exception xE) {
			Common.fatalError(this, xE.toString()); 
		}		
		
		log("Unsubscribe() sent.");
	}
	
	
	private void sendGetLastId() {
		log("Sending GetLastId().");
		
		try {
			Message xMessage = new Message();
			xMessage.putRequestHeader(ServerProtocol.GATE_LOGSTREAM_GETLID_REQUEST);
			// The 1000 passed here is the wait limit after which onReplyTimedout is called instead
			// of onReplyReceived.
			Server.get().sendRequest(xMessage, 1000, new ServerReplyListener() {
				@Override
				public void onReplyReceived(Message xMessage) {
					int lastId = -1;
					
					try {
						// The reply body is a single int; if it cannot be extracted, the reply is
						// reported as corrupted and nothing else is logged.
						lastId = xMessage.extractInt();
					}
					catch (Exception e) {
						log("Corrupted GetLastId() reply received.");
						return;
					}
					
					log("GetLastId() reply received. lastId=" + lastId);
				}
				@Override
				public void onReplyTimedout() {
					log("GetLastId() reply wait timed out."); 
				}
			});
		}
		catch (Exception xE) {
			Common.fatalError(this, xE.toString()); 
		}		
	}
	
	
	@Override
	public void onAsyncReceived(Message xMessage) {
		try {
			// Notification layout: id, datetime, ap, emp, then a length-prefixed byte block. A
			// failure in any of these lands in the outer catch and logs the notification as
			// corrupted.
			int id = xMessage.extractInt();
			Date logTime = xMessage.extractDatetime();
			int ap = xMessage.extractInt();
			int emp = xMessage.extractInt();
			int dataLen = xMessage.extractInt();
			byte[] data = xMessage.extractBin(dataLen);
			
			String suffix = "";
			
			// The trailing employee fields are optional, so they sit in their own try. A message
			// that ends after the data block, or part-way through these fields, still logs, with a
			// suffix saying there is no emp info.
			try {
				String empName = xMessage.extractStr();
				String empPos = xMessage.extractStr();
				int empParentId = xMessage.extractInt();
				int empZoneId = xMessage.extractInt();
				
				suffix = "Emp info: empName=[" + empName + "], empPos=[" + empPos + "], empParentId=" + 
						empParentId + ", empZoneId=" + empZoneId;
			}
			catch (Exception xE2) {
				suffix = "Message has no emp info.";
			}
			
			log("Notification received: " +
					"id=" + id + ", logTime=[" + logTime + "], ap=" + ap + ", emp=" + emp + 
					", data=" + Common.binToHex(data) + ". " + suffix);
		}
		catch (Exception xE) {
			log("Corrupted Notification received.");
		}
	}

}
