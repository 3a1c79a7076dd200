/*
 * Opens a test window for talking to VideoNet on Windows, with a text area, a one-line result
 * field and two buttons. One button creates a named pipe and the other sends a fixed command, and
 * both do nothing unless the operating system is reported as Windows. Each action writes its
 * outcome into the result field, and this code never writes to the text area. execute() creates
 * the dialog once and shows it again on later calls.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.platform.win32.VideoNet;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class VideoNetDialog extends TCDialog
{

	private static VideoNetDialog instance = null;

	private JTextArea textArea;

	private JTextField field;

	private VideoNetDialog()
	{
		super(MainWindow.get(), "Communication with VideoNet");

		this.setSize(600, 700);
		this.setResizable(true);
		this.setLayout(null);

		JPanel xTextAreaPanel = new JPanel();
		xTextAreaPanel.setBounds(10, 10, 450, 100);
		this.add(xTextAreaPanel);
		xTextAreaPanel.setLayout(new BorderLayout());

		textArea = new TextAreaWithContextMenu();
		textArea.setLineWrap(true);
		final JScrollPane xSP = new JScrollPane(textArea);
		xSP.getVerticalScrollBar().setUnitIncrement(16);
		xSP.getHorizontalScrollBar().setUnitIncrement(16);
		xTextAreaPanel.add(xSP, BorderLayout.CENTER);

		field = new TextFieldWithContextMenu();
		field.setBounds(10, 120, 300, 20);
		this.add(field);

		JButton xSendButton1 = new JButton("Create Pipe");
		xSendButton1.setBounds(10, 160, 130, 30);
		this.add(xSendButton1);
		xSendButton1.addActionListener(new
		                               ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (Common.getOsType() == (OsType.WINDOWS))
				{
					createNamedPipe();
				}
			}
		});

		JButton xSendCommandButton = new JButton("Send command");
		xSendCommandButton.setBounds(150, 160, 130, 30);
		this.add(xSendCommandButton);
		xSendCommandButton.addActionListener(new
		                                     ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (Common.getOsType() == (OsType.WINDOWS))
				{
					sendCommand();
				}
			}
		});
	}

	public static void execute()
	{
		if (instance == null)
		{
			instance = new VideoNetDialog();
		}
		if (instance != null)
		{
			instance.setVisible(true);
			instance.requestFocus();
		}
	}

	/**
	 * Uses the local host name in upper case, falling back to the literal "HostName" if the lookup
	 * throws. The field shows the value returned by makeNamedPipe as text.
	 */
	private void createNamedPipe()
	{
		String videoNetHostName = "HostName";
		try
		{
			videoNetHostName = InetAddress.getLocalHost().getHostName().toUpperCase();
		}
		catch (Exception xE)
		{
			xE.printStackTrace();
		}
		field.setText(String.valueOf(VideoNet.makeNamedPipe("{4C6C6F45-1F3A-4948-B039-391A2330F6FB}", videoNetHostName)));
	}

	/**
	 * Shows True or False according to the boolean VideoNet.sendCommand returns for the fixed
	 * command string.
	 */
	private void sendCommand()
	{
		field.setText(VideoNet.sendCommand("<000020|PLAYER|PLAY>") ? "True" : "False");
	}
}
