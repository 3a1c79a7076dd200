/*
 * Shows a small dialog where the user picks an emission type, card or QR code, and reports the
 * choice. The constructor offers CARD only when the user has either add-record permission flag,
 * and QR_CODE only with the QR flag, then builds the layout. execute shows the dialog and returns
 * the selected type, or null when the window was closed instead of confirmed with OK.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.SigurComboBoxTooltips;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class EmissionTypeChooser extends TCDialog {
	public enum EmissionType {
		/**
		 * Each constant's display text comes from localized strings, and that text is what the
		 * combo box shows.
		 */
		CARD {
			@Override
			public String toString() {
				return Common.getStr("EmissionTypeChooser.EmissionType.CARD");
			}
		}, QR_CODE {
			@Override
			public String toString() {
				return Common.getStr("EmissionTypeChooser.EmissionType.QR_CODE");
			}
		}
	}

	private final SigurComboBoxTooltips<EmissionType> comboBoxTooltips;

	private boolean isClosed = false;

	public EmissionTypeChooser(JFrame owner, String title) {
		super(owner, title);
		List<EmissionType> emissionTypes = new ArrayList<>();
		if (ActiveUser.getFlag("USER_T_GUESTS_ADD_RECORD") || ActiveUser.getFlag("USER_T_GUESTS_ADD_RECORD_EMP")) {
			emissionTypes.add(EmissionType.CARD);
		}
		if (ActiveUser.getFlag("USER_T_GUESTS_ADD_RECORD_QRCODE")) {
			emissionTypes.add(EmissionType.QR_CODE);
		}
		this.comboBoxTooltips = new SigurComboBoxTooltips<>(emissionTypes);
		initFrame();
		// Runs after initFrame, so it overrides the resizable true set there and the final dialog
		// has a fixed size.
		setResizable(false);
	}

	private void initFrame() {
		setSize(280, 140);
		setMinimumSize(new Dimension(280, 140));
		setResizable(true);
		center();
		setLayout(new BorderLayout());
		setIconImage(Common.createImageIcon("icon-main.gif").getImage());

		// center panel for combo box
		JPanel centralPanel = new JPanel();
		centralPanel.setPreferredSize(new Dimension(1, 1));
		// With a null layout, the combo box sits at an absolute position of 30,20 with a size of
		// 200 by 20.
		centralPanel.setLayout(null);
		add(centralPanel, BorderLayout.CENTER);

		comboBoxTooltips.setSize(200, 20);
		comboBoxTooltips.setLocation(30, 20);
		centralPanel.add(comboBoxTooltips);

		// bottom buttons
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
		bottomPanel.setPreferredSize(new Dimension(260, 40));
		add(bottomPanel, BorderLayout.SOUTH);

		JButton okButton = new JButton(Common.getStr("personal.Chooser.Ok"));
		okButton.setPreferredSize(new Dimension(120, 30));
		okButton.addActionListener(event -> onOkClicked());
		bottomPanel.add(okButton);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCloseClicked();
			}
		});
	}

	public EmissionType execute() {
		setVisible(true);
		// isClosed is set only by the window-closing handler. OK just disposes and leaves it
		// false, so the selection is returned.
		return isClosed ? null : getSelectedType();
	}

	private void onOkClicked() {
		dispose();
	}

	private void onCloseClicked() {
		isClosed = true;
		dispose();
	}

	public EmissionType getSelectedType() {
		return (EmissionType) comboBoxTooltips.getSelectedItem();
	}
}
