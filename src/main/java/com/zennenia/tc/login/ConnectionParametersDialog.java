/*
 * Edits the host, name, three ports and TLS flag of one ServerListDataItem in a dialog. The
 * constructor builds the form, loads the item's values into the fields, and only then marks the
 * dialog as initialised, so change events fired while loading leave OK disabled. After that, every
 * edit or TLS toggle re-runs the validators and enables OK only when all of them pass. OK copies
 * the fields back into the item and sets the result that showDialog returns, while Cancel closes
 * without touching the item.
 */
package com.zennenia.tc.login;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.FormattedField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.HostValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

/**
 * Server connection parameters dialog
 *
 */
public class ConnectionParametersDialog
        extends TCDialog {

    /**
     * The item being edited; it is written only in onOkClick, so cancelling leaves it unchanged.
     */
    private final ServerListDataItem dataItem;

    /**
     * Field for bound edit server address or ip string field
     */
    private final JTextField addressTextField;

    /**
     * Field for bound edit server description (name) field
     */
    private final JTextField serverNameTextField;

    /**
     * Field for bound edit gate port field
     */
    private final FormattedField gatePortTextField;

    /**
     * Field for bound edit DB proxy port field
     */
    private final FormattedField dbProxyPortTextField;

    /**
     * Field for bound edit Fg port field
     */
    private final FormattedField fgPortTextField;


    /**
     * Flag, that indicate use Tls
     */
    private final JCheckBox useTlsCheckBox;

    /**
     * Dialog "OK" button.
     */
    private final JButton okButton = new JButton(Common.getStr("Common.ok"));

    /**
     * Dialog "Cancel" button.
     */
    private final JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
    /**
     * There is one validator per checked field; the server name field has none, so any name,
     * including an empty one, is accepted.
     */
    private final HostValueTextFieldValidator hostValidator = new HostValueTextFieldValidator();
    private final PortValueTextFieldValidator gatePortValidator = new PortValueTextFieldValidator();
    private final PortValueTextFieldValidator dbProxyPortValidator = new PortValueTextFieldValidator();
    private final PortValueTextFieldValidator fgPortValidator = new PortValueTextFieldValidator();

    /**
     * Becomes true only in onOkClick and is the value that showDialog reports.
     */
    private boolean result = false;
    /**
     * Stays false while the constructor fills the fields, which keeps onDataChanged from enabling
     * OK for the initial values.
     */
    private boolean isDialogInitialized = false;


    /**
     * Construct the dialog.
     *
     * @param ownerFrame owner frame
     * @param dataItem   servers list item to edit connection parameters
     */
    protected ConnectionParametersDialog(final JFrame ownerFrame, final ServerListDataItem dataItem) {
        super(ownerFrame, Common.getStr("ConnectionParametersDialog.Title"));
        // A null item fails here with NullPointerException rather than later, in the port fields
        // or updateFields.
        this.dataItem = Objects.requireNonNull(dataItem);

        setLayout(new GridBagLayout());
        setResizable(false);

        // Shared by the two plain text fields, so typing or deleting in either one re-checks
        // whether OK may be enabled.
        DocumentListener documentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent documentEvent) {
                fieldDataChanged();
            }

            public void removeUpdate(DocumentEvent documentEvent) {
                fieldDataChanged();
            }

            // Plain text fields report text edits only through insert and remove events, so
            // attribute changes are ignored.
            public void changedUpdate(DocumentEvent documentEvent) {
            }

            private void fieldDataChanged() {
                onDataChanged();
            }
        };


        JLabel addressLabel = new JLabel(Common.getStr("ConnectionParametersDialog.Address"));
        addressTextField = new TextFieldWithContextMenu();
        addressTextField.getDocument().addDocumentListener(documentListener);
        hostValidator.bindTo(addressTextField);

        JLabel serverNameLabel = new JLabel(Common.getStr("ConnectionParametersDialog.Name"));
        serverNameTextField = new TextFieldWithContextMenu();
        serverNameTextField.getDocument().addDocumentListener(documentListener);

        JPanel portsPanel = new JPanel(new GridBagLayout());
        portsPanel.setBorder(new TitledBorder(Common.getStr("ConnectionParametersDialog.ServerPorts")));

        JLabel gatePortLabel = new JLabel(Common.getStr("ConnectionParametersDialog.GatePort"));
        // Each port field gets its own formatter instance and reports the item's currently stored
        // port as its old value.
        gatePortTextField = new FormattedField(getNetworkPortFormatter(), "") {
            @Override
            public String getOldValue() {
                return String.valueOf(dataItem.getGatePort());
            }

        };
        // Port edits reach onDataChanged through the field's notifier rather than through a
        // document listener.
        gatePortTextField.addNotifierListener(this::onDataChanged);
        gatePortValidator.bindTo(gatePortTextField);

        JLabel dbProxyPortLabel = new JLabel(Common.getStr("ConnectionParametersDialog.DBProxyPort"));
        dbProxyPortTextField = new FormattedField(getNetworkPortFormatter(), "") {
            @Override
            public String getOldValue() {
                return String.valueOf(dataItem.getDBProxyPort());
            }

        };
        dbProxyPortTextField.addNotifierListener(this::onDataChanged);
        dbProxyPortValidator.bindTo(dbProxyPortTextField);

        JLabel fgPortLabel = new JLabel(Common.getStr("ConnectionParametersDialog.FgPort"));
        fgPortTextField = new FormattedField(getNetworkPortFormatter(), "") {
            @Override
            public String getOldValue() {
                return String.valueOf(dataItem.getFgPort());
            }

        };
        fgPortTextField.addNotifierListener(this::onDataChanged);
        fgPortValidator.bindTo(fgPortTextField);

        int y = 0;
        portsPanel.add(gatePortLabel,
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 10), 0, 0));
        // The row index is bumped only after the field, so each label and its field share one grid
        // row.
        portsPanel.add(gatePortTextField,
                new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

        portsPanel.add(dbProxyPortLabel,
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 10), 0, 0));
        portsPanel.add(dbProxyPortTextField,
                new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

        portsPanel.add(fgPortLabel,
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));
        portsPanel.add(fgPortTextField,
                new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

        useTlsCheckBox = new JCheckBox(Common.getStr("ConnectionParametersDialog.UseTLS"));
        // Toggling TLS first adjusts the ports and then re-validates, so the OK state reflects the
        // adjusted values.
        useTlsCheckBox.addActionListener(e -> {
            changeDefaultPorts();
            onDataChanged();
        });

        Dimension buttonSize = new Dimension(150, 30);

        JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        okButton.addActionListener(e -> onOkClick());
        okButton.setPreferredSize(buttonSize);
        // OK starts disabled and is turned on only by a later change that leaves all checked
        // fields valid.
        okButton.setEnabled(false);

        cancelButton.addActionListener(e -> onCancelClick());
        cancelButton.setPreferredSize(buttonSize);


        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);


        y = 0;
        // The label column is weighted 3.0 against 1.0 for the fields, so most extra width goes to
        // the label column while the labels stay left-aligned.
        this.add(addressLabel,
                new GridBagConstraints(0, y, 1, 1, 3.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
        this.add(addressTextField,
                new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));

        this.add(serverNameLabel,
                new GridBagConstraints(0, y, 1, 1, 3.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
        this.add(serverNameTextField,
                new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 10), 0, 0));

        this.add(portsPanel,
                new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        this.add(useTlsCheckBox,
                new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));

        // This empty panel is the only component with vertical weight, so it absorbs spare height
        // and keeps the buttons at the bottom.
        this.add(new JPanel(),
                new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(buttonsPanel,
                new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));

        // The minimum is set before pack, so packing cannot shrink the dialog below 450 by 250.
        setMinimumSize(new Dimension(450, 250));
        pack();
        center();

        // Calling setSelected on the check box fires no action event, so loading the TLS flag does
        // not run changeDefaultPorts.
        updateFields();
        isDialogInitialized = true;
    }


    /**
     * Show connection parameters dialog.
     *
     * @return true, if dialog "OK" button clicked
     */
    public boolean showDialog() {
        // The result is read as soon as setVisible returns, and it is true only if OK was clicked
        // before that.
        setVisible(true);
        return result;
    }


    /**
     * Update all fields on dialog with current data.
     */
    private void updateFields() {
        addressTextField.setText(dataItem.getHost());
        serverNameTextField.setText(dataItem.getName());

        gatePortTextField.setText(String.valueOf(dataItem.getGatePort()));
        dbProxyPortTextField.setText(String.valueOf(dataItem.getDBProxyPort()));
        fgPortTextField.setText(String.valueOf(dataItem.getFgPort()));

        useTlsCheckBox.setSelected(dataItem.isUseTls());
    }

    /**
     * Changes value of setting ports when changing useTls checkbox.
     */
    private void changeDefaultPorts() {

        // Each port field must hold a whole number here, because parseInt throws on empty or
        // non-numeric text.
        int currentGatePort = Integer.parseInt(gatePortTextField.getText());
        int currentDBProxyPort = Integer.parseInt(dbProxyPortTextField.getText());
        int currentFgPort = Integer.parseInt(fgPortTextField.getText());

        int gatePortToSet;
        int dbProxyPortToSet;
        int fgPortToSet;

        // Only the exact paired values are swapped: 3308, 3310 and 3314 become 3309, 3311 and 3315
        // when TLS is turned on, and go back when it is turned off. With gate 3308 and DB proxy
        // 4000, ticking TLS gives gate 3309 and leaves 4000 as it is.
        if (useTlsCheckBox.isSelected()) {
            gatePortToSet = currentGatePort == 3308 ? 3309 : currentGatePort;
            dbProxyPortToSet = currentDBProxyPort == 3310 ? 3311 : currentDBProxyPort;
            fgPortToSet = currentFgPort == 3314 ? 3315 : currentFgPort;
        } else {
            gatePortToSet = currentGatePort == 3309 ? 3308 : currentGatePort;
            dbProxyPortToSet = currentDBProxyPort == 3311 ? 3310 : currentDBProxyPort;
            fgPortToSet = currentFgPort == 3315 ? 3314 : currentFgPort;
        }

        // Only fields whose value actually changes are rewritten, so ports the user has set are
        // left untouched.
        if (currentGatePort != gatePortToSet) {
            gatePortTextField.setText(String.valueOf(gatePortToSet));
        }

        if (currentDBProxyPort != dbProxyPortToSet) {
            dbProxyPortTextField.setText(String.valueOf(dbProxyPortToSet));
        }

        if (currentFgPort != fgPortToSet) {
            fgPortTextField.setText(String.valueOf(fgPortToSet));
        }
    }

    /**
     * Click button "Cancel" of the dialog.
     */
    private void onCancelClick() {
        dispose();
    }

    private void onDataChanged() {
        // The && chain stops at the first failing validator, so the later ones are not run for
        // that change. Editing the unvalidated name field still re-runs these checks.
        boolean isEnabled = isDialogInitialized
                && hostValidator.validate()
                && gatePortValidator.validate()
                && dbProxyPortValidator.validate()
                && fgPortValidator.validate();

        okButton.setEnabled(isEnabled);

    }

    /**
     * Click button "OK" of the dialog.
     */
    private void onOkClick() {

        // All six values are written unconditionally, including those the user did not edit.
        dataItem.setHost(addressTextField.getText());
        dataItem.setName(serverNameTextField.getText());

        // parseInt here relies on OK being enabled only while all the port validators pass.
        dataItem.setGatePort(Integer.parseInt(gatePortTextField.getText()));
        dataItem.setDBProxyPort(Integer.parseInt(dbProxyPortTextField.getText()));
        dataItem.setFgPort(Integer.parseInt(fgPortTextField.getText()));

        dataItem.setUseTls(useTlsCheckBox.isSelected());

        result = true;
        dispose();
    }

    private NumberFormatter getNetworkPortFormatter() {
        // The "#0" pattern has no grouping, so 8080 shows as 8080 rather than 8,080. With Integer
        // as the value class and a range of 1 to 65535, values such as 0 or 70000 fall outside the
        // formatter's limits.
        NumberFormatter formatter = new NumberFormatter(new DecimalFormat("#0"));
        formatter.setValueClass(Integer.class);
        formatter.setMinimum(1);
        formatter.setMaximum(65535);
        return formatter;
    }

}
