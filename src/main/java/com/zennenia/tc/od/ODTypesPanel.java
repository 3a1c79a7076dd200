/*
 * A Swing panel for listing, adding, deleting and editing OD types held by the ODTypesManager
 * singleton. The list model reads the manager's list on every call, so the list shows the
 * manager's current contents. Selecting an entry runs updateControlState, which copies the
 * selected ODType into the editor fields while the shared document listener is detached. Later
 * edits set m_bModified and enable Apply and Discard. Apply writes the fields back into the
 * selected ODType object, and panelToCfg saves to the database and then reloads. Registered change
 * listeners are notified after each add, delete or apply.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ODTypesPanel extends JPanel {

	// Controls
	private JButton m_xAddTypeButton;
	private JButton m_xDelTypeButton;
	
	/**
	 * Holds the ODType objects returned by ODTypesManager; only one can be selected at a time.
	 */
	private JList m_xODTypesList;
	
	private JPanel m_xEditor;
	
	private JLabel m_xNameLabel;
	private JTextField m_xNameField;
	
	private JLabel m_xCodeLabel;
	private JTextField m_xCodeField;
	
	private JLabel m_xPriorityLabel;
	private JComboBox<String> m_xPriorityCombo;
	
	private JLabel m_xCalculationLabel;
	private JComboBox<ODType.ODCalculationType> m_xCalculationCombo;
	
	private JLabel m_xDescLabel;
	private JTextArea m_xDescArea;
	
	/**
	 * One listener instance is shared by the name, code and description documents, so it can be
	 * removed and re-added as a unit around programmatic setText calls, which would otherwise mark
	 * the panel modified.
	 */
	private DocumentListener m_xDocListener;
	private AbstractTextFieldValidator m_xNameFieldValidator;
	
	private JButton m_xApplyButton;
	private JButton m_xCancelButton;
	
	/**
	 * List model for ODTypes list
	 */
	private class ODTypesListModel extends AbstractListModel {

		@Override
		public int getSize() {
			// Queries the manager on each call rather than caching, so added or removed types
			// appear once fireGlobalUpdate tells the list to repaint.
			return ODTypesManager.get().getODTypes().size();
		}

		@Override
		public Object getElementAt(int id) {
			return ODTypesManager.get().getODTypes().get(id);
		}
		
		/**
		 * Fire full list content changed
		 */
		public void fireGlobalUpdate() {
			fireContentsChanged(this, 0, getSize() - 1);
		}
		
	}
	
	/**
	 * If panels data modified
	 */
	private boolean m_bModified = false;
	
	/**
	 * Index of the ODType currently shown in the editor
	 */
	private int m_iCurrentODType = -1;
	
	/// List of ui listeners
	private Vector<ChangeListener> listeners = new Vector<ChangeListener>();
	
	public ODTypesPanel() {
		initComponents();
	}
		
	/**
	 * This function will be called if options was changed
	 * by from fields
	 */
	private void fireSettingsChanged() {		
		// Called from document and combo events. Apply is enabled only while the name validator
		// passes, so an empty name leaves Apply disabled while Discard is enabled.
		m_bModified = true;
		m_xApplyButton.setEnabled(m_xNameFieldValidator.validate());
		m_xCancelButton.setEnabled(m_bModified);	
		
		m_xApplyButton.setVisible(m_bModified);
		m_xCancelButton.setVisible(m_bModified);
	}
	
	/**
	 * Create panel components
	 */
	private void initComponents() {
		// With no layout manager, every component is placed by the absolute setBounds values
		// below; the panel is sized at 610x470.
		setLayout(null);
		
		m_xDocListener = new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent arg0) {
				fireSettingsChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				fireSettingsChanged();
			}
			
			// Attribute-only changes do not count as user edits.
			@Override
			public void changedUpdate(DocumentEvent arg0) {
			}
		};
		
		// Add ODType button
		m_xAddTypeButton = new JButton();
		m_xAddTypeButton.setBounds(10, 10, 40, 40);
		m_xAddTypeButton.setIcon(Common.createImageIcon("icon-common-add-doc.gif"));
		m_xAddTypeButton.setToolTipText(Common.getStr("ODtypesPanel.addType"));
		m_xAddTypeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onAddTypeButtonClick();
			}
		});
		add(m_xAddTypeButton);
		
		// Del ODType button
		m_xDelTypeButton = new JButton();
		m_xDelTypeButton.setBounds(60, 10, 40, 40);
		m_xDelTypeButton.setIcon(Common.createImageIcon("icon-common-del-doc.gif"));
		m_xDelTypeButton.setToolTipText(Common.getStr("ODtypesPanel.delType"));
		m_xDelTypeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onDelTypeButtonClick();
			}
		});
		add(m_xDelTypeButton);
		
		// ODType list
		m_xODTypesList = new JList(new ODTypesListModel());
		m_xODTypesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_xODTypesList.addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events during mouse drags, so the handler runs once per final
				// selection.
				if (e.getValueIsAdjusting())
					return;
				onODTypesListSelectionChanged();
			}
		});
		
		JScrollPane scrollpane = new JScrollPane(m_xODTypesList);
		scrollpane.setBounds(10, 60, 200, 405);
		add(scrollpane);
		
		// ODType editor
		m_xEditor = new JPanel();
		m_xEditor.setBorder(new CompoundBorder(
		        new EmptyBorder(0, 0, 10, 0), 
		        new TitledBorder(new EtchedBorder(), Common.getStr("ODTypesPanel.EditOdType.Title"))));
		m_xEditor.setBounds(215, 60, 375, 225);
		m_xEditor.setLayout(null);
		add(m_xEditor);
		
		// Name
		m_xNameFieldValidator = new AbstractTextFieldValidator() {
			
			@Override
			public boolean validate(String value) {
				// Only the empty string is rejected; a name of spaces passes.
				if (value.equals(""))
					return false;
				return true;
			}
		};
		m_xNameLabel = new JLabel();
		m_xNameLabel.setText(Common.getStr("ODTypesPanel.nameLabel"));
		m_xNameLabel.setBounds(10, 20, 110, 20);
		m_xEditor.add(m_xNameLabel);
		
		// 200 matches the upper name length checked in onAddTypeButtonClick.
		m_xNameField = new RestrictedField(200);
		m_xNameFieldValidator.bindTo(m_xNameField);
		m_xNameField.getDocument().addDocumentListener(m_xDocListener);
		m_xNameField.setBounds(120, 20, 245, 20);
		m_xEditor.add(m_xNameField);
		
		// Code
		m_xCodeLabel = new JLabel();
		m_xCodeLabel.setText(Common.getStr("ODTypesPanel.codeLabel"));
		m_xCodeLabel.setBounds(10, 45, 110, 20);
		m_xEditor.add(m_xCodeLabel);
		
		m_xCodeField = new RestrictedField(32);
		m_xCodeField.getDocument().addDocumentListener(m_xDocListener);
		m_xCodeField.setBounds(120, 45, 245, 20);
		m_xEditor.add(m_xCodeField);
		
		// Priority
		m_xPriorityLabel = new JLabel(Common.getStr("ODTypesPanel.priorityLabel"));
		m_xPriorityLabel.setBounds(10, 70, 110, 20);
		m_xEditor.add(m_xPriorityLabel);
		
		m_xPriorityCombo = new JComboBox<String>();
		m_xPriorityCombo.setBounds(120, 70, 245, 20);
		m_xEditor.add(m_xPriorityCombo);
		
		// Priorities 1 to 10 are stored at combo index priority-1, e.g. priority 3 sits at index
		// 2; the load and apply code rely on this offset.
		m_xPriorityCombo.addItem("1 (" + Common.getStr("ODTypesPanel.priorityHighest") + ")");
		for (int i = 2; i<11; i++) {
			m_xPriorityCombo.addItem(Integer.toString(i));
		}
		m_xPriorityCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				fireSettingsChanged();
			}
		});
				
		// Calculation type
		m_xCalculationLabel = new JLabel(Common.getStr("ODTypesPanel.calculationLabel"));
		m_xCalculationLabel.setBounds(10, 95, 110, 20);
		m_xEditor.add(m_xCalculationLabel);
		
		m_xCalculationCombo = new JComboBox<ODType.ODCalculationType>();
		m_xCalculationCombo.setBounds(120, 95, 245, 20);
		m_xEditor.add(m_xCalculationCombo);
		
		// Items are the enum constants themselves, so updateControlState can select by the
		// ODType's calculation type directly.
		for (ODType.ODCalculationType odCalcType : ODType.ODCalculationType.values())
		{
			m_xCalculationCombo.addItem(odCalcType);
		}
		m_xCalculationCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireSettingsChanged();
			}
		});
		
		// Description
		m_xDescLabel = new JLabel();
		m_xDescLabel.setText(Common.getStr("ODTypesPanel.descLabel"));
		m_xDescLabel.setBounds(10, 120, 110, 20);
		m_xEditor.add(m_xDescLabel);
		
		m_xDescArea = new JTextArea();
		m_xDescArea.getDocument().addDocumentListener(m_xDocListener);
		
		JScrollPane descsp = new JScrollPane(m_xDescArea);
		descsp.setBounds(120, 120, 245, 80);
		m_xEditor.add(descsp);
		
		// Apply button
		m_xApplyButton = new JButton(Common.getStr("Common.apply"));
		m_xApplyButton.setIcon(Common.createImageIcon("icon-common-ok.gif"));
		m_xApplyButton.setBounds(280, 305, 150, 30);
		m_xApplyButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onApplyButtonClick();
			}
		});
		add(m_xApplyButton);

		// Cancel button
		m_xCancelButton = new JButton(Common.getStr("Common.discard"));
		m_xCancelButton.setIcon(Common.createImageIcon("icon-common-cancel.gif"));
		m_xCancelButton.setBounds(440, 305, 150, 30);
		m_xCancelButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancelButtonClick();
			}
		});
		add(m_xCancelButton);
		
		setSize(610, 470);
		
		// Nothing is selected yet, so this hides the editor and the Apply and Discard buttons and
		// disables delete.
		updateControlState();
	}

	/**
	 * Refresh self controls state.
	 * Selects the given item first if it is not null.
	 */
	public void refresh(Object selectedItem) {		
		// Selecting before the model update fires the list selection listener, which loads the
		// editor for the given item.
		if (selectedItem != null)
			m_xODTypesList.setSelectedValue(selectedItem, true);
		((ODTypesListModel)m_xODTypesList.getModel()).fireGlobalUpdate();
		updateControlState();
	}
	
	/**
	 * Save ODTypes to db
	 */
	public void panelToCfg() {
		// Save to db and reload
		ODTypesManager.get().saveToDb();
		ODTypesManager.get().reload();
	}
	
	/**
	 * Add new ODType via dialog
	 */
	private void onAddTypeButtonClick() {
		if (m_bModified)
			if (!Common.askConfirm(this, Common.getStr("ODTypesPanel.DataChanged")))
				return;		
		
		// A null result means the input dialog was cancelled.
		String sNameType = Common.askForString(this, 
				Common.getStr("ODTypesPanel.newType.Title"));
		if (sNameType == null)
			return;
		
		// Check if name exists
		if (ODTypesManager.get().containsName(sNameType))
		{
			Common.info(this, Common.getStr("ODTypesPanel.errorName.nameExists"));
			return;
		}
		
		if (sNameType.length()<1 || sNameType.length()>200) {
			Common.info(this, Common.getStr("ODTypesPanel.errorName.badName"));
			return;
		}
		
		
		// Add new ODType
		ODType newType = ODTypesManager.get().addODType(sNameType);
		// If the manager returns null, selection is left alone, but listeners are still notified.
		if (newType != null) {
			// Cleared before refresh so the selection change it causes does not ask again about
			// unsaved data.
			m_bModified = false;
			refresh(newType);
			onODTypesListSelectionChanged();
		}
		
		fireEvents();
		updateControlState();		
	}
	
	/**
	 * Delete selected ODType by dialog
	 */
	private void onDelTypeButtonClick() {
		ODType delType = (ODType)m_xODTypesList.getSelectedValue();
		if (delType == null)
			return;
		
		DialogDeleteTypeOD d = new DialogDeleteTypeOD(MainWindow.get(), 
				Common.getStr("ODTypesPanel.DeltingType"), delType);
		// false means the dialog was closed without confirming.
		if (!d.execute())
			return;
		
		if (d.getAction() == DialogDeleteTypeOD.EnumAction.DO_NOTHING)
			return;
		
		// REPLACE_ON hands the dialog's replacement type to the manager; DELETE removes the type
		// directly.
		if (d.getAction() == DialogDeleteTypeOD.EnumAction.REPLACE_ON)
			ODTypesManager.get().replaceODType(delType, 
					d.getReplacmentType());
		else if (d.getAction() == DialogDeleteTypeOD.EnumAction.DELETE)
			ODTypesManager.get().removeODType(delType);
			
		m_bModified = false;
		// With the selection cleared, the following calls hide the editor and disable delete.
		m_xODTypesList.clearSelection();
		refresh(null);
		onODTypesListSelectionChanged();
		
		fireEvents();
		updateControlState();
	}
	
	/**
	 * Update some data on list change
	 */
	private void onODTypesListSelectionChanged() {
		if (m_bModified) {
			// Re-selecting the same row while modified is ignored. This also stops the revert
			// below from prompting again: setSelectedIndex re-enters this handler with the current
			// index and returns here.
			if (m_iCurrentODType == m_xODTypesList.getSelectedIndex())
				return;
			if (!Common.askConfirm(this, Common.getStr("ODTypesPanel.DataChanged"))) {
				// Declining restores the row whose edits are pending, e.g. editing row 2 and
				// clicking row 5 then refusing returns to row 2.
				m_xODTypesList.setSelectedIndex(m_iCurrentODType);
				return;
			}
		}
		updateControlState();
	}
	
	/**
	 * Apply changes
	 */
	private void onApplyButtonClick() {
		// The document listener is taken off while the fields are written into the selected ODType
		// and the panel is refreshed from it.
		m_xNameField.getDocument().removeDocumentListener(m_xDocListener);
		m_xCodeField.getDocument().removeDocumentListener(m_xDocListener);
		m_xDescArea.getDocument().removeDocumentListener(m_xDocListener);
		
		((ODType)m_xODTypesList.getSelectedValue()).setName(m_xNameField.getText());
		((ODType)m_xODTypesList.getSelectedValue()).setCode(m_xCodeField.getText());
		((ODType)m_xODTypesList.getSelectedValue()).setPriority(m_xPriorityCombo.getSelectedIndex()+1);
		((ODType)m_xODTypesList.getSelectedValue()).setDesc(m_xDescArea.getText());
		((ODType)m_xODTypesList.getSelectedValue()).setCalculationType((ODType.ODCalculationType) m_xCalculationCombo.getSelectedItem());
		
		refresh(null);
		
		m_xNameField.getDocument().addDocumentListener(m_xDocListener);
		m_xCodeField.getDocument().addDocumentListener(m_xDocListener);
		m_xDescArea.getDocument().addDocumentListener(m_xDocListener);
		
		// Cleared after refresh so the editor ends up unmodified with Apply and Discard disabled.
		m_bModified = false;
		fireEvents();
		updateControlState();
	}
	
	/**
	 * Cancel user`s changes
	 */
	private void onCancelButtonClick() {
		// Discards edits by reloading the fields from the still unchanged selected ODType; nothing
		// is written to it.
		updateControlState();
	}
	
	/**
	 * Update some controls state (enabled, visible, text, etc.)
	 */
	private void updateControlState() {
		boolean typeSelected = m_xODTypesList.getSelectedValue() != null;
		
		m_xNameField.getDocument().removeDocumentListener(m_xDocListener);
		m_xCodeField.getDocument().removeDocumentListener(m_xDocListener);
		m_xDescArea.getDocument().removeDocumentListener(m_xDocListener);
		
		if (typeSelected)
		{
			m_xNameField.setText(((ODType)m_xODTypesList.getSelectedValue()).getName());
			m_xCodeField.setText(((ODType)m_xODTypesList.getSelectedValue()).getCode());
			// These combo setters can fire the combos' action listeners, which are not detached
			// and set m_bModified, so the flag is reset after them.
			m_xPriorityCombo.setSelectedIndex(((ODType)m_xODTypesList.getSelectedValue()).getPriority()-1);
			m_xDescArea.setText(((ODType)m_xODTypesList.getSelectedValue()).getDesc());
			m_xCalculationCombo.setSelectedItem(((ODType)m_xODTypesList.getSelectedValue()).getCalculationType());
			// Remembers which row the editor reflects, for reverting a refused selection change.
			m_iCurrentODType = m_xODTypesList.getSelectedIndex();
			m_bModified = false;
		}
		
		m_xDelTypeButton.setEnabled(typeSelected);
		// Without a selection the editor and both action buttons are hidden; with one they are
		// visible but enabled only while m_bModified is true, which after a load is false.
		m_xEditor.setVisible(typeSelected);
		m_xApplyButton.setVisible(typeSelected);
		m_xCancelButton.setVisible(typeSelected);		
		
		m_xApplyButton.setEnabled(m_bModified);
		m_xCancelButton.setEnabled(m_bModified);		
		
		m_xNameField.getDocument().addDocumentListener(m_xDocListener);
		m_xCodeField.getDocument().addDocumentListener(m_xDocListener);
		m_xDescArea.getDocument().addDocumentListener(m_xDocListener);
	}
	
	
	/**
	 * Notify all change listeners
	 */
	private void fireEvents() {
		// Each listener receives a null event, so listeners cannot read the source from it.
		for (ChangeListener l : listeners)
			l.stateChanged(null);
	}

	/**
	 * Add a change listener
	 * 
	 * @param l listener
	 */
	public void addChangeListener(ChangeListener l) {
		// The same listener can be added more than once and is then notified once per
		// registration; removeChangeListener drops only the first match.
		listeners.add(l);
	}
	
	/**
	 * Remove a change listener
	 * 
	 * @param l listener
	 */
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
}
