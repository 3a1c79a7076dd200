package com.zennenia.tc.misc.algont.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Global parameters of the vehicle inspection checkpoints: the addresses of the inspection
 * service for the staff checkpoint (1) and the guest checkpoint (2).
 */
@SuppressWarnings("serial")
public class MiscAlgontParamEditTab extends ParamEditTab {
	public static String NAME = Common.getStr("MiscAlgontParamEditTab.Title");

	private JLabel staffUrlLabel;
	private JTextField staffUrlField;

	private JLabel guestUrlLabel;
	private JTextField guestUrlField;

	public MiscAlgontParamEditTab() {
		// Absolute layout: every component is placed with setBounds, so a new field needs its own
		// bounds.
		setLayout(null);

		// One listener serves both fields, and any insert or removal marks the tab as changed.
		DocumentListener xDL = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyChangeListeners();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyChangeListeners();
			}

			// Attribute changes do not alter the stored text, so they are not reported.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		};

		// Rows are 30 pixels apart; labels sit at x 10 with width 200 and fields at x 210 with
		// width 390, so each row ends at 600.
		int y = 10;
		staffUrlLabel = new JLabel(Common.getStr("MiscAlgontParamEditTab.StaffUrl"));
		add(staffUrlLabel);
		staffUrlLabel.setBounds(10, y, 200, 20);
		staffUrlField = new TextFieldWithContextMenu();
		add(staffUrlField);
		staffUrlField.setBounds(210, y, 390, 20);
		staffUrlField.getDocument().addDocumentListener(xDL);

		y += 30;
		guestUrlLabel = new JLabel(Common.getStr("MiscAlgontParamEditTab.GuestUrl"));
		add(guestUrlLabel);
		guestUrlLabel.setBounds(10, y, 200, 20);
		guestUrlField = new TextFieldWithContextMenu();
		add(guestUrlField);
		guestUrlField.setBounds(210, y, 390, 20);
		guestUrlField.getDocument().addDocumentListener(xDL);
	}

	@Override
	public void cfgToPanel() {
		staffUrlField.setText(Globals.get().getString("MISC_ALGONT_STAFF_URL"));
		guestUrlField.setText(Globals.get().getString("MISC_ALGONT_GUEST_URL"));
	}

	@Override
	public void panelToCfg() {
		// Values are trimmed before saving, so spaces typed around an address are not stored.
		Globals.get().setString("MISC_ALGONT_STAFF_URL", staffUrlField.getText().trim());
		Globals.get().setString("MISC_ALGONT_GUEST_URL", guestUrlField.getText().trim());
	}

	@Override
	public boolean validateData() {
		// Any text is accepted, including an empty field.
		return true;
	}
}
