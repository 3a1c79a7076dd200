/*
 * Shows a read-only explanatory text, optionally collects organisation and contact details, and on
 * OK saves a licence request file through LicenceData. The static execute method builds the
 * dialog, fills in its title, text, OK label, optional confirmation prompt, licence data and
 * action, then shows it. On OK, onOkClicked optionally asks for confirmation, lets the user choose
 * a .req file, and passes the action plus any contact fields to LicenceData.save. It then reports
 * failure or success. Cancel simply disposes the dialog.
 */
package com.zennenia.tc.modules.ui2;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.KeepPathFileChooser;

import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class SaveReqDialog extends TCDialog {
    private JTextArea text;
    private JLabel orgLabel;
    private JTextField orgField;
    private JLabel contactNameLabel;
    private JTextField contactNameField;
    private JLabel contactPhoneLabel;
    private JTextField contactPhoneField;
    private JLabel contactEmailLabel;
    private JTextField contactEmailField;
    private JLabel downNote;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Set by execute; onOkClicked calls save on it without a null check, so it must be set before
     * OK is clicked.
     */
    private LicenceData licenceData;
    /**
     * Null means OK goes straight to the file chooser with no confirmation step.
     */
    private String okButtonConfimText;
    /**
     * Written under the "Action" key in the custom fields of the saved request.
     */
    private String action;

    //*************************************************************************
    public SaveReqDialog(JDialog parent, boolean showContacts) {
        super(parent, "");
        // Absolute layout: every component gets explicit bounds, and y tracks the top of the next
        // free row.
        setLayout(null);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // With showContacts, the text ends y at 160 and five 25-pixel rows bring it to 285, so
        // buttons sit at 285 and the height becomes 325 + 30 = 355. Without contacts, the buttons
        // sit at 160 and the height is 230.
        int y = 5;

        text = new JTextArea();
        // Matching the dialog background makes the read-only area read like a label.
        text.setBackground(getBackground());
        add(text);
        text.setBounds(5, y, 780, 150);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(getFont());
        y += 155;

        // When false, the contact fields stay null, and onOkClicked relies on that to skip them.
        if (showContacts) {
            orgLabel = new JLabel(Common.getStr("SaveReqDialog.Org"));
            add(orgLabel);
            orgLabel.setBounds(20, y, 200, 20);

            orgField = new JTextField();
            add(orgField);
            orgField.setBounds(220, y, 200, 20);
            y += 25;

            contactNameLabel = new JLabel(Common.getStr("SaveReqDialog.ContactName"));
            add(contactNameLabel);
            contactNameLabel.setBounds(20, y, 200, 20);

            contactNameField = new JTextField();
            add(contactNameField);
            contactNameField.setBounds(220, y, 200, 20);
            y += 25;

            contactPhoneLabel = new JLabel(Common.getStr("SaveReqDialog.ContactPhone"));
            add(contactPhoneLabel);
            contactPhoneLabel.setBounds(20, y, 200, 20);

            contactPhoneField = new JTextField();
            add(contactPhoneField);
            contactPhoneField.setBounds(220, y, 200, 20);
            y += 25;

            contactEmailLabel = new JLabel(Common.getStr("SaveReqDialog.ContactEmail"));
            add(contactEmailLabel);
            contactEmailLabel.setBounds(20, y, 200, 20);

            contactEmailField = new JTextField();
            add(contactEmailField);
            contactEmailField.setBounds(220, y, 200, 20);
            y += 25;

            downNote = new JLabel(Common.getStr("SaveReqDialog.DownNote"));
            add(downNote);
            downNote.setBounds(20, y, 400, 20);
            y += 25;
        }

        // Its label is set later by execute.
        okButton = new JButton();
        add(okButton);
        okButton.setBounds(370, y, 200, 30);
        okButton.addActionListener(ev -> {
            onOkClicked();
        });

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton);
        cancelButton.setBounds(590, y, 200, 30);
        cancelButton.addActionListener(ev -> {
            dispose();
        });
        y += 40;

        setSize(800, y + 30);
        center();
    }

    //*************************************************************************
    public static void execute(JDialog parent, boolean showContacts, String title, String text, String okButtonText, String okButtonConfimText, LicenceData licenceData, String action) {
        SaveReqDialog x = new SaveReqDialog(parent, showContacts);
        x.setTitle(title);
        x.text.setText(text);
        x.okButton.setText(okButtonText);
        x.okButtonConfimText = okButtonConfimText;
        x.licenceData = licenceData;
        x.action = action;
        x.setVisible(true);
    }

    //*************************************************************************
    private void onOkClicked() {
        // Declining the prompt returns before anything is saved, leaving the dialog open.
        if ((okButtonConfimText != null) && !Common.askConfirm(this, okButtonConfimText)) return;

        ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("LicenceDialog.ReqFiles"));
        xFilter.addExtension("req");
        KeepPathFileChooser xFileChooser = new KeepPathFileChooser("Licence.LastDir");
        xFileChooser.setFileFilter(xFilter);
        xFileChooser.setSelectedFile(new File("licence_request.req"));
        int result = xFileChooser.showSaveDialog(this);
        // Cancelling the chooser returns and keeps this dialog open for another attempt.
        if (result != JFileChooser.APPROVE_OPTION) return;
        File xFile = xFileChooser.getSelectedFile();
        // When the filter rejects the chosen name, ".req" is appended, so "request" is saved as
        // "request.req".
        if (!xFilter.accept(xFile)) xFile = new File(xFile.toString() + ".req");

        HashMap<String, String> customFields = new HashMap<>();
        customFields.put("Action", action);
        // contact fields exist only when the dialog was created with showContacts
        if (orgField != null) {
            // The four contact fields are created together, so the orgField check covers all of
            // them.
            customFields.put("Act.Org", orgField.getText());
            customFields.put("Act.ContactName", contactNameField.getText());
            customFields.put("Act.ContactPhone", contactPhoneField.getText());
            customFields.put("Act.ContactEmail", contactEmailField.getText());
        }
        boolean saveResult = licenceData.save(xFile, customFields);
        if (!saveResult) {
            // The dialog stays open after a failed save, so the user can pick another file.
            Common.error(this, Common.getStr("SaveReqDialog.FailedToSaveFile"));
            return;
        }

        FileSavedDialog dialog = new FileSavedDialog(this);
        dialog.execute();

        // Reached only after a successful save; every earlier return leaves the dialog open.
        this.dispose();
    }
}
