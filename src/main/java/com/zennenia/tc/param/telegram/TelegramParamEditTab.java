/*
 * A settings tab that edits a Telegram bot name and token held in Globals. A text change in either
 * field triggers a change notification through one shared document listener adapter. Saving trims
 * both values and resets the stored next-update id to zero.
 */
package com.zennenia.tc.param.telegram;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class TelegramParamEditTab extends ParamEditTab {

    public static String NAME = Common.getStr("TelegramParamEditTab.Title");
    private JTextField nameField;
    private JTextField tokenField;

    public TelegramParamEditTab() {
        initComponents();
    }

    private void initComponents() {
        setLayout(null);

        DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> notifyChangeListeners());

        JLabel nameLabel = new JLabel(Common.getStr("TelegramParamEditTab.BotName"));
        nameLabel.setBounds(10, 5, 200, 20);
        add(nameLabel);

        nameField = new TextFieldWithContextMenu();
        nameField.setBounds(210, 5, 330, 20);
        nameField.getDocument().addDocumentListener(documentListener);
        add(nameField);

        JLabel tokenLabel = new JLabel(Common.getStr("TelegramParamEditTab.BotToken"));
        tokenLabel.setBounds(10, 30, 200, 20);
        add(tokenLabel);

        tokenField = new TextFieldWithContextMenu();
        tokenField.setBounds(210, 30, 330, 20);
        tokenField.getDocument().addDocumentListener(documentListener);
        add(tokenField);
    }

    @Override
    public void cfgToPanel() {
        // Values are loaded without trimming, so surrounding spaces disappear only on the next
        // save.
        nameField.setText(Globals.get().getString("TELEGRAM_BOTNAME"));
        tokenField.setText(Globals.get().getString("TELEGRAM_BOTTOKEN"));
    }

    @Override
    public void panelToCfg() {
        Globals.get().setString("TELEGRAM_BOTNAME", nameField.getText().trim());
        Globals.get().setString("TELEGRAM_BOTTOKEN", tokenField.getText().trim());
        // This runs on every save, whether or not the name or token changed.
        Globals.get().setString("TELEGRAM_NEXTUPDID", "0");
    }

    @Override
    public boolean validateData() {
        // An empty name or token is accepted.
        return true;
    }
}
