/*
 * Asks for a name and a type for a new CCTV server and creates it through CCTVServersManager.
 * execute shows the dialog and then reads result, which only the OK button sets to true. On OK it
 * adds a server with the typed name and the selected type and returns it; otherwise, or when the
 * manager throws, it returns null. OK is enabled only when the name is non-empty, not already used
 * and a type is selected.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.CCTVServersManager.CCTVServersManagerException;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CCTVAddEditServerDialog extends TCDialog
{
	private final JTextField serverName;
	private final AbstractTextFieldValidator serverNameValidator;
	private final FilterableComboBox serverType;

	private final JButton okButton;
	private final JButton cancelButton;
	
	private boolean result = false;

	private CCTVAddEditServerDialog(JDialog owner, String dialogName)
	{
		super(owner, dialogName);
		setSize(610, 130);
		// With no layout manager, every component is placed by hard-coded bounds that fit the
		// 610x130 size.
		setLayout(null);
		center();

		serverNameValidator = new AbstractTextFieldValidator()
		{
			@Override
			public boolean validate(String value)
			{
				// Empty names are rejected, and so is any name the manager already holds.
				if (value.isEmpty())
				{
					return false;
				}
				return !CCTVServersManager.get().containsName(value);
			}
		};

		JLabel serverNameLabel = new JLabel(Common.getStr("CCTVAddServerDialog.ServerName"));
		serverNameLabel.setBounds(10, 5, 100, 20);
		add(serverNameLabel);
		serverName = new RestrictedField(200);
		serverNameValidator.bindTo(serverName);
		serverName.setBounds(115, 5, 475, 20);
		// Only edits to the name field recheck the OK state; the type combo has no listener.
		serverName.getDocument().addDocumentListener(new Common.DocumentListenerAdapter((e) ->
			{
				onParamsChange();
			}));
		add(serverName);

		JLabel serverTypeLabel = new JLabel(Common.getStr("CCTVAddServerDialog.ServerType"));
		serverTypeLabel.setBounds(10, 30, 100, 20);
		add(serverTypeLabel);
		serverType = new FilterableComboBox();
		serverType.setBounds(115, 30, 475, 20);
		// Types are listed in toString order, keeping only those the manager allows adding; if
		// none is allowed, the combo stays empty and OK never enables.
		Arrays.stream(CCTVServerType.values())
			.sorted(Comparator.comparing(CCTVServerType::toString))
			.forEach(server ->
			{
				if (CCTVServersManager.get().canAddServer(server))
				{
					serverType.addItem(server);
				}
			});
		add(serverType);

		okButton = new JButton(Common.getStr("Common.ok"));
		okButton.setBounds(320, 60, 120, 25);
		okButton.addActionListener((e) ->
		{
			onOkButtonClicked();
		});
		// Starts disabled because the name field is empty at first.
		okButton.setEnabled(false);
		// Pressing Enter triggers OK once it is enabled.
		this.getRootPane().setDefaultButton(okButton);
		add(okButton);
		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.setBounds(460, 60, 120, 25);
		cancelButton.addActionListener((e) ->
		{
			onCancelButtonClicked();
		});
		add(cancelButton);
	}

	private void onCancelButtonClicked()
	{
		result = false;
		dispose();
	}

	private void onOkButtonClicked()
	{
		result = true;
		dispose();
	}

	private void onParamsChange()
	{
		// Example: the name "Cam1", unused, with a type selected, enables OK; clearing the name
		// disables it again.
		okButton.setEnabled(serverNameValidator.validate() && serverType.getSelectedItem() != null);
		cancelButton.setEnabled(true);
	}

	public static CCTVServer execute(JDialog owner)
	{
		CCTVAddEditServerDialog dialog = new CCTVAddEditServerDialog(owner, Common.getStr("CCTVAddServerDialog.Title"));
		dialog.setVisible(true);
		if (dialog.result)
		{
			try
			{
				// The manager may still refuse the server; its exception is shown as an error and
				// null is returned.
				return CCTVServersManager.get().addServer(dialog.serverName.getText(), (CCTVServerType) dialog.serverType.getSelectedItem());
			}
			catch (CCTVServersManagerException xE)
			{
				Common.error(dialog, xE.toString());
			}
		}
		return null;
	}
}
