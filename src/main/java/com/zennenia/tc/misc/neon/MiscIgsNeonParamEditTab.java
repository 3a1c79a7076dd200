/*
 * Edits two global settings, a URL and a host value, in a settings tab laid out at fixed pixel
 * positions. cfgToPanel fills both text fields from Globals, and panelToCfg writes them back under
 * the same two keys, so those keys must stay paired between the two methods. Every edit in either
 * field goes through one shared document listener to notifyChangeListeners. Each field has its own
 * validator bound to it, and validateData consults both.
 */
package com.zennenia.tc.misc.neon;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.HostValueTextFieldValidator;
import com.zennenia.tc.tools.validation.UrlValidator;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class MiscIgsNeonParamEditTab extends ParamEditTab
{
	public static String NAME = Common.getStr("NeonParamEditTab.Title");
	private final JTextField urlField;
	private final UrlValidator urlValidator;
	private final JTextField hostField;
	private final HostValueTextFieldValidator hostValidator;
	
	public MiscIgsNeonParamEditTab()
	{
		// With a null layout every component below depends on its own setBounds call: labels sit
		// at x 10, fields at x 210, and rows are 25 pixels apart.
		setLayout(null);

		final DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> notifyChangeListeners());

		JLabel urlLabel = new JLabel(Common.getStr("NeonParamEditTab.URL"));
		urlLabel.setBounds(10, 5, 200, 20);
		add(urlLabel);

		urlField = new TextFieldWithContextMenu();
		urlField.setBounds(210, 5, 330, 20);
		add(urlField);
		urlField.getDocument().addDocumentListener(documentListener);

		urlValidator = new UrlValidator();
		urlValidator.bindTo(urlField);

		JLabel hostLabel = new JLabel(Common.getStr("NeonParamEditTab.Host"));
		hostLabel.setBounds(10, 30, 200, 20);
		add(hostLabel);

		hostField = new TextFieldWithContextMenu();
		hostField.setBounds(210, 30, 330, 20);
		add(hostField);
		hostField.getDocument().addDocumentListener(documentListener);

		hostValidator = new HostValueTextFieldValidator();
		hostValidator.bindTo(hostField);
	}

	@Override
	public void cfgToPanel()
	{
		urlField.setText(Globals.get().getString("MISC_IGSNEON_URL"));
		hostField.setText(Globals.get().getString("MISC_IGSNEON_CNAME"));
	}

	@Override
	public void panelToCfg()
	{
		Globals.get().setString("MISC_IGSNEON_URL", urlField.getText());
		Globals.get().setString("MISC_IGSNEON_CNAME", hostField.getText());
	}

	@Override
	public boolean validateData()
	{
		// The && short-circuits, so the host validator runs only when the URL passes; either
		// failure shows the same error message.
		boolean isParamsCorrect = urlValidator.validate() && hostValidator.validate();
		if(!isParamsCorrect)
			Common.error(this, Common.getStr("NeonParamEditTab.IncorrectParams"));
		return isParamsCorrect;
	}
}
