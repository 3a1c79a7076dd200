/*
 * Edits the ordered list of side parameter types for one TableId. The list sits on the left with
 * add, delete and move buttons above it, and a field editor with apply and discard buttons sits
 * beside it. All rows live in a SideParamTypesManager that the list model reads directly, so each
 * list change is followed by fireContentsChanged. Field edits keep isModified set until they are
 * applied or discarded, or the row changes; moving to another row first asks whether to keep them.
 * Nothing reaches the database until panelToCfg calls saveToSql.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.sideparam.SideParamType.TableId;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SideParamTypesEditor extends JPanel {
	/**
	 * Receives a call with a null event for each change the owner should count as a modification.
	 */
	private final ChangeListener changeListener;
	/**
	 * Receives this editor's tableId on each change, and from onDiscardButtonClick when the
	 * discarded edit was the table's only change.
	 */
	private final SideParamTypeChangeListener sideParamTypeChangeListener;
	private final TableId tableId;
	private final SideParamTypesManager manager;
	
	private final ToolButton addButton;
	private final ToolButton deleteButton;
	private final ToolButton upButton;
	private final ToolButton downButton;
	private final Model model;
	private final JList<SideParamType> list;
	private final SideParamTypeEditor editor;
	private final JButton applyButton;
	private final JButton discardButton;
	
	/**
	 * True while the field editor holds changes not yet applied to the selected row.
	 */
	private boolean isModified;
	// Set by an add, a delete or an applied edit, which a later discard does not take back; a save
	// clears it.
	private boolean isTableChanged;
	
	/**
	 * List model over the manager's live list; it stores no rows of its own.
	 */
	private class Model extends AbstractListModel<SideParamType> {

		public int getSize() {
			return manager.getSideParams().size();
		}

		public SideParamType getElementAt(int id) {
			return manager.getSideParams().get(id);
		}

		/**
		 * Delegates to interchangeParam, which removes the row at id1 and reinserts it at id2; for
		 * neighbouring rows that is a swap.
		 */
		public void interchange(int id1, int id2) {
			manager.interchangeParam(id1, id2);
		}

		public void fireContentsChanged() {
			// Reports the whole range as changed; for an empty list the range is 0 to -1.
			fireContentsChanged(this, 0, getSize() - 1);
		}
	}
	
	public interface SideParamTypeChangeListener {
		public void onSideParamTypeChange(TableId id);
		public void onSideParamTypeDiscardChanges(TableId id);
	}
	
	public SideParamTypesEditor(ChangeListener changeListener, SideParamTypeChangeListener sideParamTypeChangeListener, TableId tableId) {
		this.changeListener = changeListener;
		this.sideParamTypeChangeListener = sideParamTypeChangeListener;
		this.tableId = tableId;
		// The manager reloads its rows from the database as it is constructed.
		manager = new SideParamTypesManager(tableId);

		addButton = new ToolButton("add-item");
		addButton.setToolTipText(Common.getStr("SideParamTypesEditor.AddButton"));
		addButton.setPreferredSize(new Dimension(40, 40));
		addButton.addActionListener(e -> onAddButtonClick());
		addButton.setFocusPainted(false);

		deleteButton = new ToolButton("del-item");
		deleteButton.setToolTipText(Common.getStr("SideParamTypesEditor.DelButton"));
		deleteButton.setPreferredSize(new Dimension(40, 40));
		deleteButton.addActionListener(e -> onDeleteButtonCLick());
		deleteButton.setFocusPainted(false);

		upButton = new ToolButton("up");
		upButton.setToolTipText(Common.getStr("SideParamTypesEditor.UpButton"));
		upButton.setPreferredSize(new Dimension(40, 40));
		upButton.addActionListener(e -> onUpButtonClick());
		upButton.setFocusPainted(false);

		downButton = new ToolButton("down");
		downButton.setToolTipText(Common.getStr("SideParamTypesEditor.DownButton"));
		downButton.setPreferredSize(new Dimension(40, 40));
		downButton.addActionListener(e -> onDownButtonClick());
		downButton.setFocusPainted(false);
		
		// edit fields
		editor = new SideParamTypeEditor(e -> {
			isModified = true;
			updateEditorButtonsState();
			sideParamTypeChangeListener.onSideParamTypeChange(this.tableId);
		});
		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.addActionListener(e -> onApplyButtonClick());
		discardButton = new JButton(Common.getStr("Common.discard"));
		discardButton.addActionListener(e -> onDiscardButtonClick());
		
		// Side param list
		model = new Model();
		list = new JList<>(model);
		
		// Only setSelectionInterval is overridden, so calls to clearSelection never reach this
		// save prompt.
		list.setSelectionModel(new DefaultListSelectionModel() {
			@Override
			public void setSelectionInterval(int index0, int index1) {
				if (index0 != index1) return; // Disable selection of multiple params
				if (index0 == list.getSelectedIndex()) return; // Same selected index
				if (index1 == list.getSelectedIndex()) return; // Same selected index
				
				// Clears the adjusting flag so the selection event fired below is not skipped by
				// the listener, which ignores adjusting events.
				setValueIsAdjusting(false);
				if (isModified) {
					if (Common.askConfirm(SideParamTypesEditor.this, Common.getStr("Common.askToSaveModifications.Text"))) {
						// doClick runs onApplyButtonClick synchronously, so isModified can be
						// tested right after it returns.
						applyButton.doClick();
						if (isModified) return; // Apply failed validation, keep the current row
					}
					else discardButton.doClick();
				}
				super.setSelectionInterval(index0, index1);
			}
		});
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(e -> {
			if(e.getValueIsAdjusting()) return;
			// A newly selected row starts unmodified, and the buttons and fields are then
			// refreshed for it.
			isModified = false;
			updateListButtonsState();
			updateEditorState();
			updateEditorButtonsState();
		});
		
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(200, 300));
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setPreferredSize(new Dimension(400, 300));
		panel.add(editor, new GridBagConstraints(0, 0, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(applyButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		panel.add(discardButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		// Filler panels with weight 1 take up the spare space, which keeps the editor and its
		// buttons at the top left.
		panel.add(new JPanel(), new GridBagConstraints(0, 2, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		this.setLayout(new GridBagLayout());
		add(addButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));		
		add(deleteButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		add(upButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		add(downButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		add(new JPanel(), new GridBagConstraints(4, 0, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(scroll, new GridBagConstraints(0, 1, 5, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(panel, new GridBagConstraints(5, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
		add(new JPanel(), new GridBagConstraints(6, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(new JPanel(), new GridBagConstraints(0, 2, 7, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	public boolean validateTab() {
		return true;
	}

	public void cfgToPanel() {
		// Reloading from the database drops unsaved list changes and pending deletions. Clearing
		// the selection then hides the editor without a save prompt.
		manager.reload();
		list.clearSelection();
		model.fireContentsChanged();
		isModified = false;
		updateListButtonsState();
		updateEditorButtonsState();
		updateEditorState();
	}

	public void panelToCfg() {
		// Stores the current order, the rows and the deletions in one call.
		manager.saveToSql();
		// Stored and reported with this save, so a later discard may drop the table again.
		isTableChanged = false;
	}
	
	private void updateListButtonsState() {
		addButton.setEnabled(true);
		if (list.isSelectionEmpty()) {
			deleteButton.setEnabled(false);
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		} else {
			int i = list.getSelectedIndex();
			deleteButton.setEnabled(true);
			// Example: with 3 rows and row 2 selected, up is enabled and down is disabled, since 2
			// is not below 3 - 1.
			upButton.setEnabled(i > 0);
			downButton.setEnabled(i < model.getSize() - 1);
		}
	}
	
	private void updateEditorState() {
		if (list.isSelectionEmpty()) {
			editor.setVisible(false);
		} else {
			editor.setVisible(true);
			// Reloads the fields from the selected row, which is also how discard throws away
			// typed edits.
			editor.set(list.getSelectedValue());
		}
	}
	
	private void updateEditorButtonsState() {
		if (list.isSelectionEmpty()) {
			applyButton.setVisible(false);
			discardButton.setVisible(false);
		} else {
			applyButton.setVisible(true);
			discardButton.setVisible(true);
			applyButton.setEnabled(isModified);
			discardButton.setEnabled(isModified);
		}
	}
	
	private void onAddButtonClick() {
		// A pending field edit must be confirmed away before a new row is added.
		if (isModified)
			if (!Common.askConfirm(this, Common.getStr("SideParamTypesEditor.AskConfirm.EditorModified")))
				return;
		
		// The name prompt needs an enclosing JDialog; outside one, the click does nothing.
		JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
		if (parent == null) return;
		String name = Common.askForString(parent, Common.getStr("SideParamTypesEditor.AskForString.ParamName"));
		if (name == null) return;
		// A null name means the prompt was cancelled; otherwise the name must be 1 to 200
		// characters long.
		if (name.isEmpty() || name.length() > 200) {
			Common.info(parent, Common.getStr("SideParamTypesEditor.Info.InvalidParamName"));
			return;
		}
		SideParamType type = manager.addParam(name);
		// Null when the manager's row limit has been reached.
		if (type == null) {
			Common.info(parent, Common.getStr("SideParamTypesEditor.Info.FailedToAddParam"));
			return;
		}
		// The new row is found through the model, which already reads the updated list;
		// setSelectedValue also scrolls the list to it.
		list.setSelectedValue(type, true);
		model.fireContentsChanged();
		changeListener.stateChanged(null);
		isTableChanged = true;
		sideParamTypeChangeListener.onSideParamTypeChange(tableId);
	}

	private void onDeleteButtonCLick() {
		if (!Common.askConfirm(this, Common.getStr("SideParamTypesEditor.AskConfirm.Delete"))) return;
		
		SideParamType type = list.getSelectedValue();
		if (type == null) return;
		// The row moves to the manager's delete list, so saveToSql removes it from the database.
		manager.delParam(type);
		list.clearSelection();
		model.fireContentsChanged();
		changeListener.stateChanged(null);
		isTableChanged = true;
		sideParamTypeChangeListener.onSideParamTypeChange(tableId);
	}

	private void onUpButtonClick() {
		int i = list.getSelectedIndex();
		// Example: for rows A, B, C with C selected at index 2, interchange(2, 1) gives A, C, B,
		// and the selection follows the row to index 1.
		if (i < 1) return;
		model.interchange(i, i - 1);
		model.fireContentsChanged();
		list.setSelectedIndex(i - 1);
		changeListener.stateChanged(null);
	}

	private void onDownButtonClick() {
		int i = list.getSelectedIndex();
		// The last row cannot move down. With 3 rows, i = 2 exceeds 3 - 2 = 1, so the method
		// returns.
		if ((i < 0) || (i > model.getSize() - 2)) return;
		model.interchange(i, i + 1);
		model.fireContentsChanged();
		list.setSelectedIndex(i + 1);
		changeListener.stateChanged(null);
	}
	
	public void onApplyButtonClick() {
		// On a validation failure isModified stays true, which the selection model checks in order
		// to keep the current row.
		if (!editor.validatePanel()) return;
		
		editor.panelToCfg();
		this.isModified = false;
		// Marks the table as changed, so a later discard no longer removes it from the owner's
		// set.
		this.isTableChanged = true;
		this.updateEditorButtonsState();
		// Refreshes the list so it redraws the row with its applied values.
		model.fireContentsChanged();
		changeListener.stateChanged(null);
	}
	
	public void onDiscardButtonClick() {
		this.isModified = false;
		// Reloads the fields from the selected row, overwriting the typed changes.
		this.updateEditorState();
		this.updateEditorButtonsState();
		// The owner drops this table from its changed set only if the discarded edit was its only
		// change.
		if (!isTableChanged) sideParamTypeChangeListener.onSideParamTypeDiscardChanges(tableId);
	}
	
	public boolean isModified() {
		return this.isModified;
	}
}
