/*
 * Builds the wagon job screen, with a queue of wagon jobs on the left and an editor on the right
 * for the job selected in it. The queue holds overview rows, and choosing a row loads the full job
 * from the database into the editor. New entries come through a modal dialog that takes a
 * transport id and then either reuses a matching queued row or looks the job up in the database.
 * save stores the queue ids and the selected job id in the configuration, and load restores them.
 * load also runs on a connection state change and on notify message type 2.
 */
package com.zennenia.tc.misc.mes.workstations.wagontab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.mes.workstations.MiscMesMaterialsHolder;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens for server notify messages and connection state changes so the queue can be reloaded
 * from the database.
 */
public class MiscMesWagonTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener
{
	private JPanel queuePanel;
	
	private JButton addToQueueButton;
	private JButton removeFromQueueButton;
	
	private JLabel titleLabel;
	
	private JScrollPane queueScroll;
	private JTable queueTable;
	
	private MiscMesWagonTableModel queueTableModel;
	
	/**
	 * This is the same list object the table model was built with, so every change to it must be
	 * followed by fireTableDataChanged before the table shows it.
	 */
	private ArrayList<MiscMesWagonJobOverviewData> queue;
	
	/**
	 * Holds the full job loaded for the selected row, or null when nothing is selected; save
	 * stores its id, or -1 when it is null.
	 */
	private MiscMesWagonJob job;
	
	private MiscMesWagonEditor editor;
	
	/**
	 * Modal dialog that asks for a transport id, then either selects an already queued job with
	 * that id or appends the matching wagon job from the database.
	 */
	private class MiscMesWagonPrimaryEditor extends TCDialog
	{
		private JLabel transportIdLabel;
		private JTextField transportIdField;
		
		private JButton okButton;
		private JButton cancelButton;
		
		public MiscMesWagonPrimaryEditor()
		{
			super(MainWindow.get(), "");
			
			setLayout(new GridBagLayout());
			setResizable(false);
			
			GridBagConstraints c = new GridBagConstraints();
			
			// transport id label

			transportIdLabel = new JLabel(Common.getStr("MiscMes.WagonEditor.TransportIdLabel"));
			transportIdLabel.setFont(transportIdLabel.getFont().deriveFont(16.0f));
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0f;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 15;
			c.anchor = GridBagConstraints.WEST;
			add(transportIdLabel, c);
			
			// transport id field
			
			AbstractTextFieldValidator wagonIdFieldValidator = new AbstractTextFieldValidator()
			{
				// Checks the field text after trimming, not the passed value. OK stays enabled
				// only for 1 to 20 characters: "  AB12 " passes as 4 characters, while blank input
				// disables the button.
				@Override
				public boolean validate(String xValue)
				{
					String text = targetField.getText().trim();
					if(text.isEmpty() == true)
					{
						okButton.setEnabled(false);
						return false;
					}
					
					if(text.length() > 20)
					{
						okButton.setEnabled(false);
						return false;
					}
					
					okButton.setEnabled(true);
					return true;
				}
			};
			
			transportIdField = new JTextField();
			transportIdField.setFont(transportIdField.getFont().deriveFont(16.0f));
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 1;
			c.gridy = 0;
			c.weightx = 1.0f;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 15;
			c.anchor = GridBagConstraints.WEST;
			add(transportIdField, c);
			
			// ok button
			
			okButton = new JButton(Common.getStr("MiscMes.WagonEditor.OkButton"));
			okButton.setFont(okButton.getFont().deriveFont(16.0f));
			okButton.setPreferredSize(new Dimension(100, 20));
			okButton.setEnabled(false);
			
			ActionListener okButtonListener = new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent xE)
				{
					onOkButtonClick();
				}
			};
			okButton.addActionListener(okButtonListener);
			// Pressing Enter anywhere in the dialog runs the same handler as clicking OK.
			okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			// cancel button
			
			cancelButton = new JButton(Common.getStr("MiscMes.WagonEditor.CancelButton"));
			cancelButton.setFont(okButton.getFont().deriveFont(16.0f));
			cancelButton.setPreferredSize(new Dimension(100, 20));
			cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent xE)
				{
					onCancelButtonClick();
				}
			});
			
			// buttons panel
			
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridwidth = 1;
			c.gridy = 0;
			c.weightx = 0.0f;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 5;
			c.anchor = GridBagConstraints.EAST;
			panel.add(okButton, c);
			
			c.fill = GridBagConstraints.NONE;
			c.gridx = 1;
			c.gridwidth = 1;
			c.gridy = 0;
			c.weightx = 0.0f;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 5;
			c.anchor = GridBagConstraints.WEST;
			panel.add(cancelButton, c);
			
			// buttons panel
			
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridwidth = 2;
			c.gridy = 1;
			c.weightx = 0.0f;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 0;
			c.anchor = GridBagConstraints.CENTER;
			add(panel, c);
			
			// other settings
			
			wagonIdFieldValidator.bindTo(transportIdField);
			
			setSize(415, 100);
			setAlwaysOnTop(true);
			setLocationRelativeTo(MainWindow.get());
			// Because the dialog is application modal, setVisible(true) in the add button's
			// listener does not return until the dialog is disposed.
			setModal(true);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		}
		
		private void onCancelButtonClick()
		{
			dispose();
		}
		
		private void onOkButtonClick()
		{
			// fix accidental cyrillic letters in transport id - replace all similar-looking cyrillic letters to latin

			String transportId = transportIdField.getText();
			transportId = transportId.trim();
			transportId = transportId.toUpperCase();
			transportId = transportId.replaceAll("\u0421", "C");
			transportId = transportId.replaceAll("\u041c", "M");
			transportId = transportId.replaceAll("\u0422", "T");
			transportId = transportId.replaceAll("\u0410", "A");
			transportId = transportId.replaceAll("\u0420", "P");
			transportId = transportId.replaceAll("\u041e", "O");
			transportId = transportId.replaceAll("\u0423", "Y");
			transportId = transportId.replaceAll("\u041a", "K");
			transportId = transportId.replaceAll("\u0415", "E");
			transportId = transportId.replaceAll("\u041d", "H");
			transportId = transportId.replaceAll("\u0425", "X");
			
			// Clearing the selection first makes the later setRowSelectionInterval a real change.
			// The selection listener then reloads the job even when the same row was already
			// selected.
			queueTable.clearSelection();
			
			// search in queue
			
			for(int i = 0; i < queue.size(); i++)
			{
				// A queued job matches only if its transport id equals the trimmed, upper-cased
				// text exactly.
				MiscMesWagonJobOverviewData overview = queue.get(i);
				if(overview.getTransportId().equals(transportId) == true)
				{
					// already in queue
					
					queueTable.setRowSelectionInterval(i, i);
					
					dispose();
					return;
				}
			}
			
			// search in db
			
			SqlConnection connection = SqlPool.alloc();
			
			String query = "SELECT * FROM MISCMES_JOB WHERE TRANSPORT_ID = ? AND TRANSPORT_TYPE = 'WAGON'";
			ResultSet result;
			try
			{
				// The id is bound as bytes through Common.strToBytes, and only the first matching
				// row is used.
				result = connection.query(query, new Object[]{Common.strToBytes(transportId)});
				if(result.next() == true)
				{
					// found, add to queue
					
					MiscMesWagonJobOverviewData overview = new MiscMesWagonJobOverviewData(result);
					
					queue.add(overview);
					queueTableModel.fireTableDataChanged();
					// Selecting the new last row fires the selection listener, which loads the
					// full job into the editor before save records its id.
					queueTable.setRowSelectionInterval(queue.size()-1, queue.size()-1);
					save();
					
					dispose();
					return;
				}
				
				// no wagon found in db
				
				Common.info(this, Common.getStr("MiscMes.WagonTabPanel.NoWagonInDb"));
			}
			catch(SQLException xE)
			{
				Common.logException(xE);
				Common.error(this, Common.getStr("Common.errorAccessingDb"));
				return;
			}
			finally
			{
				// The pooled connection is released on every path, including the early returns
				// above.
				SqlPool.release(connection);
				connection = null;
			}
		}
	}
	
	public MiscMesWagonTabPanel()
	{
		super();
		setLayout(new BorderLayout());
		
		// Reports 40% of the parent's width as the preferred width, which BorderLayout.WEST uses;
		// a 1000 px wide panel gives 400 px. Without a parent it asks for no space.
		queuePanel = new JPanel()
		{
			@Override
			public Dimension getPreferredSize()
			{
				Container parent = getParent();
				if(parent == null)
				{
					return new Dimension(0, 0);
				}
				else
				{
					return new Dimension( (int)(0.4 * parent.getWidth()), parent.getHeight() );
				}
			}
		};
		
		queuePanel.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		
		// add button
		
		addToQueueButton = new JButton("+");
		addToQueueButton.setFont(addToQueueButton.getFont().deriveFont(16.0f));
		addToQueueButton.setMinimumSize(new Dimension(120, 30));
		addToQueueButton.setPreferredSize(new Dimension(120, 30));
		addToQueueButton.setMaximumSize(new Dimension(120, 30));
		addToQueueButton.setFocusPainted(false);
		addToQueueButton.setToolTipText(Common.getStr("MiscMes.WagonTabPanel.Queue.AddButton.Tooltip"));
		addToQueueButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xE)
			{
				MiscMesWagonPrimaryEditor primaryEditor = new MiscMesWagonPrimaryEditor();
				primaryEditor.setVisible(true);
			}
		});
		
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		c.insets.left = 5;
		c.insets.right = 0;
		c.insets.bottom = 5;
		c.insets.top = 5;
		c.anchor = GridBagConstraints.WEST;
		queuePanel.add(addToQueueButton, c);
		
		// remove button
		
		removeFromQueueButton = new JButton("-");
		removeFromQueueButton.setFont(removeFromQueueButton.getFont().deriveFont(16.0f));
		removeFromQueueButton.setMinimumSize(new Dimension(120, 30));
		removeFromQueueButton.setPreferredSize(new Dimension(120, 30));
		removeFromQueueButton.setMaximumSize(new Dimension(120, 30));
		removeFromQueueButton.setFocusPainted(false);
		removeFromQueueButton.setToolTipText(Common.getStr("MiscMes.WagonTabPanel.Queue.RemoveButton.Tooltip"));
		removeFromQueueButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xE)
			{
				// Does nothing when the queue is empty or no row is selected.
				if(queue.size() == 0)
					return;
				
				int selected = queueTable.getSelectedRow();
				if(selected == -1)
					return;
				
				queue.remove(selected);
				queueTableModel.fireTableDataChanged();
				queueTable.clearSelection();
				
				// The removed row was the selected one, so the loaded job is dropped and the
				// editor hidden before save writes -1 as the selected id.
				job = null;
				editor.setJob(job);
				editor.setVisible(false);

				save();
			}
		});
		
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		c.insets.left = 5;
		c.insets.right = 0;
		c.insets.bottom = 5;
		c.insets.top = 5;
		c.anchor = GridBagConstraints.WEST;
		queuePanel.add(removeFromQueueButton, c);
		
		// title
		
		titleLabel = new JLabel(Common.getStr("MiscMes.WagonTabPanel.Queue.Title"));
		titleLabel.setFont(titleLabel.getFont().deriveFont(16.0f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.weightx = 1.0f;
		c.weighty = 0.0f;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.insets.top = 0;
		c.anchor = GridBagConstraints.WEST;
		queuePanel.add(titleLabel, c);
		
		// table
		
		queue = new ArrayList<MiscMesWagonJobOverviewData>();
		queueTableModel = new MiscMesWagonTableModel(queue);
		
		queueTable = new JTable(queueTableModel);
		queueTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		queueTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent xE)
			{
				ListSelectionModel lsm = (ListSelectionModel)xE.getSource();
				// Clearing the selection also fires this listener; an empty selection leaves the
				// current job and the editor as they are.
				if(lsm.isSelectionEmpty() == true)
					return;
				
				int selected = queueTable.getSelectedRow();
				MiscMesWagonJobOverviewData data = queue.get(selected);
				
				SqlConnection connection = SqlPool.alloc();
				try
				{
					// Each selection rebuilds the job from its overview and reads the rest from
					// the database, so the editor shows current data rather than the queue's copy.
					job = new MiscMesWagonJob(data);
					job.load(connection);
					
					editor.setJob(job);
					editor.setVisible(true);
				}
				catch(SQLException xEx)
				{
					Common.logException(xEx);
					Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
					return;
				}
				finally
				{
					SqlPool.release(connection);
					connection = null;
				}
			}
		});
		queueTable.setFont(queueTable.getFont().deriveFont(16.0f));
		queueScroll = new JScrollPane(queueTable);
		
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.insets.top = 0;
		c.anchor = GridBagConstraints.CENTER;
		queuePanel.add(queueScroll, c);
		
		add(queuePanel, BorderLayout.WEST);
		
		// editor
		
		editor = new MiscMesWagonEditor()
		{
			@Override
			public Dimension getPreferredSize()
			{
				Container parent = getParent();
				if(parent == null)
				{
					return new Dimension(0, 0);
				}
				else
				{
					return new Dimension( (int)(0.6 * parent.getWidth()), parent.getHeight() );
				}
			}
		};
		
		add(editor, BorderLayout.EAST);
		
		// Registers this panel for the notify messages handled in onAsyncReceived.
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_MISCMES_NOTIFY, this);
	}
	
	/**
	 * Rebuilds the queue from the configured id list and reselects the job whose id equals
	 * xSelectedId; passing -1 selects nothing. State is cleared first, so a missing, empty or
	 * rejected list leaves the queue empty and the editor hidden.
	 */
	public void load(int xSelectedId)
	{
		// clear current state
		
		queue.clear();
		queueTableModel.fireTableDataChanged();
		
		job = null;
		editor.setJob(job);
		editor.setVisible(false);
		
		// get queue from configuration
		
		String list = Configuration.get().getValue("MiscMes.WagonJobs");
		if(list == null)
			return;
		
		if(list.isEmpty() == true)
			return;
		
		// the list is put into the query as is, so it may only hold ids
		if(list.matches("[-0-9, ]*") == false)
			return;
		
		// load queue overviews from db and restore the selection
		
		SqlConnection connection = SqlPool.alloc();
		
		String query = "SELECT ID, TRANSPORT_ID, TRANSPORT_TYPE FROM MISCMES_JOB WHERE ID IN (" + list + ") AND TRANSPORT_TYPE = 'WAGON'";
		try
		{
			ResultSet result = connection.query(query);
			// Rows come back in database order, not the saved list order, and ids with no wagon
			// job are dropped, so the selection is matched by id rather than by row index.
			while(result.next() == true)
			{
				MiscMesWagonJobOverviewData overview = new MiscMesWagonJobOverviewData(result);
				queue.add(overview);
			}
			
			queueTableModel.fireTableDataChanged();
			queueTable.clearSelection();
			
			for(int i = 0; i < queue.size(); i++)
			{
				MiscMesWagonJobOverviewData overview = queue.get(i);
				if(overview.getId() != xSelectedId)
					continue;
				
				// Selecting the row fires the selection listener, which loads that job into the
				// editor.
				queueTable.setRowSelectionInterval(i, i);
				return;
			}
		}
		catch(SQLException xE)
		{
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}
		finally
		{
			SqlPool.release(connection);
			connection = null;
		}
	}
	
	/**
	 * Writes the queue ids as a comma-separated list in the form load reads back; ids 5 and 12
	 * give "5, 12".
	 */
	public void save()
	{
		// save only id's, because overviews can become outdated
		
		String list = "";
		for(int i = 0; i < queue.size(); i++)
		{
			list += queue.get(i).getId() + ((i != queue.size()-1) ? ", " : "");
		}
		Configuration.get().setValue("MiscMes.WagonJobs", list);
		
		// -1 marks "no selection", the same value that load and the tab's onFocusGet use.
		Configuration.get().setValue("MiscMes.SelectedWagonJob", Integer.toString(job == null ? -1 : job.getId()));
	}
	
	@Override
	public void onAsyncReceived(Message xMessage)
	{
		int type = 0;
		try
		{
			// The first int of the message picks the action and is read before handing off; a
			// message too short to hold it is logged and ignored.
			type = xMessage.extractInt();
		}
		catch(Message.EndOfBufferException xE)
		{
			Common.logException(xE);
			return;
		}
		final int typeFinal = type;
		
		// The reaction touches Swing components and the database, so it is posted to the event
		// dispatch thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Type 1 refreshes the shared materials, and type 2 reloads the queue while
				// keeping the current job selected; any other type does nothing.
				if(typeFinal == 1)
					MiscMesMaterialsHolder.get().update();
				else if(typeFinal == 2)
					load(job == null ? -1 : job.getId());
			}
		});
	}
	
	@Override
	public void onConnectionStateChanged()
	{
		// Reloads the queue when the server connection state changes, keeping the current job
		// selected.
		load(job == null ? -1 : job.getId());
	}
}
