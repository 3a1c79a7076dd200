/*
 * Provides a modal editor for an AccessLevelPenalty: a pair of radio buttons chooses whether the
 * penalty is active, and only the active choice shows an access-level chooser and an
 * expiration-date picker. setData copies the object's values into the controls through
 * dataToPanel. On OK, panelToData writes the controls back into that same object before the dialog
 * closes, and execute then reports true. On Cancel the object is left untouched.
 * processStatusSelection keeps the visibility of the extra controls in line with the selected
 * radio button after every change.
 */
package com.zennenia.tc.misc.simonsvossclub2.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.misc.simonsvossclub2.base.AccessLevel;
import com.zennenia.tc.misc.simonsvossclub2.base.AccessLevelPenalty;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.SpnxDatePicker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class AccessLevelPenaltyDialog extends TCDialog {

    /**
     * The object given to setData; panelToData edits it in place on OK and getData returns it as
     * is, so a null passed in comes back as null.
     */
    private AccessLevelPenalty data = null;
    /**
     * Set to true only in onOkClick; Cancel or closing the window leaves it false.
     */
    private boolean ok = false;

    private JRadioButton inactiveButton;
    private JRadioButton activeButton;

    private JLabel accessLevelLabel;
    private FilterableComboBox accessLevelChooser;

    private JLabel expirationDateLabel;
    private SpnxDatePicker expirationDateChooser;

    private JButton okButton;
    private JButton cancelButton;

    /**
     * Constructor
     *
     * @param owner - JFrame window to attach above.
     */
    public AccessLevelPenaltyDialog(JFrame owner) {

        super(owner, Common.getStr("AccessLevelPenaltyDialog.Title"));

        // Absolute positioning: every control is placed with setBounds, and y holds the top of the
        // next row, moving 25 pixels per row.
        setLayout(null);

        int y = 10;

        // init radio buttons used for user to mark whether penalty is active or not
        inactiveButton = new JRadioButton(Common.getStr("AccessLevelPenaltyDialog.Inactive"));
        add(inactiveButton);
        inactiveButton.setBounds(10, y, 200, 20);
        y += 25;

        activeButton = new JRadioButton(Common.getStr("AccessLevelPenaltyDialog.Active"));
        add(activeButton);
        activeButton.setBounds(10, y, 200, 20);
        y += 25;

        // init access level combo box
        accessLevelLabel = new JLabel(Common.getStr("AccessLevelPenaltyDialog.AccessLevel"));
        add(accessLevelLabel);
        accessLevelLabel.setBounds(30, y, 200, 20);

        accessLevelChooser = new FilterableComboBox();
        add(accessLevelChooser);
        accessLevelChooser.setBounds(230, y, 200, 20);
        // Lists every AccessLevel constant, so any level stored in the data can be preselected by
        // dataToPanel.
        for (AccessLevel x : AccessLevel.values()) {
            accessLevelChooser.addItem(x);
        }
        y += 25;

        // init expiration date picker
        expirationDateLabel = new JLabel(Common.getStr("AccessLevelPenaltyDialog.ExpirationDate"));
        add(expirationDateLabel);
        expirationDateLabel.setBounds(30, y, 200, 20);

        expirationDateChooser = new SpnxDatePicker(true, false);
        add(expirationDateChooser);
        expirationDateChooser.setBounds(230, y, 200, 20);
        y += 25;

        y += 10;

        // ok/cancel buttons
        okButton = new JButton(Common.getStr("Common.ok"));
        add(okButton);
        okButton.setBounds(100, y, 150, 30);
        okButton.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    onOkClick();
                }
            }
        );

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton);
        cancelButton.setBounds(270, y, 150, 30);
        cancelButton.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    onCancelClick();
                }
            }
        );

        y += 35;


        // resize & center dialog
        y += 40;
        setSize(450, y);
        center();

        // Register event handler for Penalty Type selection
        ButtonGroup xStatusButtonGroup = new ButtonGroup();
        xStatusButtonGroup.add(inactiveButton);
        xStatusButtonGroup.add(activeButton);
        ActionListener xStatusActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                processStatusSelection();
            }
        };
        inactiveButton.addActionListener(xStatusActionListener);
        activeButton.addActionListener(xStatusActionListener);

        // Before setData is called neither radio button is selected, so this call starts the
        // dialog with the access-level and date controls hidden.
        processStatusSelection();
    }

    /**
     * Displays modal dialog
     *
     * @return true if ok button was pressed, false otherwise
     */
    public boolean execute() {
        // ok is read after setVisible returns, and only onOkClick sets it.
        setVisible(true);
        return ok;
    }

    /**
     * Sets data to display in dialog
     *
     * @param xData - data to display
     */
    public void setData(AccessLevelPenalty xData) {
        data = xData;
        dataToPanel();
    }

    /**
     * Gets data edited by user from dialog.
     *
     * @return - data edited by user
     */
    public AccessLevelPenalty getData() {
        return data;
    }

    /**
     * Renders data to UI
     */
    private void dataToPanel() {

        // A null object is shown the same way as an inactive penalty.
        if (data != null && data.isActive()) {
            inactiveButton.setSelected(false);
            activeButton.setSelected(true);

            accessLevelChooser.setSelectedItem(data.getAccessLevel());
            expirationDateChooser.setSelectedDate(data.getExpirationDate());
        } else {
            // set default filter expiration date to the next day after today
            Calendar xCalendar = Common.createCalendar();
            xCalendar.setTime(new Date());
            xCalendar.add(Calendar.DATE, 1);

            inactiveButton.setSelected(true);
            activeButton.setSelected(false);

            accessLevelChooser.setSelectedItem(AccessLevel.getDefault());
            expirationDateChooser.setSelectedDate(xCalendar.getTime());
        }

        // Calling setSelected on a radio button does not fire action events, so the visibility has
        // to be refreshed here explicitly.
        processStatusSelection();
    }

    /**
     * Transfers data from UI to data object
     */
    private void panelToData() {

        // With no object there is nothing to write into, so OK changes nothing and getData still
        // returns null.
        if (data == null) {
            return;
        }

        // Inactive is stored as a null access level and a null expiration date. The cast expects
        // the chooser to hold only AccessLevel items, which is what the constructor fills it with.
        if (activeButton.isSelected()) {
            data.setAccessLevel((AccessLevel) accessLevelChooser.getSelectedItem());
            data.setExpirationDate(expirationDateChooser.getSelectedDate());
        } else {
            data.setAccessLevel(null);
            data.setExpirationDate(null);
        }
    }

    /**
     * Updates additional data fields, when Penalty Type changes
     */
    private void processStatusSelection() {
        boolean isActive = activeButton.isSelected();

        accessLevelLabel.setVisible(isActive);
        accessLevelChooser.setVisible(isActive);
        expirationDateLabel.setVisible(isActive);
        expirationDateChooser.setVisible(isActive);
    }

    /**
     * Handles clicking OK button
     */
    private void onOkClick() {
        // The data is copied and ok is set before dispose, so execute returns true with the object
        // already updated.
        panelToData();
        ok = true;
        dispose();
    }

    /**
     * Handles clicking Cancel button
     */
    private void onCancelClick() {
        // panelToData is not called, so the data object keeps its previous values.
        dispose();
    }
}
