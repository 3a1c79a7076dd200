/*
 * Modal-style chooser shown for several access points: it lists the devices in a read-only field
 * and offers Set, Add or Remove as three mutually exclusive radio buttons. execute builds the
 * dialog, shows it and reads result after setVisible(true) returns. OK maps the selected button to
 * a Result, Cancel leaves CANCEL, and both dispose the dialog.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Lets the user choose whether the selected set is set, added or removed for several access points.
 */
public class MultSelActionDialog extends TCDialog {
    
    private JRadioButton doSetButton;
    private JRadioButton doAddButton;
    private JRadioButton doRemoveButton;
    
    public enum Result {
        CANCEL,
        SET,
        ADD,
        REMOVE,
    }
    
    /**
     * Stays CANCEL unless OK is pressed, so Cancel or closing the window both return CANCEL.
     */
    private Result result = Result.CANCEL;
    
    /**
     * emptySetSelected tells the dialog that the chosen set is empty, which disables Add and
     * Remove.
     */
    private MultSelActionDialog(JFrame owner, int[] devices, boolean emptySetSelected) {
        super(owner, Common.getStr("MultSelActionDialog.Title"));
        setLayout(null);
        setSize(640, 220);
        center();
        
        JLabel apLabel = new JLabel(Common.getStr("MultSelActionDialog.Ap"));
        add(apLabel);
        apLabel.setBounds(10, 10, 200, 20);
        
        // Read-only text built from the device ids by Common.getDevList.
        JTextField apField = new JTextField(Common.getDevList(devices));
        apField.setEditable(false);
        add(apField);
        apField.setBounds(210, 10, 400, 20);
        
        JLabel selActionLabel = new JLabel(Common.getStr("MultSelActionDialog.SelectAction"));
        add(selActionLabel);
        selActionLabel.setBounds(10, 40, 600, 20);
        
        doSetButton = new JRadioButton(Common.getStr("MultSelActionDialog.Action.Set"));
        add(doSetButton);
        doSetButton.setBounds(10, 70, 600, 20);
        // Set starts selected, and within the group one button stays selected, so OK never returns
        // CANCEL.
        doSetButton.setSelected(true);
        
        doAddButton = new JRadioButton(Common.getStr("MultSelActionDialog.Action.Add"));
        add(doAddButton);
        doAddButton.setBounds(10, 90, 600, 20);
        
        doRemoveButton = new JRadioButton(Common.getStr("MultSelActionDialog.Action.Remove"));
        add(doRemoveButton);
        doRemoveButton.setBounds(10, 110, 600, 20);
        
        // The group allows only one of the three actions to be selected at a time.
        ButtonGroup bg = new ButtonGroup();
        bg.add(doSetButton);
        bg.add(doAddButton);
        bg.add(doRemoveButton);
        
        // With an empty set only Set can be chosen; the tooltip on the disabled buttons gives the
        // reason.
        if (emptySetSelected) {
            String toolTipStr = Common.getStr("MultSelActionDialog.WhyDisabledHint");
            doAddButton.setEnabled(false);
            doAddButton.setToolTipText(toolTipStr);
            doRemoveButton.setEnabled(false);
            doRemoveButton.setToolTipText(toolTipStr);
        }
        
        JButton okButton = new JButton(Common.getStr("Common.ok"));
        add(okButton);
        okButton.setBounds(300, 140, 150, 30);
        okButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onOkClick();
            }
        });
        
        JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton);
        cancelButton.setBounds(460, 140, 150, 30);
        cancelButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onCancelClick();
            }
        });
    }
    
    /**
     * The result is read only after setVisible returns, when OK or Cancel has run.
     */
    public static Result execute(JFrame owner, int[] devices, boolean emptySetSelected) {
        MultSelActionDialog instance = new MultSelActionDialog(owner, devices, emptySetSelected);
        instance.setVisible(true);
        return instance.result;
    }
    
    private void onOkClick() {
        // Checks the buttons in Set, Add, Remove order; Set is the usual case because it is
        // preselected.
        if (doSetButton.isSelected())
            result = Result.SET;
        else if (doAddButton.isSelected())
            result = Result.ADD;
        else if (doRemoveButton.isSelected())
            result = Result.REMOVE;
        
        dispose();
    }
    
    private void onCancelClick() {
        // result keeps its CANCEL default.
        dispose();
    }
    
}
