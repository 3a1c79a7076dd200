/*
 * Builds a dialog of small forms that send single database update and select requests to the
 * server and print each outcome into one shared text area. The constructor places labelled text
 * fields with preset values at fixed coordinates and wires each button to one private send method.
 * An update method reads its fields, substituting a default for empty text, writes a Message with
 * a header and an operation number, calls ServerRequestor.request and waits for the reply, then
 * reads a result code and appends a success or failure line to list. The count and get methods
 * decode row data instead. The text fields are the only state shared between layout and sending,
 * and several fields feed more than one request.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Extends TCDialog, whose constructor takes the owner and the title and which provides center().
 * The constructor is protected, so code outside the package opens the dialog through execute.
 */
public class DbExtDialog extends TCDialog {
	/**
	 * Output area for every send method. Each one appends lines here, and nothing in this class
	 * clears it, so results from repeated clicks pile up in order.
	 */
	JTextArea list;
    
	/**
	 * Department inputs. Each ID field's preset text matches the numeric fallback its send method
	 * uses when the field is emptied. Name fields fall back to "default name", which differs from
	 * their preset text.
	 */
	private JTextField depCreateParentIdField;
	private JTextField depCreateNameField;
	
	private JTextField depDeleteIdField;
	
	private JTextField depModifyIdField;
	private JTextField depModifyNameField;
    
	/**
	 * Employee inputs. When sending, the code and expiry text go through Common.strToKey and
	 * Common.parseDateTime, so an exception from either stops the send method before any request
	 * goes out.
	 */
	private JTextField empCreateParentIdField;
	private JTextField empCreateNameField;
	private JTextField empCreateCodeField;
	private JTextField empCreateExpDateField;
    
    private JTextField empDeleteIdField;
    
    private JTextField empModifyIdField;
    private JTextField empModifyNameField;    
    private JTextField empModifyCodeField;
    private JTextField empModifyExpDateField;
    
    /**
     * Access rule inputs for the create form. The days field starts at "0" here and at "5" in the
     * modify form, but both fall back to 0 when empty.
     */
    private JTextField ruleCreateNameField;
    private JTextField ruleCreateStartDateField;
    private JTextField ruleCreateEndDateField;
    private JTextField ruleCreatePriorityField;    
    private JTextField ruleCreateDaysField;
    /**
     * A single selector serves both rule create and rule modify. Its selected index, not its text,
     * is sent. Items are added in the order (0) to (3), so the index equals the number printed in
     * each item; reordering them changes what the server receives.
     */
    private FilterableComboBox dReadActionCombo;
    
    private JTextField ruleDeleteIdField;
    
    private JTextField ruleModifyIdField;
    private JTextField ruleModifyNameField;
    private JTextField ruleModifyStartDateField;
    private JTextField ruleModifyEndDateField;
    private JTextField ruleModifyPriorityField;
    private JTextField ruleModifyDaysField;
    
    /**
     * Day-in-rule inputs. The four time fields take HH:MM text for Common.strToTime, and the day
     * index must parse as a byte.
     */
    private JTextField dayModifyRuleIdField;
    private JTextField dayModifyDayIndexField;
    private JTextField dayModifyStartTimeWorkField;
    private JTextField dayModifyEndTimeWorkField;
    private JTextField dayModifyStartTimeBreakField;
    private JTextField dayModifyEndTimeBreakField;
    
    /**
     * Shared by seven binding buttons. Each button reads a different pair of these fields (device
     * and rule, employee and rule, device and employee, or device alone), so editing one field
     * changes what every button using it sends.
     */
    private JTextField bindingRuleIdField;
    private JTextField bindingDevIdField;
    private JTextField bindingEmpIdField;
    
    /**
     * Paging inputs read by both devices get and personal get. Both fall back to 0 when empty,
     * even though rowsField starts at "1".
     */
    private JTextField startField;
    private JTextField rowsField;
    
	/**
	 * Lays out both columns by hand. The left column runs down from y = 20 at x = 10, the right
	 * column sits at x = 420 below the output area, and a final row of four buttons spans both.
	 */
	protected DbExtDialog(JDialog xOwner) {
		super(xOwner, "DbExt");
		
		setSize(840, 660);
		setResizable(true);
		
		// setSize runs first, so center() is called with the 840 by 660 size already set.
		center();		
		// With a null layout, every component added below needs its own setBounds. Without it the
		// component keeps a zero size and does not appear, and nothing is repositioned when the
		// user resizes the window.
		setLayout(null);
		
		// Outputs
		JPanel xTextPanel = new JPanel();
		
		xTextPanel.setLayout(new BorderLayout());
		// Takes x 420 to 820 and y 20 to 220. That is why the right-hand forms start at y = 230.
		xTextPanel.setBounds(420, 20, 400, 200);

		add(xTextPanel);
		
		// Assigned to the field list, so every send method writes into this one area.
		list = new TextAreaWithContextMenu();
	    
	    JScrollPane xScrollPane = new JScrollPane(list);
	    // Makes each arrow or wheel step scroll 16 pixels in either direction instead of the
	    // default small increment.
	    xScrollPane.getVerticalScrollBar().setUnitIncrement(16);
	    xScrollPane.getHorizontalScrollBar().setUnitIncrement(16);	
	    
	    xTextPanel.add(xScrollPane, BorderLayout.CENTER);

		// Running vertical cursor for the left column. Rows inside a form step by 25, forms step
		// by 30, and sections step by 40. Traced: department create fields at 20 and its button at
		// 45, delete at 75 and 100, modify at 130 and 155, then employee create starts at 195.
		int y = 20;
		
	    {	    
	    JLabel xDepCreateLabel = new JLabel("Dep. create request = Parent ID:");
	    add(xDepCreateLabel);
	    // Uses the literal 20 rather than y; the two match only because y has not moved yet at
	    // this point.
	    xDepCreateLabel.setBounds(10, 20, 180, 20);
	    
	    depCreateParentIdField = new TextFieldWithContextMenu();
	    add(depCreateParentIdField);
	    // The 45-pixel ID field at x 195 follows a label 180 wide that starts at 10, leaving a
	    // 5-pixel gap.
	    depCreateParentIdField.setBounds(195, y, 45, 20);
	    depCreateParentIdField.setText("1");
	    
	    JLabel xDepCreateNameLabel = new JLabel("Name:");
	    add(xDepCreateNameLabel);
	    xDepCreateNameLabel.setBounds(250, y, 38, 20);
	    
	    depCreateNameField = new TextFieldWithContextMenu();
	    add(depCreateNameField);
	    depCreateNameField.setBounds(290, y, 120, 20);
	    depCreateNameField.setText("default dep name");
	    
	    // Moves down one row so the full-width button sits under the fields it submits.
	    y += 25;
	    
	    JButton xDepCreateButton = new JButton("Send \"" + "dep. create" + "\" request");
	      
	    // Runs on the Swing event thread, so the send method's wait for the server reply freezes
	    // the whole dialog until the reply arrives or the wait ends.
	    xDepCreateButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDepCreateRequest();
	    	}
	      });
	    
	    add(xDepCreateButton);
	    xDepCreateButton.setBounds(10, y, 400, 20);
	    }
	    // Gap of 30 between forms: the department delete label lands at y = 75.
	    y += 30;

	    {
	    JLabel xDepDeleteLabel = new JLabel("Dep. delete request = ID:");
	    add(xDepDeleteLabel);
	    xDepDeleteLabel.setBounds(10, y, 180, 20);
	    
	    depDeleteIdField = new TextFieldWithContextMenu();
	    add(depDeleteIdField);
	    depDeleteIdField.setBounds(195, y, 45, 20);
	    // Preset ID 10, the same value sendDepDeleteRequest uses when the field is empty.
	    depDeleteIdField.setText("10");
	    
	    y += 25;
	    
	    JButton xDepDeleteButton = new JButton("Send \"" + "dep. delete" + "\" request");
	      
	    xDepDeleteButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDepDeleteRequest();
	    	}
	      });
	    
	    add(xDepDeleteButton);
	    xDepDeleteButton.setBounds(10, y, 400, 20);
	    }
	    y += 30;

	    {
	    JLabel xDepModifyLabel = new JLabel("Dep. modify request = ID:");
	    add(xDepModifyLabel);
	    // This label is narrower (140) than the create and delete labels, so the ID field starts
	    // at 155 and the name label at 224.
	    xDepModifyLabel.setBounds(10, y, 140, 20);
	    
	    depModifyIdField = new TextFieldWithContextMenu();
	    add(depModifyIdField);
	    depModifyIdField.setBounds(155, y, 45, 20);
	    depModifyIdField.setText("10");
		    
		    
	    JLabel xDepModifyNameLabel = new JLabel("New name:");
	    add(xDepModifyNameLabel);
	    xDepModifyNameLabel.setBounds(224, y, 63, 20);
	    
	    depModifyNameField = new TextFieldWithContextMenu();
	    add(depModifyNameField);
	    depModifyNameField.setBounds(290, y, 120, 20);
	    depModifyNameField.setText("default dep name");
	    
	    y += 25;
	    
	    JButton xDepModifyButton = new JButton("Send \"" + "dep. modify" + "\" request");
	      
	    xDepModifyButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDepModifyRequest();
	    	}
	      });
	    
	    add(xDepModifyButton);
	    xDepModifyButton.setBounds(10, y, 400, 20);
	    }
	    // Section gap of 40 after the department button at 155, so the employee create row starts
	    // at 195.
	    y += 40;
	    
	    {
	    JLabel xEmpCreateLabel = new JLabel("Emp. create request = Parent ID:");
	    add(xEmpCreateLabel);
	    xEmpCreateLabel.setBounds(10, y, 183, 20);
	    
	    empCreateParentIdField = new TextFieldWithContextMenu();
	    add(empCreateParentIdField);
	    empCreateParentIdField.setBounds(195, y, 45, 20);
	    empCreateParentIdField.setText("1");
	    
	    
	    JLabel xEmpCreateNameLabel = new JLabel("Name:");
	    add(xEmpCreateNameLabel);
	    xEmpCreateNameLabel.setBounds(250, y, 38, 20);
	    
	    empCreateNameField = new TextFieldWithContextMenu();
	    add(empCreateNameField);
	    empCreateNameField.setBounds(290, y, 120, 20);
	    empCreateNameField.setText("default emp name");
	    
	    // Second row of the employee form (y = 220) holds the pass code and expiry fields; the
	    // button follows at 245.
	    y += 25;
	    
	    JLabel xEmpCreateCodeLabel = new JLabel("Pass code:");
	    add(xEmpCreateCodeLabel);
	    xEmpCreateCodeLabel.setBounds(10, y, 70, 20);
	    
	    empCreateCodeField = new TextFieldWithContextMenu();
	    add(empCreateCodeField);
	    empCreateCodeField.setBounds(80, y, 150, 20);
	    // Preset pass code text; when sent it goes through Common.strToKey, and the same text is
	    // the fallback for an empty field.
	    empCreateCodeField.setText("1234500000000000");
	    
	    JLabel xEmpCreateExpDateLabel = new JLabel("Exp. date:");
	    add(xEmpCreateExpDateLabel);
	    xEmpCreateExpDateLabel.setBounds(230, y, 60, 20);
	    
	    empCreateExpDateField = new TextFieldWithContextMenu();
	    add(empCreateExpDateField);
	    empCreateExpDateField.setBounds(290, y, 120, 20);
	    // Preset expiry in the form Common.parseDateTime receives. The rule forms use dotted dates
	    // handled by Common.strToDateNoTime instead.
	    empCreateExpDateField.setText("2010-05-24 17:30:10");
	    
	    y += 25;
	    
	    JButton xEmpCreateButton = new JButton("Send \"" + "emp. create" + "\" request");
	      
	    xEmpCreateButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendEmpCreateRequest();
	    	}
	      });
	    
	    add(xEmpCreateButton);
	    xEmpCreateButton.setBounds(10, y, 400, 20);
	    }
	    // Employee delete row at 275, button at 300.
	    y += 30;

	    {
	    JLabel xEmpDeleteLabel = new JLabel("Emp. delete request = ID:");
	    add(xEmpDeleteLabel);
	    xEmpDeleteLabel.setBounds(10, y, 180, 20);
	    
	    empDeleteIdField = new TextFieldWithContextMenu();
	    add(empDeleteIdField);
	    empDeleteIdField.setBounds(195, y, 45, 20);
	    empDeleteIdField.setText("10");
	    
	    y += 25;
	    
	    JButton xEmpDeleteButton = new JButton("Send \"" + "emp. delete" + "\" request");
	      
	    xEmpDeleteButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendEmpDeleteRequest();
	    	}
	      });
	    
	    add(xEmpDeleteButton);
	    xEmpDeleteButton.setBounds(10, y, 400, 20);
	    
	    }
	    // Employee modify rows at 330 and 355, button at 380.
	    y += 30;

	    {
	    JLabel xEmpModifyLabel = new JLabel("Emp. modify request = ID:");
	    add(xEmpModifyLabel);
	    xEmpModifyLabel.setBounds(10, y, 144, 20);
	    
	    empModifyIdField = new TextFieldWithContextMenu();
	    add(empModifyIdField);
	    empModifyIdField.setBounds(155, y, 45, 20);
	    empModifyIdField.setText("10");
	    
	    JLabel xEmpModifyNameLabel = new JLabel("New name:");
	    add(xEmpModifyNameLabel);
	    xEmpModifyNameLabel.setBounds(224, y, 63, 20);
	    
	    empModifyNameField = new TextFieldWithContextMenu();
	    add(empModifyNameField);
	    empModifyNameField.setBounds(290, y, 120, 20);
	    empModifyNameField.setText("default emp name");
	    
	    y += 25;
	    
	    // Same two-row layout as employee create, with the ID field in place of the parent ID.
	    JLabel xEmpModifyCodeLabel = new JLabel("Pass code:");
	    add(xEmpModifyCodeLabel);
	    xEmpModifyCodeLabel.setBounds(10, y, 70, 20);
	    
	    empModifyCodeField = new TextFieldWithContextMenu();
	    add(empModifyCodeField);
	    empModifyCodeField.setBounds(80, y, 150, 20);
	    empModifyCodeField.setText("1234500000000000");
	    
	    JLabel xEmpModifyExpDateLabel = new JLabel("Exp. date:");
	    add(xEmpModifyExpDateLabel);
	    xEmpModifyExpDateLabel.setBounds(230, y, 60, 20);
	    
	    empModifyExpDateField = new TextFieldWithContextMenu();
	    add(empModifyExpDateField);
	    empModifyExpDateField.setBounds(290, y, 120, 20);
	    empModifyExpDateField.setText("2010-05-24 17:30:10");
	    
	    y += 25;
	    
	    JButton xEmpModifyButton = new JButton("Send \"" + "emp. modify" + "\" request");
	      
	    xEmpModifyButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendEmpModifyRequest();
	    	}
	      });
	    
	    add(xEmpModifyButton);
	    xEmpModifyButton.setBounds(10, y, 400, 20);
	    
	    }	    
	    // Section gap of 40: the rule create rows start at 420, then 445 for dates and 470 for the
	    // selector and button.
	    y += 40;
	    
	    {
	    JLabel xRuleCreateNameLabel = new JLabel("Access rule name:");
	    add(xRuleCreateNameLabel);
	    xRuleCreateNameLabel.setBounds(10, y, 110, 20);
	    
	    ruleCreateNameField = new TextFieldWithContextMenu();
	    add(ruleCreateNameField);
	    ruleCreateNameField.setBounds(120, y, 130, 20);
	    ruleCreateNameField.setText("Access rule");
	    
	    JLabel xRuleCreatePriorityLabel = new JLabel("Priority:");
	    add(xRuleCreatePriorityLabel);
	    xRuleCreatePriorityLabel.setBounds(250, y, 45, 20);

	    ruleCreatePriorityField = new TextFieldWithContextMenu();
	    add(ruleCreatePriorityField);
	    ruleCreatePriorityField.setBounds(295, y, 30, 20);
	    // Preset priority 13, matching the string fallback in sendRuleCreateRequest.
	    ruleCreatePriorityField.setText("13");
	    
	    JLabel xRuleCreateDaysLabel = new JLabel("Days:");
	    add(xRuleCreateDaysLabel);
	    xRuleCreateDaysLabel.setBounds(330, y, 35, 20);

	    ruleCreateDaysField = new TextFieldWithContextMenu();
	    add(ruleCreateDaysField);
	    ruleCreateDaysField.setBounds(365, y, 45, 20);
	    ruleCreateDaysField.setText("0");
	    
	    y += 25;
	    
	    JLabel xRuleCreateStartDateLabel = new JLabel("Start date:");
	    add(xRuleCreateStartDateLabel);
	    xRuleCreateStartDateLabel.setBounds(10, y, 70, 20);

	    ruleCreateStartDateField = new TextFieldWithContextMenu();
	    add(ruleCreateStartDateField);
	    ruleCreateStartDateField.setBounds(85, y, 120, 20);
	    // Dotted date text, parsed by Common.strToDateNoTime when the request is built.
	    ruleCreateStartDateField.setText("24.05.2010");
	    
	    JLabel xRuleCreateEndDateLabel = new JLabel("End date:");
	    add(xRuleCreateEndDateLabel);
	    xRuleCreateEndDateLabel.setBounds(210, y, 65, 20);

	    ruleCreateEndDateField = new TextFieldWithContextMenu();
	    add(ruleCreateEndDateField);
	    ruleCreateEndDateField.setBounds(280, y, 120, 20);
	    ruleCreateEndDateField.setText("25.08.2010");
	    
	    y += 25;
	    
	    // Placed at x 250 on the button row, to the right of the rule create button, which is only
	    // 235 wide for that reason.
	    dReadActionCombo = new FilterableComboBox();
	    add(dReadActionCombo);
	    dReadActionCombo.setBounds(250, y, 150, 20);
	    // Each item is a display string only; nothing reads the text back. The prefix number
	    // documents the index that is actually sent.
	    dReadActionCombo.addItem(new String("(0) " + AccessRule.DReadAction.NO_ACTION));
	    dReadActionCombo.addItem(new String("(1) " + AccessRule.DReadAction.NORMAL_UNLOCKED));
	    dReadActionCombo.addItem(new String("(2) " + AccessRule.DReadAction.NORMAL_LOCKED));
	    dReadActionCombo.addItem(new String("(3) " + AccessRule.DReadAction.LOCKED_UNLOCKED));
	    
	    JButton xRuleCreateButton = new JButton("Send \"" + "rule create" + "\" request");
	      
	    xRuleCreateButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendRuleCreateRequest();
	    	}
	      });
	    
	    add(xRuleCreateButton);
	    xRuleCreateButton.setBounds(10, y, 235, 20);
	    }
	    
	    // Rule delete row at 500, button at 525.
	    y += 30;

	    {
	    JLabel xRuleDeleteIdLabel = new JLabel("Access rule ID:");
	    add(xRuleDeleteIdLabel);
	    xRuleDeleteIdLabel.setBounds(10, y, 90, 20);
	    
	    ruleDeleteIdField = new TextFieldWithContextMenu();
	    add(ruleDeleteIdField);
	    ruleDeleteIdField.setBounds(105, y, 80, 20);
	    ruleDeleteIdField.setText("10");
	    
	    y += 25;
	    
	    JButton xRuleDeleteButton = new JButton("Send \"" + "rule delete" + "\" request");
	      
	    xRuleDeleteButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendRuleDeleteRequest();
	    	}
	      });
	    
	    add(xRuleDeleteButton);
	    xRuleDeleteButton.setBounds(10, y, 400, 20);
	    }
	    
	    // Puts the Delete Data button at 555, the lowest component in the left column.
	    y += 30;
	    
	    {
	    // Sends operation 18 with no arguments as soon as it is clicked; there is no confirmation
	    // step, and the error foreground colour is the only warning.
	    JButton xDeleteDataButton = new JButton("Delete Data");
	      
	    xDeleteDataButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendWipeDbRequest();
            }
        });
	    
	    add(xDeleteDataButton);
	    xDeleteDataButton.setBounds(10, y, 400, 20);
	    xDeleteDataButton.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
	    }
	    
	    // Restarts the cursor for the right column just below the output area, which ends at 220.
	    // From here the right column is laid out independently of the left.
	    y = 230;

	    {
	    JLabel xRuleModifyIdLabel = new JLabel("Access rule ID:");
	    add(xRuleModifyIdLabel);
	    xRuleModifyIdLabel.setBounds(420, y, 90, 20);
	    
	    ruleModifyIdField = new TextFieldWithContextMenu();
	    add(ruleModifyIdField);
	    // Narrow 30-pixel fields on this row keep the name, priority and days fields within the
	    // 840-wide window; the days field ends at 820.
	    ruleModifyIdField.setBounds(510, y, 30, 20);
	    ruleModifyIdField.setText("10");
	    
	    JLabel xRuleModifyNameLabel = new JLabel("Name:");
	    add(xRuleModifyNameLabel);
	    xRuleModifyNameLabel.setBounds(540, y, 40, 20);
	    
	    ruleModifyNameField = new TextFieldWithContextMenu();
	    add(ruleModifyNameField);
	    ruleModifyNameField.setBounds(580, y, 90, 20);
	    ruleModifyNameField.setText("Access rule");
	    
	    JLabel xRuleModifyPriorityLabel = new JLabel("Priority:");
	    add(xRuleModifyPriorityLabel);
	    xRuleModifyPriorityLabel.setBounds(675, y, 45, 20);

	    ruleModifyPriorityField = new TextFieldWithContextMenu();
	    add(ruleModifyPriorityField);
	    ruleModifyPriorityField.setBounds(720, y, 30, 20);
	    ruleModifyPriorityField.setText("13");
	    
	    JLabel xRuleModifyDaysLabel = new JLabel("Days:");
	    add(xRuleModifyDaysLabel);
	    xRuleModifyDaysLabel.setBounds(755, y, 35, 20);

	    ruleModifyDaysField = new TextFieldWithContextMenu();
	    add(ruleModifyDaysField);
	    ruleModifyDaysField.setBounds(790, y, 30, 20);
	    // Preset days 5, unlike the create form's 0, although an empty field still falls back to
	    // 0.
	    ruleModifyDaysField.setText("5");
	    
	    y += 25;
	    
	    JLabel xRuleModifyStartDateLabel = new JLabel("Start date:");
	    add(xRuleModifyStartDateLabel);
	    xRuleModifyStartDateLabel.setBounds(420, y, 70, 20);

	    ruleModifyStartDateField = new TextFieldWithContextMenu();
	    add(ruleModifyStartDateField);
	    ruleModifyStartDateField.setBounds(490, y, 120, 20);
	    ruleModifyStartDateField.setText("24.05.2010");
	    
	    JLabel xRuleModifyEndDateLabel = new JLabel("End date:");
	    add(xRuleModifyEndDateLabel);
	    xRuleModifyEndDateLabel.setBounds(615, y, 65, 20);

	    ruleModifyEndDateField = new TextFieldWithContextMenu();
	    add(ruleModifyEndDateField);
	    ruleModifyEndDateField.setBounds(680, y, 120, 20);
	    ruleModifyEndDateField.setText("25.08.2010");
	    
	    y += 25;
	    
	    JButton xRuleModifyButton = new JButton("Send \"" + "rule modify" + "\" request");
	      
	    xRuleModifyButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendRuleModifyRequest();
	    	}
	      });
	    
	    add(xRuleModifyButton);
	    xRuleModifyButton.setBounds(420, y, 400, 20);
	    }
	    
	    // Only 25 here, so the day form starts right under the rule modify button (280), at 305.
	    y += 25;
	    
	    {
	    JLabel xDayModifyRuleIdLabel = new JLabel("Access rule ID:");
	    add(xDayModifyRuleIdLabel);
	    xDayModifyRuleIdLabel.setBounds(420, y, 90, 20);
	    
	    dayModifyRuleIdField = new TextFieldWithContextMenu();
	    add(dayModifyRuleIdField);
	    dayModifyRuleIdField.setBounds(510, y, 30, 20);
	    dayModifyRuleIdField.setText("10");
	    
	    JLabel xDayModifyDayIndexLabel = new JLabel("Day index:");
	    add(xDayModifyDayIndexLabel);
	    xDayModifyDayIndexLabel.setBounds(540, y, 60, 20);
	    
	    dayModifyDayIndexField = new TextFieldWithContextMenu();
	    add(dayModifyDayIndexField);
	    dayModifyDayIndexField.setBounds(600, y, 30, 20);
	    // Day index text is parsed with Byte.parseByte, so only values from -128 to 127 get
	    // through.
	    dayModifyDayIndexField.setText("0");
	    
	    y += 25;
	    
	    JLabel xDayModifyStartTimeWorkLabel = new JLabel("Work time start:");
	    add(xDayModifyStartTimeWorkLabel);
	    xDayModifyStartTimeWorkLabel.setBounds(420, y, 100, 20);
	    
	    dayModifyStartTimeWorkField = new TextFieldWithContextMenu();
	    add(dayModifyStartTimeWorkField);
	    dayModifyStartTimeWorkField.setBounds(520, y, 40, 20);
	    // HH:MM text; the send method passes each through Common.strToTime and casts the result to
	    // int.
	    dayModifyStartTimeWorkField.setText("09:10");
	    
	    JLabel xDayModifyEndTimeWorkLabel = new JLabel("end:");
	    add(xDayModifyEndTimeWorkLabel);
	    xDayModifyEndTimeWorkLabel.setBounds(565, y, 30, 20);
	    
	    dayModifyEndTimeWorkField = new TextFieldWithContextMenu();
	    add(dayModifyEndTimeWorkField);
	    dayModifyEndTimeWorkField.setBounds(595, y, 40, 20);
	    dayModifyEndTimeWorkField.setText("17:10");
	    
	    JLabel xDayModifyStartTimeBreakLabel = new JLabel("Break start:");
	    add(xDayModifyStartTimeBreakLabel);
	    xDayModifyStartTimeBreakLabel.setBounds(640, y, 70, 20);
	    
	    dayModifyStartTimeBreakField = new TextFieldWithContextMenu();
	    add(dayModifyStartTimeBreakField);
	    dayModifyStartTimeBreakField.setBounds(710, y, 40, 20);
	    dayModifyStartTimeBreakField.setText("14:20");
	    
	    JLabel xDayModifyEndTimeBreakLabel = new JLabel("end:");
	    add(xDayModifyEndTimeBreakLabel);
	    xDayModifyEndTimeBreakLabel.setBounds(755, y, 30, 20);
	    
	    dayModifyEndTimeBreakField = new TextFieldWithContextMenu();
	    add(dayModifyEndTimeBreakField);
	    dayModifyEndTimeBreakField.setBounds(785, y, 40, 20);
	    dayModifyEndTimeBreakField.setText("14:40");
	    
	    y += 25;
	    
	    JButton xDayModifyInRuleButton = new JButton("Send \"" + "day modify in rule" + "\" request");
	      
	    xDayModifyInRuleButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendRuleDayModifyInRuleRequest();
	    	}
	      });
	    
	    add(xDayModifyInRuleButton);
	    xDayModifyInRuleButton.setBounds(420, y, 400, 20);
	    }	    

	    // Binding section starts at 395. Its button rows follow at 445, 470, 495 and 520.
	    y += 40;
	    {
	    JLabel xBindingRuleIdLabel = new JLabel("Binding requests = Access rule ID:");
	    add(xBindingRuleIdLabel);
	    xBindingRuleIdLabel.setBounds(420, y, 200, 20);
	    
	    bindingRuleIdField = new TextFieldWithContextMenu();
	    add(bindingRuleIdField);
	    bindingRuleIdField.setBounds(620, y, 30, 20);
	    bindingRuleIdField.setText("1");
	    
	    JLabel xBindingDevIdLabel = new JLabel("Access point ID:");
	    add(xBindingDevIdLabel);
	    xBindingDevIdLabel.setBounds(655, y, 100, 20);

	    bindingDevIdField = new TextFieldWithContextMenu();
	    add(bindingDevIdField);
	    bindingDevIdField.setBounds(755, y, 30, 20);
	    bindingDevIdField.setText("1");
	    
	    y += 25;
	    
	    JLabel xBindingEmpIdLabel = new JLabel("Employee ID:");
	    add(xBindingEmpIdLabel);
	    xBindingEmpIdLabel.setBounds(420, y, 80, 20);

	    bindingEmpIdField = new TextFieldWithContextMenu();
	    add(bindingEmpIdField);
	    bindingEmpIdField.setBounds(500, y, 30, 20);
	    bindingEmpIdField.setText("1");
	    
	    y += 25;
	    
	    // Create and delete buttons share a row, each 195 wide, at x 420 and 625, with 10 pixels
	    // between them.
	    JButton xDevRuleBindingCreateButton = new JButton("Send \"" + "DevRuleBindingCreate" + "\" request");
	      
	    xDevRuleBindingCreateButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDevRuleBindingCreateRequest();
	    	}
	      });
	    
	    add(xDevRuleBindingCreateButton);
	    xDevRuleBindingCreateButton.setBounds(420, y, 195, 20);
	    
	    JButton xDevRuleBindingDeleteButton = new JButton("Send \"" + "DevRuleBindingDelete" + "\" request");
	      
	    xDevRuleBindingDeleteButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDevRuleBindingDeleteRequest();
	    	}
	      });
	    
	    add(xDevRuleBindingDeleteButton);
	    xDevRuleBindingDeleteButton.setBounds(625, y, 195, 20);
	    
	    y += 25;
	    
	    JButton xEmpRuleBindingCreateButton = new JButton("Send \"" + "EmpRuleBindingCreate" + "\" request");
	      
	    xEmpRuleBindingCreateButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendEmpRuleBindingCreateRequest();
	    	}
	      });
	    
	    add(xEmpRuleBindingCreateButton);
	    xEmpRuleBindingCreateButton.setBounds(420, y, 195, 20);
	    
	    JButton xEmpRuleBindingDeleteButton = new JButton("Send \"" + "EmpRuleBindingDelete" + "\" request");
	      
	    xEmpRuleBindingDeleteButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendEmpRuleBindingDeleteRequest();
	    	}
	      });
	    
	    add(xEmpRuleBindingDeleteButton);
	    xEmpRuleBindingDeleteButton.setBounds(625, y, 195, 20);
	    
	    y += 25;
	    
	    JButton xDevEmpBindingCreateButton = new JButton("Send \"" + "DevEmpBindingCreate" + "\" request");
	      
	    xDevEmpBindingCreateButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDevEmpBindingCreateRequest();
	    	}
	      });
	    
	    add(xDevEmpBindingCreateButton);
	    xDevEmpBindingCreateButton.setBounds(420, y, 195, 20);
	    
	    JButton xDevEmpBindingDeleteButton = new JButton("Send \"" + "DevEmpBindingDelete" + "\" request");
	      
	    xDevEmpBindingDeleteButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDevEmpBindingDeleteRequest();
	    	}
	      });
	    
	    add(xDevEmpBindingDeleteButton);
	    xDevEmpBindingDeleteButton.setBounds(625, y, 195, 20);
	    
	    y += 25;
	    
	    // Full-width button: this request reads only the access point ID field.
	    JButton xDevBindingsDeleteButton = new JButton("Send \"" + "DevBindingsDelete" + "\" request");
	      
	    xDevBindingsDeleteButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDevBindingsDeleteRequest();
	    	}
	      });
	    
	    add(xDevBindingsDeleteButton);
	    xDevBindingsDeleteButton.setBounds(420, y, 400, 20);
	    }	  
	    
	    // Extra gap of 50, so the paging fields sit at 570.
	    y += 50;
	    
	    {
	    JLabel xAPSkipLabel = new JLabel("Start from access point:");
	    add(xAPSkipLabel);
	    xAPSkipLabel.setBounds(420, y, 150, 20);

	    // Constructed with its preset text instead of calling setText as the other fields do.
	    startField = new TextFieldWithContextMenu("0");
	    startField.setBounds(570, y, 40, 20);
	    add(startField);

	    JLabel xAPFirstLabel = new JLabel("Number of access points:");
	    add(xAPFirstLabel);
	    xAPFirstLabel.setBounds(620, y, 150, 20);

	    rowsField = new TextFieldWithContextMenu("1");
	    rowsField.setBounds(770, y, 40, 20);
	    add(rowsField);
	    }
	    
	    // Puts the last row at 595, below both the left column's Delete Data button (555) and the
	    // paging fields. The four buttons sit at x 10, 215, 420 and 625, 195 wide each.
	    y += 25;
	    
	    // Count requests take no input. The get requests read startField and rowsField.
	    JButton xHWCountButton = new JButton("Send \"" + "devices count" + "\" request");
	      
	    xHWCountButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDevicesCountRequest();
	    	}
	      });
	    
	    add(xHWCountButton);
	    xHWCountButton.setBounds(10, y, 195, 20);
	    
	    JButton xEmpCountButton = new JButton("Send \"" + "personal count" + "\" request");
	      
	    xEmpCountButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendPersonalCountRequest();
	    	}
	      });
	    
	    add(xEmpCountButton);
	    xEmpCountButton.setBounds(215, y, 195, 20);
	    
	    JButton xHWGetButton = new JButton("Send \"" + "devices get" + "\" request");
	      
	    xHWGetButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendDevicesGetRequest();
	    	}
	      });
	    
	    add(xHWGetButton);
	    xHWGetButton.setBounds(420, y, 195, 20);
	    
	    JButton xEmpGetButton = new JButton("Send \"" + "personal get" + "\" request");
	      
	    xEmpGetButton.addActionListener(new ActionListener() {
	    	@Override
		    public void actionPerformed(ActionEvent xEvent){
	    		sendPersonalGetRequest();
	    	}
	      });
	    
	    add(xEmpGetButton);
	    xEmpGetButton.setBounds(625, y, 195, 20);
	}
	
	/**
	 * Builds a new dialog on each call and shows it. Field values typed into an earlier instance
	 * are not carried over, since each instance starts from the preset texts.
	 */
	public static void execute(JDialog xOwner) {
		// Create instance and show
		DbExtDialog xInstance = new DbExtDialog(xOwner);
		xInstance.setVisible(true);
	}
	
	/**
	 * Request: update header, operation 1, parent ID, name. The reply holds a result code, then
	 * the new department ID only when the code is 0. If building the request throws, for example
	 * Integer.valueOf on "12a" throws NumberFormatException, the error is logged and printed to
	 * standard output and nothing is sent; the user gets no dialog for this case.
	 */
	private void sendDepCreateRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(1);
			// Empty text sends 1. Any other text must parse as an int, otherwise the catch below
			// returns.
			xRequest.putInt(depCreateParentIdField.getText().equals("") ? 1: Integer.valueOf(depCreateParentIdField.getText()));
	    	xRequest.putStr(depCreateNameField.getText().equals("") ? "default name": depCreateNameField.getText());
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDepCreateRequest() error: " + xE.getMessage());
			return;
		}
		
		// Blocks the calling thread, with 10000 passed as the second argument. A null result is
		// reported as a timeout dialog, and list is left unchanged.
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		// -1 means "not read". Success needs code 0 and an ID other than -1, so a reply with code
		// 0 but ID -1 is shown as a failure.
		int iResultCode = -1;
		int iDepCreatedId = -1;
		try {
			iResultCode = xReply.extractInt();
			
			if(iResultCode == 0)
			{
				// The ID is read only for code 0, because by this reply format a failure reply
				// ends after the code; reading further would throw and show "Wrong message
				// format".
				iDepCreatedId = xReply.extractInt();
			}
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0 && iDepCreatedId != -1) {
			list.append("Отдел с ID \"" + Integer.toString(iDepCreatedId) + "\" создан\n");
		}
		else
		{
			list.append("Не удалось создать отдел\n");
		}
	}
	
	/**
	 * Request: update header, operation 2, department ID. The reply is read as a single result
	 * code, and 0 means success.
	 */
	private void sendDepDeleteRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(2);
			xRequest.putInt(depDeleteIdField.getText().equals("") ? 10: Integer.valueOf(depDeleteIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDepDeleteRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			// Prints the field's raw text, not the value sent. With an empty field, 10 is sent but
			// the line shows an empty ID.
			list.append("Отдел с ID \"" + depDeleteIdField.getText() + "\" удален\n");
		}
		else
		{
			list.append("Не удалось удалить отдел\n");
		}
	}
	
	/**
	 * Request: update header, operation 3, department ID, new name. The reply is a single result
	 * code.
	 */
	private void sendDepModifyRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(3);
			xRequest.putInt(depModifyIdField.getText().equals("") ? 10: Integer.valueOf(depModifyIdField.getText()));
			xRequest.putStr(depModifyNameField.getText().equals("") ? "default name": depModifyNameField.getText());
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDepModifyRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			// Echoes both field texts. An empty name sends "default name" while the printed line
			// shows empty quotes.
			list.append("Отделу с ID \"" + depModifyIdField.getText() + "\" присвоено название \"" +
					depModifyNameField.getText() + "\"\n");
		}
		else
		{
			list.append("Не удалось изменить название отдела\n");
		}
	}
	
	/**
	 * Request: update header, operation 4, parent ID, name, pass code as binary from
	 * Common.strToKey, expiry from Common.parseDateTime. The put order must match the order in
	 * which the server reads the fields. The reply matches department create: a code, then the new
	 * ID on success.
	 */
	private void sendEmpCreateRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(4);
			xRequest.putInt(empCreateParentIdField.getText().equals("") ? 1: Integer.valueOf(empCreateParentIdField.getText()));
	    	xRequest.putStr(empCreateNameField.getText().equals("") ? "default name": empCreateNameField.getText());
	    	// The conversion runs inside the try, so an exception from Common.strToKey aborts the
	    	// send with only a log and console message.
	    	xRequest.putBin(Common.strToKey(empCreateCodeField.getText().equals("") ? "1234500000000000": empCreateCodeField.getText()));
	    	// Same for Common.parseDateTime: unparseable expiry text means no request is sent.
	    	xRequest.putDatetime(Common.parseDateTime(empCreateExpDateField.getText().equals("") ? "2010-05-24 17:30:10": empCreateExpDateField.getText()));
	    	
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendEmpCreateRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		int iEmpCreatedId = -1;
		try {
			iResultCode = xReply.extractInt();
			
			if(iResultCode == 0)
			{
				iEmpCreatedId = xReply.extractInt();
			}
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		// Same rule as department create: code 0 and an ID other than -1.
		if (iResultCode == 0 && iEmpCreatedId != -1) {
			list.append("Пользователь с ID \"" + Integer.toString(iEmpCreatedId) + "\" создан\n");
		}
		else
		{
			list.append("Не удалось создать пользователя\n");
		}
	}
	
	/**
	 * Request: update header, operation 5, employee ID. The reply is a single result code.
	 */
	private void sendEmpDeleteRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(5);
			xRequest.putInt(empDeleteIdField.getText().equals("") ? 10: Integer.valueOf(empDeleteIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendEmpDeleteRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			// Echoes the raw field text, so an empty field prints an empty ID although 10 was
			// sent.
			list.append("Пользователь с ID \"" + empDeleteIdField.getText() + "\" удален\n");
		}
		else
		{
			list.append("Не удалось удалить пользователя\n");
		}
	}
	
	/**
	 * Request: update header, operation 6, then the same field order as operation 4, with the
	 * employee ID in place of the parent ID. The reply is a single result code.
	 */
	private void sendEmpModifyRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(6);
			xRequest.putInt(empModifyIdField.getText().equals("") ? 10: Integer.valueOf(empModifyIdField.getText()));
			xRequest.putStr(empModifyNameField.getText().equals("") ? "default name": empModifyNameField.getText());
			xRequest.putBin(Common.strToKey(empModifyCodeField.getText().equals("") ? "1234500000000000": empModifyCodeField.getText()));
			xRequest.putDatetime(Common.parseDateTime(empModifyExpDateField.getText().equals("") ? "2010-05-24 17:30:10": empModifyExpDateField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendEmpModifyRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			// Only the name is echoed on success, although the code and expiry were sent as well.
			list.append("Пользователю с ID \"" + empModifyIdField.getText() + 
					"\" присвоено имя \"" + empModifyNameField.getText() + "\"\n");
		}
		else
		{
			list.append("Не удалось изменить имя пользователя\n");
		}
	}
	
	/**
	 * Request: update header, operation 7, name, priority, days, start date, end date, read-action
	 * index. Unlike the ID fields, priority and days use Integer.parseInt on either the field text
	 * or a string fallback. Worked: an empty priority field becomes "13", then 13. The reply is a
	 * code, then the new rule ID on success.
	 */
	private void sendRuleCreateRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(7);	
			xRequest.putStr(ruleCreateNameField.getText().equals("") ? "Access rule": ruleCreateNameField.getText());	
			xRequest.putInt(Integer.parseInt(ruleCreatePriorityField.getText().equals("") ? "13": ruleCreatePriorityField.getText()));
			xRequest.putInt(Integer.parseInt(ruleCreateDaysField.getText().equals("") ? "0": ruleCreateDaysField.getText()));
			xRequest.putDate(Common.strToDateNoTime(ruleCreateStartDateField.getText().equals("") ? "24.05.2010": ruleCreateStartDateField.getText()));
			xRequest.putDate(Common.strToDateNoTime(ruleCreateEndDateField.getText().equals("") ? "25.08.2010": ruleCreateEndDateField.getText()));
			// Sends the selector's index (0 to 3 for the four items added in the constructor)
			// rather than its text.
			xRequest.putInt(dReadActionCombo.getSelectedIndex());
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendRuleCreateRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		int iRuleCreatedId = -1;
		try {
			iResultCode = xReply.extractInt();
			
			if(iResultCode == 0)
			{
				iRuleCreatedId = xReply.extractInt();
			}
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		// Same success rule as the other create requests: code 0 and an ID other than -1.
		if (iResultCode == 0 && iRuleCreatedId != -1) {
			list.append("Режим доступа с ID \"" + Integer.toString(iRuleCreatedId) + "\" создан\n");
		}
		else
		{
			list.append("Не удалось создать режим доступа\n");
		}
	}
	
	/**
	 * Request: update header, operation 8, rule ID, with 10 as the empty-field fallback. The reply
	 * is a single result code.
	 */
	private void sendRuleDeleteRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(8);
			xRequest.putInt(ruleDeleteIdField.getText().equals("") ? 10: Integer.valueOf(ruleDeleteIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendRuleDeleteRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			list.append("Режим доступа с ID \"" + ruleDeleteIdField.getText() + "\" удален\n");
		}
		else
		{
			list.append("Не удалось удалить режим доступа\n");
		}
	}
	
	/**
	 * Request: update header and operation 18 only, with no arguments. The reply is a single
	 * result code, and success is reported as the database being cleared.
	 */
	private void sendWipeDbRequest() {
	    Message xRequest = new Message();
	    
	    try {
	        xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
	        xRequest.putInt(18);
	    }
	    catch (Exception xE) {
	        Common.logException(xE);
	        System.out.println("sendWipeDbRequest() error: " + xE.getMessage());
	        return;
	    }
	    
	    Message xReply = ServerRequestor.request(xRequest, 10000);
	    if (xReply == null) {
	        Common.error(this, "Reply is null (timed out)");
	        return;
	    }
	    
	    // Same one-int reply handling as the other update requests; a missing int shows "Wrong
	    // message format".
	    int iResultCode = -1;
        try {
            iResultCode = xReply.extractInt();
        }
        catch (Exception xE) {
            Common.logException(xE);
            Common.error(this, "Wrong message format");
            return;
        }
	    
	    if (iResultCode == 0) {
	        list.append("База очищена\n");
	    }
	    else
	    {
	        list.append("Не удалось очистить базу\n");
	    }
	}
	
	/**
	 * Request: update header, operation 9, rule ID, then the same six values as operation 7 in the
	 * same order. The reply is a single result code.
	 */
	private void sendRuleModifyRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(9);
			// Parses either the text or the string "10", so an empty ID field sends 10.
			xRequest.putInt(Integer.parseInt(ruleModifyIdField.getText().equals("") ? "10": ruleModifyIdField.getText()));
			xRequest.putStr(ruleModifyNameField.getText().equals("") ? "Access rule": ruleModifyNameField.getText());
			xRequest.putInt(Integer.parseInt(ruleModifyPriorityField.getText().equals("") ? "13": ruleModifyPriorityField.getText()));
			xRequest.putInt(Integer.parseInt(ruleModifyDaysField.getText().equals("") ? "0": ruleModifyDaysField.getText()));
			xRequest.putDate(Common.strToDateNoTime(ruleModifyStartDateField.getText().equals("") ? "24.05.2010": ruleModifyStartDateField.getText()));
			xRequest.putDate(Common.strToDateNoTime(ruleModifyEndDateField.getText().equals("") ? "25.08.2010": ruleModifyEndDateField.getText()));
			// Reads the selector placed under the create form; the modify form has no selector of
			// its own, so both requests send whatever is selected there.
			xRequest.putInt(dReadActionCombo.getSelectedIndex());
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendRuleModifyRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			list.append("Режим доступа с ID \"" + ruleModifyIdField.getText() + "\" изменен\n");
		}
		else
		{
			list.append("Не удалось изменить режим доступа\n");
		}
	}

	/**
	 * Request: update header, operation 10, rule ID, day index as one byte, four times (work
	 * start, work end, break start, break end), then an interval count followed by that many
	 * intervals. The reply is a single result code.
	 */
	private void sendRuleDayModifyInRuleRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(10);
			xRequest.putInt(Integer.parseInt(dayModifyRuleIdField.getText().equals("") ? "10": dayModifyRuleIdField.getText()));
			// Byte.parseByte throws for text outside -128 to 127 or non-numeric text. The catch
			// then ends the method and nothing is sent.
			xRequest.putByte(Byte.parseByte(dayModifyDayIndexField.getText().equals("") ? "0": dayModifyDayIndexField.getText()));
			
			// Each time string goes through Common.strToTime with false as its second argument,
			// and the result is cast to int for putTime. Empty fields use the same preset times
			// shown in the form.
			xRequest.putTime((int)Common.strToTime(dayModifyStartTimeWorkField.getText().equals("") ? "09:10": dayModifyStartTimeWorkField.getText(), false));
			xRequest.putTime((int)Common.strToTime(dayModifyEndTimeWorkField.getText().equals("") ? "17:10": dayModifyEndTimeWorkField.getText(), false));
			
			xRequest.putTime((int)Common.strToTime(dayModifyStartTimeBreakField.getText().equals("") ? "14:20": dayModifyStartTimeBreakField.getText(), false));
			xRequest.putTime((int)Common.strToTime(dayModifyEndTimeBreakField.getText().equals("") ? "14:40": dayModifyEndTimeBreakField.getText(), false));
			
			// Fixed test intervals: type byte, then start and end time
			int intervalsNumber = 4;
			// The count must equal the number of triples written below. Four are written here;
			// adding a fifth triple without changing this to 5 would leave the server reading a
			// different layout.
			xRequest.putInt(intervalsNumber);
			
			// The four triples alternate type 1 and type 2 over two time pairs, 100 to 200 and 400
			// to 500. They are constants and do not depend on any form field.
			xRequest.putByte(Byte.valueOf("1"));
			xRequest.putTime(100);
			xRequest.putTime(200);
			
			xRequest.putByte(Byte.valueOf("2"));
			xRequest.putTime(100);
			xRequest.putTime(200);
			
			xRequest.putByte(Byte.valueOf("1"));
			xRequest.putTime(400);
			xRequest.putTime(500);
			
			xRequest.putByte(Byte.valueOf("2"));
			xRequest.putTime(400);
			xRequest.putTime(500);
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDayModifyInRuleRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			// Echoes the raw day index and rule ID texts, not the parsed values that were sent.
			list.append("День с номером \"" + dayModifyDayIndexField.getText() + "\" в режиме доступа с ID \"" + 
					dayModifyRuleIdField.getText() + "\" изменен\n");
		}
		else
		{
			list.append("Не удалось изменить день в режиме доступа\n");
		}
	}
	
	/**
	 * Request: update header, operation 11, access point ID, then rule ID. This is the reverse of
	 * the on-screen order, where the rule ID field comes first. The reply is a single result code.
	 */
	private void sendDevRuleBindingCreateRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(11);
			xRequest.putInt(bindingDevIdField.getText().equals("") ? 1: Integer.valueOf(bindingDevIdField.getText()));
			xRequest.putInt(bindingRuleIdField.getText().equals("") ? 1: Integer.valueOf(bindingRuleIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDevRuleBindingCreateRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			list.append("Привязка дочки доступа с ID \"" + bindingDevIdField.getText() + "\" режиму доступа с ID \"" + 
					bindingRuleIdField.getText() + "\" создана\n");
		}
		else
		{
			list.append("Не удалось создать привязку точки доступа режиму доступа\n");
		}
	}
	
	/**
	 * Request: update header, operation 12, with the same access point ID and rule ID arguments in
	 * the same order as operation 11. The reply is a single result code.
	 */
	private void sendDevRuleBindingDeleteRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(12);
			xRequest.putInt(bindingDevIdField.getText().equals("") ? 1: Integer.valueOf(bindingDevIdField.getText()));
			xRequest.putInt(bindingRuleIdField.getText().equals("") ? 1: Integer.valueOf(bindingRuleIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDevRuleBindingDedleteRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			list.append("Привязка дочки доступа с ID \"" + bindingDevIdField.getText() + "\" режиму доступа с ID \"" + 
					bindingRuleIdField.getText() + "\" удалена\n");
		}
		else
		{
			list.append("Не удалось удалить привязку точки доступа режиму доступа\n");
		}
	}
	
	/**
	 * Request: update header, operation 13, employee ID, then rule ID. The reply is a single
	 * result code.
	 */
	private void sendEmpRuleBindingCreateRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(13);
			xRequest.putInt(bindingEmpIdField.getText().equals("") ? 1: Integer.valueOf(bindingEmpIdField.getText()));
			xRequest.putInt(bindingRuleIdField.getText().equals("") ? 1: Integer.valueOf(bindingRuleIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendEmpRuleBindingCreateRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			list.append("Привязка сотрудника с ID \"" + bindingEmpIdField.getText() + "\" режиму доступа с ID \"" + 
					bindingRuleIdField.getText() + "\" создана\n");
		}
		else
		{
			list.append("Не удалось создать привязку сотрудника режиму доступа\n");
		}
	}
	
	/**
	 * Request: update header, operation 14, with the same employee ID and rule ID arguments as
	 * operation 13. The reply is a single result code.
	 */
	private void sendEmpRuleBindingDeleteRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(14);
			xRequest.putInt(bindingEmpIdField.getText().equals("") ? 1: Integer.valueOf(bindingEmpIdField.getText()));
			xRequest.putInt(bindingRuleIdField.getText().equals("") ? 1: Integer.valueOf(bindingRuleIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendEmpRuleBindingDedleteRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			list.append("Привязка сотрудника с ID \"" + bindingEmpIdField.getText() + "\" режиму доступа с ID \"" + 
					bindingRuleIdField.getText() + "\" удалена\n");
		}
		else
		{
			list.append("Не удалось удалить привязку сотрудника режиму доступа\n");
		}
	}

	/**
	 * Request: update header, operation 15, access point ID, then employee ID. The reply is a
	 * single result code.
	 */
	private void sendDevEmpBindingCreateRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(15);
			xRequest.putInt(bindingDevIdField.getText().equals("") ? 1: Integer.valueOf(bindingDevIdField.getText()));
			xRequest.putInt(bindingEmpIdField.getText().equals("") ? 1: Integer.valueOf(bindingEmpIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDevEmpBindingCreateRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			list.append("Привязка точки доступа с ID \"" + bindingDevIdField.getText() + "\" сотруднику с ID \"" + 
					bindingEmpIdField.getText() + "\" создана\n");
		}
		else
		{
			list.append("Не удалось создать привязку точки доступа сотруднику\n");
		}
	}
	
	/**
	 * Request: update header, operation 16, with the same access point ID and employee ID
	 * arguments as operation 15. The reply is a single result code.
	 */
	private void sendDevEmpBindingDeleteRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(16);
			xRequest.putInt(bindingDevIdField.getText().equals("") ? 1: Integer.valueOf(bindingDevIdField.getText()));
			xRequest.putInt(bindingEmpIdField.getText().equals("") ? 1: Integer.valueOf(bindingEmpIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDevEmpBindingDeleteRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			list.append("Привязка точки доступа с ID \"" + bindingDevIdField.getText() + "\" сотруднику с ID \"" + 
					bindingEmpIdField.getText() + "\" удалена\n");
		}
		else
		{
			list.append("Не удалось удалить привязку точки доступа сотруднику\n");
		}
	}
	
	/**
	 * Request: update header, operation 17, access point ID only. Success is reported as removing
	 * that point's bindings to both employees and rules.
	 */
	private void sendDevBindingsDeleteRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DB_UPDATE_REQUEST);
			xRequest.putInt(17);
			xRequest.putInt(bindingDevIdField.getText().equals("") ? 1: Integer.valueOf(bindingDevIdField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDevBindingsDeleteRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iResultCode = -1;
		try {
			iResultCode = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
		
		if (iResultCode == 0) {
			list.append("Привязки точки доступа с ID \"" + bindingDevIdField.getText() + "\" сотрудникам и режимам доступа удалены\n");
		}
		else
		{
			list.append("Не удалось удалить привязки точки доступа сотрудникам и режимам доступа\n");
		}
	}
	
	/**
	 * Select request: select header and operation 5, with no arguments. The reply carries two ints
	 * this method discards, then the count.
	 */
	private void sendDevicesCountRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DBSELECT_REQUEST);
			xRequest.putInt(5);
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDeviceCountRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iHWCount = -1;
		
		try {
			// The first two ints are read only to advance the reply position; their values are not
			// used.
			xReply.extractInt();
			xReply.extractInt();
			iHWCount = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}

		// A failed read has already returned through the catch, so this only skips the line when
		// the server itself sent -1 as the count.
		if(iHWCount != -1)
		{
			list.append("Количество точек доступа: " + iHWCount + "\n");
		}
	}
	
	/**
	 * Select request: select header, operation 6, start index, row count, both 0 when their field
	 * is empty. The reply is a leading int, then repeated rows, then one trailing int. Each row is
	 * a discarded int, then ID, name, HWConf string, and two zone ints.
	 */
	private void sendDevicesGetRequest() {
		Message xRequest = new Message();

		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DBSELECT_REQUEST);
			xRequest.putInt(6);
			xRequest.putInt(startField.getText().equals("") ? 0: Integer.valueOf(startField.getText()));
			xRequest.putInt(rowsField.getText().equals("") ? 0: Integer.valueOf(rowsField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendDevicesGetRequest() error: " + xE.getMessage());
			return;
		}

		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
							    	    
		try {
			// Leading int read only to advance the reply position.
			xReply.extractInt();

			// The loop continues while more than four positions remain past the current one.
			// Worked: with a length of 40, a position of 30 starts another row, but a position of
			// 36 stops the loop (36 + 4 is not below 40), and the final extractInt reads what is
			// left.
			while(xReply.getPosition() + 4 < xReply.getMsgLen())
			{
				int iId = -1;
				String sName = null;
				String sHWConf = null;
				int iZoneA = -1;
				int iZoneB = -1;
				
				// Per-row leading int, read only to advance the reply position.
				xReply.extractInt();
				
				iId = xReply.extractInt();
				sName = xReply.extractStr();
				sHWConf = xReply.extractStr();
				iZoneA = xReply.extractInt();
				iZoneB = xReply.extractInt();

				// Prints the row only if no field still equals its initial marker. A device whose
				// ID or zone is really -1 is read but not printed.
				if(iId != -1 && sName != null && sHWConf != null && iZoneA != -1 && iZoneB != -1)
				{	
					list.append("Точка доступа: ID - " + iId + ", имя - " + sName + ", HWConf - " + sHWConf +
							", ZoneA - " + iZoneA + ", ZoneB - " + iZoneB + ",\n");
				}
			}

			// Reads the trailing int without using it. If it is missing, the catch shows "Wrong
			// message format".
			xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
	}
	
	/**
	 * Select request: select header and operation 1, with no arguments. The reply has the same
	 * shape as the devices count: two ints discarded, then the count.
	 */
	private void sendPersonalCountRequest() {
		Message xRequest = new Message();
		
		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DBSELECT_REQUEST);
			xRequest.putInt(1);
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendPersonalCountRequest() error: " + xE.getMessage());
			return;
		}
		
		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
	    
		int iPersonalCount = -1;
		
		try {
			xReply.extractInt();
			xReply.extractInt();
			iPersonalCount = xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}

		// As in the devices count, only a count of -1 sent by the server suppresses the line.
		if(iPersonalCount != -1)
		{
			list.append("Количество персонала: " + iPersonalCount + "\n");
		}
	}
	
	/**
	 * Select request: select header, operation 2, start index, row count. The reply is a leading
	 * int, repeated rows, then a trailing int. Each row is a discarded int, ID, parent ID, three
	 * strings, an 8-byte pass code, and a zone int.
	 */
	private void sendPersonalGetRequest() {
		Message xRequest = new Message();

		try {
			xRequest.putRequestHeader(ServerProtocol.GATE_DBSELECT_REQUEST);
			xRequest.putInt(2);
			xRequest.putInt(startField.getText().equals("") ? 0: Integer.valueOf(startField.getText()));
			xRequest.putInt(rowsField.getText().equals("") ? 0: Integer.valueOf(rowsField.getText()));
		}
		catch (Exception xE) {
			Common.logException(xE);
			System.out.println("sendPersonalGetRequest() error: " + xE.getMessage());
			return;
		}

		Message xReply = ServerRequestor.request(xRequest, 10000);
		if (xReply == null) {
			Common.error(this, "Reply is null (timed out)");
			return;
		}
							    	    
		try {
			xReply.extractInt();

			// Same stopping rule as the devices loop: a row is read only while more than four
			// positions remain.
			while(xReply.getPosition() + 4 < xReply.getMsgLen())
			{
			    int iId = -1;
			    int iParentId = -1;
			    String sType = null;
			    String sName = null;
			    String sPos = null;
			    String sCodeKey = null;
			    int iZone = -1;
				
				xReply.extractInt();
				
				iId = xReply.extractInt();
				iParentId = xReply.extractInt();
				sType = xReply.extractStr();
				sName = xReply.extractStr();
				sPos = xReply.extractStr();
				// Reads exactly eight bytes for the pass code and turns them into text with
				// Common.keyToStr. A shorter remainder throws into the catch below.
				sCodeKey = Common.keyToStr(xReply.extractBin(8));
				iZone = xReply.extractInt();
				
				// Prints the row only when all seven values differ from their initial markers.
				if(iId != -1 && iParentId != -1 && sType != null && sName != null && sPos != null && sCodeKey != null && iZone != -1)
				{	
					list.append("Сотрудник: ID - " + iId + ", ParentID - " + iParentId + ", тип - " + sType + ", имя - " + sName +
							", должность - " + sPos + ", код пропуска - " + sCodeKey + ", зона - " + iZone + ",\n");
				}
			}

			// Consumes the trailing int so that a reply without it is reported as a format error.
			xReply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Wrong message format");
			return;
		}
	}
}
