/*
 * Shows a table of access points whose mode and mode-management-method cells are edited through
 * combo boxes, above which sits one of two toolbars: a single toolbar with add/remove buttons,
 * help, a PIN field and a PIN generation button, or a multiple toolbar with add/remove, help and a
 * generation button only. The panel stores no business state of its own; every user action is
 * forwarded to listener lists, and a controller pushes results back through setTableData,
 * setPinTextFieldData, setPinTextFieldValidationResult and updateAddButtonState. A committed edit
 * in a combo cell reaches the model's setValueAt, which fires cell updates that the model listener
 * turns into AccessPointField change events. Loading data, via dbToPanelImpl or refresh, and apply
 * both call their listeners and report SQLException failures with an error dialog.
 */
package com.zennenia.tc.apmodemanagement;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.apmodemanagement.APModeManagementValidator.ValidationResult;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personaltab.AbstractLazyEditor;
import com.zennenia.tc.personaltab.MainPersonalTree;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Component;
import java.awt.Dimension;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import lombok.Getter;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

/**
 * Both toolbars act on the same table, and both remove buttons act on its current selection;
 * callers decide which toolbar shows through setTopPanelSingleVisible and
 * setTopPanelMultipleVisible, and both are visible by default.
 */
public final class APModeManagementEditor extends AbstractLazyEditor {
	/**
	 * Used in both toolbars' row constraint as "[30!]", where the "!" makes 30 the minimum,
	 * preferred and maximum row height.
	 */
	private final int topPanelHeight					= 30;
	
	/**
	 * Holds the last result passed to setPinTextFieldValidationResult; it starts as CORRECT and is
	 * reset to CORRECT on each dbToPanelImpl.
	 */
	@Getter private ValidationResult pinTextFieldValidationResult	= ValidationResult.CORRECT;
	
	/**
	 * These indices are shared by the table model, the column model, the renderers, the editors
	 * and the changeSelection override; COLUMN_COUNT must match them, and initLocale reads header
	 * keys ending in 0 to COLUMN_COUNT-1.
	 */
	private static final int COLUMN_COUNT = 4;
	private static final int AP_NAME_COLUMN				= 0;
	private static final int AP_CATALOG_COLUMN			= 1;
	private static final int MODE_MANAGEMENT_COLUMN		= 2;
	private static final int MODE_MANAGEMENT_METHOD_COLUMN = 3;

	private final JPanel topPanelSingle							= new JPanel();
	private final JPanel topLeftPanelSingle						= new JPanel();
	/**
	 * The single toolbar's add button uses a different icon name from the multiple one.
	 */
	private final ToolButton addAPButtonSingle				= new ToolButton("edit-item-round");
	private final ToolButton removeAPButtonSingle			= new ToolButton("del-item");
	
	private final JPanel topRightPanelSingle					= new JPanel();
	private final HelpButton helpButtonSingle					= new HelpButton("");
	private final JLabel pinLabelSingle							= new JLabel();
	private final JTextField pinTextFieldSingle					= new JTextField();
	private final JButton pinGenerationButtonSingle				= new JButton();
	
	/**
	 * The multiple toolbar has no PIN field, and its generation button asks for confirmation
	 * before notifying.
	 */
	private final JPanel topPanelMultiple						= new JPanel();
	private final JPanel topLeftPanelMultiple					= new JPanel();
	private final ToolButton addAPButtonMultiple				= new ToolButton("add-item");
	private final ToolButton removeAPButtonMultiple				= new ToolButton("del-item");
	private final JPanel topRightPanelMultiple					= new JPanel();
	private final HelpButton helpButtonMultiple					= new HelpButton("");
	private final JButton pinGenerationButtonMultiple			= new JButton();
	
	
	private final APModeManagementTableModel apModeManagementTableModel		= new APModeManagementTableModel();
	private final TableColumnModel apModeManagementColumnModel	= new APModeManagementColumnModel();
	/**
	 * Clicks in the two combo columns leave the selection untouched, so a multi-row selection
	 * survives while the user opens a combo in one of its rows; setValueAt relies on that to apply
	 * one edit to every selected row.
	 */
	private final JTable apModeManagementTable					= new JTable(apModeManagementTableModel, apModeManagementColumnModel) {
		@Override
		public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
		    if (columnIndex == MODE_MANAGEMENT_METHOD_COLUMN || columnIndex == MODE_MANAGEMENT_COLUMN) {
		        return;
		    }
		    super.changeSelection(rowIndex, columnIndex, toggle, extend);
		}
	};
	private final JScrollPane apModeManagementScrollPane		= new JScrollPane(apModeManagementTable);

	/**
	 * Each list notifies in registration order; there is no removal, and a listener added twice is
	 * called twice.
	 */
	private final List<AccessPointChangeListener> tableComboBoxListeners	= new ArrayList<>();
	private final List<PinChangeListener> pinListeners						= new ArrayList<>();
	private final List<ButtonsActionListener> buttonListeners				= new ArrayList<>();
	private final List<ApplyClickedListener> applyClickedListeners			= new ArrayList<>();
	private final List<DataLoadingCalledListener> dataLoadingCalledListeners= new ArrayList<>();	

	/**
	 * initLocale runs before initListeners, so clearing the PIN field there notifies no
	 * PinChangeListener. updateRemoveButtonState runs last and disables both remove buttons,
	 * because the table starts with no rows.
	 */
	public APModeManagementEditor() {
		initLayout();
		initLocale();
		initListeners();
		initValidators();
		
		updateRemoveButtonState();
	}
	
	private void initLayout() {
		// Main panel layout
		setLayout(new MigLayout("flowy,fill,hidemode 2,insets 0, gapy 0", "[fill]", "[][][fill,grow]"));
		
		// Top panel
		// Single
		topPanelSingle.setLayout(new MigLayout("flowx,fill", "[fill][fill]", "["+topPanelHeight+"!]"));
		// Top left panel
		topLeftPanelSingle.setLayout(new MigLayout("alignx left,insets 0", "[fill][fill]", "[]"));
		// The same 30-pixel minimum size is used for the tool buttons of both toolbars.
		int toolButtonSize = 30;
		addAPButtonSingle.setMinimumSize(new Dimension(toolButtonSize, toolButtonSize));
		removeAPButtonSingle.setMinimumSize(new Dimension(toolButtonSize, toolButtonSize));
		topLeftPanelSingle.add(addAPButtonSingle, "center");
		topLeftPanelSingle.add(removeAPButtonSingle, "center");
		// Top right panel
		topRightPanelSingle.setLayout(new MigLayout("alignx right,insets 0", "[fill][fill][fill][fill]", "[]"));
		topRightPanelSingle.add(helpButtonSingle, "center");
		topRightPanelSingle.add(pinLabelSingle, "center");
		topRightPanelSingle.add(pinTextFieldSingle, "center");
		topRightPanelSingle.add(pinGenerationButtonSingle, "center");
		// Adding to single panel
		topPanelSingle.add(topLeftPanelSingle);
		topPanelSingle.add(topRightPanelSingle);

		// Multiple
		topPanelMultiple.setLayout(new MigLayout("flowx,fill", "[fill][fill]", "["+topPanelHeight+"!]"));
		// Top left panel
		topLeftPanelMultiple.setLayout(new MigLayout("alignx left,insets 0", "[fill][fill]", "[]"));
		addAPButtonMultiple.setMinimumSize(new Dimension(toolButtonSize, toolButtonSize));
		removeAPButtonMultiple.setMinimumSize(new Dimension(toolButtonSize, toolButtonSize));
		topLeftPanelMultiple.add(addAPButtonMultiple, "center");
		topLeftPanelMultiple.add(removeAPButtonMultiple, "center");
		// Top right panel
		topRightPanelMultiple.setLayout(new MigLayout("alignx right,insets 0", "[fill][fill]", "[]"));
		topRightPanelMultiple.add(helpButtonMultiple, "center");
		topRightPanelMultiple.add(pinGenerationButtonMultiple, "center");
		// Adding to multiple panel
		topPanelMultiple.add(topLeftPanelMultiple);
		topPanelMultiple.add(topRightPanelMultiple);
		
		// Main panel
		add(topPanelSingle, "growx,hidemode 2");
		add(topPanelMultiple, "growx,hidemode 2");
		add(apModeManagementScrollPane);
	}
	
	private void initListeners() {
		// Only UPDATE events are handled. A full refresh from setData also arrives as UPDATE, but
		// with column ALL_COLUMNS (-1); that maps to no field, so only single-cell edits fired by
		// setValueAt reach the AccessPointChangeListeners.
		apModeManagementTableModel.addTableModelListener(e -> {
			if(e.getType() != TableModelEvent.UPDATE) return;
			
			// The row is the model row that setValueAt reported; the value is read back from the
			// model, so listeners see the stored value, not the raw editor value.
			int row					= e.getFirstRow();
			int column				= e.getColumn();
			Object newValue			= apModeManagementTableModel.getValueAt(row, column);
			
			// The name and catalog columns are not editable, so only the two combo columns map to
			// a field.
			AccessPointField field	= switch(column) {
				case MODE_MANAGEMENT_COLUMN -> AccessPointField.MODE;
				case MODE_MANAGEMENT_METHOD_COLUMN -> AccessPointField.METHOD;
				default -> null;
			};
			if(field != null) notifyAccessPointChanged(row, field, newValue);
		});
		// While a drag is still adjusting the selection the remove state is not updated; it is
		// recomputed once the selection settles.
		apModeManagementTable.getSelectionModel().addListSelectionListener(e -> {
		    if (!e.getValueIsAdjusting()) updateRemoveButtonState();
		});

		
		// Every document change notifies, both keystrokes and setPinTextFieldData. setText
		// replaces the text as a remove followed by an insert, so listeners may first see the
		// cleared text and then the new one.
		pinTextFieldSingle.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyPinChanged(pinTextFieldSingle.getText())));
		
		addAPButtonSingle.addActionListener(e -> notifyAddAccessPointSingleRequested());
		addAPButtonMultiple.addActionListener(e -> notifyAddAccessPointMultipleRequested());
		
		// The confirmation comes before the selection is checked, so the user is asked even though
		// no rows may be sent. The positions are the table's selected rows in ascending order.
		removeAPButtonSingle.addActionListener(e -> {
			if(!Common.askConfirm(MainWindow.get(), Common.getStr("APModeManagementEditor.DeleteAccessPoint.Confirm"))) return;
			
			int[] selectedRows = apModeManagementTable.getSelectedRows();
			if(selectedRows.length > 0) notifyRemoveAccessPointsRequested(selectedRows);
		});
		removeAPButtonMultiple.addActionListener(e -> {
			if(!Common.askConfirm(MainWindow.get(), Common.getStr("APModeManagementEditor.DeleteAccessPoint.Confirm"))) return;
			
			int[] selectedRows = apModeManagementTable.getSelectedRows();
			if(selectedRows.length > 0) notifyRemoveAccessPointsRequested(selectedRows);
		});
		
		// Unlike the multiple button, single PIN generation asks for no confirmation.
		pinGenerationButtonSingle.addActionListener(e ->  {	
			notifyGenerateSinglePinRequested();
		});
		pinGenerationButtonMultiple.addActionListener(e ->  {
			// The confirmation text is built from the same two keys, joined by a blank line, that
			// the multiple help button shows.
			if(!Common.askConfirm(MainWindow.get(), Common.getStr("APModeManagementEditor.GeneratePinDialogMessage.Multiple") + "\n\n" + Common.getStr("APModeManagementEditor.Warning.Multiple"))) return;
			notifyGenerateMultiplePinsRequested();
		});
	}
	
	
	private void initLocale() {
		helpButtonSingle.setHelpMessage(Common.getStr("APModeManagementEditor.PinHelpButton.Single"));
		pinLabelSingle.setText(Common.getStr("APModeManagementEditor.PinLabel"));
		pinTextFieldSingle.setText("");
		pinGenerationButtonSingle.setText(Common.getStr("APModeManagementEditor.GeneratePinButton.Single"));
		
		helpButtonMultiple.setHelpMessage(Common.getStr("APModeManagementEditor.PinHelpButton.Multiple") + "\n\n" + Common.getStr("APModeManagementEditor.Warning.Multiple"));
		pinGenerationButtonMultiple.setText(Common.getStr("APModeManagementEditor.GeneratePinButton.Multiple"));
		
        // Each header comes from a key suffixed with its column index, so the resource keys must
        // exist for col.0 through col.3.
        for (int i = 0; i < COLUMN_COUNT; i++) apModeManagementTable.getColumnModel().getColumn(i).setHeaderValue(Common.getStr("APModeManagementEditor.ColumnModel.col." + i));	
	}
	
	private void initValidators() {
		((PlainDocument)pinTextFieldSingle.getDocument()).setDocumentFilter(new DocumentFilter() {
			private final int maxLength = 7;

			@Override
			public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
				if(!isValid(string)) return;
				// For example, with 6 characters present, pasting "12" gives 6+2=8 > 7, so nothing
				// is inserted.
				if(fb.getDocument().getLength() + string.length() > maxLength) return;

				super.insertString(fb, offset, string, attr);
			}

			@Override
			public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
				super.remove(fb, offset, length);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attr) throws BadLocationException {
				if(!isValid(string)) return;
				// The selected length is subtracted first: with "1234567" present, replacing 2
				// selected characters with "9" gives 7-2+1=6, which is allowed.
				if(fb.getDocument().getLength() - length + string.length() > maxLength) return;
				super.replace(fb, offset, length, string, attr);
			}

			private boolean isValid(String text) {
				// Empty text passes, so a replace with "" (as setText("") performs) can clear the
				// field; any non-digit, including a space or a minus sign, rejects the whole
				// string.
				return text.isEmpty() || text.matches("[0-9]+");
			}
		});
	}
	
	void addAccessPointChangeListener(AccessPointChangeListener e) {
		tableComboBoxListeners.add(e);
	}
	
	/**
	 * The index is the model row that the table model listener received.
	 */
	private void notifyAccessPointChanged(int index, AccessPointField field, Object newValue) {
		for(var e : tableComboBoxListeners) e.onAccessPointChanged(index, field, newValue);
	}
	
	void addButtonsActionListener(ButtonsActionListener e) {
		buttonListeners.add(e);
	}

	private void notifyAddAccessPointSingleRequested() {
		for(var e : buttonListeners) e.onAddAccessPointSingleRequested();
	}
	
	private void notifyAddAccessPointMultipleRequested() {
		for(var e : buttonListeners) e.onAddAccessPointMultipleRequested();
	}
	
	/**
	 * The positions are passed as they are; this panel does not remove rows itself, so a listener
	 * must remove them and then call setTableData.
	 */
	private void notifyRemoveAccessPointsRequested(int[] positions) {
		for(var e : buttonListeners) e.onRemoveAccessPointsRequested(positions);
	}
	
	private void notifyGenerateSinglePinRequested() {
		for(var e : buttonListeners) e.onGenerateSinglePinRequested();
	}
	
	private void notifyGenerateMultiplePinsRequested() {
		for(var e : buttonListeners) e.onGenerateMultiplePinsRequested();
	}
	
	void addPinChangeListener(PinChangeListener e) {
		pinListeners.add(e);
	}
	
	private void notifyPinChanged(String newPin) {
		for(var e : pinListeners) e.onPinChanged(newPin);
	}
	
	void addApplyClickedListener(ApplyClickedListener e) {
		applyClickedListeners.add(e);
	}
	
	/**
	 * Listeners run in order; a SQLException from one skips the rest, is logged and is shown as a
	 * database error dialog. Other exceptions propagate to the caller.
	 */
	private void notifyApplyClicked() {
		try {
			for(var e : applyClickedListeners) e.onApplyClicked();
		} 
		catch(SQLException exception) {
			Common.logException(exception);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
		}
	}
	
	void addDataLoadingCalledListener(DataLoadingCalledListener e) {
		dataLoadingCalledListeners.add(e);
	}
	
	/**
	 * Same handling as notifyApplyClicked: the first SQLException stops the loop and is reported,
	 * not rethrown.
	 */
	private void notifyDataLoadingCalled() {
		try {
			for(var e : dataLoadingCalledListeners) e.onDataLoadingCalled();
		}
		catch(SQLException exception) {
			Common.logException(exception);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
		}
	}
	
	public void setTopPanelSingleVisible(boolean isVisible) {
		topPanelSingle.setVisible(isVisible);
	}
	public void setTopPanelMultipleVisible(boolean isVisible) {
		topPanelMultiple.setVisible(isVisible);
	}
	
	/**
	 * Add and remove are hidden rather than disabled, the field becomes read-only, and generation
	 * is disabled; the remove state is then recomputed from the current selection.
	 */
	public void setTopPanelSingleEditable(boolean isEditable) {
		addAPButtonSingle.setVisible(isEditable);
		removeAPButtonSingle.setVisible(isEditable);
		pinTextFieldSingle.setEditable(isEditable);
		pinGenerationButtonSingle.setEnabled(isEditable);
		updateRemoveButtonState();
	}
	
	/**
	 * Editability of the multiple toolbar is just its visibility, so this and
	 * setTopPanelMultipleVisible overwrite each other and the last call wins.
	 */
	public void setTopPanelMultipleEditable(boolean isEditable) {
		setTopPanelMultipleVisible(isEditable);
		updateRemoveButtonState();
	}
	
	/**
	 * The remove state is recomputed from selection and row count only; the enabled flag does not
	 * enter into it.
	 */
	public void setTableEnabled(boolean isEnabled) {
		apModeManagementTable.setEnabled(isEnabled);
		updateRemoveButtonState();
	}
	
	/**
	 * The outline client property is read by the look and feel. Setting it to null removes the
	 * error outline, and setting it to "error" marks the field.
	 */
	public void setPinTextFieldValidationResult(ValidationResult validationResult) {
		pinTextFieldValidationResult = validationResult;
		if(pinTextFieldValidationResult.isValueCorrect()) pinTextFieldSingle.putClientProperty("JComponent.outline", null);
		else pinTextFieldSingle.putClientProperty("JComponent.outline", "error");
	}
	
	/**
	 * Both remove buttons are enabled only when at least one row is selected and the table has
	 * rows; this runs after every selection, data or editability change.
	 */
	void updateRemoveButtonState() {
		boolean hasSelection = apModeManagementTable.getSelectedRowCount() > 0;
		boolean isTableEmpty = apModeManagementTable.getRowCount() == 0;
		removeAPButtonSingle.setEnabled(hasSelection && !isTableEmpty);
		removeAPButtonMultiple.setEnabled(hasSelection && !isTableEmpty);
    }
	
	/**
	 * Only the multiple add button is affected. When the button is unavailable its tooltip
	 * explains why, and null clears the tooltip once it is available again.
	 */
	void updateAddButtonState(boolean isAvailable) {
		addAPButtonMultiple.setEnabled(isAvailable);
		addAPButtonMultiple.setToolTipText(isAvailable ? null : Common.getStr("APModeManagementEditor.AddAPButtonMultiple.ToolTip"));
	}
	
	/**
	 * The remove state is recomputed because the replaced rows may change the row count and the
	 * selection.
	 */
	void setTableData(@NonNull List<AccessPoint> data) {
		apModeManagementTableModel.setData(data);
		updateRemoveButtonState();
	}
	
	/**
	 * The text passes through the PIN document filter, so a value with non-digits or longer than 7
	 * characters is rejected and the previous text stays.
	 */
	public void setPinTextFieldData(@NonNull String pin) {
		pinTextFieldSingle.setText(pin);
	}
	
	public @NonNull String getPinTextFieldData() {
		return pinTextFieldSingle.getText();
	}
	
	public void apply() {
		notifyApplyClicked();
	}
	
	public void refresh() {
		notifyDataLoadingCalled();
	}
	
	/**
	 * The items and selection kind passed in are ignored: loading is left entirely to the
	 * DataLoadingCalledListeners, and any error outline from an earlier validation is cleared.
	 */
	@Override
	public void dbToPanelImpl(PersonalDataItem[] externalCurrentItems, MainPersonalTree.SelectionKind externalSelectionKind) {	
		notifyDataLoadingCalled();
		setPinTextFieldValidationResult(ValidationResult.CORRECT);
	}
	
	private class APModeManagementTableModel extends AbstractTableModel {
		/**
		 * setData stores its own copy of the list, so later changes to the caller's list do not
		 * reach the table. The AccessPoint objects are shared, though, so applyValueChange changes
		 * the caller's items directly.
		 */
		@Getter List<AccessPoint> data = new ArrayList<>();
		
		@Override
		public final int getColumnCount() {
			return COLUMN_COUNT;
		}
        
        @Override
		public final int getRowCount() {
			return data == null ? 0 : data.size();
		}

		public void setData(List<AccessPoint> data) {
			this.data = new ArrayList<>(data);
	        fireTableDataChanged();
	    }
		
		@Override
	    public Object getValueAt(int rowIndex, int columnIndex) {
	        // A row past the end yields null instead of throwing; this also covers the model
	        // listener reading row 0 of an empty table after a full refresh.
	        if (rowIndex >= data.size()) return null;
	        AccessPoint item = data.get(rowIndex);
	        return switch (columnIndex) {
	            case AP_NAME_COLUMN -> item.getApName();
	            case AP_CATALOG_COLUMN -> item.getApCatalogName();
	            case MODE_MANAGEMENT_COLUMN -> item.getApModeManagement();
	            case MODE_MANAGEMENT_METHOD_COLUMN -> item.getApModeManagementMethod();
	            default -> null;
	        };
	    }
		
		@Override
	    public void setValueAt(Object value, int row, int col) {
	        // The name and catalog columns are also not editable, so this only guards direct
	        // calls.
	        if (col == AP_NAME_COLUMN || col == AP_CATALOG_COLUMN) return;
	        // An edit on a row that belongs to a multi-row selection is applied to all selected rows
	        if (apModeManagementTable.getSelectedRowCount() > 1 && apModeManagementTable.isRowSelected(row)) {
	            for (int selectedRow : apModeManagementTable.getSelectedRows()) {
	                AccessPoint item = data.get(selectedRow);
	                if (!isValueAllowed(item, col, value)) continue;
	                applyValueChange(item, col, value);
	                fireTableCellUpdated(selectedRow, col);
	            }
	        } 
	        else {
	            // There is no isValueAllowed check here, because that row's own editor offered
	            // only the values its item permits.
	            AccessPoint item = data.get(row);
	            applyValueChange(item, col, value);
	            fireTableCellUpdated(row, col);
	        }
	    }
		
		/**
		 * Items that can have none values accept anything. Otherwise the value must appear in the
		 * values(false) list for the column, and any column other than the mode column is checked
		 * against the method list.
		 */
		private boolean isValueAllowed(AccessPoint item, int column, Object value) {
			if (item.isCanHaveNoneValues()) return true;
			if (column == MODE_MANAGEMENT_COLUMN) return Arrays.asList(APModeManagement.values(false)).contains(value);
			return Arrays.asList(APModeManagementMethod.values(false)).contains(value);
		}
		
		/**
		 * A value of the wrong type is ignored silently, although the caller still fires a cell
		 * update for that cell.
		 */
		private void applyValueChange(AccessPoint item, int column, Object value) {
	        if (column == MODE_MANAGEMENT_COLUMN && value instanceof APModeManagement) item.setApModeManagement((APModeManagement) value);
	        else if (column == MODE_MANAGEMENT_METHOD_COLUMN && value instanceof APModeManagementMethod) item.setApModeManagementMethod((APModeManagementMethod) value);
	    }
		
		@Override
	    public boolean isCellEditable(int row, int col) {
	        // Only the two combo columns can start an editor, and the name and catalog cells stay
	        // read-only.
	        return col == MODE_MANAGEMENT_COLUMN || col == MODE_MANAGEMENT_METHOD_COLUMN;
	    }
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
	        if (columnIndex == MODE_MANAGEMENT_COLUMN) return APModeManagement.class;
	        else if (columnIndex == MODE_MANAGEMENT_METHOD_COLUMN) return APModeManagementMethod.class;
	        return String.class;
	    }
	}
	
	/**
	 * The model builds exactly COLUMN_COUNT columns, each bound to model index i, so view and
	 * model column indices match.
	 */
	private class APModeManagementColumnModel extends DefaultTableColumnModel {
		public APModeManagementColumnModel() {
			super();	
			for(int i = 0; i < COLUMN_COUNT; i++) {
				TableColumn column = new TableColumn(i);
				
				DefaultTableCellRenderer centerRenderer;
				// The combo columns get a combo renderer and a matching editor; the other columns
				// get a centered text renderer.
				if(i == MODE_MANAGEMENT_COLUMN) {
					centerRenderer = new ComboBoxTableCellRenderer(MODE_MANAGEMENT_COLUMN);
					column.setCellEditor(new ModeManagementCellEditor());
				} 
				else if(i == MODE_MANAGEMENT_METHOD_COLUMN) {
					centerRenderer = new ComboBoxTableCellRenderer(MODE_MANAGEMENT_METHOD_COLUMN);
					column.setCellEditor(new ModeManagementMethodCellEditor());
				}
				else {
					centerRenderer = new DefaultTableCellRenderer();
					centerRenderer.setHorizontalAlignment(JLabel.CENTER);
				}
				column.setCellRenderer(centerRenderer);
				
				addColumn(column);
			}
		}
	}
	
	private class ModeManagementCellEditor extends DefaultCellEditor {
	    public ModeManagementCellEditor() {
	        // A single combo box is reused for every edit; its model is rebuilt on each call
	        // because the allowed values depend on the row being edited.
	        super(new JComboBox<APModeManagement>());
	    }
	    
	    @Override
	    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	        @SuppressWarnings("unchecked")
	        JComboBox<APModeManagement> combo = (JComboBox<APModeManagement>)super.getTableCellEditorComponent(table, value, isSelected, row, column);
	        
	        // The view row is converted to a model row before the item is looked up.
	        boolean canHaveNoneValue = canHaveNoneValue(table, row);
	        combo.setModel(new DefaultComboBoxModel<>(APModeManagement.values(canHaveNoneValue)));
	        // The selection must be set after setModel, because the new model starts on its first
	        // entry.
	        combo.setSelectedItem(value);
	        
	        return combo;
	    }
	    
	    private boolean canHaveNoneValue(JTable table, int row) {
	        APModeManagementTableModel model = (APModeManagementTableModel)table.getModel();
	        AccessPoint point = model.getData().get(table.convertRowIndexToModel(row));
	        return point.isCanHaveNoneValues();
	    }
	}
	
	private class ModeManagementMethodCellEditor extends DefaultCellEditor {
	    public ModeManagementMethodCellEditor() {
	        super(new JComboBox<APModeManagementMethod>());
	    }
	    
	    @Override
	    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	        @SuppressWarnings("unchecked")
	        JComboBox<APModeManagementMethod> combo = (JComboBox<APModeManagementMethod>)super.getTableCellEditorComponent(table, value, isSelected, row, column);
	        
	        boolean canHaveNoneValue = canHaveNoneValue(table, row);
	        combo.setModel(new DefaultComboBoxModel<>(APModeManagementMethod.values(canHaveNoneValue)));
	        combo.setSelectedItem(value);
	        
	        return combo;
	    }
	    
	    private boolean canHaveNoneValue(JTable table, int row) {
	        APModeManagementTableModel model = (APModeManagementTableModel)table.getModel();
	        AccessPoint point = model.getData().get(table.convertRowIndexToModel(row));
	        return point.isCanHaveNoneValues();
	    }
	}
	
	/**
	 * One combo box paints every cell in its column. For each cell, its model is rebuilt from that
	 * row's allowed values and its colours follow the row's selection state.
	 */
	private static class ComboBoxTableCellRenderer extends DefaultTableCellRenderer {
	    private final JComboBox<Object> comboBox;
	    private final int column;

	    public ComboBoxTableCellRenderer(int column) {
	        this.column = column;
	        comboBox = new JComboBox<>();
	        comboBox.setBorder(BorderFactory.createEmptyBorder());
	        ((JLabel)comboBox.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
	    }

	    @Override
	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	        boolean canHaveNoneValue = canHaveNoneValue(table, row);
	        
	        // The combo's model must hold the value for setSelectedItem to show it, so the list is
	        // rebuilt before selecting.
	        if(this.column == MODE_MANAGEMENT_COLUMN) comboBox.setModel(new DefaultComboBoxModel<>(APModeManagement.values(canHaveNoneValue)));	        
	        else comboBox.setModel(new DefaultComboBoxModel<>(APModeManagementMethod.values(canHaveNoneValue)));
	        
	        // With a null value the index is set to -1, so the cell shows an empty combo.
	        if(value != null) comboBox.setSelectedItem(value);
	        else comboBox.setSelectedIndex(-1);

	        if(isSelected) {
	        	comboBox.setBackground(table.getSelectionBackground());
	        	comboBox.setForeground(table.getSelectionForeground());
	        }
	        else {
	        	comboBox.setBackground(table.getBackground());
	        	comboBox.setForeground(table.getForeground());
	        }

	        return comboBox;
	    }
	    
	    private boolean canHaveNoneValue(JTable table, int row) {
	    	APModeManagementTableModel model = (APModeManagementTableModel)table.getModel();
	    	AccessPoint point = model.getData().get(table.convertRowIndexToModel(row));
	    	return point.isCanHaveNoneValues();
	    }
	}
	
	/**
	 * These interfaces are package-private and are implemented outside this panel; each one's
	 * notify method calls it.
	 */
	interface AccessPointChangeListener {
		public void onAccessPointChanged(int rowIndex, AccessPointField field, Object newValue);
	}
	
	/**
	 * Each method matches one button; the two remove buttons share onRemoveAccessPointsRequested.
	 */
	interface ButtonsActionListener {
		public void onAddAccessPointSingleRequested();
		public void onAddAccessPointMultipleRequested();
		public void onRemoveAccessPointsRequested(int[] positions);
		public void onGenerateSinglePinRequested();
		public void onGenerateMultiplePinsRequested();
	}
	
	interface PinChangeListener {
		public void onPinChanged(String newPin);
	}
	
	/**
	 * A SQLException thrown here is caught and reported by notifyApplyClicked.
	 */
	interface ApplyClickedListener {
		public void onApplyClicked() throws SQLException;
	}
	
	/**
	 * A SQLException thrown here is caught and reported by notifyDataLoadingCalled.
	 */
	interface DataLoadingCalledListener {
		public void onDataLoadingCalled() throws SQLException;
	}
}
