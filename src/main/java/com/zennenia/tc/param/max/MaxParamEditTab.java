/*
 * Settings tab with two inputs, a bot name and a bot token, kept in global settings under
 * MAX_BOTNAME and MAX_BOTTOKEN. cfgToPanel loads both and decrypts the stored token through
 * PassTools before showing it. panelToCfg trims both fields and writes them back, encrypting the
 * token first. Typing in either field notifies the tab's change listeners through one shared
 * document listener.
 */
package com.zennenia.tc.param.max;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class MaxParamEditTab extends ParamEditTab {
    public static String NAME = Common.getStr("MaxParamEditTab.Title");
    private JTextField nameField;
    private JTextField tokenField;
    public MaxParamEditTab() {
        super();
        initComponents();
    }

    private void initComponents() {
        // Uses absolute positioning. Labels sit at x=10 with width 200, and fields start at x=210
        // so they line up beside them.
        setLayout(null);
        DocumentListener dl = new Common.DocumentListenerAdapter(e -> notifyChangeListeners());
        JLabel label = new JLabel(Common.getStr("MaxParamEditTab.BotName"));
        label.setBounds(10, 5, 200, 20);
        add(label);
        nameField = new TextFieldWithContextMenu();
        nameField.setBounds(210, 5, 330, 20);
        nameField.getDocument().addDocumentListener(dl);
        add(nameField);
        label = new JLabel(Common.getStr("MaxParamEditTab.BotToken"));
        label.setBounds(10, 30, 200, 20);
        add(label);
        // A password field masks the token while it is edited.
        tokenField = new JPasswordField();
        tokenField.setBounds(210, 30, 330, 20);
        tokenField.getDocument().addDocumentListener(dl);
        add(tokenField);
    }

    /**********************************************************************************************
     Перенос данных из глобальных переменных в поля ввода
     ***********************************************************************************************/
    @Override
    public void cfgToPanel() {
        nameField.setText(Globals.get().getString("MAX_BOTNAME"));
        String encrodedMaxBotToken = Globals.get().getString("MAX_BOTTOKEN");
        // The stored value is encrypted, so it is decrypted before it is put in the field.
        String maxBotToken = PassTools.decryptPasswordWithAES(encrodedMaxBotToken);

        tokenField.setText(maxBotToken);
    }

    /**********************************************************************************************
     Перенос данных из полей ввода в глобальные переменные
     ***********************************************************************************************/
    @Override
    public void panelToCfg() {
        // Values are trimmed before saving, so leading and trailing spaces typed by the user are
        // not stored.
        Globals.get().setString("MAX_BOTNAME", nameField.getText().trim());
        String maxBotToken = tokenField.getText().trim();
        String encrodedMaxBotToken = PassTools.encryptPasswordWithAES(maxBotToken);
        Globals.get().setString("MAX_BOTTOKEN", encrodedMaxBotToken);
    }

    /**
     * Accepts any input, including empty fields.
     */
    @Override
    public boolean validateData() {
        return true;
    }
}
