/*
 * Accumulates elapsed wall-clock milliseconds and call counts per named timer and shows them in a
 * text window. Callers bracket work with startTimer and stopTimer under the same name. Both calls
 * do nothing until execute() has opened the dialog and set the static instance. The three static
 * maps are shared by every caller and replaced together by Reset, and Show formats one line per
 * timed name.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TimerDebug extends TCDialog
{
	private static TimerDebug instance = null;

	/**
	 * Keyed by timer name: someTime holds summed milliseconds, startTime the last start instant,
	 * and counts how many start/stop pairs were added.
	 */
	private static HashMap<String, Long> someTime = new HashMap<String,Long>(128);

	private static HashMap<String, Long> startTime = new HashMap<String,Long>(128);

	private static HashMap<String, Long> counts = new HashMap<String,Long>(128);

	private JTextArea textArea;

	private TimerDebug(JFrame xOwner)
	{
		super(xOwner, "");

		this.setLayout(new BorderLayout());

		this.setSize(400, 600);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(null);
		topPanel.setPreferredSize(new Dimension(400, 20));
		this.add(topPanel,BorderLayout.NORTH);

		JButton resetButton = new JButton("Reset");
		resetButton.setBounds(0, 0, 200, 20);
		resetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				onResetButtonPressed();
			}
		});
		topPanel.add(resetButton);

		JButton showButton = new JButton("Show");
		showButton.setBounds(200, 0, 200, 20);
		showButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				onShowButtonPressed();
			}
		});
		topPanel.add(showButton);

		textArea = new TextAreaWithContextMenu();
		textArea.setBounds(0, 20, 400, 580);
		textArea.setFont(new Font("Lucida Console",Font.PLAIN,10));
		JScrollPane scroll = new JScrollPane(textArea);
		this.add(scroll,BorderLayout.CENTER);
	}

	public static void execute()
	{
		instance = new TimerDebug(MainWindow.get());
		instance.setModal(false);
		instance.setVisible(true);
	}

	private static void onResetButtonPressed()
	{
		someTime = new HashMap<String,Long>(128);
		startTime = new HashMap<String, Long>(128);
		counts = new HashMap<String, Long>(128);
	}

	/**
	 * The average uses integer division, e.g. 250 ms over 3 stops shows 83. counts is at least 1
	 * for every key in someTime because stopTimer fills both maps together.
	 */
	private void onShowButtonPressed()
	{
		StringBuffer sb = new StringBuffer();
		for(String str : someTime.keySet())
		{
			sb.append(String.format("%-60s: Time = %-7d Counts = %-7d AvgTime = %-7d\n", str, someTime.get(str),counts.get(str),(someTime.get(str)/counts.get(str))));
		}
		textArea.setText(sb.toString());
	}

	public static void startTimer(String name)
	{
		if(instance==null)
		{
			return;
		}
		startTime.put(name,Calendar.getInstance().getTime().getTime());
	}

	/**
	 * Adds the time since the most recent startTimer for this name, and a stop with no prior start
	 * is ignored. startTime is not cleared, so a second stop adds again, measured from the same
	 * start.
	 */
	public static void stopTimer(String name)
	{
		if(instance==null)
		{
			return;
		}
		if(startTime.get(name)!=null)
		{
			if(someTime.get(name)==null)
			{
				someTime.put(name,0L);
			}
			if(counts.get(name)==null)
			{
				counts.put(name,0L);
			}
			someTime.put(name,someTime.get(name)+(Calendar.getInstance().getTime().getTime()-startTime.get(name)));
			counts.put(name,counts.get(name)+1);
		}
	}
}
