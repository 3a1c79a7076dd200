/*
 * Builds a password policy tab with four requirement checkboxes and a minimum length field, placed
 * at fixed pixel positions. cfgToPanel copies the PASSPOLICY_ values from Globals into the
 * controls, and panelToCfg writes them back as 1/0 flags plus an integer. Any edit calls
 * setModified(true), which notifies the change listener and shows a warning label.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PassPolicyEditTab extends ParamEditTab {
	public static String NAME = Common.getStr ("PassPolicyEditTab.Title");
	
	private JLabel titleLabel;
	private JCheckBox reqDigitCheck;
	private JCheckBox reqLetterCheck;
	private JCheckBox reqDiffCasesCheck;
	private JCheckBox reqSpecCharCheck;
	private JLabel minLengthLabel;
	private JTextField minLengthField;
	private JLabel warningLabel;
	
	public PassPolicyEditTab () {
		super ();
		
		// Null layout: each control is placed with setBounds, and y moves down 20 pixels per row.
		setLayout (null);
		int x = 10;
		int y = 10;
		
		titleLabel = new JLabel (Common.getStr ("PassPolicyEditTab.ParamTitle"));
		add (titleLabel);
		titleLabel.setBounds (x, y, 500, 20);
		
		y += 30;
		reqDigitCheck = new JCheckBox (Common.getStr ("PassPolicyEditTab.Policy.REQDIGIT"));
		add (reqDigitCheck);
		reqDigitCheck.setBounds (x, y, 500, 20);
		reqDigitCheck.addActionListener (e -> setModified (true));
		
		y += 20;
		reqLetterCheck = new JCheckBox (Common.getStr ("PassPolicyEditTab.Policy.REQLETTER"));
		add (reqLetterCheck);
		reqLetterCheck.setBounds (x, y, 500, 20);
		reqLetterCheck.addActionListener (e -> setModified (true));
		
		y += 20;
		reqDiffCasesCheck = new JCheckBox (Common.getStr ("PassPolicyEditTab.Policy.REQDIFFCASES"));
		add (reqDiffCasesCheck);
		reqDiffCasesCheck.setBounds (x, y, 500, 20);
		reqDiffCasesCheck.addActionListener (e -> setModified (true));
		
		reqDiffCasesCheck.addActionListener (e -> setModified (true));
		
		y += 20;
		reqSpecCharCheck = new JCheckBox (Common.getStr ("PassPolicyEditTab.Policy.REQSPECCHARS"));
		add (reqSpecCharCheck);
		reqSpecCharCheck.setBounds (x, y, 500, 20);
		reqSpecCharCheck.addActionListener (e -> setModified (true));
		
		y += 20;
		minLengthLabel = new JLabel (Common.getStr ("PassPolicyEditTab.Policy.MINLENGTH"));
		add (minLengthLabel);
		minLengthLabel.setBounds (x, y, 200, 20);
		
		minLengthField = new JTextField ();
		add (minLengthField);
		minLengthField.setBounds (x + 200, y, 50, 20);
		minLengthField.getDocument ().addDocumentListener (new DocumentListener () {
			public void insertUpdate (DocumentEvent e) {
				setModified (true);
			}
			
			public void removeUpdate (DocumentEvent e) {
				setModified (true);
			}
			
			// Attribute changes do not alter the text, so only inserts and removals mark the tab
			// as modified.
			public void changedUpdate (DocumentEvent e) {}
		});
		
		y += 20;
		
		
		// Adds 10 extra pixels of space above the warning.
		y += 10;
		warningLabel = new JLabel (Common.getStr ("PassPolicyEditTab.Warning"));
		add (warningLabel);
		warningLabel.setBounds (x, y, 600, 20);
		
		y += 20;
	}
	
	public boolean validateTab () {
		return true;
	}
	
	public void cfgToPanel () {
		// Any positive stored value ticks the box.
		reqDigitCheck.setSelected (Globals.get ().getInt ("PASSPOLICY_REQDIGIT") > 0);
		reqLetterCheck.setSelected (Globals.get ().getInt ("PASSPOLICY_REQLETTER") > 0);
		reqDiffCasesCheck.setSelected (Globals.get ().getInt ("PASSPOLICY_REQDIFFCASES") > 0);
		reqSpecCharCheck.setSelected (Globals.get ().getInt ("PASSPOLICY_REQSPECCHARS") > 0);
		// setText fires the document listener, which runs setModified(true) here; the
		// setModified(false) below must come after it so the warning is hidden again.
		minLengthField.setText (Integer.toString (Globals.get ().getInt ("PASSPOLICY_MINLENGTH")));
		
		setModified (false);
	}
	
	public void panelToCfg () {
		// Blank or non-numeric text such as "abc" is stored as 0; trim lets surrounding spaces
		// through.
		int minLength = 0;
		try {
			minLength = Integer.parseInt (minLengthField.getText ().trim ());
		} catch (Exception e) {}
		
		Globals.get ().setInt ("PASSPOLICY_REQDIGIT", reqDigitCheck.isSelected () ? 1 : 0);
		Globals.get ().setInt ("PASSPOLICY_REQLETTER", reqLetterCheck.isSelected () ? 1 : 0);
		Globals.get ().setInt ("PASSPOLICY_REQDIFFCASES", reqDiffCasesCheck.isSelected () ? 1 : 0);
		Globals.get ().setInt ("PASSPOLICY_REQSPECCHARS", reqSpecCharCheck.isSelected () ? 1 : 0);
		Globals.get ().setInt ("PASSPOLICY_MINLENGTH", minLength);
		
		// Globals sends each value to the server as it is set, so the new policy is already there.
	}
	
	/**
	 * Only true notifies the listener; false just hides the warning, so a load does not report a
	 * change.
	 */
	private void setModified (boolean value) {
		if (value) {
			notifyChangeListener ();
		}
		warningLabel.setVisible (value);
	}
	
}
