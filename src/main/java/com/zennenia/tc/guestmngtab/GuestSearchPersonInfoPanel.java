/*
 * Shows, in a fixed-position panel, the details of one selected person, either from an application
 * (displayAppl) or from an issued card binding (displayBind). The constructor builds every label
 * and field on absolute coordinates and then hides them all. Each display method fills the fields
 * and picks which ones to show from the employee id: 0 shows guest data (birth date, document,
 * email), and a positive id shows the employee's department, looked up through Database. The
 * comment area stays editable, and getComment returns its current text.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.util.Arrays;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GuestSearchPersonInfoPanel extends JPanel 
{
	/**
	 * Width used for the panel size; the field and photo layout is built to fit it.
	 */
	public static final int WIDTH=400;
	private JLabel nameLabel;
	private JTextField nameField;
	private JLabel birthDateLabel;
	private JTextField birthDateField;
	private JLabel departmentLabel;
	private JTextField departmentField;
	private JLabel docTypeLabel;
	private JTextField docTypeField;
	private JLabel docNumberLabel;
	private JTextField docNumberField;
	private JLabel emailLabel;
	private JTextField emailField;
	private JLabel commentLabel;
	private JScrollPane commentScroll;
	private JTextArea commentArea;
	private PhotoPanel photo;

	
	public GuestSearchPersonInfoPanel()
	{
		super();
		// With no layout manager, every setBounds below is an absolute position, and setSize at
		// the end fixes the panel's extent.
		setLayout(null);
		int y0=10;
		int y=y0;
		this.nameLabel=new JLabel(Common.getStr("GuestSearchPersonInfoPanel.Name"));
		this.nameLabel.setBounds(10, y, 110, 20);
		this.nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(this.nameLabel);
		this.nameField=new JTextField();
		this.nameField.setEditable(false);
		this.nameField.setBounds(130, y, 270, 20);
		this.add(this.nameField);
		// Rows advance 27 pixels: a 20-pixel control plus a 7-pixel gap.
		y+=27;

		// birth date (guests) and department (employees) share the same row
		this.birthDateLabel=new JLabel(Common.getStr("GuestSearchPersonInfoPanel.BirthDate"));
		this.birthDateLabel.setBounds(10, y, 110, 20);
		this.birthDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(this.birthDateLabel);
		this.birthDateField=new JTextField();
		this.birthDateField.setEditable(false);
		// The fields on the right are 135 wide, ending at x=265, so the photo at x=270 sits beside
		// the rows from the second one down.
		this.birthDateField.setBounds(130, y, 135, 20);
		this.add(this.birthDateField);

		// Occupies exactly the birth-date bounds; the display methods make only one of the two
		// visible at a time.
		this.departmentLabel=new JLabel(Common.getStr("PersonalTab.Edit.ParentEmp"));
		this.departmentLabel.setBounds(10, y, 110, 20);
		this.departmentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(this.departmentLabel);
		this.departmentField=new JTextField();
		this.departmentField.setEditable(false);
		this.departmentField.setBounds(130, y, 135, 20);
		this.add(this.departmentField);
		y+=27;
		
		this.docTypeLabel=new JLabel(Common.getStr("GuestSearchPersonInfoPanel.DocType"));
		this.docTypeLabel.setBounds(10, y, 110, 20);
		this.docTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(this.docTypeLabel);
		this.docTypeField=new JTextField();
		this.docTypeField.setEditable(false);
		this.docTypeField.setBounds(130, y, 135, 20);
		this.add(this.docTypeField);
		y+=27;

		this.docNumberLabel=new JLabel(Common.getStr("GuestSearchPersonInfoPanel.DocNumber"));
		this.docNumberLabel.setBounds(10, y, 110, 20);
		this.docNumberLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(this.docNumberLabel);
		this.docNumberField=new JTextField();
		this.docNumberField.setEditable(false);
		this.docNumberField.setBounds(130, y, 135, 20);
		this.add(this.docNumberField);
		y+=27;

		this.emailLabel=new JLabel(Common.getStr("GuestSearchPersonInfoPanel.Email"));
		this.emailLabel.setBounds(10, y, 110, 20);
		this.emailLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(this.emailLabel);
		this.emailField=new JTextField();
		this.emailField.setEditable(false);
		this.emailField.setBounds(130, y, 135, 20);
		this.add(this.emailField);

		//*** PHOTO
		this.photo=new PhotoPanel();
		// The photo spans y=37 to 167, beside the birth-date through email rows.
		this.photo.setBounds(270, y0+27, 130, 130);
		this.add(this.photo);

		// The comment block starts below the photo: 10+27+135 = 172.
		y=y0+27+135;

		this.commentLabel=new JLabel(Common.getStr("GuestSearchPersonInfoPanel.Comment"));
		this.commentLabel.setBounds(10, y, 390, 20);
		this.commentLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.add(this.commentLabel);
		y+=20;
		this.commentArea=new TextAreaWithContextMenu();
		this.commentArea.setEditable(true);
		// The editable area takes the panel background so that it blends with the read-only
		// fields.
		this.commentArea.setBackground(this.getBackground());
		this.commentScroll=new JScrollPane(this.commentArea);
		this.commentScroll.setBounds(10, y, 390, 70);
		this.add(this.commentScroll);
		y+=70;
		// Final height is 172+20+70 = 262.
		this.setSize(WIDTH, y);
		// Nothing shows until a display method is called.
		this.displayNone();
	}

	/**
	 * Returns what the user has typed or edited, not necessarily the comment loaded by the last
	 * display call.
	 */
	public String getComment()
	{
		return this.commentArea.getText();
	}

	public void displayNone()
	{
		this.nameLabel.setVisible(false);
		this.nameField.setVisible(false);
		this.birthDateLabel.setVisible(false);
		this.birthDateField.setVisible(false);
		this.departmentLabel.setVisible(false);
		this.departmentField.setVisible(false);
		this.docTypeLabel.setVisible(false);
		this.docTypeField.setVisible(false);
		this.docNumberLabel.setVisible(false);
		this.docNumberField.setVisible(false);
		this.emailLabel.setVisible(false);
		this.emailField.setVisible(false);
		this.commentLabel.setVisible(false);
		this.commentScroll.setVisible(false);
		this.photo.setVisible(false);
	}

	public void displayAppl(GuestApplData data)
	{
		this.nameField.setText(data.getName()==null ? "" : data.getName());
		if(data.getEmpID()==0) {
			this.birthDateField.setText(data.getBirthDate()==null ? "" : Common.formatDate(data.getBirthDate()));
			if (data.getDocType() != null) {
				// Looks up the DocType constant whose name equals the stored string and shows its
				// toString. An unknown name is shown raw, and a null type falls back to the
				// document name.
				Optional<DocType> optionalDocType = Arrays.stream(DocType.values()).filter(docType -> docType.name().equals(data.getDocType())).findFirst();
				if (optionalDocType.isPresent()) {
					this.docTypeField.setText(optionalDocType.get().toString());
				}else{
					this.docTypeField.setText(data.getDocType());
				}
			} else {
				this.docTypeField.setText(data.getDocName()==null ? "" : data.getDocName());
			}
			this.docNumberField.setText(data.getDocNumber()==null ? "" : data.getDocNumber());
			this.emailField.setText(data.getEmail() == null ? "" : data.getEmail());
		}else if(data.getEmpID()>0){
			// Stays "?" when the employee is not found, is not an employee, is fired, or has no
			// department record.
			String sDepartmentName="?";
			int iEmpID=data.getEmpID();
			if (iEmpID>0) {
				PersonalDataItem xPDI=Database.getPersonalDataHolder().getById(iEmpID);
				if (xPDI!=null && xPDI.isEmp() && !xPDI.isFired()) {
					PersonalDataItem xDepartmentPDI=Database.getPersonalDataHolder().getById(xPDI.getDepId());
					if (xDepartmentPDI!=null)
						sDepartmentName = xDepartmentPDI.name;
				}
			}
			this.departmentField.setText(sDepartmentName);
		}
		// Joins the application and person comments with a blank line. For example, "A" and "B"
		// give "A\n\nB", and a single non-null comment appears alone.
		StringBuilder sb=new StringBuilder();
		if(data.getApplComment()!=null)
			sb.append(data.getApplComment());
		if(data.getPersonComment()!=null) {
			if(sb.length()>0)
				sb.append("\n\n");
			sb.append(data.getPersonComment());
		}
		this.commentArea.setText(sb.toString());
		// A guest from an application passes -1 to the photo panel, while displayBind passes the
		// binding's own id.
		if (data.getEmpID()==0)
			this.photo.displayGuest(-1);
		else if (data.getEmpID()>0)
			this.photo.setEmp(data.getEmpID(), null);
		// Visibility follows the same employee-id tests as the filling above, so the hidden fields
		// may still hold text from an earlier person.
		this.nameLabel.setVisible(true);
		this.nameField.setVisible(true);
		this.birthDateLabel.setVisible(data.getEmpID()==0);
		this.birthDateField.setVisible(data.getEmpID()==0);
		this.departmentLabel.setVisible(data.getEmpID()>0);
		this.departmentField.setVisible(data.getEmpID()>0);
		this.docTypeLabel.setVisible(data.getEmpID()==0);
		this.docTypeField.setVisible(data.getEmpID()==0);
		this.docNumberLabel.setVisible(data.getEmpID()==0);
		this.docNumberField.setVisible(data.getEmpID()==0);
		this.emailLabel.setVisible(data.getEmpID()==0);
		this.emailField.setVisible(data.getEmpID()==0);
		this.commentScroll.setVisible(true);
		this.photo.setVisible(true);
	}

	public void displayBind(GuestData data)
	{
		this.nameField.setText(data.getName()==null ? "" : data.getName());
		// The email is filled before the branch, so it is set for employees too, though it is
		// shown only for guests.
		this.emailField.setText(data.getEmail()==null ? "" : data.getEmail());
		if(data.getEmpID()==0) {
			this.birthDateField.setText(data.getBirthdate() == null ? "" : Common.formatDate(data.getBirthdate()));
			if (data.getDocType() != null) {
				Optional<DocType> optionalDocType = Arrays.stream(DocType.values()).filter(docType -> docType.name().equals(data.getDocType())).findFirst();
				if (optionalDocType.isPresent()) {
					this.docTypeField.setText(optionalDocType.get().toString());
				} else {
					this.docTypeField.setText(data.getDocType());
				}
			} else {
				this.docTypeField.setText(data.getDocName()==null ? "" : data.getDocName());
			}
			// Builds the document number from series and number. For example, "AB" and "123" give
			// "AB 123", and a null series gives just "123".
			StringBuilder sb = new StringBuilder();
			if (data.getSeries() != null)
				sb.append(data.getSeries());
			if (data.getNumber() != null) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(data.getNumber());
			}
			this.docNumberField.setText(sb.toString());
		}else if(data.getEmpID()>0){
			String sDepartmentName="?";
			int iEmpID=data.getEmpID();
			if (iEmpID>0) {
				PersonalDataItem xPDI=Database.getPersonalDataHolder().getById(iEmpID);
				if (xPDI!=null && xPDI.isEmp() && !xPDI.isFired()) {
					PersonalDataItem xDepartmentPDI=Database.getPersonalDataHolder().getById(xPDI.getDepId());
					if (xDepartmentPDI!=null)
						sDepartmentName = xDepartmentPDI.name;
				}
			}
			this.departmentField.setText(sDepartmentName);
		}
		// Bindings carry a single comment, so no joining is needed here, unlike displayAppl.
		this.commentArea.setText(data.getComment()==null ? "" : data.getComment());
		if(data.getEmpID()==0)
			this.photo.displayGuest(data.getIdInt());
		else if(data.getEmpID()>0)
			this.photo.setEmp(data.getEmpID(),null);
		this.nameLabel.setVisible(true);
		this.nameField.setVisible(true);
		this.birthDateLabel.setVisible(data.getEmpID()==0);
		this.birthDateField.setVisible(data.getEmpID()==0);
		this.departmentLabel.setVisible(data.getEmpID()>0);
		this.departmentField.setVisible(data.getEmpID()>0);
		this.docTypeLabel.setVisible(data.getEmpID()==0);
		this.docTypeField.setVisible(data.getEmpID()==0);
		this.docNumberLabel.setVisible(data.getEmpID()==0);
		this.docNumberField.setVisible(data.getEmpID()==0);
		this.emailLabel.setVisible(data.getEmpID()==0);
		this.emailField.setVisible(data.getEmpID()==0);
		this.commentScroll.setVisible(true);
		this.photo.setVisible(true);
	}
	
}
