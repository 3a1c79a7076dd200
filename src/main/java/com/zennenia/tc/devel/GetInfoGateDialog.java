/*
 * Shows a developer dialog that exercises gate server requests and logs the decoded replies.
 * Construction registers two async listeners on the shared Server, one for employee-subscription
 * updates and one for CE events, and each new dialog adds another pair. One click first checks the
 * connection, then sends three synchronous requests in a fixed order, each with a 2000 ms timeout,
 * and decodes each reply by reading fields in sequence. Finally it sends two async subscription
 * messages, whose answers come back through the registered listeners and are appended to the same
 * log.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GetInfoGateDialog extends TCDialog
{
	JTextField empIdField;
	JTextArea textField;
	JLabel photoLabel;
	
	public GetInfoGateDialog(JDialog owner)
	{
		super(owner, "GetInfoGateDialog");
		setSize(1000, 600);
		center();
		setLayout(null);

		JLabel empIdLabel = new JLabel("empId:");
		add(empIdLabel);
		empIdLabel.setBounds(10, 10, 100, 20);

		empIdField = new TextFieldWithContextMenu("1");
		add(empIdField);
		empIdField.setBounds(110, 10, 100, 20);
		
		JButton sendRequestsButton = new JButton("send requests");
		add(sendRequestsButton);
		sendRequestsButton.setBounds(210, 10, 400, 20);
		sendRequestsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onSendRequests();
			}
		});
		
		
		textField = new TextAreaWithContextMenu();
		JScrollPane textScroll = new JScrollPane(textField);
		add(textScroll);
		textScroll.setBounds(10, 70, 600, 400);
		
		photoLabel = new JLabel();
		add(photoLabel);
		photoLabel.setBounds(620, 70, 350, 350);
		
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_SUBEMPS_UPDATE, new ServerAsyncListener()
		{
			@Override
			public void onAsyncReceived(Message message)
			{
				onSubEmpsUpdateReceived(message);
			}
		});
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_CE, new ServerAsyncListener()
		{
			@Override
			public void onAsyncReceived(Message message)
			{
				onCeReceived(message);
			}
		});

	}
	
	/**
	 * Builds a fresh dialog on every call, so each call also registers its own pair of async
	 * listeners.
	 */
	public static void execute(JDialog owner)
	{
		GetInfoGateDialog x = new GetInfoGateDialog(owner);
		x.setVisible(true);
	}
	/**
	 * Rewrites the whole text area with the new line appended, so the log only grows.
	 */
	private void addLog(String s)
	{
		textField.setText(textField.getText()+s+"\n");
	}

	private void onSendRequests()
	{
		// Stops before any request if the connection check fails.
		if (DevelFrame.checkDcConnection() == false)
		{
			return;
		}

		
		Message request = null, reply = null;
		
		// GETCEINFO
		try
		{
			request = new Message();
			request.putRequestHeader(ServerProtocol.GATE_GETCEINFO_REQUEST);
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
		reply = ServerRequestor.request(request, 2000);
		if (reply == null)
		{
			addLog("GETCEINFO: no reply");
			return;
		}
		addLog("GETCEINFO reply:");
		try
		{
			int code, flags;
			String name;
			// The CE type list is read as records of code, flags and name, ended by a code of zero
			// or less.
			do
			{
				code = reply.extractInt();
				if (code > 0)
				{
					flags = reply.extractInt();
					name = reply.extractStr();
					addLog("CE Type: id="+code+", flags="+flags+", name=["+name+"]");
				}
			}
			while (code > 0);
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
		
		// GETAPINFO
		try
		{
			request = new Message();
			request.putRequestHeader(ServerProtocol.GATE_GETAPINFO_REQUEST);
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
		reply = ServerRequestor.request(request, 2000);
		if (reply == null)
		{
			addLog("GETAPINFO: no reply");
			return;
		}
		addLog("GETAPINFO reply:");
		try
		{
			int id, type, orderIdx, state;
			String name;
			do
			{
				// Each AP record is id, one unlabelled int that is read and discarded to keep the
				// field order, type, orderIdx, state and name. A non-positive id ends the list.
				id = reply.extractInt();
				if (id > 0)
				{
					reply.extractInt();
					type = reply.extractInt();
					orderIdx = reply.extractInt();
					state = reply.extractInt();
					name = reply.extractStr();
					addLog("AP: id="+id+", type="+type+", orderIdx="+orderIdx+", state="+state+", name=["+name+"]");
				}
			}
			while (id > 0);
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
		
		
		// GETEMPINFO
		
		int empId = 0;
		// Empty or non-numeric text leaves empId at 0, which the check below rejects. By then the
		// CE and AP replies have already been logged.
		try
		{
			empId = Integer.parseInt(empIdField.getText());
		}
		catch (Exception xE)
		{		
		}
		if (empId < 1)
		{
			Common.error(this, "wrong empId");
			return;
		}

		try
		{
			request = new Message();
			request.putRequestHeader(ServerProtocol.GATE_GETEMPINFO_REQUEST);
			request.putInt(empId);
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
		reply = ServerRequestor.request(request, 2000);
		if (reply == null)
		{
			addLog("GETEMPINFO: no reply");
			return;
		}
		addLog("GETEMPINFO reply:");
		try
		{
			int id, result;
			String name;
			int photoTs, photoLen;
			id = reply.extractInt();
			result = reply.extractInt();
			// Name and photo fields follow only when result is 0. Any other result carries just id
			// and result.
			if (result == 0)
			{
				name = reply.extractStr();
				photoTs = reply.extractInt();
				photoLen = reply.extractInt();
				byte[] photo = reply.extractBin(photoLen); 
				addLog("Emp: id="+id+", result="+result+", name=["+name+"], photoTs="+photoTs+", photoLen="+photoLen);
				// A zero-length photo clears any previous picture. Otherwise ImageIcon decodes the
				// bytes as image data.
				if (photoLen == 0)
				{
					photoLabel.setIcon(null);					
				}				
				else
				{
					photoLabel.setIcon(new ImageIcon(photo));
				}
			}
			else
			{
				addLog("Emp: id="+id+", result="+result);
			}
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
		
		// request employee updates (answered asynchronously)
		try
		{
			request = new Message();
			request.putAsyncHeader(ServerProtocol.GATE_ASYNC_SUBEMPS_START);
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
		Server.get().sendAsync(request);
		
		// request CE events (answered asynchronously)
		try
		{
			request = new Message();
			request.putAsyncHeader(ServerProtocol.GATE_ASYNC_SUBCE);
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
		Server.get().sendAsync(request);
	}
	
	/**
	 * Reads records until a cmd of zero or less, or until 100 records. cmd 1 carries id, name and
	 * photoTs, and cmd 2 carries only id. Any other nonzero cmd is logged as unknown, and a
	 * negative one also ends the loop. For example, 150 updates are cut to 100 plus a note.
	 */
	public void onSubEmpsUpdateReceived(Message xMessage)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			int count = 0;
			int cmd = 0;
			do
			{
				cmd = xMessage.extractInt();
				if (cmd == 1)
				{
					int id = xMessage.extractInt();
					String name = xMessage.extractStr();
					int photoTs = xMessage.extractInt();
					sb.append("Emp update/insert: id="+id+", name=["+name+"], photoTs="+photoTs+"\n");
					count ++;
				}
				else if (cmd == 2)
				{
					int id = xMessage.extractInt();
					sb.append("Emp delete: id="+id+"\n");
					count ++;
				}
				else if (cmd != 0)
				{
					sb.append("Unknown emp cmd="+cmd+"\n");
					count ++;
				}
			}
			while (cmd > 0 && count < 100);
			if (count == 100)
			{
				sb.append("Only first 100 records are shown\n");				
			}
			// All records from one message are appended with a single text update.
			textField.setText(textField.getText()+sb.toString());			
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
	}
	
	public void onCeReceived(Message xMessage)
	{
		try
		{
			// A CE event has a fixed layout: datetime, type, ap, line, emp and dir ints, an 8-byte
			// key, then one more int. It is read in that exact order.
			Date time = xMessage.extractDatetime();
			int type = xMessage.extractInt();
			int ap = xMessage.extractInt();
			int line = xMessage.extractInt();
			int emp = xMessage.extractInt();
			int dir = xMessage.extractInt();
			byte[] key =  xMessage.extractBin(8);
			int alko = xMessage.extractInt();
			addLog("CE. time="+time+", type="+type+", ap="+ap+", line="+line+", emp="+emp+", dir="+dir+", key="+Common.keyToStr(key)+", alko="+alko);
			
		}
		catch (Exception xE)
		{
			Common.fatalError(this, xE.toString());
		}
	}

}
