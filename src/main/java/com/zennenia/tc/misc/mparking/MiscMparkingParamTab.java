/*
 * Edits the list of parkings kept in table MISC_MPARKING, where each parking has a name, a
 * capacity, a set of perimeter device ids and a list of (device id, output port) bindings.
 * cfgToPanel loads every row into aParkings and every device into aDevices and devCombo. Selecting
 * a row on the left copies that parking into the right edit panel, with its ports copied into
 * aCurPorts, so edits stay apart from aParkings until Apply writes them back and Discard reloads
 * them. panelToCfg deletes all stored rows, inserts one row per parking in text form, then sends
 * the server an async notice. The two suppress flags stop listeners from reacting to selection and
 * combo changes made by the code itself.
 */
package com.zennenia.tc.misc.mparking;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * 
 * Parking configuration tab for the param dialog
 * 
 * <p>
 * Database Contents
 * <p>
 * 
 * Table MISC_MPARKING<br>
 *
 */
public class MiscMparkingParamTab extends ParamEditTab {

	/**
	 * Tab title, looked up from the localized strings when the class is loaded.
	 */
	public static String NAME = Common.getStr("Misc.Mparking.Tab.Name");

	////////// List //////////

	// list panel components
	private JTable table;
	private JButton addButton;
	private JButton removeButton;
	
	///////// Structures ///////////

	private class Port {
		public Port() {
		}
		public Port(int ap, com.zennenia.tc.hwtab.confedit.portmap.Port port) {
			this.ap = ap;
			this.port = port;
		}
		/**
		 * An ap of -1 means no device has been chosen yet, and a null port means no port;
		 * panelToCfg skips entries whose port is null.
		 */
		public int ap = -1;
		public com.zennenia.tc.hwtab.confedit.portmap.Port port = null;
	}

	/**
	 * Equality and ordering use the name alone, and both call methods on sName, so it must be
	 * non-null when either runs.
	 */
	private class Parking implements Comparable<Parking> {
		public Parking() {
		}

		public Parking(String sName) {
			this.sName = sName;
		}

		public String sName;
		public int iCapacity = 0;
		/**
		 * Perimeter device ids, and the port bindings written to the PORTS column.
		 */
		ArrayList<Integer> aPerimeterAps = new ArrayList<Integer>();
		ArrayList<Port> aPorts = new ArrayList<Port>();

		public String toString() {
			return sName;
		}

		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Parking)) {
				return false;
			}
			Parking objImpl = (Parking) obj;
			return sName.equals(objImpl.sName);
		}

		@Override
		public int compareTo(Parking o) {
			return sName.compareTo(o.sName);
		}
	}

	/**
	 * Equal only when both id and display name match; compareTo orders by id descending, e.g. this
	 * id 3 against id 7 returns 1, so 7 comes before 3.
	 */
	public class Device implements Comparable<Device> {
		public Device(int id, String sName) {
			this.iId = id;
			this.sName = sName;
		}

		public int iId;
		public String sName;

		public String toString() {
			return sName;
		}

		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Device)) {
				return false;
			}
			Device objImpl = (Device) obj;
			return (iId == objImpl.iId) && sName.equals(objImpl.sName);
		}

		@Override
		public int compareTo(Device t) {
			if (t.iId > iId) {
				return 1;
			} else if (t.iId < iId) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Row i of the parking table is aParkings.get(i); aDevices holds the same devices in the same
	 * order as devCombo, and onPortDataChanged relies on that to map a combo index to a device.
	 */
	protected ArrayList<Parking> aParkings = new ArrayList<Parking>();
	protected ArrayList<Device> aDevices = new ArrayList<Device>();

	///////// List Table-Data Holder /////////////

	class ParkingDataModel extends AbstractTableModel {
		/**
		 * Single headerless read-only column showing names straight from aParkings; code that
		 * changes the list must call fireTableDataChanged itself.
		 */
		public int getRowCount() {
			return aParkings.size();
		}

		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int column) {
			return "";
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		public Object getValueAt(int row, int column) {
			if (column == 0) {
				return aParkings.get(row).sName;
			}
			return null;
		}

		/**
		 * Cells are never edited in place, so values set through the model are ignored.
		 */
		public void setValueAt(Object o, int row, int column) {
		}
	};

	ParkingDataModel tableModel;

	///////// Right Panel /////////
	
	// pannels and labels
	private JPanel rightPanel;
	private JPanel editPanel;
	private JTextField nameField;
	private JLabel perimeterDevicesLabel;
	private JButton devicesChooseButton;
	/**
	 * Working copy of the selected parking's perimeter; it reaches the Parking only through
	 * onApplyClicked.
	 */
	private ApMask perimeterApMask = new ApMask();
	private JTextField capacityField;

	
	// port table
	private JTable portTable;
	private JButton addPortButton;
	private JButton removePortButton;
	private JLabel portComboLabel;
	private JLabel devComboLabel;
	private FilterableComboBox devCombo;
	private FilterableComboBox portCombo;
	
	//buttons
	private JButton applyButton;
	private JButton cancelButton;

	//fields
	private IntValueTextFieldValidator capacityValidator;
	
	/** ports of the selected parking being edited */
	ArrayList<Port> aCurPorts = new ArrayList<>();
	/**
	 * True while the code itself changes the port table or combos, so onPortDataChanged and
	 * onPortTableSelectionChanged do not react to those changes.
	 */
	boolean supressPortPanelChange = false;
	/**
	 * True while the code itself changes the parking table selection, so onTableSelectionChanged
	 * skips the unsaved-changes prompt.
	 */
	boolean supresstableSelection = false;
	/**
	 * Row currently loaded into the edit panel, or -1; used to ignore repeat selection events and
	 * to restore the row when the user declines to drop edits.
	 */
	int currentIndex = -1;

	///////// Port Table-Data Holder /////////////

	class PortsDataModel extends AbstractTableModel {
		public int getRowCount() {
			// Shows no rows while no parking is loaded, even if aCurPorts still holds entries from
			// an earlier selection.
			if (aParkings.size() == 0 || currentIndex == -1) {
				return 0;
			}
			return aCurPorts.size();
		}

		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int column) {
			return "";
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		public Object getValueAt(int row, int column) {
			if (column == 0) {
				// Text such as the localized label, then the device id, then the port's text; an
				// entry whose port is still null shows "null".
				return Common.getStr("Misc.Mparking.Ap") + " " + aCurPorts.get(row).ap + " : "
						+ aCurPorts.get(row).port;
			}
			return null;
		}

		public void setValueAt(Object o, int row, int column) {
		}
	};

	PortsDataModel portTableModel;

	/**
	 * Any typing in the name or capacity field, including setText calls made while loading a
	 * parking, enables Apply and Discard; onTableSelectionChanged disables them again after
	 * loading.
	 */
	private class TextFieldListener implements DocumentListener {
		public void insertUpdate(DocumentEvent de) {
			onRightPanelChanged();
		}

		public void removeUpdate(DocumentEvent de) {
			onRightPanelChanged();
		}

		public void changedUpdate(DocumentEvent de) {
			onRightPanelChanged();
		}
	}

	////////////////////////////////

	public MiscMparkingParamTab() {

		// The left side holds the parking list and its add and remove buttons; the right side is a
		// fixed-size panel whose children are placed by absolute bounds because it has no layout
		// manager.
		setLayout(new BorderLayout());

		// apply and discard buttons
		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.setEnabled(false);
		// These bounds put Apply and Discard below the 400-pixel-high edit panel inside
		// rightPanel.
		applyButton.setBounds(70, 405, 150, 30);
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onApplyClicked();
			}
		});
		cancelButton = new JButton(Common.getStr("Common.discard"));
		cancelButton.setEnabled(false);
		cancelButton.setBounds(240, 405, 150, 30);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancelClicked();
			}
		});

		// left side, list parkings
		JPanel buttonPanel = new JPanel();
		FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
		buttonPanel.setLayout(flow);
		flow.setVgap(10);

		this.addButton = new JButton(Common.createImageIcon("icon-tab-alarm-add.gif"));
		this.addButton.setPreferredSize(new Dimension(40, 40));
		this.addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onAddClicked();
			}
		});

		this.removeButton = new JButton(Common.createImageIcon("icon-tab-alarm-remove.gif"));
		this.removeButton.setPreferredSize(new Dimension(40, 40));
		this.removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onRemoveClicked();
			}
		});

		buttonPanel.add(this.addButton);
		buttonPanel.add(this.removeButton);

		tableModel = new ParkingDataModel();
		table = new JTable(tableModel);
		table.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				onTableSelectionChanged();
			}
		});
		table.setTableHeader(null);

		// right panels
		rightPanel = new JPanel();
		rightPanel.setLayout(null);
		rightPanel.setPreferredSize(new Dimension(410, 600));
		
		// upper panel
		JPanel rightUpperPanel = new JPanel();
		rightUpperPanel.setLayout(null);
		JLabel nameLabel = new JLabel(Common.getStr("Misc.Mparking.Name"));
		nameField = new TextFieldWithContextMenu();
		nameField.getDocument().addDocumentListener(new TextFieldListener());
		
		JLabel perimeterlabel = new JLabel(Common.getStr("Misc.Mparking.Perimeter"));
		perimeterDevicesLabel = new JLabel();
		perimeterDevicesLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		devicesChooseButton = new JButton(Common.getStr("Common.select"));
		devicesChooseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens with the current perimeter preselected, and group nodes are
				// dropped from its result so only single devices become perimeter entries.
				Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("Common.Select"),
						Database.getHwDataHolder().getTreeData(), perimeterApMask.toHwDataSet());
				set.removeIf(HwDataItem::isGroup);
				ApMask newApMask = new ApMask((Collection) set);
				// An unchanged choice returns early, so Apply and Discard are not enabled for
				// nothing.
				if (newApMask.equals(perimeterApMask)) {
					return;
				}
				perimeterApMask = newApMask;
				perimeterDevicesLabel.setText(perimeterApMask.getString());
				onRightPanelChanged();
			}
		});

		JLabel capacityLabel = new JLabel(Common.getStr("Misc.Mparking.Capacity"));
		capacityField = new TextFieldWithContextMenu();
		capacityField.getDocument().addDocumentListener(new TextFieldListener());
		
		JPanel portParamPanel = new JPanel();
		portParamPanel.setLayout(null);
		portParamPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("Misc.Mparking.Ports")));

		// parking ports
		this.addPortButton = new JButton(Common.createImageIcon("icon-tab-alarm-add.gif"));
		this.addPortButton.setPreferredSize(new Dimension(40, 40));
		this.addPortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onAddPortClicked();
			}
		});

		this.removePortButton = new JButton(Common.createImageIcon("icon-tab-alarm-remove.gif"));
		this.removePortButton.setPreferredSize(new Dimension(40, 40));
		this.removePortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onRemovePortClicked();
			}
		});

		portTableModel = new PortsDataModel();
		portTable = new JTable(portTableModel);
		portTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		portTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				onPortTableSelectionChanged();
			}
		});
		portTable.setTableHeader(null);

		portComboLabel = new JLabel(Common.getStr("Misc.Mparking.Port"));
		portCombo = new FilterableComboBox();
		portCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onPortDataChanged();
			}
		});

		// Only output ports are offered; cfgToPanel applies the same filter when decoding stored
		// ports, so decoded ports are objects from the same list as the combo items.
		for (com.zennenia.tc.hwtab.confedit.portmap.Port p : com.zennenia.tc.hwtab.confedit.portmap.Port.getAvailablePorts()) {
			if (p.isOut()) {
				portCombo.addItem(p);
			}
		}

		devComboLabel = new JLabel(Common.getStr("Misc.Mparking.Ap"));
		devCombo = new FilterableComboBox();
		devCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onPortDataChanged();
			}
		});

		//-----------------------------
		// add everything
		//-----------------------------

		// left part
		add(buttonPanel, BorderLayout.PAGE_START);
		 // The list sits in CENTER so it takes the spare width, while the right panel keeps its
		 // preferred width at LINE_END.
		 JScrollPane leftScroll = new JScrollPane(table);
		 leftScroll.setPreferredSize(new Dimension(300, 600));
		 add(leftScroll, BorderLayout.CENTER);

		// right part
		add(rightPanel, BorderLayout.LINE_END);

		//-----------------------------
		// lay everything
		//-----------------------------

		nameLabel.setBounds(10, 20, 100, 20);
		nameField.setBounds(110, 20, 180, 20);
		perimeterlabel.setBounds(10, 45, 100, 20);
		perimeterDevicesLabel.setBounds(110, 45, 180, 20);
		devicesChooseButton.setBounds(290, 45, 90, 20);
		capacityLabel.setBounds(10, 70, 100, 20);
		capacityField.setBounds(110, 70, 180, 20);
		
		// field validators
		capacityValidator = new IntValueTextFieldValidator();
		// Capacity must be an integer of at least 1; this validator is the only check validateData
		// makes.
		capacityValidator.setMin(1L);
		capacityValidator.bindTo(capacityField);

		editPanel = new JPanel();
		editPanel.setLayout(null);
		editPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("Misc.Mparking.Edit.Title")));
		editPanel.setBounds(0, 0, 400, 400);
		rightPanel.add(editPanel);
		
		editPanel.add(nameLabel);
		editPanel.add(nameField);
		editPanel.add(perimeterlabel);
		editPanel.add(perimeterDevicesLabel);
		editPanel.add(devicesChooseButton);
		editPanel.add(capacityLabel);
		editPanel.add(capacityField);
		
		JPanel portsPanel = new JPanel();
		portsPanel.setLayout(null);
		portsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("Misc.Mparking.Ports")));
		portsPanel.setBounds(10, 100, 380, 285);
		editPanel.add(portsPanel);

		addPortButton.setBounds(10, 20, 40, 40);
		removePortButton.setBounds(60, 20, 40, 40);
		portComboLabel.setBounds(10, 220, 70, 20);
		portCombo.setBounds(110, 220, 180, 20);
		devComboLabel.setBounds(10, 250, 70, 20);
		devCombo.setBounds(110, 250, 180, 20);
		
		portsPanel.add(addPortButton);
		portsPanel.add(removePortButton);
		portsPanel.add(portComboLabel);
		portsPanel.add(portCombo);
		portsPanel.add(devComboLabel);
		portsPanel.add(devCombo);

		JScrollPane portsScroll = new JScrollPane(portTable);
		portsScroll.setBounds(10, 70, 350, 140);
		portsPanel.add(portsScroll);
		
		// Set's tab buttons
		rightPanel.add(applyButton);
		rightPanel.add(cancelButton);
		applyButton.setEnabled(false);
		cancelButton.setEnabled(false);

		// hide params
		setRightPanelVisible(false);
		// The port and device combos stay hidden until a port row is selected.
		portComboLabel.setVisible(false);
		devComboLabel.setVisible(false);
		devCombo.setVisible(false);
		portCombo.setVisible(false);
	}

	////////////////////////////////


	public boolean validateData() {
		// Only capacity is checked; the name, perimeter and ports are accepted as they are.
		if (!capacityValidator.validate()) {
			return false;
		}
		return true;
	}

	/**
	 * Reloads everything from the database, replacing any unsaved in-memory parkings.
	 */
	public void cfgToPanel() {
		aParkings.clear();
		aDevices.clear();
		// removeAllItems and addItem on devCombo can fire action events that reach
		// onPortDataChanged, so the flag is held until the finally block resets it.
		this.supressPortPanelChange = true;
		devCombo.removeAllItems();
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			ResultSet xRes;
			xRes = xSqlConnection
					.query("SELECT NAME,PERIMETER,CAPACITY,PORTS FROM MISC_MPARKING ORDER BY NAME");
			while (xRes.next()) {
				Parking parking = new Parking();
				aParkings.add(parking);
				parking.iCapacity = xRes.getInt("CAPACITY");
				// NAME is read as raw bytes and turned into text by Common.bytesToStr.
				parking.sName = Common.bytesToStr(xRes.getBytes("NAME"));
				// perimeter devices
				String aps = xRes.getString("PERIMETER");
				if (aps != null) {
					// PERIMETER is a comma-separated id list; split drops the trailing empty token
					// written by panelToCfg, so "3,7," gives ids 3 and 7, and any token that fails
					// to parse is skipped.
					String[] raws = aps.split(",");
					for (String s : raws) {
						try {
							parking.aPerimeterAps.add(Integer.parseInt(s));
						} catch (Exception e) {
						}
					}

				}
				// ports
				String ports = xRes.getString("PORTS");
				if (ports != null) {
					// PORTS holds entries "ap,port" separated by ";", and a port value above 127
					// carries the inversion flag as +128, e.g. "5,130" gives device 5, port 2,
					// inverted; entries without exactly two fields are ignored.
					String[] rows = ports.split(";");
					for (String s : rows) {
						String[] substr = s.split(",");
						if (substr.length == 2) {
							// The entry is added before parsing, so a bad number leaves it with ap
							// -1 or a null port instead of dropping it.
							parking.aPorts.add(new Port());
							try {
								// port
								parking.aPorts.get(parking.aPorts.size() - 1).ap = Integer.parseInt(substr[0]);
								int port = Integer.parseInt(substr[1]);
								boolean isInverted = (port > 127);
								if (port > 127) {
									port -= 128;
								}
								// search in all available ports to get ptr , not the value
								for (com.zennenia.tc.hwtab.confedit.portmap.Port p : com.zennenia.tc.hwtab.confedit.portmap.Port
										.getAvailablePorts()) {
									// If no output port matches, the port stays null and the entry
									// is left out on the next save; if several match, the last one
									// wins.
									if (p.isOut() && (p.getPort() == port) && (p.getInversion() == isInverted)) {
										parking.aPorts.get(parking.aPorts.size() - 1).port = p;
									}
								}

							} catch (Exception e) {
							}

						}
					}

				}

			}
			xRes = xSqlConnection
					.query("SELECT ID,NAME FROM DEVICES WHERE TYPE='DEVICE' ORDER BY ID");
			while (xRes.next()) {
				int id = xRes.getInt("ID");
				String name = xRes.getString("NAME");
				Device device = new Device(id, name + "(" + id + ")");
				aDevices.add(device);
				devCombo.addItem(device);
			}
		} catch (SQLException xE) {
			Common.logException(xE);
			xE.printStackTrace();
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
			this.supressPortPanelChange = false;
		}
		
		tableModel.fireTableDataChanged();
		// If a row was loaded, clearing the selection makes onTableSelectionChanged hide the edit
		// panel.
		table.clearSelection();
	}

	/**
	 * Saves by full replacement: every stored row is deleted, then each parking in aParkings is
	 * inserted again.
	 */
	public void panelToCfg() {
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			String sQuery = "DELETE FROM MISC_MPARKING";
			xSqlConnection.update(sQuery);
			for (Parking p : aParkings) {
				StringBuilder ports = new StringBuilder();
				for (Port port : p.aPorts) {
					if (port.port == null) {
						continue;
					}
					// Each port is written as "ap,port;" with 128 added when inverted, e.g. device
					// 5, port 2, inverted gives "5,130;", the form cfgToPanel decodes.
					ports.append(port.ap + "," + (port.port.getPort() + (port.port.getInversion() ? 128 : 0)) + ";");
				}
				StringBuilder perimeter = new StringBuilder();
				for (int ap : p.aPerimeterAps) {
					// Ids are written with a trailing comma, e.g. "3,7,", which the reader
					// tolerates.
					perimeter.append(ap + ",");
				}
				// The name is passed as a bound parameter; the perimeter, capacity and ports
				// strings are built into the SQL text.
				sQuery = "INSERT INTO MISC_MPARKING (NAME,PERIMETER,CAPACITY,PORTS) VALUES(?,'" + perimeter.toString()
						+ "'," + p.iCapacity + ",'" + ports.toString() + "')";
				xSqlConnection.update(sQuery, p.sName);
			}
		} catch (SQLException xE) {
			Common.logException(xE);
			xE.printStackTrace();
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		

		tableModel.fireTableDataChanged();

		// This runs after the finally block, so the notice is sent even when an SQL error was
		// logged above.
		try {
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISC_MPARKING);
			Server.get().sendAsync(xMessage);
		} catch (Exception x) {
			Common.logException(x);
		}
	}

	////////////////////////////////
	
	/**
	 * Enables the Apply and Discard buttons.
	 */
	private void onRightPanelChanged() {
		applyButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}

	/**
	 * Writes the combo values into the selected aCurPorts entry, mapping the device combo index to
	 * aDevices because the two share one order.
	 */
	private void onPortDataChanged() {
		if (this.supressPortPanelChange)
			return;
		this.supressPortPanelChange = true;
		int index = this.portTable.getSelectedRow();
		if (index > -1) {
			aCurPorts.get(index).ap = aDevices.get(devCombo.getSelectedIndex()).iId;
			aCurPorts.get(index).port = (com.zennenia.tc.hwtab.confedit.portmap.Port) portCombo.getSelectedItem();
			portTableModel.fireTableDataChanged();
			onRightPanelChanged();
			// fireTableDataChanged clears the port table selection, so the row is selected again;
			// the flag keeps that selection event from reloading the combos.
			this.portTable.setRowSelectionInterval(index, index);
		}
		this.supressPortPanelChange = false;
	}

	/**
	 * Asks before discarding unsaved edits, then adds a parking with the localized default name
	 * and capacity 1, which satisfies the validator's minimum.
	 */
	private void onAddClicked() {
		if (applyButton.isVisible() && applyButton.isEnabled()) {
			if (!Common.askConfirm(this, Common.getStr("Misc.Mparking.DataChanged"))) {
				return;
			}
		}
		this.supresstableSelection = true;
		Parking parking = new Parking();
		aParkings.add(parking);
		parking.sName = Common.getStr("Misc.Mparking.NewParking");
		parking.iCapacity = 1;
		// notifies datachange
		tableModel.fireTableDataChanged();
		// With the flag set, selecting the new row loads it into the edit panel without a second
		// prompt.
		table.setRowSelectionInterval(aParkings.size() - 1, aParkings.size() - 1);
		notifyChangeListeners();
		this.supresstableSelection = false;
	}
	
	/**
	 * Removes the selected parking without asking; fireTableDataChanged clears the selection, and
	 * the flag lets onTableSelectionChanged hide the panel without a prompt.
	 */
	private void onRemoveClicked() {
		this.supresstableSelection = true;
		if (table.getSelectedRow() > -1) {
			aParkings.remove(table.getSelectedRow());
			tableModel.fireTableDataChanged();
			notifyChangeListeners();
		}
		this.supresstableSelection = false;
	}
	
	private void onTableSelectionChanged() {
		// Returns when the row is unchanged, since a single click can deliver several selection
		// events for the same row.
		if (currentIndex == table.getSelectedRow()) {
			return;
		}
		// Apply is visible only while a parking is loaded, so currentIndex is a valid row when the
		// declined prompt restores it.
		if (applyButton.isVisible() && !supresstableSelection && applyButton.isEnabled()) {
			if (!Common.askConfirm(this, Common.getStr("Misc.Mparking.DataChanged"))) {
				supresstableSelection = true;
				table.setRowSelectionInterval(currentIndex, currentIndex);
				supresstableSelection = false;
				return;
			}
		}
		// Loading the fields triggers the text listener, which is why the buttons are disabled at
		// the end.
		currentIndex = table.getSelectedRow();
		if (table.getSelectedRow() > -1) {
			setRightPanelVisible(true);
			nameField.setText(aParkings.get(table.getSelectedRow()).sName);
			capacityField.setText(Integer.toString(aParkings.get(table.getSelectedRow()).iCapacity));
			perimeterApMask.clear();
			for (int ap : aParkings.get(table.getSelectedRow()).aPerimeterAps) {
				perimeterApMask.set(ap);
			}
			perimeterDevicesLabel.setText(perimeterApMask.getString());
			aCurPorts.clear();
			for (Port p : aParkings.get(table.getSelectedRow()).aPorts) {
				// The port entries are copied, so editing aCurPorts does not touch the stored
				// parking until Apply.
				aCurPorts.add(new Port(p.ap, p.port));
			}
			portTableModel.fireTableDataChanged();

			applyButton.setEnabled(false);
			cancelButton.setEnabled(false);
		} else {
			setRightPanelVisible(false);
		}
	}
	
	/**
	 * Shows the combos and sets them to the selected entry; the flag keeps their action events
	 * from writing the values straight back.
	 */
	private void onPortTableSelectionChanged() {
		if (this.supressPortPanelChange)
			return;
		this.supressPortPanelChange = true;
		int index = portTable.getSelectedRow();
		if (index > -1) {
			portComboLabel.setVisible(true);
			devComboLabel.setVisible(true);
			devCombo.setVisible(true);
			portCombo.setVisible(true);
			for (int i = 0; i < devCombo.getItemCount(); i++) {
				// If no device has the entry's id, e.g. -1 for a new entry, devCombo keeps its
				// earlier selection.
				if (((Device) devCombo.getItemAt(i)).iId == aCurPorts.get(index).ap) {
					devCombo.setSelectedIndex(i);
				}
			}
			portCombo.setSelectedItem(aCurPorts.get(index).port);
		} else {
			portComboLabel.setVisible(false);
			devComboLabel.setVisible(false);
			devCombo.setVisible(false);
			portCombo.setVisible(false);
		}
		this.supressPortPanelChange = false;
	}

	/**
	 * Adds a blank entry, selects it, then points both combos at their first items so the new
	 * entry starts from those values.
	 */
	private void onAddPortClicked() {
		aCurPorts.add(new Port());
		this.portTableModel.fireTableDataChanged();
		this.portTable.setRowSelectionInterval(aCurPorts.size() - 1, aCurPorts.size() - 1);
		devCombo.setSelectedIndex(0);
		portCombo.setSelectedIndex(0);
	}
	
	private void onRemovePortClicked() {
		int index = portTable.getSelectedRow();
		if (index > -1) {
			// The removal counts as an unsaved edit; the cleared selection then hides the combos.
			aCurPorts.remove(index);
			portTableModel.fireTableDataChanged();
			onRightPanelChanged();
		}
	}

	/**
	 * Copies the edit panel into the selected parking; if capacity fails to parse, the old value
	 * is kept.
	 */
	private void onApplyClicked() {
		supresstableSelection = true;
		int index = table.getSelectedRow();
		if (index > -1) {
			aParkings.get(index).sName = nameField.getText();
			try {
				aParkings.get(index).iCapacity = Integer.parseInt(capacityField.getText());
			} catch(Exception e) {
			}
			aParkings.get(index).aPerimeterAps.clear();
			for (int ap : perimeterApMask.toIntArray()) {
				aParkings.get(index).aPerimeterAps.add(ap);
			}
			aParkings.get(index).aPorts.clear();
			for (Port port : aCurPorts) {
				// Entries are copied again so later edits to aCurPorts stay apart from the saved
				// parking.
				aParkings.get(index).aPorts.add(new Port(port.ap, port.port));
			}

			// notifies datachange
			tableModel.fireTableDataChanged();
			// fireTableDataChanged cleared the selection, so the row is selected again, and this
			// reloads the panel from the values just stored.
			table.setRowSelectionInterval(index, index);
			applyButton.setEnabled(false);
			cancelButton.setEnabled(false);
			notifyChangeListeners();
		}
		supresstableSelection = false;
	}
	
	/**
	 * Clearing and then selecting the same row makes onTableSelectionChanged reload the fields
	 * from the stored parking, which discards the edits; the flag skips the prompt.
	 */
	private void onCancelClicked() {
		supresstableSelection = true;
		int index = table.getSelectedRow();
		if (index > -1) {
			table.clearSelection();
			table.setRowSelectionInterval(index, index);
			applyButton.setEnabled(false);
			cancelButton.setEnabled(false);
		}
		applyButton.setEnabled(false);
		cancelButton.setEnabled(false);
		supresstableSelection = false;
	}

	/**
	 * Apply's visibility set here is what the unsaved-changes checks read as a parking being
	 * loaded.
	 */
	private void setRightPanelVisible(boolean state) {
		this.editPanel.setVisible(state);
		this.applyButton.setVisible(state);
		this.cancelButton.setVisible(state);
	}

}
