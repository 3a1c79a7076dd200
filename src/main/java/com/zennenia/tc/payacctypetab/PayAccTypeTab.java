/*
 * Maintains the list of pay account types, with a list on the left, an edit form on the right and
 * add, delete and refresh buttons on top. The form holds a copy of one type: itemId records which
 * item it was loaded from, and itemModified becomes true on any field edit. Add, refresh and every
 * selection change first call askToSaveModifications, which may write the form back through
 * panelToDb. After the database changes, the data holder is reloaded, the list model is fired, and
 * onSelectionChange reloads the form from the selection. The USER_T_PAYACC_EDIT flag controls the
 * add and delete buttons and whether fields are editable.
 */
package com.zennenia.tc.payacctypetab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.pay.AccType;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PayAccTypeTab extends MainWindowTab
{
	public static String ICON_NAME = "icon-tab-payacc-%EN_RU%.png";
	public static String ICON_TEXT = Common.getStr("PayAccTypeTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("PayAccTypeTab.Title");

	JPanel topPanel;
	ToolButton addButton;
	ToolButton delButton;
	JPanel leftPanel;
	AccTypeListModel listModel;
	JList list;
	JPanel rightPanel;
	JPanel itemEditPanel;
	JLabel nameLabel;
	RestrictedField nameField;
	JLabel unitNameLabel;
	RestrictedField unitNameField;
	JLabel valueStepLabel;
	RestrictedField valueStepField;
	DoubleValueTextFieldValidator valueStepValidator;
	JLabel creditLabel;
	RestrictedField creditField;
	DoubleValueTextFieldValidator creditValidator;
	JCheckBox createByDefaultCheck;
	JButton applyButton;
	JButton discardButton;

	/**
	 * -1 means no item is loaded. panelToDb saves to this id, not to the current selection, so
	 * edits go to the item they were loaded from even after the selection has moved.
	 */
	int itemId = -1;
	boolean itemModified = false;

	public PayAccTypeTab()
	{
		setLayout(new BorderLayout());

		// top panel

		topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(1000, 50));
		// Absolute positioning: add sits at x 10, delete at 60 and refresh at 160, each 40 pixels
		// square.
		topPanel.setLayout(null);
		topPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
		add(topPanel, BorderLayout.NORTH);

		// add button

		addButton = new ToolButton("add-item");
		topPanel.add(addButton);
		addButton.setBounds(10, 5, 40, 40);
		addButton.setToolTipText(Common.getStr("PayAccTypeTab.addItem"));
		addButton.setFocusPainted(false);
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onAddClick();
			}
		});

		// del button

		delButton = new ToolButton("del-item");
		topPanel.add(delButton);
		delButton.setBounds(60, 5, 40, 40);
		delButton.setToolTipText(Common.getStr("PayAccTypeTab.delItem"));
		delButton.setFocusPainted(false);
		delButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onDelClick();
			}
		});

		// refresh button
		
		JButton xRefreshButton = new ToolButton("refresh");
		topPanel.add(xRefreshButton);
		xRefreshButton.setBounds(160, 5, 40, 40);
		xRefreshButton.setToolTipText(Common.getStr("Common.Refresh"));
		xRefreshButton.setFocusPainted(false);
		xRefreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onRefreshClick();
			}
		});

		// left panel

		leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		leftPanel.setPreferredSize(new Dimension(310, 1000));
		add(leftPanel, BorderLayout.WEST);

		// list

		listModel = new AccTypeListModel();
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		leftPanel.add(new JScrollPane(list), BorderLayout.CENTER);
		
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate adjusting events are skipped, so onSelectionChange, and any save
				// prompt it raises, runs once for each finished selection.
				if (e.getValueIsAdjusting()) return;
				onSelectionChange();
			}
		});

		// right panel

		rightPanel = new JPanel();
		rightPanel.setLayout(null);
		add(rightPanel, BorderLayout.CENTER);

		// item edit panel
		
		itemEditPanel = new JPanel();
		itemEditPanel.setBorder(new TitledBorder(Common.getStr("PayAccTypeTab.itemPanel")));
		itemEditPanel.setLayout(null);
		rightPanel.add(itemEditPanel);
		int y = 30;

		DocumentListener xFieldDocumentListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { onDataChanged(); }
			public void removeUpdate(DocumentEvent e) { onDataChanged(); }
			// changedUpdate reports attribute changes rather than text edits, so only inserts and
			// removals mark the form as modified.
			public void changedUpdate(DocumentEvent e) {}
		};

		ActionListener xModificationActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onDataChanged();
			}
		};

		// name

		nameLabel = new JLabel(Common.getStr("PayAccTypeTab.itemPanel.Name"));
		itemEditPanel.add(nameLabel);
		nameLabel.setBounds(10, y, 220, 20);
		nameField = new RestrictedField(100);
		itemEditPanel.add(nameField);
		nameField.setBounds(230, y, 280, 20);
		nameField.getDocument().addDocumentListener(xFieldDocumentListener);
		y += 25;

		// unitName

		unitNameLabel = new JLabel(Common.getStr("PayAccTypeTab.itemPanel.UnitName"));
		itemEditPanel.add(unitNameLabel);
		unitNameLabel.setBounds(10, y, 220, 20);
		unitNameField = new RestrictedField(100);
		itemEditPanel.add(unitNameField);
		unitNameField.setBounds(230, y, 280, 20);
		unitNameField.getDocument().addDocumentListener(xFieldDocumentListener);
		y += 25;

		// valueStep

		valueStepLabel = new JLabel(Common.getStr("PayAccTypeTab.itemPanel.ValueStep"));
		itemEditPanel.add(valueStepLabel);
		valueStepLabel.setBounds(10, y, 220, 20);
		valueStepField = new RestrictedField(100);
		itemEditPanel.add(valueStepField);
		valueStepField.setBounds(230, y, 280, 20);
		valueStepField.getDocument().addDocumentListener(xFieldDocumentListener);

		valueStepValidator = new DoubleValueTextFieldValidator();
		// The value step must be strictly positive.
		valueStepValidator.setCanBeZero(false);
		valueStepValidator.setCanBeNegative(false);
		valueStepValidator.bindTo(valueStepField);

		y += 25;

		// credit

		creditLabel = new JLabel(Common.getStr("PayAccTypeTab.itemPanel.Credit"));
		itemEditPanel.add(creditLabel);
		creditLabel.setBounds(10, y, 220, 20);
		creditField = new RestrictedField(100);
		itemEditPanel.add(creditField);
		creditField.setBounds(230, y, 280, 20);
		creditField.getDocument().addDocumentListener(xFieldDocumentListener);

		creditValidator = new DoubleValueTextFieldValidator();
		// Credit may be zero but not negative.
		creditValidator.setCanBeNegative(false);
		creditValidator.bindTo(creditField);

		y += 25;

		// createByDefault

		createByDefaultCheck = new JCheckBox(Common.getStr("PayAccTypeTab.itemPanel.CreateByDefault"));
		itemEditPanel.add(createByDefaultCheck);
		createByDefaultCheck.setBounds(10, y, 500, 20);
		createByDefaultCheck.addActionListener(xModificationActionListener);

		y += 25;
		// Rows step 25 pixels from y 30, so the checkbox sits at 130. The extra 10 puts the
		// buttons at 165.
		y += 10;

		// apply & discard

		applyButton = new JButton(Common.getStr("Common.apply"));
		itemEditPanel.add(applyButton);
		applyButton.setBounds(190, y, 140, 30);
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onApplyClick();
			}
		});

		discardButton = new JButton(Common.getStr("Common.discard"));
		itemEditPanel.add(discardButton);
		discardButton.setBounds(340, y, 140, 30);
		discardButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onDiscardClick();
			}
		});

		y += 40;

		// calc edit panel bounds

		itemEditPanel.setBounds(5, 0, 520, y + 10);

		// Nothing is selected yet, so this hides the form and disables delete, apply and discard.
		updateControlsState();
	}

	@Override
	public JPanel getTabPanel()
	{
		return this;
	}

	@Override
	public void onFocusGet()
	{
		// The types are reloaded from the database every time the tab gains focus;
		// onSelectionChange then asks about pending edits and reloads the form.
		Database.getAccTypesDataHolder().updateFromDb();
		listModel.fireGlobalUpdate();
		onSelectionChange();
	}

	@Override
	public void onFocusLost()
	{
	}

	@Override
	public boolean isTabDataModified()
	{
		return itemModified;
	}

	@Override
	public void discardChanges()
	{
		onDiscardClick();
	}

	private void askToSaveModifications()
	{
		// If the user agrees, pending edits are saved to the item last loaded into the form. The
		// flag is cleared either way.
		if (itemModified) {
			boolean bSave = Common.askConfirm(MainWindow.get(),
				Common.getStr("Common.askToSaveModifications.Text"),
				Common.getStr("Common.askToSaveModifications.Title"));
			itemModified = false;
			if (bSave) panelToDb();
		}
	}

	private void updateControlsState()
	{
		// Apply and discard need both a selected item and unsaved edits. Delete needs edit rights
		// and a selection. The form is hidden when nothing is selected.
		boolean bAnySelected = (getSelectedItem() != null);
		boolean bCurModified = bAnySelected && itemModified;
		boolean canEdit = ActiveUser.getFlag("USER_T_PAYACC_EDIT");

		addButton.setEnabled(canEdit);
		delButton.setEnabled(canEdit && bAnySelected);
		applyButton.setEnabled(bCurModified);
		discardButton.setEnabled(bCurModified);
		itemEditPanel.setVisible(bAnySelected);

		nameField.setEditable(canEdit);
		unitNameField.setEditable(canEdit);
		valueStepField.setEditable(canEdit);
		creditField.setEditable(canEdit);
		createByDefaultCheck.setEnabled(canEdit);
	}
	
	private void onAddClick()
	{
		// Pending edits are settled before inserting, because the list reload below changes the
		// selection.
		askToSaveModifications();

		if (Server.get().showErrorIfNotConnected())
		{
			return;
		}

		AccType item = new AccType();
		item.setName(Common.getStr("PayAccTypeTab.NewItemName"));

		try
		{
			item.insertNew();
		}
		catch (Exception e)
		{
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}
		
		// The id is read after insertNew so the new row can be found in the reloaded list.
		int id = item.getId();
		UserLog.log(Common.getStr("UserLog.acctype.add"));
		
		// update list

		Database.getAccTypesDataHolder().updateFromDb();
		listModel.fireGlobalUpdate();

		// select item
		
		int idx = listModel.getElementPosById(id);
		// -1 means the new id is missing from the reloaded list; an error is shown and the
		// selection is left unchanged.
		if (idx == -1)
		{
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
		else
		{
			list.setSelectedIndex(idx);
		}

		onSelectionChange();
	}	
	
	private void onDelClick()
	{
		AccType item = getSelectedItem();
		if (item == null) return;

		// Connection is checked before and again after the confirm dialog, since the dialog can
		// stay open for any length of time.
		if (Server.get().showErrorIfNotConnected())
		{
			return;
		}

		boolean b = Common.askConfirm(MainWindow.get(), Common.getStr("PayAccTypeTab.confirmDelete.Text"));
		if (!b) return;

		if (Server.get().showErrorIfNotConnected())
		{
			return;
		}

		try
		{
			item.delete();
		}
		catch (Exception e)
		{
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}

		UserLog.log(Common.getStr("UserLog.acctype.del", item.getName()));

		// Clearing the form state stops the following askToSaveModifications from offering to save
		// into the deleted item.
		itemId = -1;
		itemModified = false;

		Database.getAccTypesDataHolder().updateFromDb();
		listModel.fireGlobalUpdate();
		onSelectionChange();
	}

	private void onRefreshClick()
	{
		askToSaveModifications();

		Database.getAccTypesDataHolder().updateFromDb();
		listModel.fireGlobalUpdate();
		onSelectionChange();
	}
	
	private AccType getSelectedItem()
	{
		Object obj = list.getSelectedValue();
		if (obj == null) return null;
		return (AccType)obj;
	}
	
	private void onSelectionChange()
	{
		askToSaveModifications();
		dbToPanel();
		// The setText calls in dbToPanel fire the document listener and set itemModified, so the
		// flag must be cleared after loading. Otherwise every freshly loaded item would count as
		// modified.
		itemModified = false;
		updateControlsState();
	}

	private void onApplyClick()
	{
		if (!itemModified) return;
		// If panelToDb rejects a value, nothing is saved, and the following dbToPanel replaces the
		// form with the stored values.
		panelToDb();
		listModel.fireGlobalUpdate();
		dbToPanel();
		itemModified = false;
		updateControlsState();
	}

	private void onDiscardClick()
	{
		dbToPanel();
		itemModified = false;
		updateControlsState();
	}
	
	private void onDataChanged()
	{
		itemModified = true;
		updateControlsState();
	}
	
	private void panelToDb()
	{
		// The lookup uses itemId; it returns null when no item was loaded or the item has since
		// disappeared from the holder, and then nothing is saved.
		AccType item = Database.getAccTypesDataHolder().getItemById(itemId);
		if (item == null) return;

		if (!valueStepValidator.validate())
		{
			Common.info(MainWindow.get(), Common.getStr("PayAccTypeTab.itemPanel.ValueStep.WrongValue"));
			return;
		}
		if (!creditValidator.validate())
		{
			Common.info(MainWindow.get(), Common.getStr("PayAccTypeTab.itemPanel.Credit.WrongValue"));
			return;
		}

		try
		{
			item.setName(nameField.getText());
			item.setUnitName(unitNameField.getText());
			// Both numbers have passed their validators, and trimming lets input such as " 0.5 "
			// parse to 0.5. Any exception from the setters or commit is logged and shown as a
			// database error.
			item.setValueStep(Double.valueOf(valueStepField.getText().trim()));
			item.setCredit(Double.valueOf(creditField.getText().trim()));
			item.setCreateByDefault(createByDefaultCheck.isSelected());
			item.commit();
		}
		catch (Exception e)
		{
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
	}

	private void dbToPanel()
	{
		AccType item = (AccType)list.getSelectedValue();
		// With no selection, the fields and itemId keep their previous values; updateControlsState
		// hides the form in that case.
		if (item == null) return;

		itemId = item.getId();
		nameField.setText(item.getName());
		unitNameField.setText(item.getUnitName());
		// Double.toString shows whole numbers with a decimal point, for example 1 becomes "1.0".
		valueStepField.setText(Double.toString(item.getValueStep()));
		creditField.setText(Double.toString(item.getCredit()));
		createByDefaultCheck.setSelected(item.getCreateByDefault());
	}
}
