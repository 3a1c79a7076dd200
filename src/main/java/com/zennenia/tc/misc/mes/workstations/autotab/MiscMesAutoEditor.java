/*
 * Swing editor for a vehicle job that shows a stack of section panels chosen by the job's
 * direction and status, and writes field edits straight into the job. setJob stores the job and
 * calls update, which detaches the stored listeners, loads field values from the job, picks which
 * sections to add and whether each is active, then reattaches the listeners. Field and table
 * listeners keep the submit button enabled only while all required values validate. The submit,
 * allow, card and rule handlers save the job or edit guest binding and rule binding rows through a
 * pooled SQL connection, and some notify the server asynchronously. Card assignment subscribes to
 * the desktop reader only while a modal wait dialog is open, and a read or a reader error closes
 * that dialog.
 */
package com.zennenia.tc.misc.mes.workstations.autotab;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.guests.GuestRuleBindings;
import com.zennenia.tc.misc.mes.workstations.MiscMesJob;
import com.zennenia.tc.misc.mes.workstations.MiscMesJobEditor;
import com.zennenia.tc.misc.mes.workstations.MiscMesLogger;
import com.zennenia.tc.misc.mes.workstations.MiscMesMaterialsHolder;
import com.zennenia.tc.misc.mes.workstations.MiscMesMaterialsTable;
import com.zennenia.tc.misc.mes.workstations.MiscMesPermissionsHandler;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.rules.GuestRulesSelDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.text.MaskFormatter;

public class MiscMesAutoEditor extends MiscMesJobEditor {
	
	/**
	 * Job being edited, set only by setJob; the listeners and button handlers read and write it
	 * directly, so their effects land on whatever job is current.
	 */
	private MiscMesAutoJob job;
	
	private MiscMesEditor primaryEditor;
	private JLabel transportIdLabel;
	private JTextField transportIdField;
	private MiscMesCountryCodeCombo countryCodeCombo;
	private JLabel directionLabel;
	private JToggleButton directionInButton;
	private ActionListener directionInButtonListener;
	private JToggleButton directionOutButton;
	private ActionListener directionOutButtonListener;
	private ButtonGroup directionGroup;
	private JLabel categoryLabel;
	private JToggleButton categoryProductionButton;
	private JToggleButton categoryOtherButton;
	private ButtonGroup categoryGroup;
	
	private MiscMesEditor truckData1Editor;
	private JLabel contractNoLabel;
	private JTextField contractNoField;
	private DocumentListener contractNoFieldListener;
	private AbstractTextFieldValidator contractNoFieldValidator;
	private JLabel specificationLabel;
	private JTextField specificationField;
	private DocumentListener specificationFieldListener;
	private AbstractTextFieldValidator specificationFieldValidator;
	private JLabel materialsLabel;
	private JButton addMaterialButton;
	private ActionListener addMaterialButtonListener;
	private JButton removeMaterialButton;
	private ActionListener removeMaterialButtonListener;
	private JScrollPane materialsTableScrollPane;
	private MiscMesMaterialsTable materialsTable;
	private JLabel modelLabel;
	private JTextField modelField;
	private DocumentListener modelFieldListener;
	private AbstractTextFieldValidator modelFieldValidator;
	private JLabel trailerNoLabel;
	private JTextField trailerNoField;
	private DocumentListener trailerNoFieldListener;
	private JLabel deliveryNoteNoLabel;
	private JTextField deliveryNoteNoField;
	private DocumentListener deliveryNoteNoFieldListener;
	private AbstractTextFieldValidator deliveryNoteNoFieldValidator;
	private JLabel shipmentDateLabel;
	private SpnxDatePicker shipmentDate;
	private PropertyChangeListener shipmentDateListener;
	private FlexibleTextField shipmentTime;
	private EntityNotifier.Callback<String> shipmentTimeListener;
	private DayTimeFieldValidator shipmentTimeValidator;
	private JLabel tareWeightLabel;
	private JTextField tareWeightField;
	private DocumentListener tareWeightFieldListener;
	private IntValueTextFieldValidator tareWeightFieldValidator;
	private JLabel companyNameLabel;
	private JTextField companyNameField;
	private DocumentListener companyNameFieldListener;
	private JLabel driverFioLabel;
	private JTextField driverFioField;
	private DocumentListener driverFioListener;
	private JButton submitButton;
	private ActionListener submitButtonListener;
	
	private MiscMesEditor denyHardEditor;
	private JLabel denyLabel;
	private JLabel denyCommentLabel;
	private JTextArea denyCommentArea;
	
	private MiscMesEditor denySoftEditor;
	private JLabel operatorCommentLabel;
	private JTextArea operatorCommentArea;
	private DocumentListener operatorCommentAreaListener;
	private AbstractTextFieldValidator operatorCommentAreaValidator;
	private JButton allowButton;
	private ActionListener allowButtonListener;
	
	private MiscMesEditor truckData2Editor;
	private JLabel cardLabel;
	private JLabel cardField;
	private JButton setCardButton;
	private JButton resetCardButton;
	private JLabel ruleLabel;
	private JLabel ruleField;
	private JButton setRuleButton;
	
	/**
	 * Guest rule IDs and names bound to the assigned card, refilled by updateTruckData2Editor and
	 * used by onSetRuleButtonClick as the preselected set.
	 */
	private Map<Integer, String> rules;
	
	/**
	 * Open card wait dialog, or null. A non-null value also means the reader subscriber is
	 * registered, because the dialog's windowClosed handler undoes both together.
	 */
	private CardWaitDialog dialog;
	/**
	 * One subscriber instance is created in the constructor so the exact same object can be added
	 * to and later removed from the readers manager.
	 */
	private ReaderSubscriber subscriber;
	
	/**
	 * All five section panels are built before addListeners, because the listener fields it
	 * attaches are created inside the construct methods and several of them touch submitButton and
	 * allowButton.
	 */
	public MiscMesAutoEditor() {
		super();
		constructPrimaryEditor();
		constructTruckData1Editor();
		constructDenyHardEditor();
		constructDenySoftEditor();
		constructTruckData2Editor();
		
		// Losing focus commits any cell still being edited in the materials table, so the typed
		// value reaches the job's material list.
		addFocusListener(new FocusListener() {
			@Override public void focusLost(FocusEvent e) {
				save();
			}
			@Override public void focusGained(FocusEvent e) {}
		});
		
		addListeners();
		
		rules = new HashMap<>();
		
		// Reader callbacks only forward: the key goes to onCardRead (the UID is ignored) and
		// errors go to onError.
		subscriber = new ReaderSubscriber() {
			@Override public void desktopReaderProcessKey(String sKey, String sUid) {
				onCardRead(sKey);
			}
			@Override public void desktopReaderProcessError(ReaderError error) {
				onError(error);
			}
		};
	}
	
	/**
	 * Fills the parent's current size; with no parent yet the preferred size is zero. Each section
	 * panel below uses the same pattern with a fixed height instead of the parent's height.
	 */
	@Override public Dimension getPreferredSize() {
		Container parent = getParent();
        if (parent == null)
            return new Dimension(0, 0);
		return new Dimension(parent.getWidth(), parent.getHeight());
	}
	
	private void constructPrimaryEditor() {
		primaryEditor = new MiscMesEditor(Common.getStr("MiscMes.AutoEditor.PrimaryEditor")) {
			@Override public Dimension getPreferredSize() {
				Container parent = getParent();
		        if (parent == null)
		            return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), 100);
			}
		};
		// Two-column grid: labels sit in column 0 with no weight, controls in column 1 with
		// weightx 1 so they take the spare width. The one constraints object is reset field by
		// field before each add, so every field that matters is set again each time.
		primaryEditor.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		transportIdLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.TransportIdLabel"));
		transportIdLabel.setFont(transportIdLabel.getFont().deriveFont(16.0f));
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		primaryEditor.add(transportIdLabel, c);
		
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 2, 5, 0));
		// Transport ID and country code only display job values here: the field is not editable
		// and the combo is disabled, and the disabled text colour keeps their text in the theme
		// colour.
		transportIdField = new TextFieldWithContextMenu();
		transportIdField.setEditable(false);
		transportIdField.setFont(transportIdField.getFont().deriveFont(16.0f));
		transportIdField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		countryCodeCombo = new MiscMesCountryCodeCombo();
		countryCodeCombo.setEnabled(false);
		countryCodeCombo.setFont(countryCodeCombo.getFont().deriveFont(16.0f));
		((JTextField)countryCodeCombo.getEditor().getEditorComponent()).setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		panel.add(transportIdField);
		panel.add(countryCodeCombo);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		c.insets.left = 0;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		primaryEditor.add(panel, c);
		
		categoryLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.CategoryLabel"));
		categoryLabel.setFont(categoryLabel.getFont().deriveFont(16.0f));
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		primaryEditor.add(categoryLabel, c);
		
		panel = new JPanel();
		panel.setLayout(new GridLayout(1, 2, 5, 0));
		// Category toggles are disabled, with production selected at construction; nothing in this
		// class reads or changes this group afterwards, so they only display.
		categoryProductionButton = new JToggleButton(Common.getStr("MiscMes.AutoEditor.Category.Production"));
		categoryProductionButton.setEnabled(false);
		categoryProductionButton.setFont(categoryProductionButton.getFont().deriveFont(16.0f));
		panel.add(categoryProductionButton);
		categoryOtherButton = new JToggleButton(Common.getStr("MiscMes.AutoEditor.Category.Other"));
		categoryOtherButton.setEnabled(false);
		categoryOtherButton.setFont(categoryOtherButton.getFont().deriveFont(16.0f));
		panel.add(categoryOtherButton);
		categoryGroup = new ButtonGroup();
		categoryGroup.add(categoryProductionButton);
		categoryGroup.add(categoryOtherButton);
		categoryGroup.setSelected(categoryProductionButton.getModel(), true);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.insets.left = 0;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		primaryEditor.add(panel, c);
		
		directionLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.DirectionLabel"));
		directionLabel.setFont(directionLabel.getFont().deriveFont(16.0f));
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		primaryEditor.add(directionLabel, c);
		
		panel = new JPanel();
		panel.setLayout(new GridLayout(1, 2, 5, 0));
		directionInButton = new JToggleButton(Common.getStr("MiscMes.AutoEditor.Direction.In"));
		directionInButton.setFont(directionInButton.getFont().deriveFont(16.0f));
		// Choosing a direction writes it into the job and rebuilds the view, since update uses the
		// direction to decide which sections appear; for example, picking IN on a NEW job reveals
		// the editable truck data section.
		directionInButtonListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				job.setDirection(MiscMesAutoJob.Direction.IN);
				update();
			}
		};
		panel.add(directionInButton);
		directionOutButton = new JToggleButton(Common.getStr("MiscMes.AutoEditor.Direction.Out"));
		directionOutButton.setFont(directionOutButton.getFont().deriveFont(16.0f));
		directionOutButtonListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				job.setDirection(MiscMesAutoJob.Direction.OUT);
				update();
			}
		};
		panel.add(directionOutButton);
		directionGroup = new ButtonGroup();
		directionGroup.add(directionInButton);
		directionGroup.add(directionOutButton);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1;
		c.insets.left = 0;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		primaryEditor.add(panel, c);
	}
	
	private void constructTruckData1Editor() {
		truckData1Editor = new MiscMesEditor(Common.getStr("MiscMes.AutoEditor.TruckData1Editor")) {
			@Override public Dimension getPreferredSize() {
				Container parent = getParent();
		        if (parent == null)
		            return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), 545);
			}
		};
		truckData1Editor.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		// Required-text validators: each trims the bound field's text and accepts it only when it
		// is non-empty and within a length limit (40 here, 30 for specification), so blank text
		// fails and a 41-character contract number fails. The value argument is not used.
		contractNoFieldValidator = new AbstractTextFieldValidator() {
			@Override public boolean validate(String value) {
				String text = targetField.getText().trim();
				if (text.isEmpty())
					return false;
				if (text.length() > 40)
					return false;
				return true;
			}
		};
		specificationFieldValidator = new AbstractTextFieldValidator() {
			@Override public boolean validate(String value) {
				String text = targetField.getText().trim();
				if (text.isEmpty())
					return false;
				if (text.length() > 30)
					return false;
				return true;
			}
		};
		
		contractNoLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.ContractNo"));
		contractNoLabel.setFont(contractNoLabel.getFont().deriveFont(16.0f));
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 0;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		truckData1Editor.add(contractNoLabel, c);
		contractNoField = new TextFieldWithContextMenu();
		contractNoField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		contractNoField.setFont(contractNoField.getFont().deriveFont(16.0f));
		contractNoFieldValidator.bindTo(contractNoField);
		// Each validated field listener follows one rule: on invalid text it disables submit and
		// leaves the job's previous value untouched; on valid text it stores the trimmed text and
		// re-runs the full validity check. changedUpdate reports only attribute changes, so it is
		// left empty.
		contractNoFieldListener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {}
			@Override public void removeUpdate(DocumentEvent e) {
				if (!contractNoFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setContractNo(contractNoField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
			@Override public void insertUpdate(DocumentEvent e) {
				if (!contractNoFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setContractNo(contractNoField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
		};
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 2;
		c.weightx = 1;
		c.insets.left = 0;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.anchor = GridBagConstraints.WEST;
		truckData1Editor.add(contractNoField, c);
		
		specificationLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.Specification"));
		specificationLabel.setFont(specificationLabel.getFont().deriveFont(16.0f));
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		truckData1Editor.add(specificationLabel, c);
		specificationField = new TextFieldWithContextMenu();
		specificationField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		specificationField.setFont(specificationField.getFont().deriveFont(16.0f));
		specificationFieldValidator.bindTo(specificationField);
		specificationFieldListener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {}
			@Override public void removeUpdate(DocumentEvent e) {
				if (!specificationFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setSpecification(specificationField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
			@Override public void insertUpdate(DocumentEvent e) {
				if (!specificationFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setSpecification(specificationField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
		};
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weightx = 1;
		c.insets.left = 0;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.anchor = GridBagConstraints.WEST;
		truckData1Editor.add(specificationField, c);
		
		materialsLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.Materials"));
		materialsLabel.setFont(materialsLabel.getFont().deriveFont(16.0f));
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.weightx = 0;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		truckData1Editor.add(materialsLabel, c);
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
		buttonsPanel.setPreferredSize(new Dimension(125, 20));
		addMaterialButton = new JButton("+");
		addMaterialButton.setFont(addMaterialButton.getFont().deriveFont(16.0f));
		addMaterialButton.setFocusPainted(false);
		addMaterialButton.setMinimumSize(new Dimension(60, 20));
		addMaterialButton.setMaximumSize(new Dimension(60, 20));
		addMaterialButtonListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// The list is capped at 99 materials: at 99 entries a message is shown and nothing
				// is added.
				if (job.getMaterials().size() == 99) {
					Common.infoNoOwner(Common.getStr("MiscMes.AutoEditor.TooManyMaterials"));
					return;
				}
				// New rows start with empty material strings and two zero numbers; since rows live
				// in the job's own list, the table model is told the whole data set changed after
				// the add.
				job.getMaterials().add(new MiscMesMaterialsHolder.MiscMesTypeMaterial(new MiscMesMaterialsHolder.MiscMesMaterial("", ""), 0, 0));
				((MiscMesMaterialsTable.MaterialsTableModel)materialsTable.getModel()).fireTableDataChanged();
			}
		};
		buttonsPanel.add(addMaterialButton);
		buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		removeMaterialButton = new JButton("-");
		removeMaterialButton.setFont(removeMaterialButton.getFont().deriveFont(16.0f));
		removeMaterialButton.setFocusPainted(false);
		removeMaterialButton.setMinimumSize(new Dimension(60, 20));
		removeMaterialButton.setMaximumSize(new Dimension(60, 20));
		removeMaterialButtonListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				if (materialsTable.getRowCount() == 0)
					return;
				// The selected view row is used directly as the list index, so view order must
				// match list order; nothing is removed when the table is empty or no row is
				// selected.
				int selectedRow = materialsTable.getSelectedRow();
				if (selectedRow == -1)
					return;
				job.getMaterials().remove(selectedRow);
				((MiscMesMaterialsTable.MaterialsTableModel)materialsTable.getModel()).fireTableDataChanged();
			}
		};
		buttonsPanel.add(removeMaterialButton);
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.weightx = 0;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 0;
		c.anchor = GridBagConstraints.WEST;
		truckData1Editor.add(buttonsPanel, c);
		
		submitButton = new JButton(Common.getStr("MiscMes.AutoEditor.SubmitButton"));
		submitButton.setFont(submitButton.getFont().deriveFont(16.0f));
		// Submit flow: commit pending cell edits, ask for card permission for the TruckData1
		// action, log and stop on denial, save the job, then send an asynchronous request carrying
		// 1, the job ID and the permitted user's ID.
		submitButtonListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Without stopping the cell editor first, a value still being typed in the
				// materials table would be missing from the saved job.
				save();
				String action = "TruckData1";
				MiscMesPermissionsHandler.MiscMesPermissionsHandlerResult result = MiscMesPermissionsHandler.get().askForCard(action);
				// A denied request is written to the user log with the job ID, the transport ID
				// joined to the country code, the job type and the action, and the job is not
				// saved.
				if (!result.getResult()) {
					MiscMesLogger.log(
						new Date(), result.getUserId(), job.getId(),
						job.getTransportId() + job.getCountryCode().getCode(), job.getType(),
						action, "$MiscMes.UserLog.TruckData1.Deny"
					);
					return;
				}
				// The connection returns to the pool in finally on success and on failure; on a
				// database error the user sees a generic message and the method returns before any
				// server message is built.
				SqlConnection connection = SqlPool.alloc();
				try {
					job.save(connection);
				} catch (SQLException ex) {
					Common.logException(ex);
					Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
					return;
				} finally {
					SqlPool.release(connection);
					connection = null;
				}
				// This point is reached only after the save succeeded, so the server request
				// always follows a stored job.
				Message message = new Message();
				try {
					message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMES_ACTIONREQ);
					message.putInt(1);
					message.putInt(job.getId());
					message.putInt(result.getUserId());
					Server.get().sendAsync(message);
				} catch (Message.EndOfBufferException ex) {
					Common.logException(ex);
					return;
				}
			}
		};
		
		// Table changes and cell edits re-check validity through invokeLater, after the current
		// event finishes. The check is skipped while the table is disabled, so in read-only
		// statuses a table event cannot re-enable the submit button that update turned off.
		materialsTable = new MiscMesMaterialsTable() {
			@Override public void cellChanged() {
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						if (!isEnabled())
							return;
						submitButton.setEnabled(isTruckData1EditorValid());
					}
				});
			}
			@Override public void tableChanged(TableModelEvent e) {
				super.tableChanged(e);
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						if (!isEnabled())
							return;
						submitButton.setEnabled(isTruckData1EditorValid());
					}
				});
			}
		};
		materialsTable.setFont(materialsTable.getFont().deriveFont(16.0f));
		// A minimum height of 200 keeps the materials table visible when the grid is short of
		// space; width follows the parent.
		materialsTableScrollPane = new JScrollPane(materialsTable) {
			@Override public Dimension getMinimumSize() {
				Container parent = getParent();
		        if (parent == null)
		            return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), 200);
			}
		};
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 3;
		c.weightx = 1;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 0;
		c.anchor = GridBagConstraints.CENTER;
		truckData1Editor.add(materialsTableScrollPane, c);
		
		// Model and delivery note number use the same required-text rule with a 20-character
		// limit. Shipment time uses a day-time validator, and tare weight an integer validator
		// limited to 0 through 999999.
		modelFieldValidator = new AbstractTextFieldValidator() {
			@Override public boolean validate(String value) {
				String text = targetField.getText().trim();
				if (text.isEmpty())
					return false;
				if (text.length() > 20)
					return false;
				return true;
			}
		};
		deliveryNoteNoFieldValidator = new AbstractTextFieldValidator() {
			@Override public boolean validate(String value) {
				String text = targetField.getText().trim();
				if (text.isEmpty())
					return false;
				if (text.length() > 20)
					return false;
				return true;
			}
		};
		shipmentTimeValidator = new DayTimeFieldValidator();
		tareWeightFieldValidator = new IntValueTextFieldValidator();
		tareWeightFieldValidator.setMin(0);
		tareWeightFieldValidator.setMax(999999);
		
		modelLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.ModelLabel"));
		modelLabel.setFont(modelLabel.getFont().deriveFont(16.0f));
		modelField = new TextFieldWithContextMenu();
		modelField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		modelField.setFont(modelField.getFont().deriveFont(16.0f));
		modelFieldValidator.bindTo(modelField);
		modelFieldListener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {}
			@Override public void removeUpdate(DocumentEvent e) {
				if (!modelFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setModel(modelField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
			@Override public void insertUpdate(DocumentEvent e) {
				if (!modelFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setModel(modelField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
		};
		truckData1Editor.add(modelLabel, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData1Editor.add(modelField, new GridBagConstraints(1, 5, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		trailerNoLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.TrailerNoLabel"));
		trailerNoLabel.setFont(trailerNoLabel.getFont().deriveFont(16.0f));
		trailerNoField = new TextFieldWithContextMenu();
		trailerNoField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		trailerNoField.setFont(trailerNoField.getFont().deriveFont(16.0f));
		// Trailer number has no validator, like company name and driver name below: any text,
		// including empty, is stored in the job, and none of them is part of the submit check.
		trailerNoFieldListener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {}
			@Override public void removeUpdate(DocumentEvent e) {
				job.setTrailerNo(trailerNoField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
			@Override public void insertUpdate(DocumentEvent e) {
				job.setTrailerNo(trailerNoField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
		};
		truckData1Editor.add(trailerNoLabel, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData1Editor.add(trailerNoField, new GridBagConstraints(1, 6, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		deliveryNoteNoLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.DeliveryNoteNoLabel"));
		deliveryNoteNoLabel.setFont(deliveryNoteNoLabel.getFont().deriveFont(16.0f));
		deliveryNoteNoField = new TextFieldWithContextMenu();
		deliveryNoteNoField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		deliveryNoteNoField.setFont(deliveryNoteNoField.getFont().deriveFont(16.0f));
		deliveryNoteNoFieldValidator.bindTo(deliveryNoteNoField);
		deliveryNoteNoFieldListener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {}
			@Override public void removeUpdate(DocumentEvent e) {
				if (!deliveryNoteNoFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setDeliveryNoteNo(deliveryNoteNoField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
			@Override public void insertUpdate(DocumentEvent e) {
				if (!deliveryNoteNoFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setDeliveryNoteNo(deliveryNoteNoField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
		};
		truckData1Editor.add(deliveryNoteNoLabel, new GridBagConstraints(0, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData1Editor.add(deliveryNoteNoField, new GridBagConstraints(1, 7, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		shipmentDateLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.ShipmentDateLabel"));
		shipmentDateLabel.setFont(shipmentDateLabel.getFont().deriveFont(16.0f));
		shipmentDate = new SpnxDatePicker(true, false);
		// Shipment date and time are kept in the job as one Date: the picker's date truncated to
		// midnight plus the time of day parsed from the HH:mm:ss field. The date listener and the
		// time listener rebuild it the same way.
		shipmentDateListener = new PropertyChangeListener() {
			@Override public void propertyChange(PropertyChangeEvent evt) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				GregorianCalendar dCal = Common.createCalendar();
				GregorianCalendar tCal = Common.createCalendar();
				dCal.setTime(Common.truncDate(shipmentDate.getSelectedDate()));
				try {
					tCal.setTime(sdf.parse(shipmentTime.getText()));
					// The parsed time lands on the epoch day as seen in the formatter's zone, so
					// adding the zone offset gives milliseconds since midnight. For 08:30:00 in a
					// zone three hours ahead, parse gives 19,800,000 ms, plus 10,800,000 gives
					// 30,600,000, which is 8.5 hours added to the date.
					tCal.setTimeInMillis(tCal.getTimeInMillis() + tCal.getTimeZone().getOffset(tCal.getTimeInMillis()));
				} catch (ParseException ex) {
					// Unparseable time text counts as 00:00:00, so the job gets the selected date
					// at midnight.
					tCal.setTimeInMillis(0);
				}
				dCal.setTimeInMillis(dCal.getTimeInMillis() + tCal.getTimeInMillis());
				job.setShipmentDate(dCal.getTime());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
		};
		// The mask takes exactly six digits with fixed colons, and the '0' placeholder makes
		// unfilled positions read as zeros; failing to build the mask is treated as fatal.
		MaskFormatter timeFormatter = null;
		try {
			timeFormatter = new MaskFormatter("##:##:##");
			timeFormatter.setPlaceholderCharacter('0');
		} catch (Exception ex) {
			Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation:\n" + ex);
		}
		shipmentTime = new FlexibleTextField(timeFormatter);
		shipmentTime.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		shipmentTime.setFont(shipmentTime.getFont().deriveFont(16.0f));
		shipmentTime.setCycleSelectionMode(true);
		shipmentTime.setGainedFocusSelectionMode(true);
		// The field starts at midnight; update later overwrites it from the job's shipment date.
		shipmentTime.setValue("00:00:00");
		shipmentTimeValidator.bindTo(shipmentTime);
		// Unlike the date listener, the time listener runs the time validator first, and on
		// invalid text it only disables submit and leaves the job's shipment date unchanged.
		shipmentTimeListener = o -> {
			if (!shipmentTimeValidator.validate()) {
				submitButton.setEnabled(false);
				return;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			GregorianCalendar dCal = Common.createCalendar();
			GregorianCalendar tCal = Common.createCalendar();
			dCal.setTime(Common.truncDate(shipmentDate.getSelectedDate()));
			try {
				tCal.setTime(sdf.parse(shipmentTime.getText()));
				tCal.setTimeInMillis(tCal.getTimeInMillis() + tCal.getTimeZone().getOffset(tCal.getTimeInMillis()));
			} catch (ParseException ex1) {
				tCal.setTimeInMillis(0);
			}
			dCal.setTimeInMillis(dCal.getTimeInMillis() + tCal.getTimeInMillis());
			job.setShipmentDate(dCal.getTime());
			submitButton.setEnabled(isTruckData1EditorValid());
		};
		truckData1Editor.add(shipmentDateLabel, new GridBagConstraints(0, 8, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData1Editor.add(shipmentDate, new GridBagConstraints(1, 8, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData1Editor.add(shipmentTime, new GridBagConstraints(2, 8, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		tareWeightLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.TareWeightLabel"));
		tareWeightLabel.setFont(tareWeightLabel.getFont().deriveFont(16.0f));
		tareWeightField = new TextFieldWithContextMenu();
		tareWeightField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		tareWeightField.setFont(tareWeightField.getFont().deriveFont(16.0f));
		tareWeightFieldValidator.bindTo(tareWeightField);
		tareWeightFieldListener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {}
			@Override public void removeUpdate(DocumentEvent e) {
				if (!tareWeightFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setTareWeight(Integer.parseInt(tareWeightField.getText().trim()));
				submitButton.setEnabled(isTruckData1EditorValid());
			}
			@Override public void insertUpdate(DocumentEvent e) {
				if (!tareWeightFieldValidator.validate()) {
					submitButton.setEnabled(false);
					return;
				}
				job.setTareWeight(Integer.parseInt(tareWeightField.getText().trim()));
				submitButton.setEnabled(isTruckData1EditorValid());
			}
		};
		truckData1Editor.add(tareWeightLabel, new GridBagConstraints(0, 9, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData1Editor.add(tareWeightField, new GridBagConstraints(1, 9, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		companyNameLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.CompanyNameLabel"));
		companyNameLabel.setFont(companyNameLabel.getFont().deriveFont(16.0f));
		companyNameField = new TextFieldWithContextMenu();
		companyNameField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		companyNameField.setFont(companyNameField.getFont().deriveFont(16.0f));
		companyNameFieldListener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {}
			@Override public void removeUpdate(DocumentEvent e) {
				job.setCompanyName(companyNameField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
			@Override public void insertUpdate(DocumentEvent e) {
				job.setCompanyName(companyNameField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
		};
		truckData1Editor.add(companyNameLabel, new GridBagConstraints(0, 10, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData1Editor.add(companyNameField, new GridBagConstraints(1, 10, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		driverFioLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.DriverFioLabel"));
		driverFioLabel.setFont(driverFioLabel.getFont().deriveFont(16.0f));
		driverFioField = new TextFieldWithContextMenu();
		driverFioField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		driverFioField.setFont(driverFioField.getFont().deriveFont(16.0f));
		driverFioListener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {}
			@Override public void removeUpdate(DocumentEvent e) {
				job.setDriverFio(driverFioField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
			@Override public void insertUpdate(DocumentEvent e) {
				job.setDriverFio(driverFioField.getText().trim());
				submitButton.setEnabled(isTruckData1EditorValid());
			}
		};
		truckData1Editor.add(driverFioLabel, new GridBagConstraints(0, 11, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData1Editor.add(driverFioField, new GridBagConstraints(1, 11, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		truckData1Editor.add(submitButton, new GridBagConstraints(0, 12, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	}
	
	private void constructDenyHardEditor() {
		denyHardEditor = new MiscMesEditor(Common.getStr("MiscMes.AutoEditor.DenyHardEditor")) {
			@Override public Dimension getPreferredSize() {
				Container parent = getParent();
		        if (parent == null)
		            return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), 160);
			}
		};
		denyHardEditor.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		// The deny banner is HTML so its text renders large and red; the area below shows the
		// job's deny comment and is not editable.
		denyLabel = new JLabel("<html><font color='red' size=24>" + Common.getStr("MiscMes.AutoEditor.DenyLabel") + "</font></html>");
		denyLabel.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		c.fill = GridBagConstraints.NONE;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.CENTER;
		denyHardEditor.add(denyLabel, c);
		
		denyCommentLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.DenyCommentLabel"));
		denyCommentLabel.setFont(denyCommentLabel.getFont().deriveFont(16.0f));
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		denyHardEditor.add(denyCommentLabel, c);
		denyCommentArea = new TextAreaWithContextMenu() {
			@Override public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null)
					return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), 100);
			}
		};
		denyCommentArea.setFont(denyCommentArea.getFont().deriveFont(16.0f));
		denyCommentArea.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		denyCommentArea.setEditable(false);
		denyCommentArea.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.CENTER;
		denyHardEditor.add(denyCommentArea, c);
	}
	
	private void constructDenySoftEditor() {
		denySoftEditor = new MiscMesEditor(Common.getStr("MiscMes.AutoEditor.DenySoftEditor")) {
			@Override public Dimension getPreferredSize() {
				Container parent = getParent();
		        if (parent == null)
		            return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), 280);
			}
		};
		denySoftEditor.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		// The operator comment is valid whenever its trimmed text is non-empty, with no length
		// limit. Its listener enables the allow button directly instead of running the truck data
		// check.
		operatorCommentAreaValidator = new AbstractTextFieldValidator() {
			@Override public boolean validate(String value) {
				String text = targetArea.getText().trim();
				if (text.isEmpty())
					return false;
				return true;
			}
		};
		
		operatorCommentLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.AllowCommentLabel"));
		operatorCommentLabel.setFont(operatorCommentLabel.getFont().deriveFont(16.0f));
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.insets.top = 5;
		c.insets.left = 5;
		c.anchor = GridBagConstraints.WEST;
		denySoftEditor.add(operatorCommentLabel, c);
		operatorCommentArea = new TextAreaWithContextMenu() {
			@Override public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null)
					return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), 200);
			}
		};
		operatorCommentArea.setFont(operatorCommentArea.getFont().deriveFont(16.0f));
		operatorCommentArea.setEditable(true);
		operatorCommentArea.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		operatorCommentAreaValidator.bindTo(operatorCommentArea);
		operatorCommentAreaListener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {}
			@Override public void removeUpdate(DocumentEvent e) {
				if (!operatorCommentAreaValidator.validate()) {
					allowButton.setEnabled(false);
					return;
				}
				job.setOperatorComment(operatorCommentArea.getText().trim());
				allowButton.setEnabled(true);
			}
			@Override public void insertUpdate(DocumentEvent e) {
				if (!operatorCommentAreaValidator.validate()) {
					allowButton.setEnabled(false);
					return;
				}
				job.setOperatorComment(operatorCommentArea.getText().trim());
				allowButton.setEnabled(true);
			}
		};
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.top = 5;
		c.anchor = GridBagConstraints.CENTER;
		denySoftEditor.add(operatorCommentArea, c);
		
		allowButton = new JButton(Common.getStr("MiscMes.AutoEditor.AllowButton"));
		allowButton.setFont(allowButton.getFont().deriveFont(16.0f));
		// Allow flow: ask for card permission for AllowTruck, log and stop on denial, save the job
		// with its operator comment, then, when the job has a guest binding, remove the MES rule
		// binding from that card and sync the card's guest rules. No server message is sent here.
		allowButtonListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				String action = "AllowTruck";
				MiscMesPermissionsHandler.MiscMesPermissionsHandlerResult result = MiscMesPermissionsHandler.get().askForCard(action);
				if (!result.getResult()) {
					MiscMesLogger.log(
						new Date(), result.getUserId(), job.getId(),
						job.getTransportId() + job.getCountryCode().getCode(), job.getType(),
						action, "$MiscMes.UserLog.AllowTruck.Deny"
					);
					return;
				}
				SqlConnection connection = SqlPool.alloc();
				try {
					job.save(connection);
					// With no guest binding there is no card to change, so only the job save takes
					// effect; finally still runs.
					int guestbindingsId = job.getGuestBindingsId();
					if (guestbindingsId < 1)
						return;
					ResultSet r = null;
					StringBuffer query = null;
					int cardId = 0;
					/* Получим ID карты гостевого доступа */
					query = new StringBuffer();
					query.append("SELECT CARD_ID FROM GUESTBINDINGS WHERE ID=").append(guestbindingsId);
					r = connection.query(query.toString());
					if (r != null && r.next())
						cardId = r.getInt("CARD_ID");
					if (cardId < 1) {
						Common.error(MainWindow.get(), Common.getStr("MiscMes.AutoEditor.CardIncorrect"));
						return;
					}
					/* Получим ID правила механизации */
					int ruleId = 0;
					query = new StringBuffer();
					query.append("SELECT ID FROM ACCESSRULES WHERE NAME=? AND STATUS='AVAILABLE'");
					// The rule is looked up by the localized MesRule string and must be AVAILABLE;
					// when none matches, nothing is deleted and no message is shown.
					r = connection.query(query.toString(), Common.getStr("MiscMes.AutoEditor.MesRule"));
					if (r != null && r.next())
						ruleId = r.getInt("ID");
					if (ruleId < 1)
						return;
					
					query = new StringBuffer();
					query.append("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=").append(cardId).append(" AND RULE_ID=").append(ruleId);
					connection.update(query.toString());
					// GuestRuleBindings is synced for this card after the delete so it follows the
					// changed rule bindings.
					GuestRuleBindings.get().syncEmp(cardId);
				} catch (SQLException ex) {
					Common.logException(ex);
					Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
				} finally {
					SqlPool.release(connection);
					connection = null;
					// update runs after every path through the try, including early returns and
					// database errors, rebuilding the sections from the job's current status.
					update();
				}
			}
		};
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 0;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.top = 5;
		c.insets.bottom = 5;
		c.anchor = GridBagConstraints.CENTER;
		denySoftEditor.add(allowButton, c);
	}
	
	private void constructTruckData2Editor() {
		truckData2Editor = new MiscMesEditor(Common.getStr("MiscMes.AutoEditor.TruckData2Editor")) {
			@Override public Dimension getPreferredSize() {
				Container parent = getParent();
		        if (parent == null)
		            return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), 75);
			}
		};
		truckData2Editor.setLayout(new GridBagLayout());
		
		// Card row: a read-only label with set and reset buttons; rule row: a read-only label with
		// a set button. Which buttons are enabled is decided in updateTruckData2Editor.
		cardLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.CardLabel"));
		cardLabel.setFont(cardLabel.getFont().deriveFont(16.0f));
		cardField = new JLabel();
		cardField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		cardField.setFont(cardField.getFont().deriveFont(16.0f));
		setCardButton = new JButton("...");
		// These handlers are attached once here, outside addListeners, so they stay attached while
		// update rebuilds the view; only their enabled state gates them.
		setCardButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onSetCardButtonClick();
			}
		});
		resetCardButton = new JButton("X");
		resetCardButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onResetCardButtonClick();
			}
		});
		truckData2Editor.add(cardLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData2Editor.add(cardField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData2Editor.add(setCardButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		truckData2Editor.add(resetCardButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		ruleLabel = new JLabel(Common.getStr("MiscMes.AutoEditor.RuleLabel"));
		ruleLabel.setFont(ruleLabel.getFont().deriveFont(16.0f));
		ruleField = new JLabel();
		ruleField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		ruleField.setFont(ruleField.getFont().deriveFont(16.0f));
		setRuleButton = new JButton("...");
		setRuleButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onSetRuleButtonClick();
			}
		});
		truckData2Editor.add(ruleLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		truckData2Editor.add(ruleField, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		truckData2Editor.add(setRuleButton, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	}
	
	/**
	 * Attaches every stored listener; called from the constructor and on each exit of update that
	 * has a job. It must stay paired with removeListeners, since a listener added twice is
	 * notified twice.
	 */
	private void addListeners() {
		directionInButton.addActionListener(directionInButtonListener);
		directionOutButton.addActionListener(directionOutButtonListener);
		contractNoField.getDocument().addDocumentListener(contractNoFieldListener);
		specificationField.getDocument().addDocumentListener(specificationFieldListener);
		addMaterialButton.addActionListener(addMaterialButtonListener);
		removeMaterialButton.addActionListener(removeMaterialButtonListener);
		modelField.getDocument().addDocumentListener(modelFieldListener);
		trailerNoField.getDocument().addDocumentListener(trailerNoFieldListener);
		deliveryNoteNoField.getDocument().addDocumentListener(deliveryNoteNoFieldListener);
		// The picker is watched only for its "value" property, so other property changes do not
		// rewrite the job.
		shipmentDate.addPropertyChangeListener("value", shipmentDateListener);
		shipmentTime.addEntityListener(shipmentTimeListener);
		tareWeightField.getDocument().addDocumentListener(tareWeightFieldListener);
		companyNameField.getDocument().addDocumentListener(companyNameFieldListener);
		driverFioField.getDocument().addDocumentListener(driverFioListener);
		submitButton.addActionListener(submitButtonListener);
		operatorCommentArea.getDocument().addDocumentListener(operatorCommentAreaListener);
		allowButton.addActionListener(allowButtonListener);
	}
	
	/**
	 * Detaches the same instances that addListeners attached, so update can fill fields without
	 * the listeners writing back into the job or flipping the submit and allow buttons.
	 */
	private void removeListeners() {
		directionInButton.removeActionListener(directionInButtonListener);
		directionOutButton.removeActionListener(directionOutButtonListener);
		contractNoField.getDocument().removeDocumentListener(contractNoFieldListener);
		specificationField.getDocument().removeDocumentListener(specificationFieldListener);
		addMaterialButton.removeActionListener(addMaterialButtonListener);
		removeMaterialButton.removeActionListener(removeMaterialButtonListener);
		modelField.getDocument().removeDocumentListener(modelFieldListener);
		trailerNoField.getDocument().removeDocumentListener(trailerNoFieldListener);
		deliveryNoteNoField.getDocument().removeDocumentListener(deliveryNoteNoFieldListener);
		shipmentDate.removePropertyChangeListener("value", shipmentDateListener);
		shipmentTime.removeEntityListener(shipmentTimeListener);
		tareWeightField.getDocument().removeDocumentListener(tareWeightFieldListener);
		companyNameField.getDocument().removeDocumentListener(companyNameFieldListener);
		driverFioField.getDocument().removeDocumentListener(driverFioListener);
		submitButton.removeActionListener(submitButtonListener);
		operatorCommentArea.getDocument().removeDocumentListener(operatorCommentAreaListener);
		allowButton.removeActionListener(allowButtonListener);
	}
	
	/**
	 * The cast requires a MiscMesAutoJob; any other job type throws ClassCastException before
	 * update runs.
	 */
	@Override public void setJob(MiscMesJob job) {
		this.job = (MiscMesAutoJob)job;
		update();
	}
	
	/**
	 * Обновляет состояние редактора для текущей задачи
	 * 
	 */
	@Override protected void update() {
		// Listeners are removed first so every setText below is a pure load. With a null job the
		// method returns with no sections and listeners still detached; the next setJob with a job
		// reattaches them.
		removeListeners();
		actEditors.clear();
		editorContent.removeAll();
		if (job == null)
			return;
		/* Задаем значения полей первичного редактора */
		transportIdField.setText(job.getTransportId());
		// The combo shows the code's string form, and the caret is reset to 0 so the start of the
		// text is visible.
		countryCodeCombo.setSelectedItem(job.getCountryCode().toString());
		((JTextField)countryCodeCombo.getEditor().getEditorComponent()).setCaretPosition(0);

		directionInButton.setEnabled(true);
		directionOutButton.setEnabled(true);
		addEditor(primaryEditor, true);
		
		// Section choice: no direction, or OUT with a status other than INSIDE, shows only the
		// primary section with the direction buttons enabled. Otherwise the truck data section
		// follows, editable only for NEW, and the status adds card, deny or act sections below.
		MiscMesAutoJob.Status status = job.getStatus();
		MiscMesAutoJob.Direction direction = job.getDirection();
		
		if (direction == MiscMesAutoJob.Direction.IN)
			directionGroup.setSelected(directionInButton.getModel(), true);
		else if (direction == MiscMesAutoJob.Direction.OUT) {
			directionGroup.setSelected(directionOutButton.getModel(), true);
			// Outbound jobs get further sections only once their status is INSIDE; for example OUT
			// with NEW shows just the primary section.
			if (status != MiscMesAutoJob.Status.INSIDE) {
				updateUI();
				addListeners();
				return;
			}
		} else {
			directionGroup.clearSelection();
			updateUI();
			addListeners();
			return;
		}
		
		/* На данный момент направление задано, произведем инициализацию активных редакторов */
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		// A missing shipment date is filled with today's midnight and written into the job, so the
		// time field then shows 00:00:00.
		if (job.getShipmentDate() == null)
			job.setShipmentDate(Common.truncDate(new Date()));
		/* Редактор первого подтаба */
		contractNoField.setText(job.getContractNo());
		// Fields are loaded while listeners are detached, so invalid stored values do not clear
		// anything in the job here.
		specificationField.setText(job.getSpecification());
		materialsTable.setMaterials(job.getMaterials());
		modelField.setText(job.getModel());
		trailerNoField.setText(job.getTrailerNo());
		deliveryNoteNoField.setText(job.getDeliveryNoteNo());
		shipmentDate.setSelectedDate(job.getShipmentDate());
		shipmentTime.setValue(sdf.format(job.getShipmentDate()));
		tareWeightField.setText(Integer.toString(job.getTareWeight()));
		companyNameField.setText(job.getCompanyName());
		driverFioField.setText(job.getDriverFio());
		// NEW is the only status with editable truck data; submit starts enabled only when all
		// required fields already validate.
		if (status == MiscMesAutoJob.Status.NEW) {
			directionInButton.setEnabled(true);
			directionOutButton.setEnabled(true);
			contractNoField.setEditable(true);
			specificationField.setEditable(true);
			addMaterialButton.setEnabled(true);
			removeMaterialButton.setEnabled(true);
			materialsTable.setEnabled(true);
			modelField.setEditable(true);
			trailerNoField.setEditable(true);
			deliveryNoteNoField.setEditable(true);
			shipmentDate.setEnabled(true);
			shipmentTime.setEnabled(true);
			tareWeightField.setEditable(true);
			companyNameField.setEditable(true);
			driverFioField.setEditable(true);
			submitButton.setEnabled(isTruckData1EditorValid());
			addEditor(truckData1Editor, true);
			updateUI();
			addListeners();
			return;
		} else {
			// For any later status the truck data section is added inactive and all its inputs are
			// locked, including the direction buttons.
			directionInButton.setEnabled(false);
			directionOutButton.setEnabled(false);
			contractNoField.setEditable(false);
			specificationField.setEditable(false);
			addMaterialButton.setEnabled(false);
			removeMaterialButton.setEnabled(false);
			materialsTable.setEnabled(false);
			modelField.setEditable(false);
			trailerNoField.setEditable(false);
			deliveryNoteNoField.setEditable(false);
			shipmentDate.setEnabled(false);
			shipmentTime.setEnabled(false);
			tareWeightField.setEditable(false);
			companyNameField.setEditable(false);
			driverFioField.setEditable(false);
			submitButton.setEnabled(false);
			addEditor(truckData1Editor, false);
		}
		
		// WAITING adds the active card section, where a guest card and its rules can be assigned.
		if (status == MiscMesAutoJob.Status.WAITING) {
			addEditor(truckData2Editor, true);
			updateTruckData2Editor();
			updateUI();
			addListeners();
			return;
		}
		if (status == MiscMesAutoJob.Status.DENY_HARD) {
			denyCommentArea.setText(job.getDenyComment());
			addEditor(denyHardEditor, true);
			updateUI();
			addListeners();
			return;
		}
		if (status == MiscMesAutoJob.Status.DENY_SOFT) {
			// DENY_SOFT shows the deny banner and the operator comment together in a new panel
			// titled like the soft deny section. Adding the two shared panels moves them out of
			// any earlier panel, because a Swing component has only one parent.
			MiscMesEditor panel = new MiscMesEditor(denySoftEditor.getTitle());
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(denyHardEditor);
			panel.add(denySoftEditor);
			denyCommentArea.setText(job.getDenyComment());
			operatorCommentArea.setText(job.getOperatorComment());
			// Once an operator comment is stored, the combined panel is inactive and read-only,
			// and the flow continues so the card section is added below. With no comment yet only
			// the editable panel is shown, and allow is enabled when the text validates.
			if (!job.getOperatorComment().isEmpty()) {
				addEditor(panel, false);
				operatorCommentArea.setEditable(false);
				allowButton.setEnabled(false);
			} else {
				addEditor(panel, true);
				operatorCommentArea.setEditable(true);
				allowButton.setEnabled(operatorCommentAreaValidator.validate());
				updateUI();
				addListeners();
				return;
			}
		}
		// Every status still here other than INSIDE, for example ALLOW or DENY_SOFT with a
		// comment, gets the active card section.
		if (status != MiscMesAutoJob.Status.INSIDE) {
			addEditor(truckData2Editor, true);
			updateTruckData2Editor();
			updateUI();
			addListeners();
			return;
		}
		
		// INSIDE shows the card section inactive, then builds one editor per tare weighing act and
		// per load act of the job before addActEditors is called.
		addEditor(truckData2Editor, false);
		updateTruckData2Editor();
		for (MiscMesJob.TransportTareWeighingAct act : job.getTransportTareWeighingActs())
			constructTransportTareWeighingActEditor(act);
		for (MiscMesJob.TransportLoadAct act : job.getTransportLoadActs())
			constructTransportLoadActEditor(act);
		
		addActEditors();
		updateUI();
		addListeners();
	}
	
	/**
	 * Вызывает принудительное сохранение данных в таблице материалов
	 * 
	 */
	public void save() {
		// Stopping the cell editor pushes a half-typed table value into the model; with no edit in
		// progress nothing happens.
		TableCellEditor editor = materialsTable.getCellEditor();
		if (editor != null)
			editor.stopCellEditing();
	}
	
	/**
	 * Проверяет валидность редактора и возвращает результат
	 * 
	 * @return true, когда все данные заполнены, иначе false
	 */
	private boolean isTruckData1EditorValid() {
		// Required fields are checked in form order and the first failure returns false. Trailer
		// number, company name and driver name are not checked, so they may stay empty.
		if (!contractNoFieldValidator.validate())
			return false;
		if (!specificationFieldValidator.validate())
			return false;
		if (!materialsTable.validateTable())
			return false;
		if (!modelFieldValidator.validate())
			return false;
		if (!deliveryNoteNoFieldValidator.validate())
			return false;
		if (!shipmentTimeValidator.validate())
			return false;
		if (!tareWeightFieldValidator.validate())
			return false;
		return true;
	}
	
	/**
	 * Обновляет секцию учета карт для текущей задачи
	 * 
	 */
	private void updateTruckData2Editor() {
		// Resolves the job's guest binding to a card, its name and its guest rules, showing a
		// not-issued, incorrect or closed message when a step fails. Set card is enabled only
		// while no usable card is shown, reset and set rule only when one is, and all three also
		// require status WAITING, ALLOW or DENY_SOFT.
		if (job == null)
			return;
		int guestbindingsId = job.getGuestBindingsId();
		/* Если ссылка не задана, то отображаем, что карта не задана */
		if (guestbindingsId < 1) {
			// A binding ID below 1 means no card is assigned to the job.
			cardField.setText(Common.getStr("MiscMes.AutoEditor.GuestCardNotIssued"));
			ruleField.setText(Common.getStr("MiscMes.AutoEditor.NoRules"));
			setCardButton.setEnabled(job.getStatus() == MiscMesAutoJob.Status.WAITING || job.getStatus() == MiscMesAutoJob.Status.ALLOW || job.getStatus() == MiscMesAutoJob.Status.DENY_SOFT);
			resetCardButton.setEnabled(false);
			setRuleButton.setEnabled(false);
			return;
		}
		/* Пытаемся получить карту и отображаем ее имя и правила или сообщение о проблеме */
		SqlConnection connection = SqlPool.alloc();
		try {
			ResultSet r = null;
			StringBuffer query = null;
			int cardId = 0;
			Date dateFin = null;
			/* Получим ID карты и дату окончания гостевой карты из привязки */
			query = new StringBuffer();
			query.append("SELECT CARD_ID, DATEFIN FROM GUESTBINDINGS WHERE ID=").append(guestbindingsId);
			r = connection.query(query.toString());
			if (r != null && r.next()) {
				cardId = r.getInt("CARD_ID");
				dateFin = r.getTimestamp("DATEFIN");
			}
			// A missing binding row leaves cardId at 0 and is shown as an incorrect card.
			if (cardId < 1) {
				cardField.setText(Common.getStr("MiscMes.AutoEditor.GuestCardIncorrect"));
				ruleField.setText(Common.getStr("MiscMes.AutoEditor.NoRules"));
				setCardButton.setEnabled(job.getStatus() == MiscMesAutoJob.Status.WAITING || job.getStatus() == MiscMesAutoJob.Status.ALLOW || job.getStatus() == MiscMesAutoJob.Status.DENY_SOFT);
				resetCardButton.setEnabled(false);
				setRuleButton.setEnabled(false);
				return;
			}
			// A set end date means the binding was closed, as the reset handler does, so the card
			// is shown as closed and another card may be assigned.
			if (dateFin != null) {
				cardField.setText(Common.getStr("MiscMes.AutoEditor.GuestCardClosed"));
				ruleField.setText(Common.getStr("MiscMes.AutoEditor.NoRules"));
				setCardButton.setEnabled(job.getStatus() == MiscMesAutoJob.Status.WAITING || job.getStatus() == MiscMesAutoJob.Status.ALLOW || job.getStatus() == MiscMesAutoJob.Status.DENY_SOFT);
				resetCardButton.setEnabled(false);
				setRuleButton.setEnabled(false);
				return;
			}
			/* Получим имя гостевой карты */
			String cardName = "";
			query = new StringBuffer();
			query.append("SELECT NAME FROM PERSONAL WHERE ID=").append(cardId);
			r = connection.query(query.toString());
			if (r != null && r.next())
				cardName = Common.bytesToStr(r.getBytes("NAME"));
			/* Если не получили имя, то считаем карту некорректной */
			if (cardName.isEmpty()) {
				// An empty or missing personal name is also treated as an incorrect card.
				cardField.setText(Common.getStr("MiscMes.AutoEditor.GuestCardIncorrect"));
				ruleField.setText(Common.getStr("MiscMes.AutoEditor.NoRules"));
				setCardButton.setEnabled(job.getStatus() == MiscMesAutoJob.Status.WAITING || job.getStatus() == MiscMesAutoJob.Status.ALLOW || job.getStatus() == MiscMesAutoJob.Status.DENY_SOFT);
				resetCardButton.setEnabled(false);
				setRuleButton.setEnabled(false);
				return;
			}
			/* Получим имена правил для гостевой карты */
			query = new StringBuffer();
			// Only available guest rules with a power index below 15 are listed; the reset and
			// rule handlers delete bindings with the same filter, so this list is the set they
			// manage.
			query.append("SELECT ID,NAME FROM ACCESSRULES WHERE ID IN (SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID=").append(cardId).append(") AND GUEST=1 AND POWERIDX<15 AND STATUS='AVAILABLE'");
			r = connection.query(query.toString());
			// The map is cleared and refilled only here, so after a failed lookup it keeps the
			// rules from the last successful refresh.
			rules.clear();
			while (r.next()) {
				int ruleId = r.getInt("ID");
				String ruleName = Common.bytesToStr(r.getBytes("NAME"));
				if (ruleId > 0)
					rules.put(ruleId, ruleName);
			}
			// Names are joined with ", " in the HashMap's iteration order, which is unspecified,
			// and an empty result shows the no-rules text. For rules {3: A, 7: B} the field reads
			// "A, B" or "B, A".
			StringBuffer sb = new StringBuffer();
			Iterator<String> i = rules.values().iterator();
			while (i.hasNext()) {
				sb.append(i.next());
				if (i.hasNext())
					sb.append(", ");
			}
			String s = sb.toString();
			if (s.isEmpty())
				s = Common.getStr("MiscMes.AutoEditor.NoRules");
			cardField.setText(cardName);
			ruleField.setText(s);
			setCardButton.setEnabled(false);
			resetCardButton.setEnabled(job.getStatus() == MiscMesAutoJob.Status.WAITING || job.getStatus() == MiscMesAutoJob.Status.ALLOW || job.getStatus() == MiscMesAutoJob.Status.DENY_SOFT);
			setRuleButton.setEnabled(job.getStatus() == MiscMesAutoJob.Status.WAITING || job.getStatus() == MiscMesAutoJob.Status.ALLOW || job.getStatus() == MiscMesAutoJob.Status.DENY_SOFT);
		} catch (SQLException ex) {
			// On a database error the section shows an incorrect card, and the user gets a generic
			// error after the exception is logged.
			cardField.setText(Common.getStr("MiscMes.AutoEditor.GuestCardIncorrect"));
			ruleField.setText(Common.getStr("MiscMes.AutoEditor.NoRules"));
			setCardButton.setEnabled(job.getStatus() == MiscMesAutoJob.Status.WAITING || job.getStatus() == MiscMesAutoJob.Status.ALLOW || job.getStatus() == MiscMesAutoJob.Status.DENY_SOFT);
			resetCardButton.setEnabled(false);
			setRuleButton.setEnabled(false);
			Common.logException(ex);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(connection);
			connection = null;
		}
	}
	
	/**
	 * Обработчик события чтения карты
	 * 
	 * @param sKey ключ считанной карты
	 */
	private void onCardRead(String sKey) {
		// Binds the read guest card to the job only for status WAITING, ALLOW or DENY_SOFT;
		// otherwise it just closes the wait dialog. Every return inside the try still runs
		// finally, which releases the connection, closes the dialog and refreshes the card
		// section.
		if (job == null) {
			if (dialog != null)
				dialog.dispose();
			return;
		}
		if (job.getStatus() != MiscMesAutoJob.Status.WAITING && job.getStatus() != MiscMesAutoJob.Status.ALLOW && job.getStatus() != MiscMesAutoJob.Status.DENY_SOFT) {
			if (dialog != null)
				dialog.dispose();
			return;
		}
		SqlConnection connection = SqlPool.alloc();
		try {
			ResultSet r = null;
			StringBuffer query = null;
			int cardId = 0;
			/* Получим ID карты из таблицы персонала */
			query = new StringBuffer();
			// The card must be an available guest employee whose key matches the read key as
			// converted by Common.strToKey.
			query.append("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND EMP_TYPE='GUEST' AND CODEKEY=?");
			r = connection.query(query.toString(), new Object[]{Common.strToKey(sKey)});
			if (r != null && r.next())
				cardId = r.getInt("ID");
			if (cardId < 1) {
				Common.error(MainWindow.get(), Common.getStr("MiscMes.AutoEditor.CardIncorrect"));
				return;
			}
			/* Проверим, что карта не занята на данный момент */
			query = new StringBuffer();
			// A card with any open binding (no end date) is already in use and cannot be bound
			// again.
			query.append("SELECT ID FROM GUESTBINDINGS WHERE CARD_ID=").append(cardId).append(" AND DATEFIN IS NULL");
			r = connection.query(query.toString());
			if (r != null && r.next()) {
				Common.error(MainWindow.get(), Common.getStr("MiscMes.AutoEditor.CardIssued"));
				return;
			}
			/* Получим ID правила механизации */
			int ruleId = 0;
			query = new StringBuffer();
			// The MES rule must exist before anything is written, so a missing rule leaves the
			// database unchanged.
			query.append("SELECT ID FROM ACCESSRULES WHERE NAME=? AND STATUS='AVAILABLE'");
			r = connection.query(query.toString(), Common.getStr("MiscMes.AutoEditor.MesRule"));
			if (r != null && r.next())
				ruleId = r.getInt("ID");
			if (ruleId < 1) {
				Common.error(MainWindow.get(), Common.getStr("MiscMes.AutoEditor.NoMesRule"));
				return;
			}
			/* Получаем время действия гостевой карты из настроек */
			int dateExpDelta = Globals.get().getInt("DEF_GUEST_EXPTIME");
            // A zero setting falls back to 480 minutes, that is eight hours.
            if (dateExpDelta == 0)
                dateExpDelta = 480;
			/* Подготавливаем данные для привязки гостевой карты */
			String driverFio = job.getDriverFio();
			Date dateCre = new Date();
			// The long constant makes the product a long: 480 minutes gives 28,800,000 ms, and
			// 40,000 minutes gives 2,400,000,000 ms without int overflow.
			Date dateExp = new Date(dateCre.getTime() + dateExpDelta * 60000l);
            /* Привяжем карту к заданию */
            query = new StringBuffer();
            // The new binding records the creation time, the expiry and the driver name; its
            // generated ID is stored in the job and saved, which is the ID updateTruckData2Editor
            // later reads.
            query.append("INSERT INTO GUESTBINDINGS");
            query.append(" (TYPE,CARD_ID, DATECRE, DATEEXP, NAME, DOCTYPE)");
            query.append(" VALUES");
            query.append(" ('NORMAL',").append(cardId).append(",?,?,?,'OTHER')");
            connection.update(query.toString(), dateCre, dateExp, driverFio);
            job.setGuestBindingsId(connection.queryLastAutoId("GUESTBINDINGS"));
            job.save(connection);
            /* Продлеваем действие выбранной карты, полагая что она гостевая */
            query = new StringBuffer();
            // The card's own expiry is moved to the same instant as the binding's expiry.
            query.append("UPDATE PERSONAL SET EXPTIME=? WHERE ID=").append(cardId);
            connection.update(query.toString(), dateExp);
            // Only for WAITING is the MES rule bound to the card; deleting first keeps a repeated
            // read from leaving two identical bindings.
            if (job.getStatus() == MiscMesAutoJob.Status.WAITING) {
				query = new StringBuffer();
				query.append("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=").append(cardId).append(" AND RULE_ID=").append(ruleId);
				connection.update(query.toString());
				query = new StringBuffer();
				query.append("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (").append(cardId).append(",").append(ruleId).append(")");
				connection.update(query.toString());
				GuestRuleBindings.get().syncEmp(cardId);
            }
            /* Сообщаем серверу об изменении состояния задания */
            try {
                // The server is sent a request carrying 5 and the job ID; if building the message
                // throws, the exception is only logged.
                Message message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMES_ACTIONREQ);
                message.putInt(5);
                message.putInt(job.getId());
                Server.get().sendAsync(message);
            } catch (Message.EndOfBufferException ex) {
                Common.logException(ex);
                return;
            }
		} catch (SQLException ex) {
			Common.logException(ex);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(connection);
			connection = null;
			if (dialog != null)
				dialog.dispose();
			updateTruckData2Editor();
		}
	}
	
	/**
	 * Обработчик события ошибки чтения карты
	 * 
	 * @param error описание ошибки
	 */
	private void onError(ReaderError error) {
		// Reader errors are shown only while the wait dialog is visible; disposing it fires
		// windowClosed, which unsubscribes the reader and clears the field.
		if (dialog != null && dialog.isShowing()) {
			Common.error(dialog, error.toString());
			dialog.dispose();
		}
	}
	
	/**
	 * Вызывает диалог назначения гостевой карты на задание для проезда
	 * 
	 */
	private void onSetCardButtonClick() {
		if (job == null)
			return;
		// Only one wait dialog may exist: a click while one is open does nothing, which also keeps
		// the subscriber from being added twice.
		if (dialog != null)
			return;
		// The subscriber is registered before showing, because the dialog is application-modal and
		// setVisible blocks until it is closed by a read, an error or the user.
		DesktopReadersManager.get().addSubscriber(subscriber);
		dialog = new CardWaitDialog();
		// Clearing the field and unsubscribing in windowClosed covers every way the dialog ends,
		// since card reads and errors close it with dispose.
		dialog.addWindowListener(new WindowAdapter() {
			@Override public void windowClosed(WindowEvent e) {
				dialog = null;
				DesktopReadersManager.get().removeSubscriber(subscriber);
			}
		});
		dialog.setVisible(true);
	}
	
	/**
	 * Сбрасывает назначение гостевой карты для задания
	 * 
	 */
	private void onResetCardButtonClick() {
		// Reset closes the job's guest binding and strips the card's access; it needs an assigned
		// binding whose row still names a card.
		if (job == null)
			return;
		int guestbindingsId = job.getGuestBindingsId();
		if (guestbindingsId < 1)
			return;
		SqlConnection connection = SqlPool.alloc();
		try {
			int cardId = 0;
			ResultSet r = connection.query("SELECT CARD_ID FROM GUESTBINDINGS WHERE ID="+guestbindingsId);
			if (r != null && r.next())
				cardId = r.getInt("CARD_ID");
			if (cardId < 1) {
				Common.error(MainWindow.get(), Common.getStr("MiscMes.AutoEditor.CardIncorrect"));
				return;
			}
			// Only an open binding is closed, so a second reset keeps the first end time.
			connection.update("UPDATE GUESTBINDINGS SET DATEFIN=? WHERE ID="+guestbindingsId+" AND DATEFIN IS NULL", new Date());
			// The job drops the binding and is saved on the same connection; then the card expires
			// now and loses every managed guest rule, using the same filter as the rule list.
			job.setGuestBindingsId(0);
			job.save(connection);
			connection.update("UPDATE PERSONAL SET EXPTIME=? WHERE ID="+cardId, new Date());
			connection.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+cardId+" AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND POWERIDX<15 AND STATUS='AVAILABLE')");
			GuestRuleBindings.get().syncEmp(cardId);
		} catch (SQLException ex) {
			Common.logException(ex);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(connection);
			connection = null;
			updateTruckData2Editor();
		}
	}
	
	/**
	 * Вызывает диалог обновления набора правил для задания
	 * 
	 */
	private void onSetRuleButtonClick() {
		// Shows the rule selection dialog with the current rules selected and, when the chosen set
		// differs, replaces the card's managed guest rule bindings with it.
		if (job == null)
			return;
		int guestbindingsId = job.getGuestBindingsId();
		if (guestbindingsId < 1)
			return;
		// The old IDs are copied out of the map, so the dialog works on its own set and the
		// comparison below uses the rules shown before it opened.
		Set<Integer> oldRuleIds = new HashSet<>(rules.keySet());
		/* Вызов диалога настройки правил */
		GuestRulesSelDialog dialog = new GuestRulesSelDialog(MainWindow.get(), Common.getStr("MiscMes.AutoEditor.RulesSelDialog"));
		// When execute returns false nothing is changed.
		if (!dialog.execute((HashSet)oldRuleIds))
			return;
		// Status is checked after the dialog returns, so the status at that moment decides whether
		// the change is applied.
		if (job.getStatus() != MiscMesAutoJob.Status.WAITING && job.getStatus() != MiscMesAutoJob.Status.ALLOW && job.getStatus() != MiscMesAutoJob.Status.DENY_SOFT)
			return;
		Set<Integer> newRuleIds = dialog.getSelectedRulesIdSet();
		// Sets equal in both directions mean no change: {2, 5} against {5, 2} skips the database,
		// while {2, 5} against {5, 9} goes on.
		if (oldRuleIds.containsAll(newRuleIds) && newRuleIds.containsAll(oldRuleIds))
			return;
		/* Обновляем привязку правил для гостевой карты */
		SqlConnection connection = SqlPool.alloc();
		try {
			ResultSet r = null;
			StringBuffer query = null;
			int cardId = 0;
			/* Получим ID карты гостевого доступа */
			query = new StringBuffer();
			query.append("SELECT CARD_ID FROM GUESTBINDINGS WHERE ID=").append(guestbindingsId);
			r = connection.query(query.toString());
			if (r != null && r.next())
				cardId = r.getInt("CARD_ID");
			if (cardId < 1) {
				Common.error(MainWindow.get(), Common.getStr("MiscMes.AutoEditor.CardIncorrect"));
				return;
			}
			/* Удаляем все привязки гостевых правил для ID выбранной карты */
			query = new StringBuffer();
			// All managed guest rules are deleted and the new set inserted, rather than applying a
			// difference: for {5, 9} the insert is one statement with rows (card, 5) and (card,
			// 9).
			query.append("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=").append(cardId).append(" AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND POWERIDX<15 AND STATUS='AVAILABLE')");
			connection.update(query.toString());
			// An empty selection stops after the delete, leaving the card with no managed guest
			// rules; finally still refreshes the section.
			if (newRuleIds.isEmpty())
				return;
			/* Привязываем нужные правила к гостевой карте */
			query = new StringBuffer();
			query.append("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES ");
			Iterator<Integer> i = newRuleIds.iterator();
			while (i.hasNext()) {
				int ruleId = i.next();
				// IDs below 1 are left out of the value list.
				if (ruleId > 0) {
					query.append("(").append(cardId).append(",").append(ruleId).append(")");
					if (i.hasNext())
						query.append(",");
				}
			}
			connection.update(query.toString());
			GuestRuleBindings.get().syncEmp(cardId);
		} catch (SQLException ex) {
			Common.logException(ex);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(connection);
			connection = null;
			updateTruckData2Editor();
		}
	}
	
	/**
	 * Диалог ожидания считывания карты для привязки к механизации
	 *
	 */
	private static class CardWaitDialog extends TCDialog {
		
		/**
		 * Modal wait prompt with an empty title and one centred label; it blocks the application
		 * until the owner disposes it or the user closes it.
		 */
		public CardWaitDialog() {
			super(MainWindow.get(), "");
			setResizable(false);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			center();
			
			setLayout(new GridBagLayout());
			JLabel label = new JLabel(Common.getStr("MiscMes.AutoEditor.CardWaitDialog"));
			label.setFont(label.getFont().deriveFont(16.0f));
			add(
				label,
				new GridBagConstraints(
					0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(15, 15, 15, 15), 0, 0
				)
			);
			pack();
		}
	}

}
