/*
 * A dialog collects a view name, either for a new view taken from the given manager or to rename
 * an existing view. Each insert or remove in the name field reruns the validator, and OK is
 * enabled only while it passes. Each execute overload fills the field, shows the dialog and
 * applies the name only when OK set result.
 */
package com.zennenia.tc.monitoringV3.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.monitoringV3.sqlobjects.MonViewsManager;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddEditViewDialog extends TCDialog {

	// common
	private JLabel nameString;
	private AbstractTextFieldValidator nameValidator;
	private JTextField name;

	private JButton okButton;

	private JButton cancelButton;

	private boolean result;

	public AddEditViewDialog(JDialog xOwner, String windowName) {
		super(xOwner,windowName);
		initialize();
	}

	public AddEditViewDialog(JFrame xOwner, String windowName) {
		super(xOwner,windowName);
		initialize();
	}

	private void initialize() {

		// initialize form
		this.setLayout(new GridBagLayout());
		this.setResizable(false);
		this.setSize(430, 100);
		this.center();

		nameString = new JLabel(Common.getStr("MonitoringV3.AddEditViewDialog.Name"));
		this.add(nameString,
				new GridBagConstraints(0, 0, 1, 1,
						0.1, 0,
						GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 0, 0), 0, 0));

		name = new RestrictedField(200);
		name.getDocument().addDocumentListener(
				new DocumentListener() {
					@Override
					public void insertUpdate(DocumentEvent e) {
						onNameEdited();
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						onNameEdited();
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				}
		);
		this.add(name,
				new GridBagConstraints(1, 0, 1, 1,
						0.9, 0,
						GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 0, 5), 0, 0));

		// Rejects an empty name, a name starting with "$", or a name matching any view in
		// MonViewsManager.get(). No view is excluded, so a name equal to the view being renamed is
		// rejected too.
		nameValidator = new AbstractTextFieldValidator() {
			@Override
			public boolean validate(String xValue) {
				if (xValue.equals("") || xValue.startsWith("$"))
					return false;
				for (int i=0; i<MonViewsManager.get().getViewsCount(); i++) {
					if (MonViewsManager.get().getView(i).getName().equals(xValue))
						return false;
				}
				return true;
			}
		};
		nameValidator.bindTo(name);

		okButton = new JButton(Common.getStr("Common.ok"));
		okButton.setPreferredSize(new Dimension(100, 20));
		this.getRootPane().setDefaultButton(okButton);
		okButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent xEvent) {
						onOkButtonClicked();
					}
				}
		);

		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.setPreferredSize(new Dimension(100, 20));
		cancelButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent xEvent) {
						onCancelButtonClicked();
					}
				}
		);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		this.add(buttonPanel,
				new GridBagConstraints(1, 1, 1, 1,
						1.0, 0,
						GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE,
						new Insets(5, 0, 0, 0), 0, 0));

		result = false;
	}

	private void onNameEdited() {
		if (nameValidator.validate()) {
			okButton.setEnabled(true);
		}
		else {
			okButton.setEnabled(false);
		}
	}

	private void onOkButtonClicked() {
		result = true;
		this.dispose();
	}

	private void onCancelButtonClicked() {
		result = false;
		this.dispose();
	}

	/**
	 * Clearing the field and calling onNameEdited starts OK disabled, since an empty name fails.
	 * On OK a view is added to views and named from the field; otherwise it returns null.
	 */
	public MonView execute(MonViewsManager views) {
		name.setText("");
		onNameEdited();
		setVisible(true);
		if (result) {
			MonView temp = views.addView();
			temp.setName(name.getText());
			return temp;
		}
		return null;
	}

	/**
	 * Renames view in place on OK and returns whether OK was clicked.
	 */
	public boolean execute(MonView view) {
		name.setText(view.getName());
		onNameEdited();
		setVisible(true);
		if (result) {
			view.setName(name.getText());
		}
		return result;
	}
}
