/*
 * Shows a form for one DomainDataItem: a domain name field and a titled box with the controller
 * address, login and password. A caller sets the item with setDcItem and then calls dataToPanel to
 * copy it into the fields; panelToData copies the fields back into that same object. Text edits,
 * and password changes the password field reports as accepted, notify this panel's Notifier
 * listeners. suppressOnChange silences those notifications while dataToPanel is filling the
 * fields.
 */
package com.zennenia.tc.AD;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.tools.SecurePasswordField;
import com.zennenia.tc.tools.editor.Notifier;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;

/**
 * RestrictedField element is size to max 50 characters
 */
public class DomainEditor extends JPanel implements Notifier {

    protected RestrictedField domainField;
    protected JPanel domainControllerPanel;
    protected RestrictedField addrField;
    protected RestrictedField loginField;
    protected SecurePasswordField passwordField;
    /**
     * Shared by reference: panelToData mutates the caller's object directly. When it is null, both
     * dataToPanel and panelToData do nothing.
     */
    protected DomainDataItem domainItem;
    protected boolean suppressOnChange = false; // we use it to ignore events while the fields are filled from the item

    public DomainEditor() {
        // With a null layout, every child is placed with explicit setBounds, so resizing one
        // control means adjusting the coordinates of its neighbours by hand.
        setLayout(null);
        JLabel lDomain = new JLabel(Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Domain"));
        lDomain.setBounds(20, 10, 80, 20);
        add(lDomain);
        domainField = new RestrictedField(50);
        domainField.setBounds(100, 10, 150, 20);
        add(domainField);
        domainControllerPanel = new JPanel();
        domainControllerPanel.setBorder(new TitledBorder(Common.getStr("ActiveDirectoryParamEditTab.DCEdit.DCSettings")));
        domainControllerPanel.setLayout(null);
        // The controller box sits below the domain row; its children use coordinates relative to
        // the box.
        domainControllerPanel.setBounds(5, 35, 255, 120);
        add(domainControllerPanel);
        JLabel lAddr = new JLabel(Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Addr"));
        lAddr.setBounds(15, 20, 80, 20);
        domainControllerPanel.add(lAddr);
        addrField = new RestrictedField(50);
        addrField.setBounds(95, 20, 150, 20);
        domainControllerPanel.add(addrField);
        JLabel credentialsPanel = new JLabel(Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Credentials"));
        credentialsPanel.setBounds(15, 45, 245, 20);
        domainControllerPanel.add(credentialsPanel);
        JLabel lLogin = new JLabel(Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Login"));
        lLogin.setBounds(15, 70, 80, 20);
        domainControllerPanel.add(lLogin);
        loginField = new RestrictedField(50);
        loginField.setBounds(95, 70, 150, 20);
        domainControllerPanel.add(loginField);
        JLabel lPassword = new JLabel(Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Pass"));
        lPassword.setBounds(15, 90, 80, 20);
        domainControllerPanel.add(lPassword);
        passwordField = new SecurePasswordField(MainWindow.get());
        passwordField.setBounds(95, 90, 150, 20);
        // Forwards a password change only when the field reports an accepted result, and only
        // outside dataToPanel.
        passwordField.addNotifierListener(() -> {
            if (passwordField.isOkResult() && !suppressOnChange) notifyNotifierListeners();
        });
        domainControllerPanel.add(passwordField);
        // One listener instance is shared by the three text documents, so an edit in any of them
        // produces the same notification.
        DocumentListener modificationListener = new Common.DocumentListenerAdapter(e -> {
            if (!suppressOnChange) notifyNotifierListeners();
        });
        domainField.getDocument().addDocumentListener(modificationListener);
        addrField.getDocument().addDocumentListener(modificationListener);
        loginField.getDocument().addDocumentListener(modificationListener);
        // At construction domainItem is still null, so this returns at once; fields stay empty
        // until setDcItem and another dataToPanel call.
        dataToPanel();
    }

    public void setDcItem(DomainDataItem item) {
        domainItem = item;
    }

    public void dataToPanel() {
        if (domainItem == null) return;
        // setText fires document events at once on the calling thread, so without this flag,
        // loading an item would look like user edits to listeners.
        suppressOnChange = true;
        domainField.setText(domainItem.getDomainName());
        addrField.setText(domainItem.getHostAddress());
        loginField.setText(domainItem.getLogin());
        // Receives the item's getDecryptPassword result; panelToData later returns the field's
        // value through setEncryptPassword.
        passwordField.setPassword(domainItem.getDecryptPassword());
        suppressOnChange = false;
    }

    public void panelToData() {
        if (domainItem == null) return;
        domainItem.setDomainName(domainField.getText());
        domainItem.setHostAddress(addrField.getText());
        domainItem.setLogin(loginField.getText());
        // If the password field returns null, setEncryptPassword keeps the item's old password.
        domainItem.setEncryptPassword(passwordField.getPassword());
    }

    /**
     * Passes the flag straight to the password field's display mode.
     */
    public void displayPass(boolean b) {
        passwordField.setDisplayedMode(b);
    }
}
