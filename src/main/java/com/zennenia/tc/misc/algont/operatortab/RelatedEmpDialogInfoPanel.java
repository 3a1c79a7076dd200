/*
 * Read-only detail view for one search result. The constructor places labels, fields, a photo and
 * a comment area at fixed pixel positions and then hides them all. displayAppl fills them from a
 * RelatedEmpDialogTableModelItem and shows them, and displayNone hides them again. The two extra
 * info rows get different captions for employees than for applications and guests.
 */
package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

public class RelatedEmpDialogInfoPanel extends JPanel {
	/**
	 * The widest field ends at 130 + 270 = 400, which is the width passed to setSize.
	 */
	public final static int WIDTH = 400;	
	
	private JLabel nameLabel;
	private JLabel nameField;
	private JLabel birthDateLabel;
	private JLabel birthDateField;
	private JLabel additionalInfo1Label;
	private JLabel additionalInfo1Field;
	private JLabel additionalInfo2Label;
	private JLabel additionalInfo2Field;
	private JLabel commentLabel;
	private JScrollPane commentScroll;
	private JTextArea commentArea;
	private PhotoPanel photo;

	public RelatedEmpDialogInfoPanel() {
		super();
		// With no layout manager, every child is placed by setBounds, and the panel's own size has
		// to be set explicitly at the end.
		this.setLayout(null);
		// Each row advances y by 27, a 20 px field plus a 7 px gap, giving rows at 10, 37 and 64.
		int y0 = 10, y = y0;
		nameLabel = new JLabel(Common.getStr("GuestSearchPersonInfoPanel.Name"));
		nameLabel.setBounds(10, y, 110, 20);
		nameLabel.setHorizontalAlignment(JLabel.RIGHT);
		this.add(nameLabel);

		nameField = new JLabel();
		nameField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		nameField.setBounds(130, y, 270, 20);
		this.add(nameField);

		y += 27;

		birthDateLabel = new JLabel(Common.getStr("GuestSearchPersonInfoPanel.BirthDate"));
		birthDateLabel.setBounds(10, y, 110, 20);
		birthDateLabel.setHorizontalAlignment(JLabel.RIGHT);
		this.add(birthDateLabel);

		birthDateField = new JLabel();
		birthDateField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		birthDateField.setBounds(130, y, 135, 20);
		this.add(birthDateField);

		y += 27;

		additionalInfo1Label = new JLabel(Common.getStr("GuestSearchPersonInfoPanel.DocType"));
		additionalInfo1Label.setBounds(10, y, 110, 20);
		additionalInfo1Label.setHorizontalAlignment(JLabel.RIGHT);
		this.add(additionalInfo1Label);

		additionalInfo1Field = new JLabel();
		additionalInfo1Field.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		additionalInfo1Field.setBounds(130, y, 135, 20);
		this.add(additionalInfo1Field);

		y += 27;
		
		additionalInfo2Label = new JLabel(Common.getStr("GuestSearchPersonInfoPanel.DocNumber"));
		additionalInfo2Label.setBounds(10, y, 110, 20);
		additionalInfo2Label.setHorizontalAlignment(JLabel.RIGHT);
		this.add(additionalInfo2Label);

		additionalInfo2Field = new JLabel();
		additionalInfo2Field.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		additionalInfo2Field.setBounds(130, y, 135, 20);
		this.add(additionalInfo2Field);

		photo = new PhotoPanel();
		// The photo spans y 37 to 167, to the right of the three 135 px fields, which end at x =
		// 265.
		photo.setBounds(270, y0+27, 130, 130);// width, height are hardcoded
		this.add(photo);

		// 10 + 27 + 135 = 172, which places the comment caption 5 px below the photo's bottom edge
		// at 167.
		y = y0+27+135;
		
		commentLabel = new JLabel(Common.getStr("GuestSearchPersonInfoPanel.Comment"));
		commentLabel.setBounds(10, y, 390, 20);
		commentLabel.setHorizontalAlignment(JLabel.CENTER);
		this.add(commentLabel);
		y += 20;

		commentArea = new TextAreaWithContextMenu();
		commentArea.setEditable(false);
		// Matching the panel background makes the read-only text read like a label.
		commentArea.setBackground(this.getBackground());
		commentScroll =  new JScrollPane(commentArea);
		commentScroll.setBounds(10, y, 390, 70);
		this.add(commentScroll);
		y+= 70;
		
		// The final height is 172 + 20 + 70 = 262, so the panel measures 400 by 262.
		this.setSize(WIDTH, y);
		
		displayNone();
	}

	public void displayNone() {
		nameLabel.setVisible(false);
		nameField.setVisible(false);
		birthDateLabel.setVisible(false);
		birthDateField.setVisible(false);
		additionalInfo1Label.setVisible(false);
		additionalInfo1Field.setVisible(false);
		additionalInfo2Label.setVisible(false);
		additionalInfo2Field.setVisible(false);
		commentLabel.setVisible(false);
		commentScroll.setVisible(false);
		photo.setVisible(false);
	}
	
	public void displayAppl(RelatedEmpDialogTableModelItem data) {
		MiscAlgontPassesTabPanel.EMP_TYPE type = data.getEmpType();
		// Entries without a type are ignored, and whatever was shown before stays on screen.
		if (type == null) {
			return ;
		}
		if (type == MiscAlgontPassesTabPanel.EMP_TYPE.EMPLOYEE) {
			additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Employee.Text"));
			additionalInfo1Field.setText(data.getAdditionalInfo1());
			additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Employee.Text"));
			additionalInfo2Field.setText(data.getAdditionalInfo2());
		} else {
			additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
			// For applications and guests, the first info value must be a DocType constant name,
			// since Enum.valueOf throws for any other string; toString gives the text shown.
			additionalInfo1Field.setText(DocType.valueOf(data.getAdditionalInfo1()).toString());
			additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));
			additionalInfo2Field.setText(data.getAdditionalInfo2());
		}
		// A null name or birth date is shown as empty text.
		nameField.setText(data.getName() == null ? "" : data.getName());
		birthDateField.setText(data.getBirthDate() == null ? "" : Common.formatDate(data.getBirthDate()));
		commentArea.setText(data.getComment());
		
		if (data.getEmpType() == MiscAlgontPassesTabPanel.EMP_TYPE.GUEST) {
			// Only guests load their photo by guest id; employees and application entries go
			// through setEmp with the current date.
			photo.displayGuest(data.getId());
		} else {
			photo.setEmp(data.getId(), new Date());
		}
		
		// All eleven components hidden by displayNone are made visible again here.
		nameLabel.setVisible(true);
		nameField.setVisible(true);
		birthDateLabel.setVisible(true);
		birthDateField.setVisible(true);
		additionalInfo1Label.setVisible(true);
		additionalInfo1Field.setVisible(true);
		additionalInfo2Label.setVisible(true);
		additionalInfo2Field.setVisible(true);
		commentLabel.setVisible(true);
		commentScroll.setVisible(true);
		photo.setVisible(true);
	}
}
