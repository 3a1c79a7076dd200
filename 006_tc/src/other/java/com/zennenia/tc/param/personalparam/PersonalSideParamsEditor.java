/*
 * Edits one SideParam in a tab that places every component at fixed coordinates. setParam chooses
 * the parameter and shows or hides the form. cfgToPanel copies the parameter's name, type and
 * read-only flag into the fields, and panelToCfg writes them back. While the type combo shows
 * ENUM, a lower panel with a one-column editable table and +/- buttons is built over the shared
 * EnumTableModel, and the tab is resized to fit it. Edits to the name, type, read-only flag or
 * value rows call every registered ActionListener with a null event, and validateTab checks the
 * name and, for ENUM, the value list before saving.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ParamEditTab;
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

public class PersonalSideParamsEditor extends ParamEditTab
{
	private JPanel topPanel;
	private JTextField paramNameField;
	private JComboBox<SideParam.Type> paramTypeCombo;
	private JCheckBox paramReadonlyCheck;
	
	private JPanel bottomPanel;
	private JButton addItemEnum,delItemEnum;
	
	private JTable enumTable;
	/**
	 * Listeners told about user edits by fireEvents; each one receives a null ActionEvent, so it
	 * must not read the event.
	 */
	private Vector<ActionListener> actionlisteners;

	private AbstractTextFieldValidator paramNameValidator;
	/**
	 * Parameter being edited; while null, cfgToPanel and panelToCfg return at once and validateTab
	 * reports invalid.
	 */
	private SideParam currentParam;
	/**
	 * Created once and given to every enumTable that buildBottomPanel creates, so the values
	 * survive when the lower panel is removed and rebuilt on type changes.
	 */
	private EnumTableModel dataModel=new EnumTableModel();

	/**
	 * Kept in a field so cfgToPanel can detach it while it sets the combo from code.
	 */
	private ItemListener paramTypeListener;

	/**
	 * Holds the enum values, one per row in a single column.
	 */
	private class EnumTableModel extends AbstractTableModel
	{
		private ArrayList<String> enumItems;

		public EnumTableModel()
		{
			enumItems = new ArrayList<String>();
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			if (row >= 0 && row < enumItems.size())return enumItems.get(row);
			return null;
		}

		@Override
		public int getColumnCount()
		{
			return 1;
		}

		@Override
		public int getRowCount()
		{
			if (enumItems == null)return 0;
			return enumItems.size();
		}

		@Override
		public void setValueAt(Object aValue, int row, int column)
		{
			if (row >= 0 && row < enumItems.size())
			{
				// Skips null and unchanged values, so an editor committed without changes fires no
				// row update and no change event.
				if (aValue != null && !aValue.equals(enumItems.get(row)))
				{
					enumItems.set(row, (String) aValue);
					fireTableRowsUpdated(row, row);

					// Calls the outer fireEvents, so cell edits count as changes just like edits
					// to the other fields.
					fireEvents();
				}
			}
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return true;
		}

		public void addRow(String str)
		{
			// Appends at the end and reports the insert at the last index; for example, with 3
			// items the new row is index 3.
			enumItems.add(str);
			int i=enumItems.size()-1;
			fireTableRowsInserted(i, i);
		}

		public void delRow(int i)
		{
			// i must be an existing row; ArrayList.remove throws for anything else, including -1.
			enumItems.remove(i);
			fireTableRowsDeleted(i, i);
		}

		public void setParams(ArrayList<String> xStr)
		{
			// Copies the items into this model's own list, so table edits leave the parameter's
			// list alone until panelToCfg.
			enumItems.clear();
			for (String str:xStr)
			{
				enumItems.add(str);
			}
			fireTableDataChanged();
		}

		public ArrayList<String> getParams()
		{
			// Returns the live list; panelToCfg hands it to SideParam.setParams, which copies its
			// items.
			return enumItems;
		}
	}

	public PersonalSideParamsEditor()
	{
		super();
		// With no layout manager, each component is placed by setBounds, and setParam, cfgToPanel
		// and onParamTypeChanged set the tab's size themselves.
		setLayout(null);
		actionlisteners = new Vector<ActionListener>();

		this.topPanel= new JPanel();
		this.topPanel.setLayout(null);
		this.topPanel.setBounds(5, 15, 350, 85);
		// Hidden until setParam receives a non-null parameter.
		this.topPanel.setVisible(false);
		add(this.topPanel);

		paramNameValidator = new AbstractTextFieldValidator()
		{
			@Override
			public boolean validate(String value)
			{
				// Accepts names 1 to 199 characters long.
				return value.length() > 0 && value.length() < 200;
			}
		};

		JLabel paramNameLabel = new JLabel(Common.getStr("PersonalParamEditTab.ParamName"));
		paramNameLabel.setBounds(5, 10, 145, 20);
		topPanel.add(paramNameLabel);
		paramNameField = new JTextField();
		paramNameValidator.bindTo(paramNameField);
		paramNameField.setBounds(150, 10, 190, 20);
		// Insert and remove fire on every keystroke; changedUpdate reports attribute changes, not
		// text, so it is left empty.
		paramNameField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				fireEvents();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				fireEvents();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{

			}
		});
		this.topPanel.add(paramNameField);

		JLabel paramTypeLabel = new JLabel(Common.getStr("PersonalParamEditTab.ParamType"));
		paramTypeLabel.setBounds(5, 35, 145, 20);
		this.topPanel.add(paramTypeLabel);
		paramTypeCombo = new JComboBox<SideParam.Type>();
		paramTypeListener = new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				onParamTypeChanged();
			}
		};
		// Attached before the items are added, so adding the first item, which the combo selects,
		// already runs onParamTypeChanged while the listener list is still empty. JComboBox calls
		// the listener for both the deselected and the selected item, so one user change runs
		// onParamTypeChanged twice.
		paramTypeCombo.addItemListener(paramTypeListener);
		paramTypeCombo.setBounds(150, 35, 190, 20);
		
		for (SideParam.Type type : SideParam.Type.values())
		{
			paramTypeCombo.addItem(type);
		}
		
		this.topPanel.add(paramTypeCombo);

		JLabel readonlyLabel = new JLabel(Common.getStr("PersonalParamEditTab.ParamReadOnly"));
		readonlyLabel.setBounds(5, 60, 145, 20);
		this.topPanel.add(readonlyLabel);
		paramReadonlyCheck = new JCheckBox();
		paramReadonlyCheck.setBounds(150, 60, 190, 20);
		paramReadonlyCheck.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				fireEvents();
			}
		});
		this.topPanel.add(paramReadonlyCheck);

		// There is no value-list panel until an ENUM parameter or type is chosen.
		this.bottomPanel = null;
	}

	public void setParam(SideParam param)
	{
		this.currentParam= param;
		if(this.currentParam==null)
		{
			this.topPanel.setVisible(false);
			if(this.bottomPanel!=null)
				this.remove(this.bottomPanel);
			this.bottomPanel=null;
			return;
		}

		// The value list is rebuilt only for an ENUM parameter with a non-null list; otherwise the
		// model is emptied so values from an earlier ENUM parameter don't remain.
		if (this.currentParam.getParams()!=null && this.currentParam.getType()==SideParam.Type.ENUM)
		{
			dataModel.setParams(this.currentParam.getParams());
			if(this.bottomPanel!=null)
				this.remove(this.bottomPanel);
			buildBottomPanel();
			if(this.bottomPanel!=null)
			{
				this.bottomPanel.setLocation(5,110);
				add(bottomPanel);
				// The panel is 135 high and placed at y=110, so 135 + 125 = 260 leaves a margin
				// below its bottom edge at 245.
				this.setSize(360,bottomPanel.getHeight()+125);
			}
			else
			{
				this.setSize(360,120);
			}
		}
		else
		{
			dataModel.setParams(new ArrayList<String>());
		}
		this.topPanel.setVisible(true);
		// Refreshes the tab so that added or removed panels show.
		this.updateUI();
	}

	@Override
	public boolean validateTab()
	{
		// With no parameter there is nothing to save, so the tab is invalid and no message is
		// shown.
		if(this.currentParam==null)
			return false;

		if (!paramNameValidator.validate())
		{
			Common.info(this,Common.getStr("PersonalParamEditTab.CfgNotValid.InvalidName"));
			return false;
		}
		if((SideParam.Type) paramTypeCombo.getSelectedItem()==SideParam.Type.ENUM)
		{
			// Commits an unfinished cell edit so the text still in the editor is included in the
			// checks below.
			if (enumTable != null && enumTable.getCellEditor() != null)
			{
				enumTable.getCellEditor().stopCellEditing();
			}
			if (this.dataModel.getRowCount() == 0)
			{
				Common.info(this, Common.getStr("PersonalParamEditTab.CfgNotValid.EmptyList"));
				return false;
			}
			for (int i = 0; i < this.dataModel.getRowCount(); i++)
			{
				String s = (String) this.dataModel.getValueAt(i, 0);
				// Values must be non-empty and must not contain ';', because joinParamsToStr ends
				// each value with ';' and the ResultSet constructor splits on ';'.
				if (s.equals("") || s.indexOf(";") != -1)
				{
					Common.info(this, Common.getStr("PersonalParamEditTab.CfgNotValid.EmptyStr"));
					return false;
				}
			}
			// Compares every pair; for example, ["a","b","a"] fails at i=0, j=2.
			for (int i = 0; i < this.dataModel.getRowCount() - 1; i++)
			{
				String s1 = (String) this.dataModel.getValueAt(i, 0);
				for (int j = i + 1; j < this.dataModel.getRowCount(); j++)
				{
					String s2 = (String) this.dataModel.getValueAt(j, 0);
					if (s1.equals(s2))
					{
						Common.info(this, Common.getStr("PersonalParamEditTab.CfgNotValid.Match"));
						return false;
					}
				}
			}
			// Counts each value plus its ';' terminator, as joinParamsToStr writes them; for
			// example, "ab" and "cde" give 3 + 4 = 7. The list is rejected once the total passes
			// 1023 characters.
			int sum = 0;
			for (int i = 0; i < this.dataModel.getRowCount(); i++)
			{
				String s = (String) this.dataModel.getValueAt(i, 0);
				sum += s.length() + 1;
				if (sum > 1023)
				{
					Common.info(this, Common.getStr("PersonalParamEditTab.CfgNotValid.TooLarge"));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void cfgToPanel()
	{
		if(this.currentParam == null)return;
		// Detached so that the selection made from code neither rebuilds the panel nor fires
		// change events.
		paramTypeCombo.removeItemListener(this.paramTypeListener);
		paramTypeCombo.setSelectedItem(this.currentParam.getType());
		paramTypeCombo.addItemListener(this.paramTypeListener);
		
		paramNameField.setText(this.currentParam.getName());
		paramReadonlyCheck.setSelected(this.currentParam.isReadOnly());
		
		// Only adjusts a panel that already exists. For ENUM its values are reloaded; for any
		// other type the panel is removed and the tab shrinks to 120.
		if (this.bottomPanel != null)
		{
			if(this.currentParam.getType()==SideParam.Type.ENUM)
				dataModel.setParams(this.currentParam.getParams());
			else
			{
				this.remove(this.bottomPanel);
				this.bottomPanel=null;
				this.setSize(360,120);
			}
		}
	}

	@Override
	public void panelToCfg()
	{
		if(currentParam==null)return;
		currentParam.setType((SideParam.Type) paramTypeCombo.getSelectedItem());
		currentParam.setName(paramNameField.getText());
		currentParam.setReadOnly(paramReadonlyCheck.isSelected());
		// Values are written back only while the value-list panel exists; otherwise the
		// parameter's list stays as it was.
		if (bottomPanel != null)
			currentParam.setParams(dataModel.getParams());
	}
	
	private void onParamTypeChanged()
	{
		// The new panel gets a new enumTable over the same dataModel, so values entered earlier
		// are kept.
		if (bottomPanel != null)
		{
			remove(bottomPanel);
		}
		if((SideParam.Type) paramTypeCombo.getSelectedItem()==SideParam.Type.ENUM)
		{
			buildBottomPanel();
			bottomPanel.setLocation(5, 110);
			add(bottomPanel);
			this.setSize(360, bottomPanel.getHeight() + 125);
		}
		else
		{
			this.setSize(360, 120);
		}
		updateUI();

		// A type change counts as an edit.
		this.fireEvents();
	}

	private void buildBottomPanel()
	{
		bottomPanel = new JPanel();
		bottomPanel.setLayout(null);
		bottomPanel.setVisible(true);

		//values list label
		JLabel enumListLabel = new JLabel(Common.getStr("PersonalParamEditTab.ValuesList"));
		enumListLabel.setBounds(5,5, 200, 20);
		bottomPanel.add(enumListLabel);

		//add enum button
		addItemEnum = new JButton("+");
		addItemEnum.setBounds(5, 30, 50, 10);
		addItemEnum.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddItemClick();
			}
		});
		bottomPanel.add(addItemEnum);

		//del enum button
		delItemEnum = new JButton("-");
		delItemEnum.setBounds(60, 30, 50, 10);
		// Disabled until a row is selected; updateStateButton switches it.
		delItemEnum.setEnabled(false);
		delItemEnum.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDelItemClick();
			}
		});
		bottomPanel.add(delItemEnum);

		//enum list
		enumTable = new JTable(dataModel);
		enumTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// No header, since the single column holds only values.
		enumTable.setTableHeader(null);
		enumTable.setShowGrid(false);
		enumTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				onSelectionChange();
			}
		});
		JScrollPane scrollPane = new JScrollPane(enumTable);
		scrollPane.setBounds(5,50,340,80);
		bottomPanel.add(scrollPane);
		bottomPanel.setSize(350, 135);
	}

	private void onAddItemClick()
	{
		// The default text comes from the resource keyed with the next row number; for example,
		// with 2 rows it is built from 3.
		dataModel.addRow(Common.getStr("PersonalParamEditTab.Parameter", dataModel.getRowCount() + 1));
		fireEvents();
	}

	private void onDelItemClick()
	{
		// Ends editing first so the editor doesn't write into a row that is removed or has
		// shifted.
		if (enumTable.getCellEditor() != null)
		{
			enumTable.getCellEditor().stopCellEditing();
		}
		// The button is enabled only while a row is selected, so this is an existing row index.
		dataModel.delRow(this.enumTable.getSelectedRow());
		fireEvents();
	}

	private void onSelectionChange()
	{
		updateStateButton();
	}
	
	private void updateStateButton()
	{
		// Add stays enabled; delete follows whether a row is selected.
		if (enumTable.getSelectedRow() == -1)
		{
			addItemEnum.setEnabled(true);
			delItemEnum.setEnabled(false);
		}
		else
		{
			addItemEnum.setEnabled(true);
			delItemEnum.setEnabled(true);
		}
	}

	private void fireEvents()
	{
		for (ActionListener l : actionlisteners)
		{
			// Listeners receive null instead of an ActionEvent.
			l.actionPerformed(null);
		}
	}

	public void addActionListener(ActionListener l)
	{
		actionlisteners.add(l);
	}

	public void removeActionListener(ActionListener l)
	{
		actionlisteners.remove(l);
	}
}
