/*
 * Collects a confirmation, and optionally contact details, before a licence request is built and
 * sent. executeInteractive configures and shows the dialog. If the user confirms, it turns the
 * action and contact fields into custom fields, saves the contacts to Configuration and calls
 * execute. execute builds the request bytes from LicenceData and passes them to
 * ExecReqDialog.execute.
 */
package com.zennenia.tc.modules.ui2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class PrepairReqDialog extends TCDialog {
    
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
    private LicenceData licenceData;
    /**
     * Set by executeInteractive after construction; a null confirmation text means OK closes
     * without asking.
     */
    private String okButtonConfimText;
    private String action;
    
    /**
     * Becomes true only through a confirmed OK click; closing or cancelling leaves it false.
     */
    private boolean okResult = false;
    
    public PrepairReqDialog(JDialog parent, boolean showContacts) {
        super(parent, "");
        setLayout(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        // The text block ends at y 160. With contacts, five 25-pixel rows push the buttons to 285
        // and the size to 800 by 355; without them the buttons sit at 160 and the size is 800 by
        // 230.
        int y=5;
        
        text = new TextAreaWithContextMenu();
        // The read-only text area takes the dialog's background and font so it reads as plain
        // text.
        text.setBackground(super.getBackground());
        add(text); text.setBounds(5, y, 780, 150);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(super.getFont());
        
        y += 155;
        
        if(showContacts) {
            orgLabel = new JLabel(Common.getStr("SaveReqDialog.Org"));
            add(orgLabel); orgLabel.setBounds(20, y, 200, 20);
            orgField = new TextFieldWithContextMenu();
            add(orgField); orgField.setBounds(220, y, 200, 20);
            
            y += 25;
            
            contactNameLabel = new JLabel(Common.getStr("SaveReqDialog.ContactName"));
            add(contactNameLabel); contactNameLabel.setBounds(20, y, 200, 20);
            contactNameField = new TextFieldWithContextMenu();
            add(contactNameField); contactNameField.setBounds(220, y, 200, 20);
            
            y += 25;

            contactPhoneLabel = new JLabel(Common.getStr("SaveReqDialog.ContactPhone"));
            add(contactPhoneLabel); contactPhoneLabel.setBounds(20, y, 200, 20);
            contactPhoneField = new TextFieldWithContextMenu();
            add(contactPhoneField); contactPhoneField.setBounds(220, y, 200, 20);

            y += 25;
            
            contactEmailLabel = new JLabel(Common.getStr("SaveReqDialog.ContactEmail"));
            add(contactEmailLabel); contactEmailLabel.setBounds(20, y, 200, 20);
            contactEmailField = new TextFieldWithContextMenu();
            add(contactEmailField); contactEmailField.setBounds(220, y, 200, 20);
            
            y += 25;
            
            downNote = new JLabel(Common.getStr("SaveReqDialog.DownNote"));
            add(downNote); downNote.setBounds(20, y, 400, 20);
            
            y += 25;
        }
        
        okButton = new JButton();
        add(okButton); okButton.setBounds(370, y, 200, 30);
        okButton.addActionListener(e -> onOkClicked());
        
        cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton); cancelButton.setBounds(590, y, 200, 30);
        cancelButton.addActionListener(e -> dispose());
        
        y += 40;
        setSize(800, y + 30);
        
        center();
        // Contact fields are prefilled with the values executeInteractive stored after the last
        // confirmed request.
        orgField.setText(Configuration.get().getValueNoNull("Licence.contact.org"));
        contactNameField.setText(Configuration.get().getValueNoNull("Licence.contact.name"));
        contactPhoneField.setText(Configuration.get().getValueNoNull("Licence.contact.phone"));
        contactEmailField.setText(Configuration.get().getValueNoNull("Licence.contact.email"));
    }
    
    public static void executeInteractive(
            JDialog parent,
            boolean showContacts,
            String title,
            String text,
            String okButtonText,
            String okButtonConfimText,
            LicenceData licenceData,
            String action)
    {
        PrepairReqDialog x = new PrepairReqDialog(parent, showContacts);
        x.setTitle(title);
        x.text.setText(text);
        x.okButton.setText(okButtonText);
        x.okButtonConfimText = okButtonConfimText;
        x.licenceData = licenceData;
        x.action = action;
        x.setVisible(true);
        // Cancelling or closing the window ends here, with nothing built or saved.
        if(!x.okResult) return;
        
        // These entries reach misc.txt in the request as key=value lines through createReq.
        HashMap<String, String> customFields = new HashMap<>();
        customFields.put("Action", x.action);
        customFields.put("Act.Org", x.orgField.getText());
        customFields.put("Act.ContactName", x.contactNameField.getText());
        customFields.put("Act.ContactPhone", x.contactPhoneField.getText());
        customFields.put("Act.ContactEmail", x.contactEmailField.getText());
        
        // Contacts are saved and flushed before the request is built, so they persist even if
        // building or sending fails.
        Configuration.get().setValue("Licence.contact.org", x.orgField.getText());
        Configuration.get().setValue("Licence.contact.name", x.contactNameField.getText());
        Configuration.get().setValue("Licence.contact.phone", x.contactPhoneField.getText());
        Configuration.get().setValue("Licence.contact.email", x.contactEmailField.getText());
        Configuration.get().flush();
        execute(parent, customFields, x.licenceData);
    }
    
    private void onOkClicked() {
        // Declining the confirmation keeps the dialog open and okResult false.
        if(okButtonConfimText != null && !Common.askConfirm(this, okButtonConfimText)) {
            return;
        }
        okResult = true;
        dispose();
    }
    
    public static void execute(JDialog parent, Map<String, String> customFields, LicenceData licenceData) {
        byte reqBytes[] = licenceData.createReq(customFields);
        // A null from createReq means the archive could not be built; the user sees a generic
        // error and no online attempt starts.
        if(reqBytes == null) {
            Common.error(parent, Common.getStr("Common.genericInternalError"));
            return;
        }
        ExecReqDialog.execute(parent, reqBytes);
    }
}
