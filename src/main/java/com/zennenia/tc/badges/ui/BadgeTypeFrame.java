/*
 * Shows a small dialog with three mutually exclusive radio buttons and OK/Cancel buttons, and
 * returns the chosen badge type to the caller through execute. OK maps the selected button to
 * REGULAR, GUEST or QR, stores it in the type field and disposes the dialog. Cancel and closing
 * the window dispose the dialog without storing anything, so type keeps its initial null. execute
 * builds the dialog, shows it and then reads that field.
 */
package com.zennenia.tc.badges.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.badges.base.BadgeType;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class BadgeTypeFrame extends TCDialog {

	//
	// Construction
	//
	
	protected BadgeTypeFrame(JDialog owner) {
		super(owner, Common.getStr("Badges.TypeFrame.Title"));
		setSize(350, 210);
		center();
		// With no layout manager, each component below is placed by explicit setBounds. The
		// 320x120 panel at (10,10) ends at y=130, so the buttons at y=140 sit under it inside the
		// 350x210 dialog.
		setLayout(null);
		
		JPanel typePanel = new JPanel();
		typePanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("Badges.TypeFrame.TypePanel.Title")));
		typePanel.setBounds(10, 10, 320, 120);
		typePanel.setLayout(null);
		getContentPane().add(typePanel);
		
		type1Button = new JRadioButton(Common.getStr("Badges.TypeFrame.TypePanel.Type1"));
		type1Button.setBounds(10, 20, 280, 30);
		typePanel.add(type1Button);
		type2Button = new JRadioButton(Common.getStr("Badges.TypeFrame.TypePanel.Type2"));
		type2Button.setBounds(10, 50, 280, 30);
		typePanel.add(type2Button);
		type3Button = new JRadioButton(Common.getStr("Badges.TypeFrame.TypePanel.Type3"));
		type3Button.setBounds(10, 80, 280, 30);
		typePanel.add(type3Button);
		
		ButtonGroup butGroup = new ButtonGroup();
		butGroup.add(type1Button);
		butGroup.add(type2Button);
		butGroup.add(type3Button);
		// Selecting the first button gives the group a selection before the user touches anything.
		type1Button.setSelected(true);
		
		// Ok button
		JButton okButton = new JButton(Common.getStr("Common.ok"));
		getContentPane().add(okButton);
		okButton.setBounds(60, 140, 105, 25);
		okButton.addActionListener(e -> onOk());
			
		JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
		getContentPane().add(cancelButton);
		cancelButton.setBounds(175, 140, 105, 25);
		cancelButton.addActionListener(e -> onCancel());

		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(okButton);

		// Routes the window's close control through onCancel, so closing leaves type null just as
		// the Cancel button does.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent xWindowEvent) {
				onCancel();
			}
		});
	}

	//
	// Message processing
	//
	
	protected void onOk() {
		if (type1Button.isSelected()) {
			type = BadgeType.REGULAR;
		} else if (type2Button.isSelected()) {
			type = BadgeType.GUEST;
		} else {
			// Any state other than the first two buttons being selected maps to QR.
			type = BadgeType.QR;
		}
		dispose();
	}
	
	protected void onCancel() {
		dispose();
	}
	
	//
	// Static methods
	//

	/**
	 * Execute dialog and return user's selection
	 * @param owner Parent dialog
	 * @return User's selection (null if the user cancelled dialog)
	 */
	public static BadgeType execute(JDialog owner) {
		BadgeTypeFrame frame = new BadgeTypeFrame(owner);
		frame.setVisible(true);
		frame.toFront();
		// Null unless onOk stored a type before this read, so a cancelled or closed dialog yields
		// null.
		return frame.type;
	}

	//
	// Fields
	//

	protected BadgeType type = null;
	protected JRadioButton type1Button;
	protected JRadioButton type2Button;
	protected JRadioButton type3Button;
}
