/*
 * Shows a titled, vertical group of mutually exclusive radio options, with the first one chosen at
 * start. Any click notifies listeners, and callers read or set the choice by index.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.tools.editor.Notifier;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class OptionsPanel extends JPanel implements Notifier {
	private JLabel titleLabel;
	private final JRadioButton[] buttons;

	public OptionsPanel(String sTitle, String[] sOptions) {
		super();
		setLayout(null);
		titleLabel = new JLabel(sTitle);
		add(titleLabel);
		titleLabel.setBounds(0, 0, 450, 20);
		buttons = new JRadioButton[sOptions.length];
		ButtonGroup xButtonGroup = new ButtonGroup();
		for (int i = 0; i < sOptions.length; i++) {
			buttons[i] = new JRadioButton(sOptions[i]);
			add(buttons[i]);
			buttons[i].setBounds(20, 20 + 20*i, 430, 20);
			xButtonGroup.add(buttons[i]);
			buttons[i].addActionListener(e -> notifyNotifierListeners());
			
		}
		// An empty options array fails here, since the first button is selected unconditionally.
		buttons[0].setSelected(true);
		// One 20-pixel row per option plus the title row; three options, for example, give a
		// height of 80.
		setSize(450, 20+20*sOptions.length);		
	}

	/**
	 * Indexes outside the array return false instead of throwing.
	 */
	public boolean isSelected(int idx) {
		if (idx >= 0 && idx < buttons.length)
			return buttons[idx].isSelected();
		else
			return false;
	}

	/**
	 * Out-of-range indexes are ignored. Selecting through the group clears the other buttons.
	 */
	public void setSelected(int idx) {
		if (idx >= 0 && idx < buttons.length)
			buttons[idx].setSelected(true);
		else
			return;
	}
}
