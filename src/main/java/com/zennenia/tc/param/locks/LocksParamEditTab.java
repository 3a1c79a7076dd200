/*
 * Builds and drives a settings tab for three switchable lock integrations plus a fixed SV row,
 * moving values between its controls and the shared Globals store (and, for one encoder name,
 * Configuration). cfgToPanel fills the controls from the stores and lays them out. User edits set
 * isModified and notify change listeners. validateData checks the REST and database fields while
 * that section is on, and panelToCfg writes everything back only when isModified is set, sending
 * async messages to the server. Layout is absolute: updateControlsState stacks the rows downwards
 * and hides the detail rows of any section whose checkbox is off.
 */
package com.zennenia.tc.param.locks;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.Matrix.Matrix;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.HostValueTextFieldValidator;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LocksParamEditTab extends ParamEditTab {
    /**
     * Tab title, looked up from the localized string table once when the class loads.
     */
    public static String NAME = Common.getStr("LocksParamEditTab.Title");

    /**
     * Dirty flag shared by every listener below; panelToCfg writes nothing while it is false. It
     * is set by a text change in a listened field, a checkbox or combo action, or a confirmed
     * encoder choice.
     */
    private boolean isModified = false;

    /**
     * Shared by the three section checkboxes and the card-type combo. Besides marking the tab
     * dirty it re-runs updateControlsState, so toggling a section shows or hides its rows at once.
     */
    private ActionListener actionListener;
    /**
     * Shared by the text fields. It only marks the tab dirty and notifies, with no relayout, since
     * typing never changes which rows are visible.
     */
    private DocumentListener textFieldListener;

    // Elements of Aperio "enabled" subform
    private JCheckBox aperioEnabledCheckBox;
    private NumberTextField aperioPortField;
    private JLabel aperioPortLabel;

    // Elements of SV subform
    private JCheckBox svEnabledCheckBox;
    private JButton svWhiteListSyncButton;

    // Elements of Salto "enabled" subform
    private JCheckBox saltoEnabledCheckBox;
    private IpV4TextField saltoIpField;
    private NumberTextField saltoPortField;
    private NumberTextField saltoEventListenerPortField;
    private JLabel saltoIpLabel;
    private JLabel saltoPortLabel;
    private JLabel saltoEventListenerLabel;
    private JLabel saltoClientEncoderNameLabel;
    /**
     * Read-only field showing the chosen encoder name or the localized not-set placeholder;
     * panelToCfg compares against that placeholder so it is never saved as a name.
     */
    private JTextField saltoClientEncoderNamePreviewLabel;
    private JButton saltoClientEncoderChooseButton;

    // Elements of Matrix "enabled" subform
    private final JCheckBox mMatrixEnabledCheckBox;
    private final JButton mMatrixSyncButton;
    private final JLabel matrixCardTypeLabel;
    private final FilterableComboBox matrixCardTypeCombo;

    /**
     * Holds the REST and database grids built by initMatrixPanel and is shown, hidden and
     * positioned as one block.
     */
    private final JPanel mMatrixMainPanel;
    private JTextField mMatrixRestHostField;
    private NumberTextField mMatrixRestPortField;
    private JTextField mMatrixRestLoginField;
    private JPasswordField mMatrixRestPasswordField;

    private JTextField mMatrixRestPathField;
    private JTextField mMatrixRestMandatorField;
    private JTextField mMatrixRestInterfaceField;

    private JTextField mMatrixODBCDriverNameField;
    private JTextField mMatrixDBNameField;

    private JTextField mMatrixDBHostField;
    private NumberTextField mMatrixDBPortField;
    private JTextField mMatrixDBLoginField;
    private JPasswordField mMatrixDBPasswordField;

    /**
     * Each validator is bound to one field and is consulted twice: validateData stops at the first
     * failure, and panelToCfg stores a field only when its validator passes.
     */
    private HostValueTextFieldValidator mMatrixRestHostValidator;
    private HostValueTextFieldValidator mMatrixDBHostValidator;
    private RegexTextFieldValidator mMatrixODBCValidator;
    private RegexTextFieldValidator mMatrixDBNameValidator;
    private RegexTextFieldValidator mMatrixDBLoginValidator;
    private RegexTextFieldValidator mMatrixRestPathValidator;
    private RegexTextFieldValidator mMatrixRestMandatorValidator;
    private RegexTextFieldValidator mMatrixRestInterfaceValidator;

    /**
     * Card types offered in the combo, each mapped to the integer that panelToCfg stores as the
     * card-type setting and cfgToPanel maps back.
     */
    private enum MatrixCardType {
        MIFARE_CLASSIC {
            @Override
            int getTypeNumber() {
                return 3;
            }
        },
        MIFARE_DESFIRE {
            @Override
            int getTypeNumber() {
                return 5;
            }
        };

        @Override
        public String toString() {
            // The combo text comes from a resource key built from the constant name, so adding a
            // constant needs a matching localized string.
            return Common.getStr("LocksParamEditTab.Matrix.MatrixCardType." + name());
        }

        abstract int getTypeNumber();

        /**
         * Stored when the combo has no selection in panelToCfg, and the fallback target in
         * fromTypeNumber; it equals the first constant's number.
         */
        static int getDefaultNumber() {
            return 3;
        }

        /**
         * Maps a stored number back to a constant. For example, 5 gives the second constant, while
         * an unknown 7 finds no match in the first loop and the second loop returns the constant
         * whose number is the default 3.
         */
        static MatrixCardType fromTypeNumber(int value) {
            for (MatrixCardType cardType : values()) {
                if (cardType.getTypeNumber() == value)
                    return cardType;
            }
            for (MatrixCardType cardType : values()) {
                if (cardType.getTypeNumber() == getDefaultNumber())
                    return cardType;
            }
            // Reached only if no constant carries the default number, which cannot happen with the
            // two constants shown.
            throw new IllegalStateException();
        }
    }

    /**
     * Creates all controls and wires their listeners but sets no bounds. With the null layout they
     * stay zero-sized until updateControlsState runs, from cfgToPanel or from an action event.
     */
    public LocksParamEditTab() {
        // Layout is custom for this form
        setLayout(null);

        actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LocksParamEditTab.this.isModified = true;

                updateControlsState();
                notifyChangeListeners();
            }
        };

        textFieldListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                LocksParamEditTab.this.isModified = true;
                notifyChangeListeners();
            }

            public void removeUpdate(DocumentEvent e) {
                LocksParamEditTab.this.isModified = true;
                notifyChangeListeners();
            }

            // Attribute-only changes leave the text as it was, so they do not count as edits.
            public void changedUpdate(DocumentEvent e) {
                // Do nothing
            }
        };

        // Aperio
        aperioEnabledCheckBox = new JCheckBox(Common.getStr("AperioEditTab.Enabled"));
        add(aperioEnabledCheckBox);
        aperioEnabledCheckBox.addActionListener(actionListener);

        aperioPortLabel = new JLabel();
        aperioPortLabel.setText(Common.getStr("AperioEditTab.ServerPort"));
        add(aperioPortLabel);

        // Port text from these fields is parsed with Integer.parseInt in panelToCfg, which throws
        // NumberFormatException on empty or non-numeric text.
        aperioPortField = NumberTextField.getPortTextField();
        add(aperioPortField);
        aperioPortField.getDocument().addDocumentListener(textFieldListener);

        // SV
        svEnabledCheckBox = new JCheckBox(Common.getStr("LocksParamEditTab.SV.Enabled"));
        add(svEnabledCheckBox);
        // The SV row is always shown as on and cannot be toggled, so it needs no action listener
        // and is never read back.
        svEnabledCheckBox.setSelected(true);
        svEnabledCheckBox.setEnabled(false);

        svWhiteListSyncButton = new JButton(Common.getStr("LocksParamEditTab.SV.UpdateWriteList"));
        add(svWhiteListSyncButton);
        svWhiteListSyncButton.addActionListener(e -> onSvUpdateWriteListClicked());

        // Salto
        saltoEnabledCheckBox = new JCheckBox(Common.getStr("SaltoShipEditTab.Enabled"));
        add(saltoEnabledCheckBox);
        saltoEnabledCheckBox.addActionListener(actionListener);

        saltoIpLabel = new JLabel();
        saltoIpLabel.setText(Common.getStr("SaltoShipEditTab.SaltoServerIp"));
        add(saltoIpLabel);

        saltoIpField = new IpV4TextField();
        add(saltoIpField);
        saltoIpField.getDocument().addDocumentListener(textFieldListener);

        saltoPortLabel = new JLabel();
        saltoPortLabel.setText(Common.getStr("SaltoShipEditTab.SaltoServerPort"));
        add(saltoPortLabel);

        saltoPortField = NumberTextField.getPortTextField();
        add(saltoPortField);
        saltoPortField.getDocument().addDocumentListener(textFieldListener);

        saltoEventListenerLabel = new JLabel();
        saltoEventListenerLabel.setText(Common.getStr("SaltoShipEditTab.EventListenerPort"));
        add(saltoEventListenerLabel);

        saltoEventListenerPortField = NumberTextField.getPortTextField();
        add(saltoEventListenerPortField);
        saltoEventListenerPortField.getDocument().addDocumentListener(textFieldListener);

        saltoClientEncoderNameLabel = new JLabel(Common.getStr("SaltoShipEditTab.ClientEncoderName"));
        add(saltoClientEncoderNameLabel);

        // Not editable: it changes only through the choose button, whose handler marks the tab
        // dirty itself.
        saltoClientEncoderNamePreviewLabel = new JTextField();
        saltoClientEncoderNamePreviewLabel.setEditable(false);
        add(saltoClientEncoderNamePreviewLabel);

        saltoClientEncoderChooseButton = new JButton(Common.getStr("SaltoShipEditTab.ChangeClientEncoder"));
        saltoClientEncoderChooseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                // A null result from execute leaves both the preview text and the dirty flag
                // untouched.
                SaltoShipEncoderChooser chooser = new SaltoShipEncoderChooser(MainWindow.get());
                String res = chooser.execute();
                if (res != null) {
                    LocksParamEditTab.this.saltoClientEncoderNamePreviewLabel.setText(res);
                    // The preview field has no document listener, so mark the change by hand
                    LocksParamEditTab.this.isModified = true;
                    LocksParamEditTab.this.notifyChangeListeners();
                }
            }
        });
        add(saltoClientEncoderChooseButton);

        // Matrix
        mMatrixEnabledCheckBox = new JCheckBox(Common.getStr("LocksParamEditTab.Matrix.Enabled"));
        add(mMatrixEnabledCheckBox);
        mMatrixEnabledCheckBox.addActionListener(actionListener);

        mMatrixSyncButton = new JButton(Common.getStr("LocksParamEditTab.Matrix.SyncNow"));
        // The sync request is sent on click, independent of isModified and of any unsaved edits in
        // the fields below.
        mMatrixSyncButton.addActionListener(this::onMatrixSyncClicked);
        add(mMatrixSyncButton);

        matrixCardTypeLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.MatrixCardType"));
        add(matrixCardTypeLabel);
        // Filled with the enum constants, so getSelectedItem yields a card-type constant that
        // panelToCfg casts back.
        matrixCardTypeCombo = new FilterableComboBox(MatrixCardType.values());
        matrixCardTypeCombo.addActionListener(actionListener);
        add(matrixCardTypeCombo);

        // Must run after textFieldListener is created, because initMatrixPanel attaches it to
        // every REST and database field.
        mMatrixMainPanel = initMatrixPanel();
        add(mMatrixMainPanel);
    }

    /**
     * Builds two side-by-side grids, REST settings on the left and database settings on the right,
     * each under its title label. It also creates the fields and validators held in the instance
     * fields, so it must run before cfgToPanel or panelToCfg touch them.
     */
    private JPanel initMatrixPanel() {
        JPanel resultPanel = new JPanel(new GridBagLayout());

        JLabel titleRestLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.TitleRest"));
        JLabel titleDBLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.TitleDB"));

        JPanel restParametersPanel = new JPanel(new GridBagLayout());
        JLabel restHostLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.Host"));
        JLabel restPortLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.Port"));
        JLabel restLoginLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.Login"));
        JLabel restPasswordLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.Password"));
        JLabel restPathLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.restPath"));
        JLabel restMandatorLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.mandator"));
        JLabel restInterfaceLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.interface"));

        mMatrixRestHostField = new TextFieldWithContextMenu();
        mMatrixRestHostField.getDocument().addDocumentListener(textFieldListener);
        mMatrixRestHostValidator = new HostValueTextFieldValidator();
        mMatrixRestHostValidator.bindTo(mMatrixRestHostField);

        mMatrixRestPortField = NumberTextField.getPortTextField();
        mMatrixRestPortField.getDocument().addDocumentListener(textFieldListener);

        mMatrixRestLoginField = new TextFieldWithContextMenu();
        mMatrixRestLoginField.getDocument().addDocumentListener(textFieldListener);

        mMatrixRestPasswordField = new JPasswordField();
        mMatrixRestPasswordField.getDocument().addDocumentListener(textFieldListener);

        mMatrixRestPathField = new TextFieldWithContextMenu();
        mMatrixRestPathField.getDocument().addDocumentListener(textFieldListener);
        // Requires a leading slash followed by word characters: /api passes, while api fails.
        mMatrixRestPathValidator = new RegexTextFieldValidator("^/\\w+");
        mMatrixRestPathValidator.bindTo(mMatrixRestPathField);

        mMatrixRestMandatorField = new TextFieldWithContextMenu();
        mMatrixRestMandatorField.getDocument().addDocumentListener(textFieldListener);
        // Digits only, matching the Integer.parseInt that panelToCfg applies once this validator
        // passes.
        mMatrixRestMandatorValidator = new RegexTextFieldValidator("\\d+");
        mMatrixRestMandatorValidator.bindTo(mMatrixRestMandatorField);

        mMatrixRestInterfaceField = new TextFieldWithContextMenu();
        mMatrixRestInterfaceField.getDocument().addDocumentListener(textFieldListener);
        mMatrixRestInterfaceValidator = new RegexTextFieldValidator("\\d+");
        mMatrixRestInterfaceValidator.bindTo(mMatrixRestInterfaceField);

        // One constraints object is reused for every cell, so each row resets gridx, gridy,
        // weightx and insets before adding. Label cells take weight 0 and field cells weight 1,
        // which gives all spare width to the fields.
        GridBagConstraints restC = new GridBagConstraints();
        restC.gridwidth = 1;
        restC.gridheight = 1;
        restC.weighty = 1;
        restC.anchor = GridBagConstraints.LINE_START;
        restC.fill = GridBagConstraints.HORIZONTAL;
        restC.gridy = 0;
        restC.gridx = 0;
        restC.weightx = 0.0;
        restC.insets = new Insets(0, 0, 5, 10);
        restParametersPanel.add(restHostLabel, restC);
        restC.gridx = 1;
        restC.gridy = 0;
        restC.weightx = 1.0;
        restC.insets = new Insets(0, 10, 5, 0);
        restParametersPanel.add(mMatrixRestHostField, restC);

        restC.gridx = 0;
        restC.gridy = 1;
        restC.weightx = 0.0;
        restC.insets = new Insets(0, 0, 5, 10);
        restParametersPanel.add(restPortLabel, restC);
        restC.gridy = 1;
        restC.gridx = 1;
        restC.weightx = 1.0;
        restC.insets = new Insets(0, 10, 5, 0);
        restParametersPanel.add(mMatrixRestPortField, restC);

        restC.gridx = 0;
        restC.gridy = 2;
        restC.weightx = 0.0;
        restC.insets = new Insets(0, 0, 5, 10);
        restParametersPanel.add(restLoginLabel, restC);
        restC.gridx = 1;
        restC.gridy = 2;
        restC.weightx = 1.0;
        restC.insets = new Insets(0, 10, 5, 0);
        restParametersPanel.add(mMatrixRestLoginField, restC);

        restC.gridx = 0;
        restC.gridy = 3;
        restC.weightx = 0.0;
        restC.insets = new Insets(0, 0, 5, 10);
        restParametersPanel.add(restPasswordLabel, restC);
        restC.gridx = 1;
        restC.gridy = 3;
        restC.weightx = 1.0;
        restC.insets = new Insets(0, 10, 5, 0);
        restParametersPanel.add(mMatrixRestPasswordField, restC);

        restC.gridx = 0;
        restC.gridy = 4;
        restC.weightx = 0.0;
        restC.insets = new Insets(0, 0, 5, 10);
        restParametersPanel.add(restPathLabel, restC);
        restC.gridx = 1;
        restC.gridy = 4;
        restC.weightx = 1.0;
        restC.insets = new Insets(0, 10, 5, 0);
        restParametersPanel.add(mMatrixRestPathField, restC);

        restC.gridx = 0;
        restC.gridy = 5;
        restC.weightx = 0.0;
        restC.insets = new Insets(0, 0, 5, 10);
        restParametersPanel.add(restMandatorLabel, restC);
        restC.gridx = 1;
        restC.gridy = 5;
        restC.weightx = 1.0;
        restC.insets = new Insets(0, 10, 5, 0);
        restParametersPanel.add(mMatrixRestMandatorField, restC);

        restC.gridx = 0;
        restC.gridy = 6;
        restC.weightx = 0.0;
        restC.insets = new Insets(0, 0, 5, 10);
        restParametersPanel.add(restInterfaceLabel, restC);
        restC.gridx = 1;
        restC.gridy = 6;
        restC.weightx = 1.0;
        restC.insets = new Insets(0, 10, 5, 0);
        restParametersPanel.add(mMatrixRestInterfaceField, restC);

        JPanel dbParametersPanel = new JPanel(new GridBagLayout());
        JLabel odbcDriverNameLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.ODBCDriverName"));
        JLabel dbNameLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.DBName"));
        JLabel dbHostLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.Host"));
        JLabel dbPortLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.Port"));
        JLabel dbLoginLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.Login"));
        JLabel dbPasswordLabel = new JLabel(Common.getStr("LocksParamEditTab.Matrix.Password"));

        mMatrixODBCDriverNameField = new TextFieldWithContextMenu();
        mMatrixODBCDriverNameField.getDocument().addDocumentListener(textFieldListener);
        // The lookahead demands at least one non-whitespace character, so an empty value or one of
        // only spaces fails, while " x" passes.
        mMatrixODBCValidator = new RegexTextFieldValidator("^(?=\\s*\\S).*$");
        mMatrixODBCValidator.bindTo(mMatrixODBCDriverNameField);

        mMatrixDBNameField = new TextFieldWithContextMenu();
        mMatrixDBNameField.getDocument().addDocumentListener(textFieldListener);
        mMatrixDBNameValidator = new RegexTextFieldValidator("^(?=\\s*\\S).*$");
        mMatrixDBNameValidator.bindTo(mMatrixDBNameField);

        mMatrixDBHostField = new TextFieldWithContextMenu();
        mMatrixDBHostField.getDocument().addDocumentListener(textFieldListener);
        mMatrixDBHostValidator = new HostValueTextFieldValidator();
        mMatrixDBHostValidator.bindTo(mMatrixDBHostField);

        mMatrixDBPortField = NumberTextField.getPortTextField();
        mMatrixDBPortField.getDocument().addDocumentListener(textFieldListener);

        mMatrixDBLoginField = new TextFieldWithContextMenu();
        mMatrixDBLoginField.getDocument().addDocumentListener(textFieldListener);
        mMatrixDBLoginValidator = new RegexTextFieldValidator("^(?=\\s*\\S).*$");
        mMatrixDBLoginValidator.bindTo(mMatrixDBLoginField);

        mMatrixDBPasswordField = new JPasswordField();
        mMatrixDBPasswordField.getDocument().addDocumentListener(textFieldListener);

        // Same row pattern as the REST grid: the label column has no weight and a right inset, and
        // the field column has weight 1 and a left inset.
        GridBagConstraints dbC = new GridBagConstraints();
        dbC.gridwidth = 1;
        dbC.gridheight = 1;
        dbC.weighty = 1;
        dbC.anchor = GridBagConstraints.LINE_START;
        dbC.fill = GridBagConstraints.HORIZONTAL;
        dbC.gridy = 0;
        dbC.gridx = 0;
        dbC.weightx = 0.0;
        dbC.insets = new Insets(0, 0, 5, 10);
        dbParametersPanel.add(odbcDriverNameLabel, dbC);
        dbC.gridx = 1;
        dbC.gridy = 0;
        dbC.weightx = 1.0;
        dbC.insets = new Insets(0, 10, 5, 0);
        dbParametersPanel.add(mMatrixODBCDriverNameField, dbC);

        dbC.gridx = 0;
        dbC.gridy = 1;
        dbC.weightx = 0.0;
        dbC.insets = new Insets(0, 0, 5, 10);
        dbParametersPanel.add(dbNameLabel, dbC);
        dbC.gridy = 1;
        dbC.gridx = 1;
        dbC.weightx = 1.0;
        dbC.insets = new Insets(0, 10, 5, 0);
        dbParametersPanel.add(mMatrixDBNameField, dbC);

        dbC.gridx = 0;
        dbC.gridy = 2;
        dbC.weightx = 0.0;
        dbC.insets = new Insets(0, 0, 5, 10);
        dbParametersPanel.add(dbHostLabel, dbC);
        dbC.gridx = 1;
        dbC.gridy = 2;
        dbC.weightx = 1.0;
        dbC.insets = new Insets(0, 10, 5, 0);
        dbParametersPanel.add(mMatrixDBHostField, dbC);

        dbC.gridx = 0;
        dbC.gridy = 3;
        dbC.weightx = 0.0;
        dbC.insets = new Insets(0, 0, 5, 10);
        dbParametersPanel.add(dbPortLabel, dbC);
        dbC.gridx = 1;
        dbC.gridy = 3;
        dbC.weightx = 1.0;
        dbC.insets = new Insets(0, 10, 5, 0);
        dbParametersPanel.add(mMatrixDBPortField, dbC);

        dbC.gridx = 0;
        dbC.gridy = 4;
        dbC.weightx = 0.0;
        dbC.insets = new Insets(0, 0, 5, 10);
        dbParametersPanel.add(dbLoginLabel, dbC);
        dbC.gridx = 1;
        dbC.gridy = 4;
        dbC.weightx = 1.0;
        dbC.insets = new Insets(0, 10, 5, 0);
        dbParametersPanel.add(mMatrixDBLoginField, dbC);

        dbC.gridx = 0;
        dbC.gridy = 5;
        dbC.weightx = 0.0;
        dbC.insets = new Insets(0, 0, 5, 10);
        dbParametersPanel.add(dbPasswordLabel, dbC);
        dbC.gridx = 1;
        dbC.gridy = 5;
        dbC.weightx = 1.0;
        dbC.insets = new Insets(0, 10, 5, 0);
        dbParametersPanel.add(mMatrixDBPasswordField, dbC);

        // Outer grid: row 0 holds the two titles and row 1 the two sub-panels. RELATIVE and
        // REMAINDER widths make the left cell next-to-last and the right cell last in each row.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.gridheight = GridBagConstraints.RELATIVE;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.PAGE_START;
        resultPanel.add(titleRestLabel, c);

        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.RELATIVE;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.PAGE_START;
        c.insets = new Insets(0, 10, 0, 0);
        resultPanel.add(titleDBLabel, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.PAGE_START;
        // The top inset of 20 leaves space below the titles, and the right cell's left inset of 10
        // separates the two columns.
        c.insets = new Insets(20, 0, 5, 10);
        resultPanel.add(restParametersPanel, c);

        c.gridy = 1;
        c.gridx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.PAGE_START;
        c.insets = new Insets(20, 10, 5, 0);
        resultPanel.add(dbParametersPanel, c);
        return  resultPanel;
    }

    @Override
    public void panelToCfg()
    {
        // Nothing is written unless some edit set isModified; once it is set, every section is
        // written again, not only the one that changed.
        if (isModified) {
            // Aperio
            Globals.get().setInt("APERIO_LOCKS_ENABLED", (aperioEnabledCheckBox.isSelected() ? 1 : 0));
            // Integer.parseInt throws NumberFormatException on empty or non-digit text, which is
            // not caught here and stops the remaining writes.
            Globals.get().setInt("APERIO_LOCKS_PORT", Integer.parseInt(aperioPortField.getText()));

            // The server is asked to re-check the first section's parameters right after they are
            // stored; a send failure is only logged and saving continues.
            try {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKAPERIOPARAMS);
                Server.get().sendAsync(xMessage);
            }
            catch (Exception xe) {
                Common.logException(xe);
            }

            // Salto
            Globals.get().setInt("SALTO_SHIP_ENABLED", saltoEnabledCheckBox.isSelected() ? 1 : 0);
            // IP and ports are stored only while the section is enabled, so disabling it keeps the
            // last saved connection values.
            if (saltoEnabledCheckBox.isSelected()) {
                Globals.get().setString("SALTO_SHIP_IP", saltoIpField.getText());
                Globals.get().setInt("SALTO_SHIP_PORT", Integer.parseInt(saltoPortField.getText()));
                Globals.get().setInt("SALTO_EVENT_STREAM_UDP_PORT", Integer.parseInt(saltoEventListenerPortField.getText()));
            }

            // Unlike the first message, this one carries the new enabled flag as 1 or 0 after the
            // header.
            try {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SALTO_SHIP_PARAM_CHANGED);
                xMessage.putInt(saltoEnabledCheckBox.isSelected() ? 1 : 0);
                Server.get().sendAsync(xMessage);
            }
            catch (Exception x) {
                Common.logException(x);
            }

            // Writes to Configuration rather than Globals. The placeholder text set by cfgToPanel
            // is skipped, so an unset name stays unset instead of the placeholder being stored.
            String encoderText = saltoClientEncoderNamePreviewLabel.getText();
            if (!encoderText.equals(Common.getStr("SaltoShipEditTab.ClientEncoderNameNotSet"))) {
                Configuration.get().setValue("SaltoShipEncoder", encoderText);
            }

            // Matrix
            boolean isMatrixEnabled = mMatrixEnabledCheckBox.isSelected();
            // Must be read before the next line overwrites the stored flag; it is true when this
            // save switches the section from off to on.
            boolean isMatrixWasDisabled = Globals.get().getInt("MATRIX_LOCKS_ENABLED") == 0;
            Globals.get().setInt("MATRIX_LOCKS_ENABLED", (isMatrixEnabled ? 1 : 0));
            if (isMatrixEnabled) {
                // With no combo selection the default 3 is stored; otherwise the selected
                // constant's number, e.g. 5 for the second constant.
                Globals.get().setInt("MATRIX_CARD_TYPE", (matrixCardTypeCombo.getSelectedItem() != null ? ((MatrixCardType)matrixCardTypeCombo.getSelectedItem()).getTypeNumber() : MatrixCardType.getDefaultNumber()));

                // Old and new host are compared before the save so a changed address can trigger
                // the reset below. The new value is trimmed, so " host " matches a stored "host".
                String oldHost = Globals.get().getString("MATRIX_REST_HOST");
                String newHost = mMatrixRestHostField.getText().trim();
                boolean hostChanged = !Objects.equals(oldHost, newHost);
                // A field guarded by a validator is skipped when the validator fails, keeping the
                // stored value; the ports, the REST login and both passwords have no validator and
                // are always written.
                if (mMatrixRestHostValidator.validate()) {
                    Globals.get().setString("MATRIX_REST_HOST", mMatrixRestHostField.getText().trim());
                }
                Globals.get().setInt("MATRIX_REST_PORT", Integer.parseInt(mMatrixRestPortField.getText().trim()));
                Globals.get().setString("MATRIX_REST_LOGIN", mMatrixRestLoginField.getText().trim());
                // getPassword returns a char array, turned into a String here because the store
                // takes strings.
                Globals.get().setString("MATRIX_REST_PASSWORD", new String(mMatrixRestPasswordField.getPassword()));
                if (mMatrixRestPathValidator.validate()) {
                    Globals.get().setString("MATRIX_REST_PATH", mMatrixRestPathField.getText().trim());
                }
                if (mMatrixRestMandatorValidator.validate()) {
                    Globals.get().setInt("MATRIX_REST_MANDATOR", Integer.parseInt(mMatrixRestMandatorField.getText().trim()));
                }
                if (mMatrixRestInterfaceValidator.validate()) {
                    Globals.get().setInt("MATRIX_REST_INTERFACE", Integer.parseInt(mMatrixRestInterfaceField.getText().trim()));
                }
                if (mMatrixODBCValidator.validate()) {
                    Globals.get().setString("MATRIX_DB_DRIVER", mMatrixODBCDriverNameField.getText().trim());
                }
                if (mMatrixDBNameValidator.validate()) {
                    Globals.get().setString("MATRIX_DB_NAME", mMatrixDBNameField.getText().trim());
                }
                if (mMatrixDBHostValidator.validate()) {
                    Globals.get().setString("MATRIX_DB_HOST", mMatrixDBHostField.getText().trim());
                }
                Globals.get().setInt("MATRIX_DB_PORT", Integer.parseInt(mMatrixDBPortField.getText().trim()));
                if (mMatrixDBLoginValidator.validate()) {
                    Globals.get().setString("MATRIX_DB_LOGIN", mMatrixDBLoginField.getText().trim());
                }
                Globals.get().setString("MATRIX_DB_PASSWORD", new String(mMatrixDBPasswordField.getPassword()));

                // reset() on the integration class runs when the section was just switched on or
                // the host text differs from the stored one. For example, stored a.local with
                // field b.local triggers it even if nothing else changed.
                if (isMatrixWasDisabled || hostChanged) {
                    Matrix.reset();
                }
            }

            // Sent after every save regardless of which sections changed. Only
            // EndOfBufferException is caught here, unlike the two earlier sends, which catch any
            // Exception.
            try {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
                Server.get().sendAsync(xMessage);
            } catch (Message.EndOfBufferException xe) {
                Common.logException(xe);
            }
        }
    }

    @Override
    public void cfgToPanel()
    {
        // Flags count as on only when stored as exactly 1; any other value leaves the checkbox
        // cleared.
        aperioEnabledCheckBox.setSelected(Globals.get().getInt("APERIO_LOCKS_ENABLED") == 1);
        // setText on these fields fires the document listener, so loading values also sets
        // isModified and notifies change listeners.
        aperioPortField.setText(Integer.toString(Globals.get().getInt("APERIO_LOCKS_PORT")));

        saltoEnabledCheckBox.setSelected(Globals.get().getInt("SALTO_SHIP_ENABLED") == 1);
        saltoIpField.setText(Globals.get().getString("SALTO_SHIP_IP"));
        saltoPortField.setText(Integer.toString(Globals.get().getInt("SALTO_SHIP_PORT")));
        saltoEventListenerPortField.setText(Integer.toString(Globals.get().getInt("SALTO_EVENT_STREAM_UDP_PORT")));
        String encoderName = Configuration.get().getValue("SaltoShipEncoder");
        // A null or empty stored name shows the localized placeholder, which panelToCfg later
        // recognises and does not save.
        if(encoderName == null || encoderName.length() == 0) {
            saltoClientEncoderNamePreviewLabel.setText(Common.getStr("SaltoShipEditTab.ClientEncoderNameNotSet"));
        }
        else {
            saltoClientEncoderNamePreviewLabel.setText(Configuration.get().getValue("SaltoShipEncoder"));
        }

        // fromTypeNumber falls back to the default constant for an unknown stored number, so the
        // combo always receives a non-null selection.
        matrixCardTypeCombo.setSelectedItem(MatrixCardType.fromTypeNumber(Globals.get().getInt("MATRIX_CARD_TYPE")));
        mMatrixEnabledCheckBox.setSelected(Globals.get().getInt("MATRIX_LOCKS_ENABLED") == 1);
        mMatrixRestHostField.setText(Globals.get().getString("MATRIX_REST_HOST"));
        mMatrixRestPortField.setText(String.valueOf(Globals.get().getInt("MATRIX_REST_PORT")));
        mMatrixRestLoginField.setText(Globals.get().getString("MATRIX_REST_LOGIN"));
        mMatrixRestPasswordField.setText(Globals.get().getString("MATRIX_REST_PASSWORD"));
        mMatrixRestPathField.setText(Globals.get().getString("MATRIX_REST_PATH"));
        mMatrixRestMandatorField.setText(String.valueOf(Globals.get().getInt("MATRIX_REST_MANDATOR")));
        mMatrixRestInterfaceField.setText(String.valueOf(Globals.get().getInt("MATRIX_REST_INTERFACE")));
        mMatrixODBCDriverNameField.setText(Globals.get().getString("MATRIX_DB_DRIVER"));
        mMatrixDBNameField.setText(Globals.get().getString("MATRIX_DB_NAME"));
        mMatrixDBHostField.setText(Globals.get().getString("MATRIX_DB_HOST"));
        mMatrixDBPortField.setText(String.valueOf(Globals.get().getInt("MATRIX_DB_PORT")));
        mMatrixDBLoginField.setText(Globals.get().getString("MATRIX_DB_LOGIN"));
        mMatrixDBPasswordField.setText(Globals.get().getString("MATRIX_DB_PASSWORD"));

        // Needed because setSelected on the checkboxes fires no action event, so the listener's
        // relayout would not run and the visibility would not match the loaded flags.
        updateControlsState();
    }

    /**
     * Checks only the REST and database fields, and only while that section is enabled. The first
     * failing check shows a localized message and returns false, so at most one message appears
     * per call; port fields and passwords are not checked.
     */
    @Override
    public boolean validateData()
    {
        // Matrix
        if (mMatrixEnabledCheckBox.isSelected()) {
            if (!mMatrixRestHostValidator.validate()) {
                Common.info(this, Common.getStr("LocksParamEditTab.Matrix.validate.restHost"));
                return false;
            }
            if (!mMatrixDBHostValidator.validate()) {
                Common.info(this, Common.getStr("LocksParamEditTab.Matrix.validate.dbHost"));
                return false;
            }
            if (!mMatrixRestPathValidator.validate()) {
                Common.info(this, Common.getStr("LocksParamEditTab.Matrix.validate.webPath"));
                return false;
            }
            if (!mMatrixRestMandatorValidator.validate()) {
                Common.info(this, Common.getStr("LocksParamEditTab.Matrix.validate.mandator"));
                return false;
            }
            if (!mMatrixRestInterfaceValidator.validate()) {
                Common.info(this, Common.getStr("LocksParamEditTab.Matrix.validate.interface"));
                return false;
            }
            if (!mMatrixODBCValidator.validate()) {
                Common.info(this, Common.getStr("LocksParamEditTab.Matrix.validate.odbcName"));
                return false;
            }
            if (!mMatrixDBNameValidator.validate()) {
                Common.info(this, Common.getStr("LocksParamEditTab.Matrix.validate.DBName"));
                return false;
            }
            if (!mMatrixDBLoginValidator.validate()) {
                Common.info(this, Common.getStr("LocksParamEditTab.Matrix.validate.DBLoginку"));
                return false;
            }
        }

        return true;
    }

    private void updateControlsState()
    {
        // Rows are placed with absolute bounds from a running y: each section adds 30 before its
        // checkbox and each detail row adds 25, while hidden rows add nothing. With every section
        // off, the three checkboxes land at y 20, 105 and 135, and the SV row at 50 and 75;
        // turning the first section on pushes everything below it down by 25.
        int y = 20;

        boolean isAperioEnabled = aperioEnabledCheckBox.isSelected();
        aperioEnabledCheckBox.setBounds(10, y, 300, 20);

        aperioPortField.setVisible(isAperioEnabled);
        aperioPortLabel.setVisible(isAperioEnabled);
        if (isAperioEnabled) {
            y += 25;
            aperioPortLabel.setBounds(30, y, 280, 20);
            aperioPortField.setBounds(310, y, 160, 20);
        }

        y += 30;
        svEnabledCheckBox.setBounds(10, y, 300, 20);
        y += 25;
        // The SV row is always laid out, since its checkbox is fixed on.
        svWhiteListSyncButton.setBounds(30, y, 300, 20);

        y += 30;
        boolean isSaltoEnabled = saltoEnabledCheckBox.isSelected();
        saltoEnabledCheckBox.setBounds(10, y, 400, 20);

        saltoIpField.setVisible(isSaltoEnabled);
        saltoPortField.setVisible(isSaltoEnabled);
        saltoEventListenerPortField.setVisible(isSaltoEnabled);
        saltoIpLabel.setVisible(isSaltoEnabled);
        saltoPortLabel.setVisible(isSaltoEnabled);
        saltoEventListenerLabel.setVisible(isSaltoEnabled);
        saltoClientEncoderNameLabel.setVisible(isSaltoEnabled);
        saltoClientEncoderNamePreviewLabel.setVisible(isSaltoEnabled);
        saltoClientEncoderChooseButton.setVisible(isSaltoEnabled);
        if (isSaltoEnabled) {
            y += 25;
            saltoIpLabel.setBounds(30, y, 280, 20);
            saltoIpField.setBounds(310, y, 160, 20);

            y += 25;
            saltoPortLabel.setBounds(30, y, 280, 20);
            saltoPortField.setBounds(310, y, 160, 20);

            y += 25;
            saltoEventListenerLabel.setBounds(30, y, 280, 20);
            saltoEventListenerPortField.setBounds(310, y, 160, 20);

            y += 25;
            saltoClientEncoderNameLabel.setBounds(30, y, 280, 20);
            saltoClientEncoderNamePreviewLabel.setBounds(310, y, 160, 20);
            // The choose button starts where the preview field ends: 310 plus width 160 gives x
            // 470.
            saltoClientEncoderChooseButton.setBounds(470, y, 100, 20);
        }

        y += 30;
        boolean isMatrixEnabled = mMatrixEnabledCheckBox.isSelected();
        mMatrixEnabledCheckBox.setBounds(10, y, 400, 20);
        mMatrixSyncButton.setVisible(isMatrixEnabled);
        mMatrixMainPanel.setVisible(isMatrixEnabled);
        matrixCardTypeLabel.setVisible(isMatrixEnabled);
        matrixCardTypeCombo.setVisible(isMatrixEnabled);
        if (isMatrixEnabled) {
            y += 25;
            matrixCardTypeLabel.setBounds(30, y, 200, 20);
            matrixCardTypeCombo.setBounds(230, y, 150, 20);

            y += 25;
            mMatrixSyncButton.setBounds(30, y, 350, 20);
            y += 15;
            // The panel gets a fixed 650 by 250 box, inside which its own grid layouts arrange the
            // fields.
            mMatrixMainPanel.setBounds(30, y, 650, 250);
        }

        y += 30;
    }

    private void onSvUpdateWriteListClicked() {
        // The cast requires the tab to sit inside a JDialog: any other window ancestor throws
        // ClassCastException, and with no ancestor null is passed on as the parent.
        JDialog parent = (JDialog) SwingUtilities.getWindowAncestor(this);
        SvWhiteListDialog d = new SvWhiteListDialog(parent);
        d.start();
    }

    /**
     * Sends the server an async message holding only a header code and no payload. The event
     * argument is unused, and a failure is logged without telling the user.
     */
    private void onMatrixSyncClicked(ActionEvent e) {
        Message msg = new Message();
        try {
            msg.putAsyncHeader(336);
            Server.get().sendAsync(msg);
        }
        catch(Exception ex) {
            Common.logException(ex);
        }
    }
}
