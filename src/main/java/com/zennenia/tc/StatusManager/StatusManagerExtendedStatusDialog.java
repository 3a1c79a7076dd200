/*
 * Shows a resizable dialog listing one status entity's reports in a two-column table, with the
 * selected report's extended text below it. execute stores the entity, empties its report list,
 * sends status-manager command 1 with the entity's typeId and id, and then shows the dialog.
 * Closing the window unregisters the change listener and sends command 2 with the same
 * identifiers. Change notifications are moved onto the Swing event thread and handled by update,
 * which refreshes the table and keeps the chosen report selected.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class StatusManagerExtendedStatusDialog extends TCDialog
{
	/**
	 * Registered with the server status data holder while the dialog lives; each callback defers
	 * its work with invokeLater, so table and selection changes run on the Swing event thread.
	 */
	class StatusListener implements StatusManagerChangeListener
	{
		@Override
		public void onGlobalDataChange() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() { update(); }
			});
		}

		@Override
		public void onModuleStateChanged(final StatusManagerDataHolder.StatusEntity se) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					// Entities match by equal typeId and id rather than identity, so a different
					// object for the same module still triggers a refresh; notifications arriving
					// before execute sets module are ignored.
					if (se == null || module == null)
						return;
					if (se.typeId.equals(module.typeId) && se.id.equals(module.id))
						update();
				}
			});
		}
	}
	StatusListener listener = new StatusListener();

	protected JButton butonOk;
	protected JTextArea textArea;
	protected JTable logTable;
	DataModel tableModel;
	protected StatusManagerDataHolder.StatusEntity module;

	/**
	 * Reads straight from module.aReports with no copy, so row count and contents follow that
	 * list; column 0 is the formatted time and column 1 the translated text.
	 */
	protected class DataModel extends AbstractTableModel {
		@Override
		public int getRowCount() { return module.aReports.size(); }
		@Override
		public int getColumnCount() { return 2; }

		@Override
		public Object getValueAt(int row, int column) {
			if (column == 0)
				return Common.formatDatetime(module.aReports.get(row).time);
			return buildMsgString(module.aReports.get(row).text);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }

		@Override
		public void setValueAt(Object aValue, int row, int column) { }

		@Override
		public String getColumnName(int index) {
			if (index == 0)
				return Common.getStr("ServerModuleExtendedStatusDialog.Data");
			return Common.getStr("ServerModuleExtendedStatusDialog.Status");
		}
	}

	StatusManagerDataHolder.Report lastRreport = null;

	private void initialize()
	{
		this.setResizable(true);
		this.setSize(600,800);
		this.setMinimumSize(new Dimension(600,800));
		this.center();
		
		this.setLayout(new BorderLayout(5,5));

		tableModel = new DataModel();
		logTable = new JTable(tableModel);
		logTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		logTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent lse)
			{
				// getSelectedRow is -1 when nothing is selected, for example after a refresh
				// clears the selection, and the text area then keeps its last content.
				int index = logTable.getSelectedRow();
				if( index > -1 ) {
					textArea.setText(buildMsgString(module.aReports.get(index).extText));
					lastRreport = module.aReports.get(index);
				}
			}
		});
		JScrollPane tableScrollPane = new JScrollPane(logTable);
		tableScrollPane.setBorder(BorderFactory.createTitledBorder(Common.getStr("ServerModuleExtendedStatusDialog.Log")));
		tableScrollPane.setPreferredSize(new Dimension(100,450));
		this.add(tableScrollPane, BorderLayout.PAGE_START);

		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		JScrollPane textScrollPane = new JScrollPane(textArea);
		textScrollPane.setBorder(BorderFactory.createTitledBorder(Common.getStr("ServerModuleExtendedStatusDialog.ExtendedText")));
		this.add(textScrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		butonOk		= new JButton(Common.getStr("personal.Chooser.Ok"), Common.createImageIcon("icon-common-ok.gif"));
		butonOk.setPreferredSize(new Dimension(120,30));
		buttonPanel.add(butonOk);

		butonOk.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent xEvent) { StatusManagerExtendedStatusDialog.this.dispose(); }
				});

		this.add(buttonPanel, BorderLayout.PAGE_END);

		Database.get().getServerStatusDataHolder().addChangeListener(listener);

		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e) {
				Database.get().getServerStatusDataHolder().removeChangeListener(listener);
				try {
					Message xMessage = new Message();
					xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD);
					xMessage.putInt(2);
					xMessage.putStr(module.typeId);
					xMessage.putStr(module.id);
					Server.get().sendAsync(xMessage);
				}
				catch(Exception x) {
					Common.logException(x);
				}
			}
		});
	}

	public StatusManagerExtendedStatusDialog(JFrame xOwner, String windowName)
	{
		super(xOwner, windowName);
		initialize();
	}


	/**
	 * Splits on single spaces, replaces each word starting with $ by Common.getStr of the rest,
	 * then rejoins with single spaces: "$key done" becomes getStr("key") + " done". Empty pieces
	 * from doubled spaces are kept, so "a  b" stays "a  b". A message of only spaces splits into
	 * no pieces and is returned unchanged by the else branch.
	 */
	private String buildMsgString( String msg )
	{
		StringBuffer strBuf = new StringBuffer();
		String[] subStrings = msg.split(" ");
		if (subStrings.length > 0) {
			for (String s : subStrings) {
				if (s.length() > 0 && s.charAt(0) == '$') {
					StringBuffer sb = new StringBuffer();
					sb.append(s);
					sb.deleteCharAt(0);
					String ss = Common.getStr(sb.toString());
					strBuf.append(ss);
				} else {
					strBuf.append(s);
				}
				strBuf.append(" ");
			}
			strBuf.setLength(strBuf.length()-1); // remove last ' '
		}
		else {
			if (msg.charAt(0) != '$')
				return msg;
			strBuf.append(msg);
			strBuf.deleteCharAt(0);
			String s = Common.getStr(strBuf.toString());
			strBuf.setLength(0);
			strBuf.append(s);
		}
		return strBuf.toString();
	}

	private void update() {
		// fireTableDataChanged makes the JTable clear its selection, so the last chosen report is
		// found again by identity and reselected. Reselecting fires the selection listener, which
		// rewrites the text area. If that report is gone, no row stays selected.
		tableModel.fireTableDataChanged();
		if (lastRreport != null) {
			for (int i = 0; i < module.aReports.size(); ++i) {
				if (lastRreport == module.aReports.get(i)) {
					logTable.setRowSelectionInterval(i, i);
					break;
				}
			}
		}
	}

	public void execute(StatusManagerDataHolder.StatusEntity se)
	{
		// With nothing to show, the dialog unregisters its listener and is disposed without being
		// displayed.
		if (se == null) {
			Database.get().getServerStatusDataHolder().removeChangeListener(listener);
			this.dispose();
			return;
		}

		module = se;
		// Emptying the list first means the table shows only reports added after this point, which
		// the listener then picks up.
		module.aReports.clear();

		try {
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD);
			xMessage.putInt(1);
			xMessage.putStr(module.typeId);
			xMessage.putStr(module.id);
			Server.get().sendAsync(xMessage);
		}
		catch(Exception x) {
			Common.logException(x);
		}

		this.setVisible(true);
	}
}
