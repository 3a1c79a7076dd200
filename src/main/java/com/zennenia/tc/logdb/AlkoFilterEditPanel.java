/*
 * Compact editor for an AlkoFilter: a read-only text field summarises the current filter and the
 * ... button opens AlkoFilterEditDialog. A confirmed edit replaces the value, refreshes the text
 * and notifies listeners, while setValue updates the text without notifying.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AlkoFilterEditPanel extends JPanel implements Notifier
{
	private JTextField label;
	private JButton button;

	private AlkoFilter value = new AlkoFilter();

	// constructor ---------------------------------------------------------------------------------

	public AlkoFilterEditPanel()
	{
		setLayout(new BorderLayout());
		label = new JTextField();
		label.setEditable(false);
		add(label, BorderLayout.CENTER);
		button = new JButton("...");
		button.setPreferredSize(new Dimension(30, 20));
		add(button, BorderLayout.EAST);
		button.addActionListener(e -> onButtonClicked());
		updateLabelText();
	}

	// updateLabelText -----------------------------------------------------------------------------

	private void updateLabelText()
	{
		// LESS_THAN with value string 0.5 shows < 0.5; every other type, including OFF, shows the
		// localized all text.
		if(value.getType() == AlkoFilter.Type.LESS_THAN)
		{
			label.setText(String.format("< %s", value.getValueStr()));
		}
		else if(value.getType() == AlkoFilter.Type.MORE_THAN)
		{
			label.setText(String.format("> %s", value.getValueStr()));
		}
		else
		{
			label.setText(Common.getStr("Common.All"));
		}
	}

	// onButtonClicked -----------------------------------------------------------------------------

	private void onButtonClicked()
	{
		AlkoFilter newValue = AlkoFilterEditDialog.execute(MainWindow.get(), value);
		// Null means the dialog was cancelled or closed, so the value is kept and listeners are
		// not told.
		if(newValue == null)
		{
			return;
		}
		value = newValue;
		updateLabelText();
		notifyNotifierListeners();
	}

	// setValue ------------------------------------------------------------------------------------

	public void setValue(AlkoFilter _value)
	{
		value = _value;
		updateLabelText();
	}

	// getValue ------------------------------------------------------------------------------------

	public AlkoFilter getValue()
	{
		return value;
	}
}
