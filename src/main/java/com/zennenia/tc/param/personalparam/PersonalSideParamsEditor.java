/*
 * Swing tab that edits one SideParam: its name, its type, its read-only flag and, for the ENUM
 * type, a one-column table of list values. setParam picks the parameter and shows or drops the
 * value-list panel. cfgToPanel copies the parameter into the widgets, validateTab checks the
 * widgets, and panelToCfg writes them back. Name typing, the read-only toggle, type changes, cell
 * edits and row adds or deletes all notify the registered ActionListeners. One table model is kept
 * for the whole tab, while the value-list panel and its widgets are built anew each time ENUM is
 * chosen.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.param.personalparam.SideParam.Type;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class PersonalSideParamsEditor extends ParamEditTab {

	private JPanel topPanel;
	private JTextField paramNameField;
	private JComboBox<Type> paramTypeCombo;
	private JCheckBox paramReadonlyCheck;
	
	private JPanel bottomPanel;
	
	private JButton addItemEnum;
	private JButton delItemEnum;
	private JTable enumTable;
	
	private Vector<ActionListener> actionlisteners;
	private AbstractTextFieldValidator paramNameValidator;
	
	private SideParam currentParam;
	/**
	 * Created once and bound to every table that buildBottomPanel creates, so list values outlive
	 * a panel rebuild until setParams replaces them.
	 */
	private EnumTableModel dataModel = new EnumTableModel();	
	/**
	 * Kept in a field so cfgToPanel can detach it while it sets the selection in code.
	 */
	private ItemListener paramTypeListener;
	
	/**
	 * Single-column model over a list of strings, and the only place where table edits reach the
	 * outside listeners.
	 */
	private class EnumTableModel extends AbstractTableModel {

		/**
		 * Элементы справочника
		 */
		private ArrayList<String> enumItems = new ArrayList<>();
		

		public EnumTableModel() {
			super();
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			if (row >= 0 && row < enumItems.size()) {
				return enumItems.get(row);
			} 
			return null;
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			if (enumItems == null) {
				return 0;
			}
			return enumItems.size();
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if (row >= 0 && row < enumItems.size()) {
				// An edit committed without a change fires nothing; the cast expects the default
				// editor to hand back a String.
				if (aValue != null && !aValue.equals(enumItems.get(row))) {
					enumItems.set(row, (String)aValue);
					fireTableRowsUpdated(row, row);
					fireEvents();
				}
			}
		}
		
		@Override
		public boolean isCellEditable(int RowIdx, int ColumnIdx) {
			return true;
		}
		
		/**
		 * Добавление строки
		 * @param str
		 */
		public void addRow(String str) {
			enumItems.add(str);
			int i = enumItems.size() - 1;
			fireTableRowsInserted(i, i);
		}
		
		
		/**
		 * Удаление строки.
		 */
		public void delRow(int i) {
			enumItems.remove(i);
			fireTableRowsDeleted(i, i);
		}
		
		/**
		 * Устанавливаем новые значения.
		 * @param xStr
		 */
		public void setParams(ArrayList<String> xStr) {
			// Copies the items into the model's own list, so later table edits do not touch the
			// caller's list.
			enumItems.clear();	
			for (String str : xStr) {
				enumItems.add(str);
			}
			fireTableDataChanged();
		}
		
		/**
		 * Получаем текущие данные
		 */
		public ArrayList<String> getParams() {
			// Returns the live list; SideParam.setParams copies it, so the parameter gets a
			// snapshot.
			return enumItems;
		}
	}
	
	/**
	 * Конструктор
	 */
	public PersonalSideParamsEditor() {
		// Everything is placed by absolute bounds; the top panel stays hidden until setParam
		// receives a non-null parameter.
		super("");
		setLayout(null);
		actionlisteners = new Vector<ActionListener>();
		
		topPanel = new JPanel();
		topPanel.setLayout(null);
		topPanel.setBounds(5, 15, 350, 85);
		topPanel.setVisible(false);
		add(topPanel);
		
		paramNameValidator = new AbstractTextFieldValidator() {
			@Override
			public boolean validate(String value) {
				// Accepts names of 1 to 199 characters; validateTab applies this through the
				// no-argument validate.
				return value.length() > 0 && value.length() < 200;
			}
		};
			
		JLabel paramNameLabel = new JLabel(Common.getStr("PersonalParamEditTab.ParamName"));
		paramNameLabel.setBounds(5, 10, 145, 20);
		topPanel.add(paramNameLabel);
		
		paramNameField = new JTextField();
		paramNameValidator.bindTo(paramNameField);
		paramNameField.setBounds(150, 10, 190, 20);
		paramNameField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				fireEvents();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				fireEvents();
			}
			
			// Fired only for attribute changes, which leave the name text as it was, so nothing is
			// sent.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});		
		topPanel.add(paramNameField);
		
		
		JLabel paramTypeLabel = new JLabel(Common.getStr("PersonalParamEditTab.ParamType"));
		paramTypeLabel.setBounds(5, 35, 145, 20);
		topPanel.add(paramTypeLabel);
		
		paramTypeCombo = new JComboBox<Type>();
		paramTypeListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				onParamTypeChanged();	
			}
		};
		// Attached before the items are added, so the first addItem, which selects STRING, already
		// calls onParamTypeChanged; this works only because actionlisteners is created above.
		paramTypeCombo.addItemListener(paramTypeListener);
		paramTypeCombo.setBounds(150, 35, 190, 20);

		for (Type type : Type.values()) {
			paramTypeCombo.addItem(type);
		}
		
		topPanel.add(paramTypeCombo);
		
		JLabel readonlyLabel = new JLabel(Common.getStr("PersonalParamEditTab.ParamReadOnly"));
		readonlyLabel.setBounds(5, 60, 145, 20);
		topPanel.add(readonlyLabel);
		
		paramReadonlyCheck = new JCheckBox();
		paramReadonlyCheck.setBounds(150, 60, 190, 20);
		paramReadonlyCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireEvents();
			}
		});
		topPanel.add(paramReadonlyCheck);
		
		// No value list exists until an ENUM parameter or type is chosen.
		bottomPanel = null;
	}
	
	
	/**
	 * Устанавливаем параметр для редактирования
	 */
	public void setParam(SideParam param) {
		currentParam = param;
		if (currentParam == null) {
			topPanel.setVisible(false);
			if (bottomPanel != null) {
				remove(bottomPanel);
			}
			bottomPanel = null;
			return;
		}
		
		// An ENUM parameter gets a freshly built panel at y = 110. Any other type only has the
		// model emptied.
		if (currentParam.getParams() != null && currentParam.getType() == Type.ENUM) {
			dataModel.setParams(currentParam.getParams());
			if (bottomPanel != null) {
				remove(bottomPanel);
			}
			buildBottomPanel();
			if (bottomPanel != null) {
				bottomPanel.setLocation(5, 110);
				add(bottomPanel);	
				// With the 135-pixel panel from buildBottomPanel the tab becomes 360 by 260.
				setSize(360, bottomPanel.getHeight() + 125);
			} else {
				setSize(360, 120);
			}
		} else {
			dataModel.setParams(new ArrayList<String>());
		}
		topPanel.setVisible(true);
		updateUI();
	}
	
	
	/**
	 * Checks run in order and stop at the first failure, after showing its localized message.
	 */
	@Override
	public boolean validateTab() {	
		if (currentParam == null) {
			return false;
		}
		
		if (!paramNameValidator.validate()) {
			Common.info(this, Common.getStr("PersonalParamEditTab.CfgNotValid.InvalidName"));
			return false;		
		}

		if ((Type)paramTypeCombo.getSelectedItem() == Type.ENUM) {
			
			if (enumTable != null) {
				// Commits a cell that is still being edited, so the checks below see the text just
				// typed.
				if (enumTable.getCellEditor() != null) {
					enumTable.getCellEditor().stopCellEditing();
				}
			}
				
			if (dataModel.getRowCount() == 0) {
				Common.info(this, Common.getStr("PersonalParamEditTab.CfgNotValid.EmptyList"));
				return false;
			}
			
			for (int i = 0; i < dataModel.getRowCount(); i++) {
				String s = (String)dataModel.getValueAt(i, 0);
				// A ';' is refused because SideParam stores the list joined and split on ';'.
				if (s.equals("") || s.indexOf(";") != -1) {
					Common.info(this, Common.getStr("PersonalParamEditTab.CfgNotValid.EmptyStr"));
					return false;
				}
			}
			
			// Pairwise comparison of every item against every later one, so any repeated value
			// fails.
			for (int i = 0; i < dataModel.getRowCount() - 1; i++) {
				String s1 = (String)dataModel.getValueAt(i, 0);
				for (int j = i + 1; j < dataModel.getRowCount(); j++) {
					String s2 = (String)dataModel.getValueAt(j, 0);
					if (s1.equals(s2)) {
						Common.info(this, Common.getStr("PersonalParamEditTab.CfgNotValid.Match"));
						return false;						
					}
				}
			}
			
			// Each item counts its length plus one ';', the same length joinParamsToStr produces;
			// for example "ab" and "c" give 3 + 2 = 5, and the check fails once the total passes
			// 1023.
			int sum = 0;
			for (int i = 0; i < dataModel.getRowCount(); i++) {
				String s = (String)dataModel.getValueAt(i, 0);
				sum += s.length() + 1;
				if (sum > 1023) {
					Common.info(this, Common.getStr("PersonalParamEditTab.CfgNotValid.TooLarge"));
					return false;						
				}				
			}
			
		}
		
		return true;
	}

	@Override
	public void cfgToPanel() {
		if (currentParam == null) {
			return;
		}
		
		// Detached so that selecting the stored type neither rebuilds the panel nor fires events.
		paramTypeCombo.removeItemListener(paramTypeListener);
		paramTypeCombo.setSelectedItem(currentParam.getType());
		paramTypeCombo.addItemListener(paramTypeListener);
		paramNameField.setText(currentParam.getName());
		paramReadonlyCheck.setSelected(currentParam.isReadOnly());
		
		// An existing panel is kept and reloaded for ENUM, otherwise removed and the tab shrunk to
		// 120 high.
		if (bottomPanel != null) {
			if (currentParam.getType() == Type.ENUM) {
				dataModel.setParams(currentParam.getParams());
			} else {
				remove(bottomPanel);
				bottomPanel = null;
				setSize(360, 120);
			}
		}
	}

	@Override
	public void panelToCfg() {
		if (currentParam == null) {
			return;
		}
		
		currentParam.setType((Type)paramTypeCombo.getSelectedItem());
		currentParam.setName(paramNameField.getText());
		currentParam.setReadOnly(paramReadonlyCheck.isSelected());

		// Values are written only while a value-list panel exists; otherwise the parameter's list
		// is left as it was.
		if (bottomPanel != null) {
			currentParam.setParams(dataModel.getParams());
		}

	}
	

	
	/**
	 * Событие при изменении типа параметра.
	 */
	private void onParamTypeChanged() {
		// A JComboBox sends an ItemListener both a deselect and a select event for one change, so
		// this can run twice, rebuilding each time. The new table still shows the shared model's
		// values.
		if (bottomPanel != null) {
			remove(bottomPanel);
		}
		if ((Type)paramTypeCombo.getSelectedItem() == Type.ENUM) {
		
			buildBottomPanel();
			bottomPanel.setLocation(5, 110);
			add(bottomPanel);
			setSize(360, bottomPanel.getHeight() + 125);
		} else {
			setSize(360, 120);
		}
		updateUI();
		fireEvents();
	}
	
	/**
	 * Builds a 350 by 135 panel with a label, add and delete buttons, and a scrolled table over
	 * dataModel; callers place and add it.
	 */
	private void buildBottomPanel() {
		bottomPanel = new JPanel();
		bottomPanel.setLayout(null);
		bottomPanel.setVisible(true);
				
		JLabel enumListLabel = new JLabel(Common.getStr("PersonalParamEditTab.ValuesList"));
		enumListLabel.setBounds(5, 5, 200, 20);
		bottomPanel.add(enumListLabel);
		
		addItemEnum = new JButton("+");
		addItemEnum.setBounds(5, 30, 50, 10);
		addItemEnum.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onAddItemClick();
			}
		});
		bottomPanel.add(addItemEnum);
		
		delItemEnum = new JButton("-");
		delItemEnum.setBounds(60, 30, 50, 10);
		// Starts disabled; updateStateButton enables it once a row is selected.
		delItemEnum.setEnabled(false);
		delItemEnum.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onDelItemClick();
			}
		});
		bottomPanel.add(delItemEnum);
				
		enumTable = new JTable(dataModel);
		enumTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		enumTable.setTableHeader(null);
		enumTable.setShowGrid(false);
		enumTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				onSelectionChange();
			}
		});
		JScrollPane scrollPane = new JScrollPane(enumTable);
		scrollPane.setBounds(5, 50, 340, 80);	
		
		bottomPanel.add(scrollPane);
		
		bottomPanel.setSize(350, 135);
	}
	
	private void onAddItemClick() {
		// The default text takes the 1-based number of the new row; with 2 rows present the
		// argument is 3.
		dataModel.addRow(Common.getStr("PersonalParamEditTab.Parameter", dataModel.getRowCount() + 1));
		fireEvents();
	}
	
	private void onDelItemClick() {
		// The open edit is committed before the selected row is removed; the button is enabled
		// only while a row is selected.
		if (enumTable.getCellEditor() != null) {
			enumTable.getCellEditor().stopCellEditing();
		}
		dataModel.delRow(enumTable.getSelectedRow());
		fireEvents();
	}
		
	private void onSelectionChange() {
		updateStateButton();
	}
	
	/**
	 * Add stays enabled in both branches; only delete follows the selection.
	 */
	private void updateStateButton() {
		if (enumTable.getSelectedRow() == -1) {
			addItemEnum.setEnabled(true);
			delItemEnum.setEnabled(false);
		} else {
			addItemEnum.setEnabled(true);
			delItemEnum.setEnabled(true);
		}
	}
	
	/**
	 * Listeners receive a null event, so they must not read it.
	 */
	private void fireEvents() {
		for (ActionListener l : actionlisteners) {
			l.actionPerformed(null);
		}		
	}
	
	/* События изменения параметров */
	
	public void addActionListener(ActionListener l) {
		actionlisteners.add(l);
	}
	
	public void removeActionListener(ActionListener l) {
		actionlisteners.remove(l);
	}
}
