/*
 * Lays out a search label, a field that stretches to fill the row and a fixed-size ">" button in
 * one horizontal row. Enter in the field is bound to the button, so code that listens on the
 * button handles both ways of starting a search.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import lombok.Getter;

import net.miginfocom.swing.MigLayout;

public class GuestApplSearchPanel extends JPanel {
	@Getter
	private final JTextField searchField;
	@Getter
	private final JButton searchButton;

	public GuestApplSearchPanel() {
		setLayout(new MigLayout("fillx, nogrid, flowx"));
		
		JLabel searchLabel = new JLabel(Common.getStr("GuestAppl.Tab.SearchPanel.Title"));
		add(searchLabel);
		
		searchField = new TextFieldWithContextMenu();
		add(searchField, "growx");
		
		searchButton = new JButton(">");
		searchButton.setToolTipText(Common.getStr("GuestAppl.Tab.SearchPanel.doSearchTip"));
		add(searchButton, "w 45, h 20");
		
		//press search on Enter click
		searchField.getInputMap(JComponent.WHEN_FOCUSED).put(
			KeyStroke.getKeyStroke("ENTER"),
			"pressSearch"
		);
		searchField.getActionMap().put("pressSearch", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A disabled button ignores Enter too, so the key cannot start a search the button
				// would not allow.
				if (searchButton.isEnabled()) {
					searchButton.doClick();
				}
			}
		});
	}
}
