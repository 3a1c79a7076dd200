/*
 * Settings tab with two text fields for the Telegram bot name and token, loaded from and saved to
 * Globals. Both fields share one document listener that sets the modified flag and calls
 * notifyChangeListener on every insert or removal. cfgToPanel fills the fields and then clears the
 * flag, so panelToCfg writes only after a later edit, and isModified reports that same flag.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TelegramParamEditTab extends ParamEditTab {

    public static String NAME = Common.getStr("TelegramParamEditTab.Title");

    private boolean m_bDataChanged;
    private JTextField m_xNameField;
    private JTextField m_xTokenField;

    public TelegramParamEditTab() {
        // Set before initComponents so the flag starts clear. Note that cfgToPanel clears it again
        // after its setText calls fire the listeners.
        m_bDataChanged = false;
        initComponents();
    }

    private void initComponents() {
        setLayout(null);

        DocumentListener xDocumentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireChanges();
            }

            public void removeUpdate(DocumentEvent e) {
                fireChanges();
            }

            // changedUpdate reports attribute changes rather than text edits, so it does not mark
            // the tab modified.
            public void changedUpdate(DocumentEvent e) {
            }
        };

        JLabel xNameLabel = new JLabel(Common.getStr("TelegramParamEditTab.BotName"));
        xNameLabel.setBounds(10, 5, 200, 20);
        add(xNameLabel);

        m_xNameField = new JTextField();
        m_xNameField.setBounds(210, 5, 330, 20);
        add(m_xNameField);
        m_xNameField.getDocument().addDocumentListener(xDocumentListener);

        JLabel xTokenLabel = new JLabel(Common.getStr("TelegramParamEditTab.BotToken"));
        xTokenLabel.setBounds(10, 30, 200, 20);
        add(xTokenLabel);

        m_xTokenField = new JTextField();
        m_xTokenField.setBounds(210, 30, 330, 20);
        add(m_xTokenField);
        m_xTokenField.getDocument().addDocumentListener(xDocumentListener);
    }

    private void fireChanges() {
        m_bDataChanged = true;
        notifyChangeListener();
    }

    @Override
    public void cfgToPanel() {
        m_xNameField.setText(Globals.get().getString("TELEGRAM_BOTNAME"));
        m_xTokenField.setText(Globals.get().getString("TELEGRAM_BOTTOKEN"));
        // The listener's notifyChangeListener calls still happen while loading; only the flag is
        // reset here.
        m_bDataChanged = false;
    }

    @Override
    public void panelToCfg() {
        // Nothing is written unless a field's text changed since the settings were loaded.
        if(!m_bDataChanged) return;

        // Both values are trimmed, and both are written even if only one changed, since a single
        // flag covers the two fields.
        Globals.get().setString("TELEGRAM_BOTNAME", m_xNameField.getText().trim());
        Globals.get().setString("TELEGRAM_BOTTOKEN", m_xTokenField.getText().trim());
        // Reset to 0 on every save that writes, so an edit to either field also resets this value.
        Globals.get().setString("TELEGRAM_NEXTUPDID", "0");
        // Globals sends each value to the server as it is set.
    }

    @Override
    public boolean validateTab() {
        // No input is rejected; blank fields are saved as empty strings after trimming.
        return true;
    }

    @Override
    public boolean isModified() {
        return m_bDataChanged;
    }


}
