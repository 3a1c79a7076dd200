/*
 * Shows an application-modal wait dialog with a text label above one button, and that button
 * cancels the card reader task passed in; the dialog never hides itself.
 */
package com.zennenia.tc.param.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.reader.mifare.MifareCardReaderTask;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

class MifareClassicEmissionWaitDialog extends TCDialog
{
	private JLabel label;
	private JButton button;
	private MifareCardReaderTask task;
	
	public MifareClassicEmissionWaitDialog(JDialog owner, MifareCardReaderTask task)
	{
		super(owner, "");
		
		this.task = task;
		
		// Ignoring the window close control leaves the button as the user's only action here.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Blocks input to every other window of the application while shown.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(false);
		setSize(200, 100);
		center();
		setLayout(new GridBagLayout());
		
		label = new JLabel(Common.getStr("MifareEditTab.EmissionWaitDialog.Label"));
		button = new JButton(Common.getStr("MifareEditTab.EmissionWaitDialog.Button"));
		button.setFocusPainted(false);
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onButtonClicked();
			}
		});
		
		// Label goes in row 0 and button in row 1, both stretched horizontally with 5-pixel
		// insets; zero weights keep the pair centred.
		add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(button, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	}
	
	private void onButtonClicked()
	{
		// Only asks the task to cancel; closing the dialog is left to other code.
		task.cancel();
	}
}
