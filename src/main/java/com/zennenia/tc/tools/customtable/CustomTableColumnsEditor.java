/*
 * A dialog that edits the columns of a CustomTableColumns object. edit copies each column into
 * editedColumns, shows the dialog and returns isColumnsDataModified once setVisible(true) returns.
 * OK validates the copies and writes them back into the source list. Cancel and closing the window
 * clear the flag. When exactly one row is selected, its fields are shown in the panel, and every
 * field edit goes through setModified straight into currentColumn. isProgramSet blocks that path
 * while the code fills the fields itself.
 */
package com.zennenia.tc.tools.customtable;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataListener;

public class CustomTableColumnsEditor extends TCDialog {
    /**
     * The object passed to edit; its list is replaced only on OK, and only after a change.
     */
    private CustomTableColumns customTableColumns = null;
    /**
     * Variables offered by the "..." button; onVars does nothing while this is null.
     */
    private Vector<CondVar> vars = null;

	/**
	 * Working copies of the columns, so edits reach the source object only through OK.
	 */
	private final Vector<CustomTableColumns.ColumnData> editedColumns = new Vector<>();

	/**
	 * The column loaded into the field panel; edit and onDelete set it to null, and
	 * fromPanelToCurrentColumn skips writing while it is null.
	 */
	private CustomTableColumns.ColumnData currentColumn = null;
	
	private final JPanel columnParamsPanel;

	private final JSlider widthSlider;
	private final JList<CustomTableColumns.ColumnData> columnsList;
	private final JTextField nameField;
	private final JTextField valueField;

	private final JButton okButton, cancelButton;
	private final JButton addButton, deleteButton, upButton, downButton;
	private boolean isCurrentColumnModified = false;
	private boolean isColumnsDataModified = false;
	
    /**
     * While true, setModified returns at once, so filling the fields from code does not count as a
     * user edit.
     */
    private boolean isProgramSet = false;

	/**
	 * Reads editedColumns directly and ignores listeners, so the list is never told of changes;
	 * this is why the code calls updateUI after each change.
	 */
	ListModel<CustomTableColumns.ColumnData> columnListModel = new ListModel<>() {
		@Override
		public int getSize() {
			return editedColumns.size();
		}
		@Override
		public CustomTableColumns.ColumnData getElementAt(int index) {
			if (index >= editedColumns.size()) return null;
			return editedColumns.get(index);
		}
		@Override
		public void addListDataListener(ListDataListener l) {}

		@Override
		public void removeListDataListener(ListDataListener l) {}
	};


	public CustomTableColumnsEditor(JDialog owner) {
		super(owner, Common.getStr("CustomTableColumnsEditor.Title"));

		setSize(635, 610);
		center();

		// Absolute layout: every component below is placed with setBounds.
		setLayout(null);

		addButton = new JButton(Common.createImageIcon("icon-tab-alarm-add.gif"));
		addButton.setToolTipText(Common.getStr("CustomTableColumnsEditor.Buttons.AddTooltip"));
		addButton.setBounds(10, 5, 40, 40);
		add(addButton);
		addButton.addActionListener(e -> onAdd());
		
		deleteButton = new JButton(Common.createImageIcon("icon-tab-alarm-remove.gif"));
		deleteButton.setToolTipText(Common.getStr("CustomTableColumnsEditor.Buttons.DeleteTooltip"));
		deleteButton.setBounds(55, 5, 40, 40);
		add(deleteButton);
		deleteButton.addActionListener(e -> onDelete());
		// Delete, Up and Down start disabled; onSelectionChanged enables them according to the
		// selection.
		deleteButton.setEnabled(false);
		
		upButton = new JButton(Common.createImageIcon("icon-common-up.gif"));
		upButton.setBounds(100, 5, 40, 40);
		add(upButton);
		upButton.addActionListener(e -> onUp());
		upButton.setEnabled(false);

		downButton = new JButton(Common.createImageIcon("icon-common-down.gif"));
		downButton.setBounds(145, 5, 40, 40);
		add(downButton);
		downButton.addActionListener(e -> onDown());
		downButton.setEnabled(false);

		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setBounds(10, 50, 300, 450);
		add(listPanel);

		columnsList = new JList<>(columnListModel);
		JScrollPane scrollPane = new JScrollPane(columnsList);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		listPanel.add(scrollPane, BorderLayout.CENTER);
		// Several rows can be deleted or moved together, but the field panel appears only when
		// exactly one row is selected.
		columnsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		columnsList.getSelectionModel().addListSelectionListener(e -> onSelectionChanged());

        // Shared by both text fields: typing, deleting or pressing Enter all lead to setModified,
        // while attribute-only document changes are ignored.
        ActionListener xAL = e->setModified();
        DocumentListener xDL = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { setModified(); }
            @Override
            public void removeUpdate(DocumentEvent e) { setModified(); }
			@Override
            public void changedUpdate(DocumentEvent e) { }
		};

		columnParamsPanel = new JPanel(null);
		columnParamsPanel.setBounds(330, 50, 280, 120);
		add(columnParamsPanel);
		// Hidden until a single row is selected.
		columnParamsPanel.setVisible(false);

		int y = 0;
		JLabel nameLabel = new JLabel(Common.getStr("CustomTableColumnsEditor.Column.Name"));
		nameLabel.setBounds(0, y, 80, 20);
		columnParamsPanel.add(nameLabel);
		nameField = new TextFieldWithContextMenu();
		nameField.setBounds(80, y, 200, 20);
		columnParamsPanel.add(nameField);
        nameField.addActionListener(xAL);
		nameField.getDocument().addDocumentListener(xDL);

		y += 25;
		JLabel widthLabel = new JLabel(Common.getStr("CustomTableColumnsEditor.Column.Width"));
		widthLabel.setBounds(0, y, 80, 20);
		columnParamsPanel.add(widthLabel);
		// The range is 0 to 100; larger stored widths are clamped when they are shown.
		widthSlider = new JSlider(0, 100);
		widthSlider.setBounds(80, y, 200, 20);
		columnParamsPanel.add(widthSlider);
		widthSlider.addChangeListener(e -> setModified());

		y += 25;
		JLabel valueLabel = new JLabel(Common.getStr("CustomTableColumnsEditor.Column.Value"));
		valueLabel.setBounds(0, y, 80, 20);
		columnParamsPanel.add(valueLabel);
		valueField = new TextFieldWithContextMenu();
		valueField.setBounds(80, y, 170, 20);
		columnParamsPanel.add(valueField);
        valueField.addActionListener(xAL);
        valueField.getDocument().addDocumentListener(xDL);
		JButton valueVarsButton = new JButton("...");
		valueVarsButton.setBounds(250, y, 30, 20);
		columnParamsPanel.add(valueVarsButton);
		valueVarsButton.addActionListener(e -> onVars());

		okButton = new JButton(Common.getStr("Common.ok"));
		okButton.setBounds(395, 530, 100, 30);
		add(okButton);
		// Duplicate names are checked before empty fields. When something changed, the panel is
		// flushed into currentColumn first, and then the source list's contents are replaced by
		// the edited copies in their current order.
		okButton.addActionListener(e -> {
			if (!checkValidColumnsName())
				return;
			if (!checkCorrectFillingColumnsInfo())
				return;
			if (isColumnsDataModified) {
				fromPanelToCurrentColumn();
				customTableColumns.getData().clear();
                for (CustomTableColumns.ColumnData xCD : editedColumns)
                    customTableColumns.getData().add(xCD);
			}
			setVisible(false);
		});
		okButton.setEnabled(false);
		
		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.setBounds(505, 530, 100, 30);
		add(cancelButton);
		cancelButton.addActionListener(e -> {
            // Clearing the flag makes edit return false, so the caller keeps its data.
            isColumnsDataModified = false;
            setVisible(false);
        });

        // Closing the window discards the changes the same way Cancel does.
        addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) { isColumnsDataModified = false; }
		});
	}


	/**
	 * Stops at the first column with an empty name, naming it by its 1-based position after the
	 * numero sign (the third column gives "…№3"), or at the first column with a null or empty
	 * value. An empty list passes.
	 */
	private boolean checkCorrectFillingColumnsInfo() {
		boolean flag = true;
		List<CustomTableColumns.ColumnData> list = editedColumns;
		if (list.isEmpty())
			return true;

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).name.isEmpty()) {
				Common.error(columnsList, Common.getStr("CustomTableColumnsEditor.EmptyName") + "\u2116" + (i + 1));
				return false;
			}
			if (list.get(i).value == null || list.get(i).value.isEmpty()) {
				Common.error(columnsList, Common.getStr("CustomTableColumnsEditor.EmptyValue") + list.get(i).name);
				return false;
			}
		}
		return flag;
	}

	/**
	 * Compares each pair once, since j starts after i, so n columns take n(n-1)/2 comparisons.
	 * Names must match exactly, so "A" and "a" count as different.
	 */
	private boolean checkValidColumnsName() {
		boolean flag = true;
		List<CustomTableColumns.ColumnData> list = editedColumns;
		if (list.isEmpty())
			return true;

		for (int i = 0; i < list.size(); i++) {
			for (int j = i + 1; j < list.size(); j++) {
				if (list.get(i).name.equals(list.get(j).name)) {
					Common.error(columnsList, Common.getStr("CustomTableColumnsEditor.DoubleNameError"));
					return false;
				}
			}
		}

		return flag;
	}
	

	/**
	 * Resets all editing state and copies each column, so Cancel leaves the source untouched. The
	 * result is read after setVisible(true) returns: it is true only when OK was pressed after a
	 * change.
	 */
	public boolean edit(CustomTableColumns data, Vector<CondVar> vars) {
		isCurrentColumnModified = false;
		currentColumn = null;
		isColumnsDataModified = false;
		okButton.setEnabled(false);
		
		// If a row was selected, this runs onSelectionChanged, which hides the panel and disables
		// the row buttons before the list contents change.
		columnsList.clearSelection();

		editedColumns.clear();
        customTableColumns = data;
		if (customTableColumns != null) {
			for (CustomTableColumns.ColumnData columnData : customTableColumns.getData()) {
				CustomTableColumns.ColumnData newColumnData = new CustomTableColumns.ColumnData();
				newColumnData.name = columnData.name;
				newColumnData.value = columnData.value;
				newColumnData.width = columnData.width;
				editedColumns.add(newColumnData);
			}
		}

        this.vars = vars;

		// Blanking the fields fires the field listeners, which isProgramSet turns into no-ops.
		isProgramSet = true;
		nameField.setText("");
		widthSlider.setValue(50);
		valueField.setText("");
		isProgramSet = false;

		columnsList.updateUI();
		
		setVisible(true);
		
		return isColumnsDataModified;
	}
	

	/**
	 * Sets both flags, enables OK, writes the panel into currentColumn and repaints, so a renamed
	 * row shows its new name at once.
	 */
	private void setModified() {
        if (isProgramSet)
            return;
		isColumnsDataModified = true;
		isCurrentColumnModified = true;
		okButton.setEnabled(true);

		fromPanelToCurrentColumn();
		
		columnsList.updateUI();
	}


	/**
	 * A new column gets a unique default name and width 50 but no value, so OK rejects it until a
	 * value is entered.
	 */
	private void onAdd() {
		CustomTableColumns.ColumnData columnData = new CustomTableColumns.ColumnData();

		columnData.name = generateValidColumnName(Common.getStr("CustomTableColumnsEditor.Column"));
		columnData.width = 50;
		editedColumns.add(columnData);

		columnsList.updateUI();

		setModified();
	}


	/**
	 * Walks the list once and bumps the suffix each time the current candidate matches. With
	 * "Column" and then "Column 1" in the list, the candidate goes "Column", then "Column 1", then
	 * "Column 2". The text after the base name must parse as an integer.
	 */
	private String generateValidColumnName(String name) {
        String newColumnName = name;

		if (editedColumns.isEmpty()) {
			return name;
		} else {
			for (CustomTableColumns.ColumnData columnData : editedColumns) {
				if (newColumnName.equals(columnData.name)) {
					String columnNumber = columnData.name.substring(name.length());
					if (!columnNumber.isEmpty()) {
						int nextColumnNumber = Integer.parseInt(columnNumber.trim()) + 1;
						newColumnName = name + " " + nextColumnNumber;
					} else {
						newColumnName = newColumnName + " 1";
					}
				}
			}
		}
		return newColumnName;
	}


	private void onDelete() {
        if ((columnsList.getSelectedIndex() < 0) ||
			(columnsList.getSelectedIndices().length > editedColumns.size())) {
            columnsList.clearSelection();
			return;
		}

		Vector<CustomTableColumns.ColumnData> deletingColumns = new Vector<>();
		for (int iIdx : columnsList.getSelectedIndices()) {
			if (iIdx >= editedColumns.size())
				return;
			deletingColumns.add(editedColumns.get(iIdx));
			isColumnsDataModified = true;
		}
		// ColumnData does not override equals, so removeAll removes exactly the selected objects,
		// even when two of them share a name.
		editedColumns.removeAll(deletingColumns); 
        // Set to null before setModified, so the now stale panel is not written into a surviving
        // column. onSelectionChanged then hides the panel because the selection is empty.
        currentColumn = null;
        isCurrentColumnModified = false;      
        columnsList.updateUI();
		columnsList.clearSelection();
		setModified();
		onSelectionChanged();
	}


	/**
	 * Does nothing when the topmost selected row is already first. Otherwise it moves the rows and
	 * reselects them one position higher, which also refreshes the button states.
	 */
	private void onUp() {
		int[] iSelectedRows = columnsList.getSelectedIndices();
		if ((iSelectedRows.length <= 0) || (iSelectedRows[0] <= 0))
            return;
		moveItems(iSelectedRows, true);
		columnsList.updateUI();
        columnsList.clearSelection();
		for (int iSelectedRow : iSelectedRows)
			columnsList.addSelectionInterval(iSelectedRow - 1, iSelectedRow - 1);
	}
	

	/**
	 * The mirror of onUp: blocked when the last selected row is already final, and it reselects
	 * the rows one position lower.
	 */
	private void onDown() {
		int[] iSelectedRows = columnsList.getSelectedIndices();
		if ((iSelectedRows.length <= 0) || (iSelectedRows[iSelectedRows.length - 1] >= editedColumns.size() - 1))
            return;
		moveItems(iSelectedRows, false);
		columnsList.updateUI();
        columnsList.clearSelection();
		for (int iSelectedRow : iSelectedRows)
			columnsList.addSelectionInterval(iSelectedRow + 1, iSelectedRow + 1);
	}
	

	/**
	 * Expects ascending indices, as JList returns them. Moving up [2,3] in A,B,C,D,E removes C and
	 * D to leave A,B,E, then inserts C at 1 and D at 2, giving A,C,D,B,E. Gaps survive: moving up
	 * [1,3] gives B,A,D,C,E.
	 */
	private void moveItems(int[] iIDXs, boolean isMoveUp) {
		Vector<CustomTableColumns.ColumnData> xMoving = new Vector<>();
		Vector<Integer> xMovingIDXs = new Vector<>();
		
		for (int iIDX : iIDXs)
			xMoving.add(editedColumns.get(iIDX));
        editedColumns.removeAll(xMoving);
        
		for (int iIDX : iIDXs) {
			int i;
			if (isMoveUp) {
				iIDX--;
				i = iIDX;
			} else {
				iIDX++;
				i = iIDX;
			}
			xMovingIDXs.add(i);
		}
		
		for (int i = 0; i < xMoving.size(); i++)
			editedColumns.insertElementAt(xMoving.get(i), xMovingIDXs.get(i));
		isColumnsDataModified = true;
		okButton.setEnabled(true);
	}
	

	/**
	 * Up is enabled only when the first selected row is not row 0, and Down only when the last
	 * selected row is not the final one. With several rows selected, the method stops after hiding
	 * the panel. With one row, it flushes pending edits into the previous column and then loads
	 * the new one with isProgramSet on.
	 */
	private void onSelectionChanged() {
		if (columnsList.getSelectedIndex() == -1) {
			deleteButton.setEnabled(false);

			upButton.setEnabled(false);
			downButton.setEnabled(false);

			setColumnEditorsVisibility(false);
			return;
		}

		deleteButton.setEnabled(true);

		int[] iSelectedRows = columnsList.getSelectedIndices();

		if ((iSelectedRows.length == 0) || (iSelectedRows[0] <= 0)) {
			upButton.setEnabled(false);
		} else {
			upButton.setEnabled(true);
		}

		if ((iSelectedRows.length == 0) || (iSelectedRows[iSelectedRows.length - 1] >= editedColumns.size() - 1)) {
			downButton.setEnabled(false);
		} else {
			downButton.setEnabled(true);
		}

		setColumnEditorsVisibility(columnsList.getSelectedIndices().length == 1);

		if (columnsList.getSelectedIndices().length > 1) {
			return;
		}

		if ((currentColumn != null) && isCurrentColumnModified) {
            fromPanelToCurrentColumn();
            isCurrentColumnModified = false;
        }

		currentColumn = editedColumns.get(columnsList.getSelectedIndex());

		if (currentColumn != null) {
            isProgramSet = true;
			nameField.setText(currentColumn.name);
			// A stored width of 150 shows as 100. It stays 150 unless a later field edit writes
			// the slider value back.
			widthSlider.setValue(Math.min(currentColumn.width, widthSlider.getMaximum()));
			valueField.setText(currentColumn.value);
            isProgramSet = false;
        }
	}


	/**
	 * All three fields are written together, so editing only the name also stores the slider's
	 * width.
	 */
	private void fromPanelToCurrentColumn() {
		if (currentColumn == null)
            return;
		currentColumn.name = nameField.getText();
		currentColumn.width = widthSlider.getValue();
		currentColumn.value = valueField.getText();
	}


	/**
	 * Inserts the chosen variable between percent signs at the caret, so X becomes "%X%"; if the
	 * insertion throws, it is appended instead. Either way the document listener marks the column
	 * as modified.
	 */
	private void onVars() {
		if (vars == null) return;
        String sVar = CondVarDialog.execute(this, vars);
        if (sVar == null) return;
		int offset = valueField.getCaretPosition();
		try {
			valueField.getDocument().insertString(offset,  "%" + sVar + "%", null);
		} catch (Exception xE) {
			valueField.setText(valueField.getText() + "%" + sVar + "%");
		}

	}
	

	private void setColumnEditorsVisibility(boolean isVisible) {
		columnParamsPanel.setVisible(isVisible);
	}
}
