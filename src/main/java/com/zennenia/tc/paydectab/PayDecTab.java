/*
 * Lets an operator deduct an amount from an employee's account once a card is read. The tab starts
 * in prompt mode, showing only a card prompt label. onTabCardRead turns the card key into an
 * employee id through EmpTools, stores it in empId, and calls showEmp. showEmp swaps the prompt
 * for the container holding the employee text, the photo and the sum field. OK (button or Enter)
 * subtracts the parsed sum from the employee's first account, while cancel and tab focus clear
 * empId to return to the prompt. empId and isPromptMode are shared by every handler, and showEmp
 * must follow each change of empId.
 */
package com.zennenia.tc.paydectab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.monitoring.templateblocks.BasicEmpInfo;
import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.pay.Account;
import com.zennenia.tc.pay.AccountSet;
import com.zennenia.tc.pay.PayOpType;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class PayDecTab extends MainWindowTab {
	
	public static String ICON_NAME   = "icon-tab-payinc-%EN_RU%.png";
	/**
	 * Resolved once, when the class is initialised, through Common.getStr.
	 */
	public static String ICON_TEXT   = Common.getStr("PayDecTab.IconText");
	public static String TOOLTIP_TEXT  = Common.getStr("PayDecTab.Title");
	
	JPanel containerPanel;
	JPanel topPanel;
	EmpTextPanel empTextPanel;
	PhotoPanel photoPanel;
	JPanel bottomPanel;
	
	JTextField draftField;
	JButton okButton;
	JButton cancelButton;
	
	JLabel cardPromptLabel;
	/**
	 * Records which of the two views is attached, so showEmp swaps components only when the mode
	 * changes. It starts true because the constructor adds the prompt label.
	 */
	private boolean isPromptMode = true;
	/**
	 * Any value of zero or below means no employee is selected.
	 */
	private int empId = -1;
	
	
	public PayDecTab() {
	    
	    setLayout( new BorderLayout() );
	    
	    // Set base font for control buttons
        Font font = getFont().deriveFont(40f);
        
        // Containers
        containerPanel = new JPanel(new BorderLayout());
        // containerPanel is not attached here; showEmp adds it when an employee is selected.
        topPanel = new JPanel(new BorderLayout());
        containerPanel.add(topPanel, BorderLayout.CENTER);
        
        // Emp info + photo panels
        empTextPanel = new EmpTextPanel(false);
        empTextPanel.setTemplate(Common.getStr("PayIncTab.EmpInfoText"));
        empTextPanel.setSession("PayDecTab.EmpTextPanel");
        empTextPanel.setPreferredSize(new Dimension(300, 10));
        topPanel.add(empTextPanel, BorderLayout.WEST);
        photoPanel = new PhotoPanel();
        topPanel.add(photoPanel, BorderLayout.CENTER);
        
        // Emp bottom panel -> button
        JPanel bottomContainer = new JPanel(new BorderLayout());
        bottomContainer.setPreferredSize(new Dimension(10, 300));
        containerPanel.add(bottomContainer, BorderLayout.SOUTH);
        
        bottomPanel = new JPanel();
        bottomPanel.setLayout( new BoxLayout(bottomPanel, BoxLayout.Y_AXIS) );
        bottomContainer.add(bottomPanel, BorderLayout.CENTER);
        
        cancelButton = new JButton( Common.getStr("Common.cancel") );
        cancelButton.setPreferredSize(new Dimension(10, 60));
        cancelButton.setFont(font);
        bottomContainer.add(cancelButton, BorderLayout.SOUTH);
        
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancelClick();
            }
        });
        
        // Draft payment panel
        JPanel draftPanel = new JPanel(null);
        // The null layout places children by setBounds. Equal minimum and maximum sizes keep the
        // vertical BoxLayout from stretching the 900x170 row.
        draftPanel.setMinimumSize(new Dimension(900, 170));
        draftPanel.setMaximumSize(new Dimension(900, 170));
        bottomPanel.add(draftPanel);
        
        JLabel sumLabel = new JLabel( Common.getStr("PayDecTab.Sum") );
        sumLabel.setBounds( 0, 40, 350, 60 );
        sumLabel.setFont( font );
        sumLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        draftPanel.add(sumLabel);
        
        draftField = new TextFieldWithContextMenu();
        // Sits between the label (x 0 to 350) and the OK button (x 550 to 650).
        draftField.setBounds( 350, 40, 200, 60 );
        draftField.setFont( font );
        draftPanel.add( draftField );
        DoubleValueTextFieldValidator validator = new DoubleValueTextFieldValidator();
        validator.bindTo(draftField);
        
        draftField.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {}
            
            @Override
            public void keyReleased(KeyEvent e) {}
            
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter submits exactly as the OK button does.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    onOkClick();
                }
            }
        });
        
        okButton = new JButton( Common.getStr("Common.ok") );
        okButton.setBounds( 550, 40, 100, 60 );
        okButton.setFont(font);
        draftPanel.add(okButton);
        
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOkClick();
            }
        });
        
		// Prompt panel
		cardPromptLabel = new JLabel( Common.getStr("PayIncTab.Emp.CardPrompt") );
		// Shown at start, matching isPromptMode being true.
		add( cardPromptLabel, BorderLayout.CENTER );
		cardPromptLabel.setFont(font);
		cardPromptLabel.setHorizontalAlignment(SwingConstants.CENTER);
	}
    

    @Override
	public JPanel getTabPanel() { return this; }
    
	@Override
	public void onFocusGet() {
	    // Clean old data
	    empId = -1;
	    // Every entry into the tab starts again from the card prompt.
	    showEmp();
	}

	@Override
	public void onFocusLost() { }

	@Override
	public boolean isTabDataModified() { return false; }

	@Override
	public void discardChanges() { }
	
	@Override
	public void onTabCardRead(String cardKey, String cardUid) {
        int newEmpId = EmpTools.getEmpIdByKey(cardKey);
        // Non-positive ids are normalised to -1 and rejected below with a not-found message,
        // leaving the current employee on screen.
        if (newEmpId <= 0) {
            newEmpId = -1;
        }
        
        if (newEmpId <= 0) {
            Common.info(this, Common.getStr("PayIncTab.CardRead.CardNotFound"));
            return;
        }
        
        // Reading the same card again returns before the field is cleared, so a sum already typed
        // is kept.
        if (empId == newEmpId) return;
        
        empId = newEmpId;
        
        showEmp();
        
        // Clearing and focusing the field lets the operator type the amount straight after the
        // card read.
        draftField.setText("");
        draftField.requestFocusInWindow();
	}
	
	private void onOkClick() {
	    // The id is saved and the view reset before the input is checked. Whatever the outcome
	    // (bad number, non-positive sum, no account, success), the prompt returns and a new card
	    // must be read; for example, "abc" shows DrawError over the prompt.
	    int currentEmpId = empId;
	    
        empId = -1;
        showEmp();
        
        // With no employee selected, Enter or OK only resets the view.
        if (currentEmpId <= 0) return;
        
        double drawValue = 0;
        try {
            drawValue = Double.parseDouble( draftField.getText() );
        } catch (NumberFormatException e) {
            Common.info( this, Common.getStr("PayDecTab.DrawError") );
            return;
        }
	    
	    // A sum that parses but is zero or negative, such as "-5", is refused with the same
	    // message.
	    if (drawValue <= 0) {
	        Common.info( this, Common.getStr("PayDecTab.DrawError") );
	        return;
	    }

        AccountSet empAccounts = new AccountSet();
        empAccounts.loadForEmp(currentEmpId);

        // An employee with no accounts, or a null first account, ends the action without a
        // message.
        if (empAccounts.getCount() <= 0) return;
        if (empAccounts.getItem(0) == null) return;
        
        Account empAccount = empAccounts.getItem(0);
        try {
            // Only the first account is changed, with the new value being old minus sum, e.g. 100
            // - 30 = 70, recorded as a MANUAL_SET operation.
            empAccount.setValue(empAccount.getValue() - drawValue, PayOpType.MANUAL_SET);
        } catch (Exception e) {
            // A failure is logged and reported over the main window.
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
	}
	
    private void onCancelClick() {
        empId = -1;
        showEmp();
    }
    
    /**
     * Attaches the prompt or the container depending on empId, and for a selected employee
     * refreshes its text and photo.
     */
    private void showEmp() {
        if (empId <= 0) {
            if ( !isPromptMode ) {
                isPromptMode = true;
                
                remove(containerPanel);
                add( cardPromptLabel, BorderLayout.CENTER );
            }
        } else {
            if ( isPromptMode ) {
                isPromptMode = false;

                remove(cardPromptLabel);
                // With no constraint, BorderLayout puts the container in the centre slot the
                // prompt just left.
                add(containerPanel);
            }

            // Send info to controls
            BasicEmpInfo basicEmpInfo = new BasicEmpInfo();
            basicEmpInfo.setEmp(empId);
            empTextPanel.setValue(basicEmpInfo);
            // The photo is requested for the current date.
            photoPanel.setEmp( empId, new Date() );
        }
        
        // Re-lays out and repaints after components were swapped.
        updateUI();
    }
	
}
