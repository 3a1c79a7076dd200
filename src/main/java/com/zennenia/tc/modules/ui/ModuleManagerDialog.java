/*
 * Shows the outcome of a module scan in a dialog and lets a permitted user activate modules.
 * execute requires a server connection and runs ModuleScannerDialog; only when that returns a list
 * does it build the dialog and pass the list to setScanResult. That list, held in m_xScanResult,
 * is shared by two table models. The first shows base-module records, which fixScanResult trims to
 * the highest-numbered one per region. The second shows every other record. The update and add
 * buttons run ModuleActivationDialog and then rescan, replacing the shared list with the new
 * result.
 */
package com.zennenia.tc.modules.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.modules.fw.ModuleDesc;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
public class ModuleManagerDialog extends TCDialog
{
	/**
	 * Model column indices for the base table. BaseColumnModel builds its TableColumns with these,
	 * so JTable passes them to getValueAt as the column argument.
	 */
	static final int BASECOLUMN_REGION = 1;
	static final int BASECOLUMN_LIMIT = 2;
	
	/**
	 * This is a read-only text field rather than a label, so the id can be selected and copied. It
	 * shows the unknown text until the server reply arrives and keeps that text if the request
	 * fails or times out.
	 */
	protected JTextField m_xHaspIdValueLabel;
	
	protected BaseDataModel m_xBaseDataModel;
	protected BaseColumnModel m_xBaseColumnModel;
	protected JTable m_xBaseTable;
	protected JButton m_xBaseUpdateButton;
	
	
	static final int MODULESCOLUMN_MODULE = 1;
	
	protected ModulesDataModel m_xModulesDataModel;
	protected ModulesColumnModel m_xModulesColumnModel;
	protected JTable m_xModulesTable;
	protected JButton m_xModulesAddButton;
	
	/**
	 * Scan result shared by both table models. While it is null, both tables report no rows.
	 * setScanResult trims this same vector in place through fixScanResult.
	 */
	Vector<ModuleScannerDialog.ResultRecord> m_xScanResult = null;  
	
	/**
	 * Exposes only base-module records, in the order they appear in m_xScanResult. Each lookup
	 * walks the whole list, so row n is the (n+1)th base record found.
	 */
	class BaseDataModel extends AbstractTableModel
	{

		public BaseDataModel()
		{
			super();
		}

		@Override
		public int getRowCount()
		{
			if (m_xScanResult == null)
				return 0;
			int c = 0;
			for (ModuleScannerDialog.ResultRecord xResultRecord : m_xScanResult)
			{
				if (ModuleDesc.isBaseModule(xResultRecord.m_iModuleNumber))
					++c;
			}
			return c;
		}

		/**
		 * Columns come from BaseColumnModel, not from this count.
		 */
		@Override
		public int getColumnCount()
		{
			return 0;
		}
		
		/**
		 * Maps a table row to the region of the matching base record. Returns -1 when there is no
		 * list or the row is past the end; onBaseModClick does nothing on -1.
		 */
		public int getRegionAtRow(int row)
		{
			if (m_xScanResult == null)
				return -1;
			else
			{
				int c = 0;
				for (ModuleScannerDialog.ResultRecord xResultRecord : m_xScanResult)
				{
					if (ModuleDesc.isBaseModule(xResultRecord.m_iModuleNumber))
					{
						if (c == row)
							return xResultRecord.m_iRegion;
						++c;
					}
				}
				return -1;
			}
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			String unknown = "???";
			if (m_xScanResult == null)
				return unknown;
			int c = 0;
			for (ModuleScannerDialog.ResultRecord xResultRecord : m_xScanResult)
			{
				if (ModuleDesc.isBaseModule(xResultRecord.m_iModuleNumber))
				{
					if (c == row)
					{
						// Region 0 is shown with a localized label instead of its number.
						if (column == BASECOLUMN_REGION)
						{
							int iRegion = xResultRecord.m_iRegion;
							if (iRegion == 0)
								return Common.getStr("ModuleManager.Base.Table.Region.0");
							else
								return Integer.toString(iRegion);
						}
						else if (column == BASECOLUMN_LIMIT)
						{
							// For region 0 the limit comes from ModuleManager's access-objects
							// limitation; other regions use the limit ModuleDesc gives for the
							// record's module number. Both use the same format string.
							if (xResultRecord.m_iRegion == 0)
							{
								int iLimit = ModuleManager.get().getAccessObjectsLimitation();
								return String.format(Common.getStr("ModuleManager.Base.Table.Limit.Object"), iLimit); 
							}
							else
							{
								int iLimit = ModuleDesc.getLimit(xResultRecord.m_iModuleNumber);
								return String.format(Common.getStr("ModuleManager.Base.Table.Limit.Object"), iLimit); 
							}
						}
						else
							return unknown;
					}
					// Only base records advance the counter, so rows skip over non-base entries.
					++c;
				}
			}
			return unknown;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
		}

	}
	
	class BaseColumnModel extends DefaultTableColumnModel
	{
		
		public BaseColumnModel()
		{
			super();
			
			{
				TableColumn xColumn = new TableColumn(BASECOLUMN_REGION);
				xColumn.setHeaderValue(Common.getStr("ModuleManager.Base.Table.Region"));
				xColumn.setPreferredWidth(100);
				addColumn(xColumn);
			}

			{
				TableColumn xColumn = new TableColumn(BASECOLUMN_LIMIT);
				xColumn.setHeaderValue(Common.getStr("ModuleManager.Base.Table.Limit"));
				xColumn.setPreferredWidth(100);
				addColumn(xColumn);
			}
		}
		
	}
	
	/**
	 * Same row walk as BaseDataModel, but over every record that is not a base module. Its single
	 * column shows the module name.
	 */
	class ModulesDataModel extends AbstractTableModel
	{

		public ModulesDataModel()
		{
			super();
		}

		@Override
		public int getRowCount()
		{
			if (m_xScanResult == null)
				return 0;
			int c = 0;
			for (ModuleScannerDialog.ResultRecord xResultRecord : m_xScanResult)
			{
				if (!ModuleDesc.isBaseModule(xResultRecord.m_iModuleNumber))
					++c;
			}
			return c;
		}

		@Override
		public int getColumnCount()
		{
			return 0;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			String unknown = "???";
			if (m_xScanResult == null)
				return unknown;
			int c = 0;
			for (ModuleScannerDialog.ResultRecord xResultRecord : m_xScanResult)
			{
				if (!ModuleDesc.isBaseModule(xResultRecord.m_iModuleNumber))
				{
					if (c == row)
					{
						if (column == MODULESCOLUMN_MODULE)
							return ModuleDesc.getModuleName(xResultRecord.m_iModuleNumber);
						else
							return unknown;
					}
					++c;
				}
			}
			return unknown;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
		}

	}
	
	class ModulesColumnModel extends DefaultTableColumnModel
	{
		
		public ModulesColumnModel()
		{
			super();
			
			{
				TableColumn xColumn = new TableColumn(MODULESCOLUMN_MODULE);
				xColumn.setHeaderValue(Common.getStr("ModuleManager.Modules.Table.Module"));
				xColumn.setPreferredWidth(100);
				addColumn(xColumn);
			}
		}
		
	}
	
	/**
	 * Lays out absolutely positioned panels from top to bottom, advancing y by each panel's height
	 * plus a 10 pixel gap. The panels start at y 10, 70 and 260, the OK button sits at 450, and
	 * the dialog ends up 570 by 525.
	 */
	protected ModuleManagerDialog(JFrame xOwner)
	{
		super(xOwner, Common.getStr("ModuleManager.Title"));
		
		setLayout(null);
		
		int y = 10;
		
		{
			final int cHeight = 50;
			JPanel xObjectPanel;
			xObjectPanel = new JPanel();
			xObjectPanel.setBorder(new TitledBorder(Common.getStr("ModuleManager.Object.Title")));
			xObjectPanel.setBounds(15, y, 530, cHeight);
			xObjectPanel.setLayout(null);
			add(xObjectPanel);

			JLabel xHaspIdLabel = new JLabel(Common.getStr("ModuleManager.Object.HaspId"));
			xHaspIdLabel.setBounds(10, 20, 250, 20);
			xObjectPanel.add(xHaspIdLabel);

			m_xHaspIdValueLabel = new JTextField();
			m_xHaspIdValueLabel.setComponentPopupMenu(new StdTextPopupMenu(false));
			m_xHaspIdValueLabel.setEditable(false);
			m_xHaspIdValueLabel.setText(Common.getStr("ModuleManager.Object.HaspId.Unknown"));
			m_xHaspIdValueLabel.setBackground(getBackground());
			m_xHaspIdValueLabel.setBorder(new LineBorder(Color.BLACK));
			m_xHaspIdValueLabel.setBounds(260, 20, 90, 20);
			xObjectPanel.add(m_xHaspIdValueLabel);
			
			// Request 95 asks for the HaspId. A failure while building the header is ignored, and
			// the request is still sent.
			Message xGetHaspIdRequest = new Message();
			try
			{
				xGetHaspIdRequest.putRequestHeader(95);
			}
			catch (Exception xE)
			{
			}
			// The reply is awaited for at most 5000 ms. On timeout nothing changes and the field
			// keeps its unknown text.
			Server.get().sendRequest(xGetHaspIdRequest, 5000, new ServerReplyListener()
			{
				
				@Override
				public void onReplyTimedout()
				{
				}
				
				@Override
				public void onReplyReceived(Message xMessage)
				{
					try
					{
						// The id is read with extractIntRev. If the reply cannot be read, the
						// exception is dropped and the field is left as it is.
						final int iHaspId = xMessage.extractIntRev();
						// Swing components must be changed on the event dispatch thread, so the
						// text update is queued there.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								m_xHaspIdValueLabel.setText(Integer.toString(iHaspId));
							}
						});
					}
					catch (Exception xE)
					{
					}
				}
			});
			
			y += cHeight + 10;
		}

		{
			JPanel xBaseModulePanel;
			final int cHeight = 180;
			
			xBaseModulePanel = new JPanel();
			xBaseModulePanel.setBorder(new TitledBorder(Common.getStr("ModuleManager.Base.Title")));
			xBaseModulePanel.setBounds(15, y, 530, cHeight);
			xBaseModulePanel.setLayout(null);
			add(xBaseModulePanel);

			m_xBaseTable = new JTable(m_xBaseDataModel = new BaseDataModel(), m_xBaseColumnModel = new BaseColumnModel());
			m_xBaseTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane xBaseTableScrollPane = new JScrollPane(m_xBaseTable);
			xBaseModulePanel.add(xBaseTableScrollPane);
			xBaseTableScrollPane.setBounds(10, 20, 345, 140);
			m_xBaseTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					// Only settled selections refresh the button state; intermediate adjusting
					// events are skipped.
					if (e.getValueIsAdjusting())
						return;
					onBaseSelectionChange();
				}
			});

			m_xBaseUpdateButton = new JButton(Common.getStr("ModuleManager.Base.ModButton"));
			xBaseModulePanel.add(m_xBaseUpdateButton);
			m_xBaseUpdateButton.setBounds(365, 20, 150, 25);
			m_xBaseUpdateButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent xEvent)
				{
					onBaseModClick();
				}
			});
			
			y += cHeight + 10;
		}

		{
			JPanel xModulesPanel;
			final int cHeight = 180;
			
			xModulesPanel = new JPanel();
			xModulesPanel.setBorder(new TitledBorder(Common.getStr("ModuleManager.Modules.Title")));
			xModulesPanel.setBounds(15, y, 530, cHeight);
			xModulesPanel.setLayout(null);
			add(xModulesPanel);

			m_xModulesTable = new JTable(m_xModulesDataModel = new ModulesDataModel(), m_xModulesColumnModel = new ModulesColumnModel());
			m_xModulesTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane xModulesTableScrollPane = new JScrollPane(m_xModulesTable);
			xModulesPanel.add(xModulesTableScrollPane);
			xModulesTableScrollPane.setBounds(10, 20, 345, 140);
			
			m_xModulesAddButton = new JButton(Common.getStr("ModuleManager.Modules.AddButton"));
			xModulesPanel.add(m_xModulesAddButton);
			m_xModulesAddButton.setBounds(365, 20, 150, 25);
			m_xModulesAddButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent xEvent)
				{
					onModuleAddClick();
				}
			});

			y += cHeight + 10;
		}
		
		final JButton xOkButton = new JButton(Common.getStr("ModuleManager.OkButton"));
		add(xOkButton);
		xOkButton.setBounds(370, y, 160, 25);
		xOkButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onOkClick();
			}
		});
		y += 35;
		
		setSize(570, y + 40);
		
		center();
		
		// This runs before any data is set, so the base update button starts disabled because no
		// row is selected.
		updateButtonsState();
	}
	
	/**
	 * When the server is not connected, only an info message is shown. When the scan yields null,
	 * nothing opens; the dialog is created only once a scan list exists.
	 */
	public static void execute(JFrame xOwner)
	{
		if (!Server.get().isConnected())
		{
			Common.info(xOwner, Common.getStr("ModuleManager.NoServerModule"));
			return;
		}
		
		Vector<ModuleScannerDialog.ResultRecord> xScanResult = ModuleScannerDialog.execute(xOwner);
		if (xScanResult == null)
			return;
		
		ModuleManagerDialog xInstance = new ModuleManagerDialog(xOwner);
		xInstance.setScanResult(xScanResult);
		
		xInstance.setVisible(true);
	}
	
	protected void onOkClick()
	{
		dispose();
	}
	
	protected void updateButtonsState()
	{
		// Updating a base module needs both the USER_CNTLMODULES flag and a selected row; adding a
		// module needs only the flag.
		boolean userCanManageModules = ActiveUser.getFlag("USER_CNTLMODULES");
		
		int iRow = m_xBaseTable.getSelectedRow();
		m_xBaseUpdateButton.setEnabled(userCanManageModules && iRow != -1);
		
		m_xModulesAddButton.setEnabled(userCanManageModules);
	}
	
	/**
	 * fixScanResult removes entries from the given vector itself, so the caller's list changes
	 * too. Firing data-changed on both models makes the tables recount their rows from the new
	 * list.
	 */
	protected void setScanResult(Vector<ModuleScannerDialog.ResultRecord> xScanResult)
	{
		m_xScanResult = xScanResult; 
		fixScanResult();
		m_xBaseDataModel.fireTableDataChanged();
		m_xModulesDataModel.fireTableDataChanged();
	}
	
	/**
	 * Keeps, for each region, only the base records with the highest module number; non-base
	 * records are untouched. Example: base records in region 3 numbered 4 and 5 give the map
	 * {3=5}, so the record numbered 4 is removed. Records equal to the maximum all stay.
	 */
	protected void fixScanResult()
	{
		if (m_xScanResult == null)
			return;
		
		HashMap<Integer, Integer> xMaxBaseModule = new HashMap<Integer, Integer>();
		
		for (ModuleScannerDialog.ResultRecord xResultRecord : m_xScanResult)
		{
			if (ModuleDesc.isBaseModule(xResultRecord.m_iModuleNumber))
			{
				Integer cur = xMaxBaseModule.get(xResultRecord.m_iRegion);
				if ((cur == null) || (cur < xResultRecord.m_iModuleNumber))
					xMaxBaseModule.put(xResultRecord.m_iRegion, xResultRecord.m_iModuleNumber);
			}
		}
		
		// Walking backward means removeElementAt only shifts entries already visited. cur is never
		// null here, because the first pass put every base record's region into the map.
		for (int i = m_xScanResult.size() - 1; i >= 0; --i)
		{
			ModuleScannerDialog.ResultRecord xResultRecord = m_xScanResult.get(i);
			if (ModuleDesc.isBaseModule(xResultRecord.m_iModuleNumber))
			{
				Integer cur = xMaxBaseModule.get(xResultRecord.m_iRegion);
				if (xResultRecord.m_iModuleNumber < cur)
					m_xScanResult.removeElementAt(i);
			}
		}
	}

	private void onBaseSelectionChange()
	{
		updateButtonsState();
	}
	
	/**
	 * Runs activation for the selected row's region, then rescans. If the rescan returns null, the
	 * current list and tables stay as they were.
	 */
	protected void onBaseModClick()
	{
		int row = m_xBaseTable.getSelectedRow();
		if (row < 0)
			return;
		int iRegion = m_xBaseDataModel.getRegionAtRow(row);
		if (iRegion < 0)
			return;
		ModuleActivationDialog.execute(this, iRegion, true);
		Vector<ModuleScannerDialog.ResultRecord> xScanResult = ModuleScannerDialog.execute(this);
		if (xScanResult == null)
			return;
		setScanResult(xScanResult);
	}
	
	protected void onModuleAddClick()
	{
		// Runs activation with region 0 and false, then rescans the same way as onBaseModClick.
		ModuleActivationDialog.execute(this, 0, false);
		Vector<ModuleScannerDialog.ResultRecord> xScanResult = ModuleScannerDialog.execute(this);
		if (xScanResult == null)
			return;
		setScanResult(xScanResult);
	}
	
}
