/*
 * Builds a Swing settings tab that loads the MISC_NIMELFSIN_* values from Globals into form
 * fields, checks them, and writes them back. The tab holds two inner panels, one for an
 * input-format template and one for server and database credentials, plus a numeric field of its
 * own. cfgToPanel fills every field from Globals, validateTab checks the panels and then the
 * numeric field, and panelToCfg writes everything back. One shared DocumentListener reports each
 * user edit through notifyChangeListener, but stays silent while cfgToPanel is filling the fields.
 */
package com.zennenia.tc.misc.nimelfsin;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/** Настройки для расширения, использующего БД ныжников. */
public class MiscNimelfsinParamEditTab extends ParamEditTab {

    /**
     * Display name of the tab, read once from the string resources when the class is loaded.
     */
    public static String NAME = Common.getStr("MiscNimelfsinParamEditTab.Name");

    private final EmpFormatSettings empFormatSettings;
    private final ServerSettings serverSettings;
    private final JLabel apLabel;
    private final JTextField apFiled;
    private final IntValueTextFieldValidator apValidator;

    /**
     * Set only while cfgToPanel runs, so that its setText calls are not reported as user edits.
     */
    private boolean suppressChangeNotifications;

    /**
     * The documentListener field is declared further down, but Java runs field initializers before
     * the constructor body, so it is already set when the fields and inner panels attach it here.
     */
    public MiscNimelfsinParamEditTab() {
        empFormatSettings = new EmpFormatSettings();
        serverSettings = new ServerSettings();
        apLabel = new JLabel(Common.getStr("MiscNimelfsinParamEditTab.ApLabel"));
        apFiled = new JTextField();
        // A preferred width of 0 with HORIZONTAL fill leaves the width to the layout and fixes the
        // height at 20 pixels.
        apFiled.setPreferredSize(new Dimension(0, 20));
        apFiled.getDocument().addDocumentListener(documentListener);

        // Accepts only whole numbers from 1 to 0xFFFF (65535).
        apValidator = new IntValueTextFieldValidator();
        apValidator.setMin(1);
        apValidator.setMax(0xFFFF);
        apValidator.bindTo(apFiled);

        // Rows 0 and 1 hold the two sub-panels across both columns, and row 2 holds the label and
        // numeric field.
        setLayout(new GridBagLayout());
        add(empFormatSettings, new GridBagConstraints(0, 0,
                2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));
        add(serverSettings, new GridBagConstraints(0, 1,
                2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));
        add(apLabel, new GridBagConstraints(0, 2,
                1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(apFiled, new GridBagConstraints(1, 2,
                1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));
        // Empty filler with weighty 1 takes up all spare vertical space, which keeps the rows
        // above pinned to the top of the tab.
        add(new JPanel(), new GridBagConstraints(0, 3,
                2, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Checks run in a fixed order: format panel, server panel, then the numeric field. The first
     * failure shows its own message and stops the rest, so at most one error appears.
     */
    @Override
    public boolean validateTab() {
        if (!empFormatSettings.validateSettings()) {
            return false;
        }

        if (!serverSettings.validateSettings()) {
            return false;
        }

        if (!apValidator.validate()) {
            Common.error(this, Common.getStr("MiscNimelfsinParamEditTab.IncorrectAp"));
            return false;
        }

        return true;
    }

    /**
     * Loads Globals into the form without reporting changes; the flag is cleared again at the end.
     */
    @Override
    public void cfgToPanel() {
        suppressChangeNotifications = true;

        empFormatSettings.cfgToSettings();
        serverSettings.cfgToSettings();
        // The stored int is turned back into text so the field validator can check it; a stored 0,
        // for example, fails the 1..0xFFFF range and is shown as "1".
        String s = Integer.toString(Globals.get().getInt("MISC_NIMELFSIN_AP"));
        if (!apValidator.validate(s)) {
            s = "1";
        }
        apFiled.setText(s);

        suppressChangeNotifications = false;
    }

    /**
     * Assumes validateTab has already passed, because each field is written back without further
     * checks.
     */
    @Override
    public void panelToCfg() {
        empFormatSettings.settingsToCfg();
        serverSettings.settingsToCfg();
        // Parses the trimmed text as an integer; the 1..65535 range is enforced only in
        // validateTab, not here.
        Globals.get().setInt("MISC_NIMELFSIN_AP", Integer.valueOf(apFiled.getText().trim()));
    }

    /**
     * Shared by every text component on the tab, including the inner panels. Both insert and
     * remove events count as edits, and setText on a text field usually produces both.
     */
    private final DocumentListener documentListener = new DocumentListener() {
        @Override
        public void removeUpdate(DocumentEvent e) {
            if (suppressChangeNotifications) {
                return;
            }
            MiscNimelfsinParamEditTab.this.notifyChangeListener();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            if (suppressChangeNotifications) {
                return;
            }
            MiscNimelfsinParamEditTab.this.notifyChangeListener();
        }

        // Called for attribute changes, which plain text fields and areas do not use for their
        // content.
        @Override
        public void changedUpdate(DocumentEvent e) {
            // do nothing
        }
    };

    /** Валидатор для полей Логин (на сервере сори с БД) */
    private final static class LoginFieldValidator extends AbstractTextFieldValidator {
        /**
         * Rejects null and whitespace-only input, so "  " fails while " admin " passes. Used for
         * both login fields of ServerSettings.
         */
        @Override
        public boolean validate(String value) {
            if (value == null) {
                return false;
            }
            if (value.trim().isEmpty()) {
                return false;
            }

            return true;
        }
    }

    /** Настройки формита входной строки */
    private final class EmpFormatSettings extends JPanel {
        private final JTextArea area;
        private final JScrollPane pane;
        private final JButton button;


        /**
         * A scrollable, wrapping text area for the template, with a button beside it that inserts
         * a variable at the caret.
         */
        public EmpFormatSettings() {
            area = new JTextArea();
            area.setLineWrap(true);
            area.getDocument().addDocumentListener(documentListener);

            pane = new JScrollPane(area);
            // Fixes the visible height at 80 pixels; width again comes from the HORIZONTAL fill.
            pane.setPreferredSize(new Dimension(0, 80));

            button = new JButton(Common.getStr("MiscNimelfsinParamEditTab.EmpInfoPatternSettings.Button"));
            button.addActionListener(action -> onVarButtonClick());
            button.setFocusPainted(false);

            setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscNimelfsinParamEditTab.EmpInfoPatternSettings.Title")));
            setLayout(new GridBagLayout());
            // The text area spans both rows of column 0, while the button takes row 0 of column 1.
            add(pane, new GridBagConstraints(0, 0,
                    1, 2, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            add(button, new GridBagConstraints(1, 0,
                    1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 0, 0), 0, 0));
            // Filler under the button with weighty 1 keeps the button at the top next to the text
            // area.
            add(new JPanel(), new GridBagConstraints(1, 1,
                    1, 1, 0, 1,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
        }

        /**
         * The template has no checks, so this always passes.
         */
        public boolean validateSettings() {
            return true;
        }

        public void cfgToSettings() {
            // Text is loaded as stored, with no default value substituted.
            area.setText(Globals.get().getString("MISC_NIMELFSIN_EMP_FORMAT"));
        }

        public void settingsToCfg() {
            // Trimmed on save, so leading and trailing blank lines are dropped.
            Globals.get().setString("MISC_NIMELFSIN_EMP_FORMAT", area.getText().trim());
        }

        /**
         * The chooser dialog is owned by the nearest enclosing JDialog, if there is one, and is
         * offered the variable list from EmpVarsSet.
         */
        private void onVarButtonClick() {
            String var = CondVarDialog.execute(
                    (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this),
                    EmpVarsSet.getVars());
            // A null result means no variable was chosen, so the text stays as it is.
            if (var == null) {
                return;
            }

            // Wraps the name in percent signs and inserts it at the caret: choosing NAME with the
            // caret at 3 in "ab cd" gives "ab %NAME%cd".
            try {
                area.getDocument().insertString(area.getCaretPosition(), "%" + var + "%", null);
            } catch (BadLocationException ex) {
                // If the caret position is rejected, the token is added at the end of the text
                // instead.
                area.setText(area.getText() + "%" + var + "%");
            }
        }
    }

    /** Настройки подключения к серверу. */
    private final class ServerSettings extends JPanel {
        private final JLabel ipLabel;
        private final JTextField ipField;
        private final IPValueTextFieldValidator ipValidator;
        private final JLabel loginLabel;
        private final JTextField loginField;
        private final AbstractTextFieldValidator loginValidator;
        private final JLabel passwordLabel;
        private final JPasswordField passwordField;
        private final JLabel dbLoginLabel;
        private final JTextField dbLoginField;
        private final AbstractTextFieldValidator dbLoginValidator;
        private final JLabel dbPasswordLabel;
        private final JPasswordField dbPasswordField;

        /**
         * Five label and field rows: server IP, login, password, database login and database
         * password. The IP field and both login fields have validators, and every field reports
         * edits through the shared listener.
         */
        public ServerSettings() {
            ipLabel = new JLabel(Common.getStr("MiscNimelfsinParamEditTab.ServerSettings.IpLabel"));
            ipField = new JTextField();
            ipField.setPreferredSize(new Dimension(0, 20));
            ipField.getDocument().addDocumentListener(documentListener);
            ipValidator = new IPValueTextFieldValidator();
            ipValidator.bindTo(ipField);

            loginLabel = new JLabel(Common.getStr("MiscNimelfsinParamEditTab.ServerSettings.LoginLabel"));
            loginField = new JTextField();
            loginField.setPreferredSize(new Dimension(0, 20));
            loginField.getDocument().addDocumentListener(documentListener);
            loginValidator = new LoginFieldValidator();
            loginValidator.bindTo(loginField);

            passwordLabel = new JLabel(Common.getStr("MiscNimelfsinParamEditTab.ServerSettings.PasswordLabel"));
            passwordField = new JPasswordField();
            passwordField.getDocument().addDocumentListener(documentListener);

            dbLoginLabel = new JLabel(Common.getStr("MiscNimelfsinParamEditTab.ServerSettings.DbLoginLabel"));
            dbLoginField = new JTextField();
            dbLoginField.setPreferredSize(new Dimension(0, 20));
            dbLoginField.getDocument().addDocumentListener(documentListener);
            dbLoginValidator = new LoginFieldValidator();
            dbLoginValidator.bindTo(dbLoginField);

            dbPasswordLabel = new JLabel(Common.getStr("MiscNimelfsinParamEditTab.ServerSettings.DbPasswordLabel"));
            dbPasswordField = new JPasswordField();
            dbPasswordField.getDocument().addDocumentListener(documentListener);

            setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscNimelfsinParamEditTab.ServerSettings.Title")));
            setLayout(new GridBagLayout());


            add(ipLabel, new GridBagConstraints(0, 0,
                    1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));
            add(ipField, new GridBagConstraints(1, 0,
                    1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 0, 0), 0, 0));

            add(loginLabel, new GridBagConstraints(0, 1,
                    1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));
            add(loginField, new GridBagConstraints(1, 1,
                    1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 0, 0), 0, 0));

            add(passwordLabel, new GridBagConstraints(0, 2,
                    1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));
            add(passwordField, new GridBagConstraints(1, 2,
                    1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 0, 0), 0, 0));

            add(dbLoginLabel, new GridBagConstraints(0, 3,
                    1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));
            add(dbLoginField, new GridBagConstraints(1, 3,
                    1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 0, 0), 0, 0));

            add(dbPasswordLabel, new GridBagConstraints(0, 4,
                    1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 5, 0), 0, 0));
            add(dbPasswordField, new GridBagConstraints(1, 4,
                    1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 5, 0), 0, 0));

        }

        /**
         * Checks IP, login and database login in that order, and reports only the first failure.
         * The two password fields are not checked, so an empty password is accepted.
         */
        public boolean validateSettings() {
            if (!ipValidator.validate()) {
                Common.error(this,
                        Common.getStr("MiscNimelfsinParamEditTab.ServerSettings.IncorrectIp"));
                return false;
            }

            if (!loginValidator.validate()) {
                Common.error(this,
                        Common.getStr("MiscNimelfsinParamEditTab.ServerSettings.IncorrectLogin"));
                return false;
            }

            if (!dbLoginValidator.validate()) {
                Common.error(this,
                        Common.getStr("MiscNimelfsinParamEditTab.ServerSettings.IncorrectDbLogin"));
                return false;
            }

            return true;
        }

        public void cfgToSettings() {
            String s = Globals.get().getString("MISC_NIMELFSIN_SERVER_IP");
            if (!ipValidator.validate(s)) {
                s = "127.0.0.1";
            }
            ipField.setText(s);

            s = Globals.get().getString("MISC_NIMELFSIN_SERVER_LOGIN");
            if (!loginValidator.validate(s)) {
                s = "Administrator";
            }
            loginField.setText(s);

            s = Globals.get().getString("MISC_NIMELFSIN_SERVER_DBLOGIN");
            if (!dbLoginValidator.validate(s)) {
                s = "root";
            }
            dbLoginField.setText(s);

            // Passwords are shown exactly as stored, with no check and no default.
            passwordField.setText(Globals.get().getString("MISC_NIMELFSIN_SERVER_PWD"));
            dbPasswordField.setText(Globals.get().getString("MISC_NIMELFSIN_SERVER_DBPWD"));
        }

        /**
         * Login and IP text is trimmed before saving.
         */
        public void settingsToCfg() {
            Globals.get().setString("MISC_NIMELFSIN_SERVER_IP", ipField.getText().trim());

            Globals.get().setString("MISC_NIMELFSIN_SERVER_LOGIN", loginField.getText().trim());
            // Passwords are saved untrimmed, so spaces at either end are kept as part of the
            // password.
            Globals.get().setString("MISC_NIMELFSIN_SERVER_PWD", new String(passwordField.getPassword()));

            Globals.get().setString("MISC_NIMELFSIN_SERVER_DBLOGIN", dbLoginField.getText().trim());
            Globals.get().setString("MISC_NIMELFSIN_SERVER_DBPWD", new String(dbPasswordField.getPassword()));
        }
    }
}
