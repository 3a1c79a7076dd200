/*
 * A settings tab that edits a list of rules, each made of an access zone, a device and an interval
 * in seconds. cfgToPanel() loads the zones and devices into lookup maps and combo boxes, then
 * parses the MISC_DETMON_PARAMS global into xData. panelToCfg() writes xData back to that global
 * in the same "zone,device,seconds;" form. The table shows xData through DetectorsDataModel, and
 * the right-hand panel edits the selected row. The suppressRightPanelLIstener flag stops changes
 * made by the code to the combos, the time field or the selection from reaching the handlers and
 * causing write-back loops.
 */
package com.zennenia.tc.misc.detmon;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.TimeFormat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class MiscDetmonParamTab extends ParamEditTab
{
	/**
	 * Resolved once, when the class is loaded.
	 */
	public static String NAME=Common.getStr("Misc.MiscDetmonParamTab.Title");
	private JTable table;
	private JButton addButton,removeButton;
	private JPanel rightPanel;
	private FilterableComboBox zoneCombo;
	private FilterableComboBox devCombo;
	private TimeField timeField;
	/**
	 * A read-only view of xData: ids are turned into Zone and Detector objects through xZones and
	 * xDevices, and an id missing from those maps shows as an empty cell.
	 */
	class DetectorsDataModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return xData.size();
		}

		@Override
		public int getColumnCount()
		{
			return 3;
		}
		
		@Override
		public String getColumnName(int i)
		{
			if(i==0)
				return Common.getStr("Misc.MiscDetmonParamTab.TableHeader.Zone");
			if(i==1)
				return Common.getStr("Misc.MiscDetmonParamTab.TableHeader.Detector");
			if(i==2)
				return Common.getStr("Misc.MiscDetmonParamTab.TableHeader.Range");
			return "???";
		}

		@Override
		public boolean isCellEditable(int i,int i1)
		{
			return false;
		}

		@Override
		public Object getValueAt(int i,int i1)
		{
			if(i1==0)
				return xZones.get(xData.get(i).zoneId);
			if(i1==1)
				return xDevices.get(xData.get(i).devId);
			// The interval is kept in seconds and formatted by TimeFormat for display.
			if(i1==2)
				return TimeFormat.format(xData.get(i).timeIntervalSec);
			return null;
		}
		@Override
		public void setValueAt(Object o,int i,int i1)
		{}

    }
	/**
	 * A combo item for an access zone; it shows its name, equality needs both id and name to
	 * match, and ordering is by name.
	 */
	public class Zone implements Comparable<Zone>
	{
		 public int id;
		 public String name;
		 public Zone(int _id,String _name)
		 {
		 	id=_id;
		 	name=_name;
		 }
		 public String toString()
		 {
		 	return name;
		 }
		 public boolean equals(Object obj)
		 {
		 	if(obj==null) return false;
		 	if(!(obj instanceof Zone)) return false;
		 	Zone objImpl=(Zone)obj;
		 	return id==objImpl.id && name.equals(objImpl.name);
		 }

		@Override
		public int compareTo(Zone o) {
			return name.compareTo(o.name);
		}
	}
	/**
	 * Представление устройства со вспомогательными функциями
	 */
	 public class Detector implements Comparable<Detector>
	 {
		 public int id;
		 public String name;
		 public Detector(int _id,String _name)
		 {
		 	id=_id;
		 	name=_name;
		 }
		 public String toString()
		 {
		 	return name;
		 }
		 public boolean equals(Object obj)
		 {
		 	if(obj==null) return false;
		 	if(!(obj instanceof Detector)) return false;
		 	Detector objImpl=(Detector)obj;
		 	return id==objImpl.id && name.equals(objImpl.name);
		 }
		/**
		 * Orders by descending id: an item with id 5 sorts before one with id 2, because compareTo
		 * returns -1 when the argument's id is smaller.
		 */
		@Override
		public int compareTo(Detector t)
		{
			if(t.id>id)
				return 1;
			if(t.id<id)
				return -1;
			return 0;
		}      
	 }
	/**Списки зон и датчиков для быстрого доступа*/
	protected HashMap<Integer, Zone> xZones=new HashMap<Integer,MiscDetmonParamTab.Zone>();
	protected HashMap<Integer, Detector> xDevices=new HashMap<Integer, Detector>();
	/**
	 * The row most recently handled, or -1 for none; it lets onTableSelectionChanged() skip
	 * repeated events for the same row.
	 */
	int lastSelectedRaw=-1;
	/**
	 * While true, the combo, time-field and selection handlers return at once.
	 */
	boolean suppressRightPanelLIstener=false;
	/**Данные таблицы*/
	private class TableDataClass {
		/**
		 * The ids refer to keys of xZones and xDevices; an id of 0 means none was set when the row
		 * was added.
		 */
		public int zoneId;
		public int devId;
		public int timeIntervalSec;
	}
	/**Данные таблицы*/
	protected ArrayList<TableDataClass> xData=new ArrayList<MiscDetmonParamTab.TableDataClass>();

	DetectorsDataModel tableModel;

	/**
	 * Buttons go at the top, the table in the centre and the editor panel on the right; the editor
	 * panel stays hidden until a row is selected.
	 */
	public MiscDetmonParamTab()
	{
		super();
		setLayout(new BorderLayout());

		JPanel buttonPanel=new JPanel();
		FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
		buttonPanel.setLayout(flow);
		flow.setVgap(10);
		addButton=new JButton(Common.createImageIcon("icon-tab-alarm-add.gif"));
		addButton.setPreferredSize(new Dimension(40,40));
		addButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					onAddClicked();
				}
			}
		);
		removeButton=new JButton(Common.createImageIcon("icon-tab-alarm-remove.gif"));
		removeButton.setPreferredSize(new Dimension(40,40));
		removeButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				onRemoveClicked();
			}
		}
				);
		buttonPanel.add(addButton);
		buttonPanel.add(removeButton);

		tableModel=new DetectorsDataModel();
		table=new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lse)
			{
				onTableSelectionChanged();
			}			
		}
				);

		rightPanel=new JPanel();
		rightPanel.setLayout(null);
		rightPanel.setPreferredSize(new Dimension(440,400));
		rightPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("Misc.MiscDetmonParamTab.Edit")));

		zoneCombo=new FilterableComboBox();
		zoneCombo.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				onRightPanelChanged();
			}
		});
		devCombo=new FilterableComboBox();
		devCombo.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				onRightPanelChanged();
			}
		});

		timeField=new TimeField(80,100);
		timeField.addEntityListener(e -> onRightPanelChanged());

		JLabel zoneLabel=new JLabel(Common.getStr("Misc.MiscDetmonParamTab.AccessZone")+":");
		JLabel devLabel=new JLabel(Common.getStr("Misc.MiscDetmonParamTab.presenceDetector")+":");
		JLabel timeLabel=new JLabel(Common.getStr("Misc.MiscDetmonParamTab.InactiveRange")+":");

		rightPanel.add(zoneLabel);
		rightPanel.add(zoneCombo);
		rightPanel.add(devLabel);
		rightPanel.add(devCombo);
		rightPanel.add(timeLabel);
		rightPanel.add(timeField);
		// The editor panel has no layout manager, so each label and field is placed at fixed
		// coordinates.
		zoneLabel.setBounds(10,20,230,20);
		zoneCombo.setBounds(240,20,180,20);
		devLabel.setBounds(10,50,230,20);
		devCombo.setBounds(240,50,180,20);
		timeLabel.setBounds(10,80,230,20);
		timeField.setBounds(240,80,180,20);
		
		add(buttonPanel, BorderLayout.PAGE_START);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(rightPanel, BorderLayout.LINE_END);
	}

	@Override
	public boolean validateData()
	{
		return true;
	}
	@Override
	public void cfgToPanel()
	{
		// The pooled connection is handed back in the finally block even when the query fails.
		SqlConnection xSqlConnection=SqlPool.alloc();
		ResultSet xRes;
		try
		{
			// Zones are added in ascending id order, and devices come in ID order from the query,
			// so index 0 of each combo is the item with the lowest id.
			ZonesProvider.getInstance().getAll().stream()
					.sorted(Comparator.comparing(zone -> zone.id))
					.map(zone -> new Zone(zone.id, zone.name))
					.forEach(zone -> {
						xZones.put(zone.id, zone);
						zoneCombo.addItem(zone);
					});
			xRes=xSqlConnection.query("SELECT ID,NAME FROM DEVICES WHERE TYPE='DEVICE' ORDER BY ID");
			while(xRes.next())
			{
				int id=xRes.getInt("ID");
				String name=xRes.getString("NAME");
				// The device's id is appended to its display name, e.g. "Door(12)".
				Detector device=new Detector(id,name+"("+id+")");
				xDevices.put(id,device);
				devCombo.addItem(device);
			}
		}
		catch(SQLException xE)
		{
			Common.logException(xE);
			xE.printStackTrace();
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		
		// A stored value such as "3,12,60;5,7,300" gives two rows; any entry that does not split
		// into exactly three parts is skipped, and a non-numeric part throws NumberFormatException
		// out of this method.
		xData.clear();
		String dataStr=Globals.get().getString("MISC_DETMON_PARAMS");
		if(dataStr != null)
		{
			String[] entries=dataStr.split(";");
			String[] substr;
			for(String s:entries)
			{
				substr=s.split(",");
				if(substr.length!=3)
					continue;
				xData.add(new TableDataClass());
				xData.get(xData.size()-1).zoneId=Integer.parseInt(substr[0]);
				xData.get(xData.size()-1).devId=Integer.parseInt(substr[1]);
				xData.get(xData.size()-1).timeIntervalSec=Integer.parseInt(substr[2]);
			}
		}
		// After a reload no row is selected, so the editor panel is hidden.
		tableModel.fireTableDataChanged();
		table.clearSelection();
		rightPanel.setVisible(false);
	}

	@Override
	public void panelToCfg()
	{
		// Each row is written as "zone,device,seconds;", the same form cfgToPanel() parses back;
		// an empty list stores an empty string.
		StringBuilder strBuilder=new StringBuilder();
		for(TableDataClass d:xData)
		{
			strBuilder.append(d.zoneId+",");
			strBuilder.append(d.devId+",");
			strBuilder.append(d.timeIntervalSec+";");
		}
		Globals.get().setString("MISC_DETMON_PARAMS",strBuilder.toString());
	}
	
	private void onRightPanelChanged()
	{
		if(suppressRightPanelLIstener)
			return;
		// Copies the editor values into the selected row; it does nothing when no row is selected.
		int selRow=table.getSelectedRow();
		lastSelectedRaw=selRow;
		if(selRow>-1)
		{
			xData.get(selRow).devId=((Detector)devCombo.getSelectedItem()).id;
			xData.get(selRow).zoneId=((Zone)zoneCombo.getSelectedItem()).id;
			xData.get(selRow).timeIntervalSec=timeField.getSeconds();
			notifyChangeListeners();
			// fireTableDataChanged() clears the JTable selection, so the row is selected again
			// with the flag set; otherwise onTableSelectionChanged() would reload the editors in
			// the middle of an edit.
			suppressRightPanelLIstener=true;
			tableModel.fireTableDataChanged();
			table.setRowSelectionInterval(lastSelectedRaw,lastSelectedRaw);
			suppressRightPanelLIstener=false;
		}
	}
	
	/**
	 * A new row starts at 60 seconds with the first device and zone in the combos; with an empty
	 * combo its id stays 0.
	 */
	private void onAddClicked()
	{
		suppressRightPanelLIstener=true;
		xData.add(new TableDataClass());
		xData.get(xData.size()-1).timeIntervalSec=60;
		timeField.setSeconds(60);
		if(devCombo.getItemAt(0)!=null)
			xData.get(xData.size()-1).devId=((Detector) devCombo.getItemAt(0)).id;
		if(zoneCombo.getItemAt(0)!=null)
			xData.get(xData.size()-1).zoneId=((Zone) zoneCombo.getItemAt(0)).id;
		// Moving the combos to index 0 fires their action events, which the flag suppresses so
		// that no row is written while the new row is not yet selected.
		if(xDevices.size()>0)
			devCombo.setSelectedIndex(0);
		if(xZones.size()>0)
			zoneCombo.setSelectedIndex(0);
		notifyChangeListeners();
		tableModel.fireTableDataChanged();
		suppressRightPanelLIstener=false;
		// The flag is already cleared here, so selecting the new row runs
		// onTableSelectionChanged(), which shows the editor panel and loads the row into it.
		table.setRowSelectionInterval(xData.size()-1,xData.size()-1);
	}
	
	private void onRemoveClicked()
	{
		int selRow=table.getSelectedRow();
		// Does nothing when no row is selected.
		if(selRow>=xData.size() || selRow<0)
			return;
		xData.remove(selRow);
		suppressRightPanelLIstener=true;
		tableModel.fireTableDataChanged();
		table.clearSelection();
		rightPanel.setVisible(false);
		// Resetting to -1 means the next selection is handled even if it lands on the same index,
		// which now holds a different row.
		lastSelectedRaw=-1;
		notifyChangeListeners();
		suppressRightPanelLIstener=false;
	}
	
	private void onTableSelectionChanged()
	{
		if(suppressRightPanelLIstener)
			return;
		int selRow=table.getSelectedRow();
		// The selection listener can fire several times for one change; a repeated row index is
		// ignored.
		if(selRow==lastSelectedRaw)
			return;
		lastSelectedRaw=selRow;
		if(selRow>-1)
		{
			// Setting the combos and the time field fires their listeners; the flag keeps those
			// from writing the values back into the row being loaded.
			suppressRightPanelLIstener=true;
			rightPanel.setVisible(true);
			devCombo.setSelectedItem(xDevices.get(xData.get(selRow).devId));
			zoneCombo.setSelectedItem(xZones.get(xData.get(selRow).zoneId));
			timeField.setSeconds(xData.get(selRow).timeIntervalSec);
			suppressRightPanelLIstener=false;
		}
		else
		{
			rightPanel.setVisible(false);
		}
	}

}
