/*
 * Dialog that emulates a frames grabber event on the server for a chosen video channel. The
 * constructor lays out a channel selector limited to ONVIF and IP camera servers, a button and a
 * status label. Pressing the button calls send, which writes an async message carrying the
 * selected channel's server id and stamps the label with the send time. The constructor is
 * private, so execute is the entry point.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;

public class FramesGrabberDialog extends TCDialog
{
	private VChannelSelector selector;
	private JLabel label;
	private JButton button;
	
	private FramesGrabberDialog()
	{
		super(MainWindow.get(), "");
		setResizable(false);
		// With a null layout every component is placed by setBounds, and y tracks the top of the
		// next row.
		setLayout(null);
				
		int y = 0;
		selector = new VChannelSelector();
		selector.setBounds(5,  y, 210, 25);
		Vector<CCTVServer.CCTVServerType> enabledVsTypes = new Vector<>();
		enabledVsTypes.add(CCTVServer.CCTVServerType.ONVIF);
		enabledVsTypes.add(CCTVServer.CCTVServerType.IPCAMERA);
		selector.setEnabledTypes(enabledVsTypes);
		selector.setShowLpr(false);
		add(selector);
		
		y += 30;
		button = new JButton("simulate event");
		button.setBounds(5, y, 210, 20);
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {send();}
		});
		add(button);
		
		y += 20;
		label = new JLabel();
		label.setBounds(5, y, 210, 20);
		add(label);
		
		// y ends at 0 + 30 + 20 + 50 = 100, which becomes the dialog height and leaves space below
		// the label.
		y += 50;
		setSize(230, y);
		setLocationRelativeTo(MainWindow.get());
		toFront();
	}
	
	private void send()
	{
		try
		{
			Message message = new Message();
			message.putAsyncHeader(ServerProtocol.GATE_ASYNC_FRAMESGRABBEREVENTEMUL);		
			// After the header, the payload is only the selected channel's server id as an int.
			message.putInt(selector.getSelectedChannel().getServerId());
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");				
			// The label is set before sending, so it shows the local time of the attempt to the
			// millisecond.
			label.setText("event: " + sdf.format(new Date()));
			
			Server.get().sendAsync(message);
		}
		catch(Message.EndOfBufferException ex)
		{
			// A buffer error while building the message is passed to Common.error with this dialog
			// as parent instead of propagating.
			Common.error(this, ex.getMessage());
		}
	}
	
	public static void execute()
	{
		// Each call builds a new dialog, so repeated calls can open several at once.
		new FramesGrabberDialog().setVisible(true);		
	}
}
