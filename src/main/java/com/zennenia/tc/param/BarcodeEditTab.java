/*
 * Parameter tab that turns MOXA on or off and names its side parameter. Components sit in an
 * absolute layout placed by updateControlsState, which hides the parameter panel while the
 * checkbox is cleared. Checkbox clicks and text edits set isModified and notify change listeners.
 * panelToCfg writes only after such a change and then sends an async GATE_ASYNC_CHECKGLOBALS
 * message to the server.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class BarcodeEditTab extends ParamEditTab {
    public static final String NAME = Common.getStr("BarcodeEditTab.Title");

    private final ActionListener actionListener;

    private final JCheckBox moxaCheckBox;
    private final JPanel moxaParametersPanel;

    private JTextField moxaSideparamTextField;

    private RegexTextFieldValidator sideParamNameValidator;

    private boolean isModified = false;

    public BarcodeEditTab() {
        // With no layout manager each component needs an explicit size and location; sizes are set
        // here, locations in updateControlsState.
        setLayout(null);

        // Re-placing the controls on every click shows or hides the parameter panel as the
        // checkbox changes.
        actionListener = actionEvent -> {
            isModified = true;
            updateControlsState();

            notifyChangeListeners();
        };

        moxaCheckBox = new JCheckBox(Common.getStr("BarcodeEditTab.Moxa.Enabled"));
        moxaCheckBox.setSize(350, 20);
        add(moxaCheckBox);
        moxaCheckBox.addActionListener(actionListener);

        moxaParametersPanel = getMOXAParametersPanel();
        moxaParametersPanel.setSize(400, 25);
        add(moxaParametersPanel);
    }

    private JPanel getMOXAParametersPanel() {
        JPanel paramPanel = new JPanel(new GridBagLayout());

        JLabel moxaSideparamNameLabel = new JLabel(Common.getStr("BarcodeEditTab.Moxa.SideParamName"));

        moxaSideparamTextField = new TextFieldWithContextMenu();
        moxaSideparamTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                onChanges();
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                onChanges();
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
                onChanges();
            }

            // Every insert, removal or attribute change counts as a modification.
            private void onChanges() {
                isModified = true;
                notifyChangeListeners();
            }
        });

        HelpButton moxaSideparamHelpButton = new HelpButton(Common.getStr("BarcodeEditTab.Moxa.SideParamName.Hint"));
        paramPanel.add(moxaSideparamHelpButton);

        // The lookahead demands at least one non-whitespace character, e.g. "  " fails and " a"
        // passes.
        sideParamNameValidator = new RegexTextFieldValidator("^(?=\\s*\\S).*$");
        sideParamNameValidator.bindTo(moxaSideparamTextField);

        JPanel sideParamNamePanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;

        gbc.gridy  = 0;
        gbc.gridx  = 0;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        sideParamNamePanel.add(moxaSideparamTextField, gbc);

        gbc.gridx  = 1;
        gbc.gridy  = 0;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 5, 0, 0);
        sideParamNamePanel.add(moxaSideparamHelpButton, gbc);

        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.weighty = 0;

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 0, 0, 10);
        paramPanel.add(moxaSideparamNameLabel, gbc);

        gbc.gridx  = 1;
        gbc.gridy  = 0;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 10, 0, 0);
        paramPanel.add(sideParamNamePanel, gbc);

        return paramPanel;
    }

    @Override
    public boolean validateData() {
        if (moxaCheckBox.isSelected()) {
            // The side parameter name only has to be valid while MOXA is enabled.
            return sideParamNameValidator.validate();
        }

        return true;
    }

    @Override
    public void cfgToPanel() {
        moxaCheckBox.setSelected(Globals.get().getInt("MISC_MOXA_ENABLED") > 0);
        moxaSideparamTextField.setText(Globals.get().getString("MISC_MOXA_SIDEPARAM_NAME"));

        // Needed because setSelected does not fire the action listener, so the panel visibility
        // would not follow the loaded value.
        updateControlsState();
    }

    @Override
    public void panelToCfg() {
        // Leaves Globals and the server untouched when nothing was edited.
        if (!isModified)
            return;

        boolean isMoxaEnabled = moxaCheckBox.isSelected();
        Globals.get().setInt("MISC_MOXA_ENABLED", isMoxaEnabled ? 1 : 0);

        // The name is stored trimmed, and only when MOXA is on and the name is valid; otherwise
        // the stored name stays as it was.
        if (isMoxaEnabled && sideParamNameValidator.validate())
            Globals.get().setString("MISC_MOXA_SIDEPARAM_NAME", moxaSideparamTextField.getText().trim());

        // Tells the server to reread globals; a send failure is only logged.
        onGlobalsChanged();
    }

    private void updateControlsState() {
        // Positions follow from y: the checkbox at (10, 20) and the parameter panel at (30, 50).
        int y = 20;

        moxaCheckBox.setLocation(10, y);
        y += 30;

        boolean moxaEnabled = moxaCheckBox.isSelected();
        moxaParametersPanel.setVisible(moxaEnabled);

        if (moxaEnabled) {
            moxaParametersPanel.setLocation(30, y);
        }
    }

    private void onGlobalsChanged() {
        try {
            Message msg = new Message();
            msg.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);

            Server.get().sendAsync(msg);
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }
}
