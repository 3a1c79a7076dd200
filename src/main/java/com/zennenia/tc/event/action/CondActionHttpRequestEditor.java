/*
 * Swing panel that edits a CondActionHttpRequest. It builds fixed-position rows for URL, method,
 * parameters, an authentication checkbox, login and password, and fills them from the action in
 * setData. Whenever a control changes, onDataChanged copies every control back into the action and
 * then calls notifyListeners. The suppressListeners flag blocks the listeners while setData fills
 * the controls. The parameters row also has a button that opens a variable picker and inserts the
 * chosen variable as %name% at the caret.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CondActionHttpRequestEditor extends CondActionEditor<CondActionHttpRequest> {
    private JLabel urlLabel;
    private RestrictedField urlField;

    private JLabel methodLabel;
    private FilterableComboBox methodSelector;

    private JLabel paramsLabel;
    private RestrictedField paramsField;

    private JCheckBox authCheck;
    private JLabel authLoginLabel;
    private JTextField authLoginField;
    private JLabel authPassLabel;
    private JTextField authPassField;

    /**
     * True only while setData fills the controls; each listener checks it so that setText and
     * setSelected calls made in code do not write back into the action.
     */
    private boolean suppressListeners = false;

    public CondActionHttpRequestEditor() {
        super();

        // Rows are laid out top to bottom, 25 pixels apart, starting at 10; labels take x 0 to 100
        // and inputs x 100 to 400.
        int y = 10;

        urlLabel = new JLabel(Common.getStr("ActionEditor.HttpRequest.Url"));
        add(urlLabel);
        urlLabel.setBounds(0, y, 100, 20);
        urlField = new RestrictedField(200);
        add(urlField);
        urlField.setBounds(100, y, 300, 20);

        y += 25;
        methodLabel = new JLabel(Common.getStr("ActionEditor.HttpRequest.Method"));
        add(methodLabel);
        methodLabel.setBounds(0, y, 100, 20);
        methodSelector = new FilterableComboBox();
        add(methodSelector);
        methodSelector.setBounds(100, y, 300, 20);
        for (CondActionHttpRequest.RequestMethod eMethod : CondActionHttpRequest.RequestMethod.values()) {
            methodSelector.addItem(eMethod);
        }

        y += 25;
        paramsLabel = new JLabel(Common.getStr("ActionEditor.HttpRequest.Params"));
        add(paramsLabel);
        paramsLabel.setBounds(0, y, 100, 20);
        paramsField = new RestrictedField(500);
        add(paramsField);
        paramsField.setBounds(100, y, 300, 20);
        JButton paramsVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
        add(paramsVarButton);
        paramsVarButton.setBounds(405, y, 120, 20);
        // This button has two listeners: the shared one commits the current field values, and the
        // second opens the variable picker.
        paramsVarButton.addActionListener(actionListener);
        paramsVarButton.addActionListener(xEvent -> {
            if (suppressListeners) {
                return;
            }
            onParamsVarClick();
        });

        y += 25;
        authCheck = new JCheckBox(Common.getStr("ActionEditor.HttpRequest.AuthCheck"));
        add(authCheck);
        authCheck.setBounds(0, y, 525, 20);

        y += 25;
        authLoginLabel = new JLabel(Common.getStr("ActionEditor.HttpRequest.AuthLogin"));
        add(authLoginLabel);
        authLoginLabel.setBounds(0, y, 100, 20);
        authLoginField = new TextFieldWithContextMenu();
        add(authLoginField);
        authLoginField.setBounds(100, y, 300, 20);

        y += 25;
        authPassLabel = new JLabel(Common.getStr("ActionEditor.HttpRequest.AuthPass"));
        add(authPassLabel);
        authPassLabel.setBounds(0, y, 100, 20);
        authPassField = new TextFieldWithContextMenu();
        add(authPassField);
        authPassField.setBounds(100, y, 300, 20);

        y += 25;
        // After the last row y is 160, so the panel is 530 by 165.
        setSize(530, y + 5);

        // The listeners are attached only after the combo box is filled and every control exists,
        // so adding the enum values above cannot trigger onDataChanged before any data is set.
        urlField.getDocument().addDocumentListener(modificationListener);
        methodSelector.addActionListener(actionListener);
        paramsField.getDocument().addDocumentListener(modificationListener);
        authCheck.addActionListener(authCheckListener);
        authLoginField.getDocument().addDocumentListener(modificationListener);
        authPassField.getDocument().addDocumentListener(modificationListener);
    }

    /**
     * With the checkbox cleared, the login field turns read-only and the password field disabled;
     * their text stays visible, but onDataChanged stores empty strings for both.
     */
    private void updateAuthFieldsState() {
        boolean enabled = authCheck.isSelected();
        authLoginField.setEditable(enabled);
        authPassField.setEnabled(enabled);
    }

    @Override
    public void setData(Object data) {
        // Without this flag, the first setText would run onDataChanged and copy the other
        // controls, which still show the previous action, into the new one.
        suppressListeners = true;

        super.setData(data);

        urlField.setText(this.data.getUrl());
        methodSelector.setSelectedItem(this.data.getRequestMethod());
        paramsField.setText(this.data.getRequestParams());

        // Authentication counts as on if either value is non-empty; for example, login "" and
        // password "x" ticks the box.
        authCheck.setSelected((this.data.getAuthLogin().length() > 0) || (this.data.getAuthPass().length() > 0));
        authLoginField.setText(this.data.getAuthLogin());
        authPassField.setText(this.data.getAuthPass());
        // Must come after setSelected, so the fields' enabled state matches the checkbox just set.
        updateAuthFieldsState();

        suppressListeners = false;
    }

    /**
     * Opens the variable dialog over the main window with the variables from getCondVars and
     * inserts the result into the parameters field.
     */
    private void onParamsVarClick() {
        String var = CondVarDialog.execute(MainWindow.get(), getCondVars());
        // A null result means the dialog was closed without a choice, so the field is left as it
        // is.
        if (var == null) {
            return;
        }

        // For the text "a=1&b=" with the caret at 6 and variable X, the field becomes "a=1&b=%X%".
        int offset = paramsField.getCaretPosition();
        try {
            paramsField.getDocument().insertString(offset, "%" + var + "%", null);
        } catch (Exception xE) {
            paramsField.setText(paramsField.getText() + "%" + var + "%");
        }
    }

    /**
     * Rebuilds the whole action from the controls on every change, not just the field that fired,
     * and then tells the listeners.
     */
    private void onDataChanged() {
        data.setUrl(urlField.getText());
        data.setRequestMethod((CondActionHttpRequest.RequestMethod)methodSelector.getSelectedItem());
        data.setRequestParams(paramsField.getText());

        // When authentication is unticked, both stored credentials become empty even though the
        // fields may still show text.
        data.setAuthLogin(authCheck.isSelected() ? authLoginField.getText() : "");
        data.setAuthPass(authCheck.isSelected() ? authPassField.getText() : "");

        notifyListeners();
    }

    DocumentListener modificationListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent xEvent) {
            if (suppressListeners) return;
            onDataChanged();
        }
        @Override
        public void removeUpdate(DocumentEvent xEvent) {
            if (suppressListeners) return;
            onDataChanged();
        }
        // Attribute changes do not alter the text, so only inserts and removals update the action.
        @Override
        public void changedUpdate(DocumentEvent xEvent) {
        }
    };

    ActionListener actionListener = (xEvent) -> {
        if (suppressListeners) return;
        onDataChanged();
    };

    /**
     * Updates the fields' enabled state before copying, so the checkbox and the fields agree when
     * listeners are notified.
     */
    ActionListener authCheckListener = (xEvent) -> {
        if (suppressListeners) return;
        updateAuthFieldsState();
        onDataChanged();
    };
}
