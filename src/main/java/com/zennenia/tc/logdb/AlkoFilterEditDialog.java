/*
 * Edits an AlkoFilter in a dialog. execute builds the dialog and loads the given filter into three
 * mutually exclusive radio options (off, less than, more than), with a number field for each
 * threshold. It then shows the dialog and, once setVisible returns, gives back a new filter read
 * from the controls if OK was clicked, or null otherwise. setValue and getValue are the only
 * bridge between the filter and the widgets, and onOptionChanged keeps only the selected option's
 * field editable.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class AlkoFilterEditDialog extends TCDialog
{
	private JLabel titleLabel;
	private JRadioButton offButton;
	private JRadioButton lessThanButton;
	private JTextField lessThanField;
	private DoubleValueTextFieldValidator lessThanValidator;
	private JRadioButton moreThanButton;
	private JTextField moreThanField;
	private DoubleValueTextFieldValidator moreThanValidator;
	private JButton okButton, cancelButton;

	/**
	 * Set only by onOkClick; Cancel or closing the window leaves it false, so execute returns
	 * null.
	 */
	private boolean ok = false;

	// static methods ------------------------------------------------------------------------------

	public static AlkoFilter execute(JFrame owner, AlkoFilter value)
	{
		AlkoFilterEditDialog x = new AlkoFilterEditDialog(owner);
		x.setValue(value);
		x.setVisible(true);
		// Read right after setVisible returns; a fresh dialog is built on each call, so ok never
		// carries over from an earlier edit.
		if(x.ok)
		{
			return x.getValue();
		}
		return null;
	}

	// constructor ---------------------------------------------------------------------------------

	private AlkoFilterEditDialog(JFrame owner)
	{
		super(owner, Common.getStr("AlkoFilterEditDialog.Title"));

		// Positioning is absolute: each row adds its height to y, giving 10+20+20+20 = 70, then 30
		// more for the buttons at 100, and 80 more for a final window height of 180.
		setLayout(null);

		int y = 10;

		titleLabel = new JLabel(Common.getStr("AlkoFilterEditDialog.OptionsTitle"));
		add(titleLabel);
		titleLabel.setBounds(10, y, 400, 20);
		y += 20;

		offButton = new JRadioButton(Common.getStr("AlkoFilterEditDialog.Off"));
		add(offButton);
		offButton.setBounds(30, y, 400, 20);
		offButton.addActionListener(e -> onOptionChanged());
		y += 20;

		lessThanButton = new JRadioButton(Common.getStr("AlkoFilterEditDialog.LessThan"));
		add(lessThanButton);
		lessThanButton.setBounds(30, y, 320, 20);
		lessThanButton.addActionListener(e -> onOptionChanged());
		lessThanField = new TextFieldWithContextMenu();
		add(lessThanField);
		lessThanField.setBounds(350, y, 40, 20);
		lessThanValidator = new DoubleValueTextFieldValidator();
		lessThanValidator.setCanBeNegative(false);
		lessThanValidator.setCanBeZero(false);
		lessThanValidator.bindTo(lessThanField);
		y += 20;

		moreThanButton = new JRadioButton(Common.getStr("AlkoFilterEditDialog.MoreThan"));
		add(moreThanButton);
		moreThanButton.setBounds(30, y, 320, 20);
		moreThanButton.addActionListener(e -> onOptionChanged());
		moreThanField = new TextFieldWithContextMenu();
		add(moreThanField);
		moreThanField.setBounds(350, y, 40, 20);
		moreThanValidator = new DoubleValueTextFieldValidator();
		moreThanValidator.setCanBeNegative(false);
		moreThanValidator.setCanBeZero(false);
		moreThanValidator.bindTo(moreThanField);

		y += 30;

		okButton = new JButton(Common.getStr("Common.ok"));
		add(okButton);
		okButton.setBounds(150, y, 120, 30);
		okButton.addActionListener(e -> onOkClick());

		cancelButton = new JButton(Common.getStr("Common.cancel"));
		add(cancelButton);
		cancelButton.setBounds(280, y, 120, 30);
		cancelButton.addActionListener(e -> onCancelClick());

		y += 80;

		setSize(420, y);
		center();

		// Grouping makes the three radios mutually exclusive, so getValue finds at most one of
		// them selected.
		ButtonGroup bg = new ButtonGroup();
		bg.add(offButton);
		bg.add(lessThanButton);
		bg.add(moreThanButton);

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	// onOptionChanged -----------------------------------------------------------------------------

	private void onOptionChanged()
	{
		// Also called from setValue, because setSelected does not fire the action listeners that
		// normally trigger this.
		lessThanField.setEditable(lessThanButton.isSelected());
		moreThanField.setEditable(moreThanButton.isSelected());
	}

	// setValue ------------------------------------------------------------------------------------

	private void setValue(AlkoFilter value)
	{
		if(value != null && value.getType() == AlkoFilter.Type.LESS_THAN)
		{
			offButton.setSelected(false);
			lessThanButton.setSelected(true);
			lessThanField.setText(value.getValueStr());
			moreThanButton.setSelected(false);
			// The unselected field gets 1.00 so that switching to that option later shows a usable
			// number.
			moreThanField.setText("1.00");
		}
		else if(value != null && value.getType() == AlkoFilter.Type.MORE_THAN)
		{
			offButton.setSelected(false);
			lessThanButton.setSelected(false);
			lessThanField.setText("1.00");
			moreThanButton.setSelected(true);
			moreThanField.setText(value.getValueStr());
		}
		else
		{
			// Reached for null, OFF or any other type: off is selected and both fields are reset.
			offButton.setSelected(true);
			lessThanButton.setSelected(false);
			lessThanField.setText("1.00");
			moreThanButton.setSelected(false);
			moreThanField.setText("1.00");
		}

		onOptionChanged();
	}

	// getValue ------------------------------------------------------------------------------------

	private AlkoFilter getValue()
	{
		// OFF with 1.0 is the result when neither threshold option is selected. If the field text
		// fails to parse, the value stays 1.0, so less than with text abc gives LESS_THAN 1.0,
		// while text " 2.5 " is trimmed and gives 2.5.
		AlkoFilter.Type type = AlkoFilter.Type.OFF;
		double value = 1.0;

		if(lessThanButton.isSelected())
		{
			type = AlkoFilter.Type.LESS_THAN;
			try
			{
				value = Double.parseDouble(lessThanField.getText().trim());
			}
			catch(Exception x) { }
		}

		else if(moreThanButton.isSelected())
		{
			type = AlkoFilter.Type.MORE_THAN;
			try
			{
				value = Double.parseDouble(moreThanField.getText().trim());
			}
			catch(Exception x) { }
		}

		return new AlkoFilter(type, value);
	}

	// onOkClick -----------------------------------------------------------------------------------

	private void onOkClick()
	{
		ok = true;
		dispose();
	}

	// onCancelClick -------------------------------------------------------------------------------

	private void onCancelClick()
	{
		dispose();
	}
}
