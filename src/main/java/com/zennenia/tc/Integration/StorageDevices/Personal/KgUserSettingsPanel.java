/*
 * Edits one employee's PIN account on a single key rack: a user number, a PIN and a key
 * authorization rule chosen from that rack's rules. dbToPanel fills the combo box and fields from
 * KR_KG_KEY_AUTH and KR_KG_KEY_ACCOUNTS and records what it loaded. panelToDb compares against
 * those recorded values to decide what to audit, so it needs dbToPanel to have run first. Every
 * keystroke or combo change tells the owning editor through notifyParentListener. An unset value
 * is shown as the placeholder text and stored as "0".
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.DigitValidator;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthOverviewData;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.audit.entity.SystemAuditValue;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

class KgUserSettingsPanel extends StorageDevicesUserSettingsPanel {

    private final JTextField tfUserId;
    private final FilterableComboBox cbKeyAuths;
    private final JTextField tfPin;
    /**
     * The owning editor, which is told of every edit and supplies the audit point for log entries.
     */
    private final EmpStorageDevicesEditor context;

    private final DigitValidator userIdValidator;
    private final DigitValidator pinValidator;

    /**
     * Baseline from the last load or save, with the placeholder turned into "0" for user id and
     * PIN; panelToDb diffs against it and then moves it forward after auditing.
     */
    private String initialKeyAuth;
    private String initialUserId;
    private String initialPin;

    public KgUserSettingsPanel(EmpStorageDevicesEditor context) {
        this.context = context;

        JLabel lAcntId = new JLabel(Common.getStr("KeyRacks.Personal.KgUserSettingsPanel.lAcntId.Text"));
        tfUserId = new TextFieldWithContextMenu(Common.getStr("common.noInBrackets"));

        JLabel lKeyAuthRule = new JLabel(Common.getStr("KeyRacks.Personal.KgUserSettingsPanel.lKeyAuthRule.Text"));
        cbKeyAuths = new FilterableComboBox();
        // Items are KeyAuthOverviewData objects, so the renderer swaps each for its name before
        // the default rendering; null, meaning no selection, is passed through unchanged.
        cbKeyAuths.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value != null) {
                    KeyAuthOverviewData data = (KeyAuthOverviewData) value;
                    value = data.getName();
                }
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                return this;
            }
        });
        cbKeyAuths.addActionListener(e -> context.notifyParentListener());

        JLabel lPin = new JLabel(Common.getStr("KeyRacks.Personal.KgUserSettingsPanel.lPin.Text"));
        tfPin = new TextFieldWithContextMenu(Common.getStr("common.noInBrackets"));

        KeyAdapter keyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Action keys such as arrows and function keys don't change the text, so only
                // other keys mark the panel as edited.
                if (!e.isActionKey()) {
                    context.notifyParentListener();
                }
            }
        };
        tfPin.addKeyListener(keyAdapter);
        tfUserId.addKeyListener(keyAdapter);

        userIdValidator = new DigitValidator(1, 999999, false) {
            @Override
            public boolean validate(String text) {
                return super.validate(text);
            }
        };
        // Unlike the user id validator, this one is built with the third argument true and also
        // accepts the placeholder, so an unset PIN counts as valid.
        pinValidator = new DigitValidator(1, 999999, true) {
            @Override
            public boolean validate(String text) {
                return super.validate(text) || text.equals(Common.getStr("common.noInBrackets"));
            }
        };

        userIdValidator.bindTo(tfUserId);
        pinValidator.bindTo(tfPin);

        ((PlainDocument) tfPin.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // Typed or pasted text is kept only if it is all digits and the field stays at six
                // characters or fewer: with "12345" in the field, inserting "6" gives 6 and
                // passes, while inserting "67" gives 7 and is dropped whole.
                if (string.matches("\\d+") && tfPin.getText().length() + string.length() < 7) {
                    super.insertString(fb, offset, string, attr);
                }
            }

            @Override
            public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String string, AttributeSet attr) throws BadLocationException {
                // setText goes through replace, so the placeholder must pass here for dbToPanel's
                // resets; any other text must be digits, with the replaced length subtracted:
                // selecting 2 of 6 digits and typing "9" gives 6 - 2 + 1 = 5, which passes.
                if (Common.getStr("common.noInBrackets").equals(string)
                        || string.matches("\\d+") && tfPin.getText().length() - length + string.length() < 7) {
                    super.replace(fb, offset, length, string, attr);
                }
            }

            @Override
            public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
                // Deletions are not filtered, so the field can be cleared to empty, which
                // panelToDb treats as "0".
                super.remove(fb, offset, length);
            }
        });

        ((PlainDocument) tfUserId.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // Same digit and six-character limits as the PIN field.
                if (string.matches("\\d+") && tfUserId.getText().length() + string.length() < 7) {
                    super.insertString(fb, offset, string, attr);
                }
            }

            @Override
            public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String string, AttributeSet attr) throws BadLocationException {
                if (Common.getStr("common.noInBrackets").equals(string)
                        || string.matches("\\d+") && tfUserId.getText().length() - length + string.length() < 7) {
                    super.replace(fb, offset, length, string, attr);
                }
            }

            @Override
            public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
                super.remove(fb, offset, length);
            }
        });

        // Two-column grid with right-aligned labels in column 0 and fields in column 1; only
        // column 1 has weightx 1, so it takes all extra width.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        // The constraints object is reused, so each later cell resets what it needs: the top inset
        // of 5 applies only to the first row, and the bottom inset of 5 applies to all rows.
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.insets.right = 3;
        gbc.insets.left = 5;
        mainPanel.add(lAcntId, gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0f;
        gbc.insets.right = 5;
        gbc.insets.left = 0;
        mainPanel.add(tfUserId, gbc);


        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 0.0f;
        gbc.insets.top = 0;
        gbc.insets.right = 3;
        gbc.insets.left = 5;
        mainPanel.add(lKeyAuthRule, gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0f;
        gbc.insets.right = 5;
        gbc.insets.left = 0;
        mainPanel.add(cbKeyAuths, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0.0f;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets.top = 0;
        gbc.insets.bottom = 5;
        gbc.insets.right = 3;
        gbc.insets.left = 5;
        mainPanel.add(lPin, gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0f;
        gbc.insets.right = 5;
        gbc.insets.left = 0;
        mainPanel.add(tfPin, gbc);

        setLayout(new BorderLayout());
        // NORTH keeps the rows at their preferred height at the top instead of stretching them.
        add(mainPanel, BorderLayout.NORTH);
    }

    @Override
    public void dbToPanel(int krId, int empId) {
        // Non-positive ids return before anything is loaded, so the fields and the baseline keep
        // what they had.
        if (krId < 1 || empId < 1) return;

        // The list is rebuilt on every load, and the id 0 item comes first to stand for no rule,
        // since panelToDb stores the selected item's id.
        cbKeyAuths.removeAllItems();
        KeyAuthOverviewData emptyItem = new KeyAuthOverviewData();
        emptyItem.setId(0);
        emptyItem.setName(Common.getStr("common.noInBrackets"));
        cbKeyAuths.addItem(emptyItem);

        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            // Only named rules of type KEY_AUTH_RULE that belong to this rack are offered.
            ResultSet resultSet = sqlConnection.query("SELECT ID, NAME FROM KR_KG_KEY_AUTH " +
                    "WHERE NAME IS NOT NULL AND TYPE='KEY_AUTH_RULE' AND KEYRACK_ID=" + krId);
            while (resultSet.next()) {
                KeyAuthOverviewData kaod = new KeyAuthOverviewData(resultSet);
                cbKeyAuths.addItem(kaod);
            }

            // Reset to the placeholder first, so an employee with no PIN row shows empty fields
            // rather than the previous employee's values.
            tfUserId.setText(Common.getStr("common.noInBrackets"));
            tfPin.setText(Common.getStr("common.noInBrackets"));
            resultSet = sqlConnection.query("SELECT TYPE, KEY_AUTH_ID, PASSWORD, USER_ID FROM KR_KG_KEY_ACCOUNTS " +
                    "WHERE PERSONAL_ID=" + empId + " AND KEYRACK_ID=" + krId);
            while (resultSet.next()) {
                // Only the PIN row fills user id and PIN; rows of other types still drive the rule
                // selection below.
                if (resultSet.getString("TYPE").equals("PIN")) {
                    int userId = resultSet.getInt("USER_ID");
                    if (userId > 0) {
                        tfUserId.setText(String.valueOf(userId));
                    } else {
                        tfUserId.setText(Common.getStr("common.noInBrackets"));
                    }
                    String pin = resultSet.getString("PASSWORD");
                    // An empty or "0" password means no PIN. The stored digits are shown as they
                    // are, leading zeros included; a non-numeric value falls back to the
                    // placeholder.
                    if (!pin.isEmpty() && !pin.equals("0")) {
                        tfPin.setText(pin.matches("\\d+") ? pin : Common.getStr("common.noInBrackets"));
                    }
                }
                // Selects the item whose id matches. Every account row does this, so the last
                // matching row read wins, and an id with no item leaves the selection as it was.
                int keyAuthId = resultSet.getInt("KEY_AUTH_ID");
                int num = cbKeyAuths.getItemCount();
                for (int i = 0; i < num; i++) {
                    KeyAuthOverviewData kaod = (KeyAuthOverviewData) cbKeyAuths.getItemAt(i);
                    if (kaod.getId() == keyAuthId) {
                        cbKeyAuths.setSelectedIndex(i);
                        break;
                    }
                }

                // A repaint is queued after each account row.
                SwingUtilities.invokeLater(this::updateUI);
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(sqlConnection);
        }

        // Same encoding panelToDb uses, so an untouched field compares equal on save: a PIN field
        // left at the placeholder gives "0" here and "0" there, and no PIN change is audited.
        initialPin = tfPin.getText().trim().equals(Common.getStr("common.noInBrackets"))
                ? "0" : tfPin.getText().trim();
        initialUserId = tfUserId.getText().trim().equals(Common.getStr("common.noInBrackets"))
                ? "0" : tfUserId.getText().trim();
        KeyAuthOverviewData kaod = (KeyAuthOverviewData) cbKeyAuths.getSelectedItem();
        initialKeyAuth = kaod == null ? Common.getStr("common.noInBrackets") : kaod.getName();

    }

    @Override
    public void panelToDb(int krId, int empId) {
        SqlConnection sqlConnection = SqlPool.alloc();

        KeyAuthOverviewData kaod = (KeyAuthOverviewData) cbKeyAuths.getSelectedItem();

        // No selection maps to 0, the same id as the placeholder item.
        int keyAuthId = kaod == null ? 0 : kaod.getId();
        PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
        String deviceType = StorageDeviceOverviewData.DeviceType.KEYRACK.toString();
        String deviceVendor = StorageDeviceOverviewData.Vendor.KEYGUARD.toString();
        // Used in messages and audit entries; it stays "?" if the rack row is not found.
        String deviceName = "?";

        try {
            ResultSet resultSet = sqlConnection.query("SELECT NAME FROM KR_DEVICES WHERE ID=" + krId);
            if (resultSet.next()) {
                deviceName = resultSet.getString("NAME");
            }

            // "0" when the field fails validation, is empty or shows the placeholder; otherwise
            // the trimmed digits.
            String userId = !(userIdValidator.validate())
                    || tfUserId.getText().isEmpty()
                    || tfUserId.getText().trim().equals(Common.getStr("common.noInBrackets")) ? "0" : tfUserId.getText().trim();
            if (!userId.equals("0")) {
                // A user id may belong to only one employee's PIN row per rack; this check runs
                // before any write, so on a clash the error is shown and nothing is saved.
                resultSet = sqlConnection.query("SELECT ID FROM KR_KG_KEY_ACCOUNTS " +
                        "WHERE TYPE='PIN' AND KEYRACK_ID=" + krId + " AND PERSONAL_ID != " + empId + " AND USER_ID=" + userId);
                if (resultSet.next()) {
                    Common.error(MainWindow.get(), String.format(Common.getStr("EmpKeyracksEditor.IdIsNotUnique.Message"), deviceName, userId));
                    return;
                }
            }

            String pin = !(pinValidator.validate())
                    || tfPin.getText().isEmpty()
                    || tfPin.getText().trim().equals(Common.getStr("common.noInBrackets")) ? "0" : tfPin.getText().trim();

            // A PIN row is created only when there is something to store; with both values "0" and
            // no existing row, the update below matches nothing.
            boolean dataProvided = !userId.equals("0") || !pin.equals("0");
            if (dataProvided) {
                try (SyncTransaction transaction = new SyncTransaction()) {
                    resultSet = transaction.compute(connection -> connection.query("SELECT ID FROM KR_KG_KEY_ACCOUNTS WHERE TYPE='PIN' AND KEYRACK_ID=" + krId + " AND PERSONAL_ID=" + empId));
                    // No PIN row yet for this employee and rack, so one is inserted and its
                    // creation audited as EMP_STORAGE_ADD in the same transaction.
                    if (!resultSet.next()) {
                        // Checks for a CARD row of the same employee and rack; if one exists, the
                        // new PIN row copies its name and phone text ids.
                        resultSet = transaction.compute(connection -> connection.query("SELECT " + empId + "," + krId + ",NAME_TEXT_ID,PHONE_TEXT_ID,'PIN' FROM KR_KG_KEY_ACCOUNTS " +
                                "WHERE TYPE='CARD' AND KEYRACK_ID=" + krId + " AND PERSONAL_ID=" + empId + " LIMIT 1"));
                        String query;
                        if (resultSet.next()) {
                            query = "INSERT INTO KR_KG_KEY_ACCOUNTS (PERSONAL_ID, KEYRACK_ID, NAME_TEXT_ID, PHONE_TEXT_ID, TYPE) " +
                                    "SELECT " + empId + "," + krId + ",NAME_TEXT_ID,PHONE_TEXT_ID,'PIN' FROM KR_KG_KEY_ACCOUNTS " +
                                    "WHERE TYPE='CARD' AND KEYRACK_ID=" + krId + " AND PERSONAL_ID=" + empId + " LIMIT 1";
                        } else {
                            // Otherwise looks up a text equal to the employee name cut to 31
                            // characters, with single quotes doubled for the SQL literal.
                            resultSet = sqlConnection.query("SELECT ID FROM KR_KG_TEXTS WHERE TEXT = '" +
                                    (emp.name.length() > 31 ? emp.name.substring(0, 31) : emp.name).replace("'", "''") + "' LIMIT 1");
                            int nameTextIdInt = resultSet.next() ? resultSet.getInt("ID") : 0;
                            // добавить новый ключ
                            query = "INSERT INTO KR_KG_KEY_ACCOUNTS (PERSONAL_ID, KEYRACK_ID, NAME_TEXT_ID, PHONE_TEXT_ID, TYPE) " +
                                    "VALUES (" + empId + "," + krId + "," + nameTextIdInt++ + "," + nameTextIdInt + ",'PIN')";
                        }
                        transaction.update(query);
                        AuditObject firstObject = AuditObject.of(emp);
                        AuditObject secondObject = AuditObject.getStorage(deviceName, deviceType, deviceVendor);
                        AuditDescription description = AuditDescription.of(AuditAction.EMP_STORAGE_ADD,
                                deviceType,
                                deviceVendor,
                                deviceName,
                                emp.name
                        );
                        AuditLog auditLog = AuditLog.builder(context.getAuditPoint(), description)
                                .firstObject(firstObject).secondObject(secondObject)
                                .objLink(emp.id).build();
                        transaction.audit(auditLog);
                    }
                    transaction.commit();
                } catch (SQLException e) {
                    // A failure here is logged and reported, and the update below still runs.
                    Common.logException(e);
                    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                }
            }

            try (SyncTransaction transaction = new SyncTransaction()) {
                // PIN and user id go only to the PIN row, while the rule id is written to every
                // row of this employee on this rack, whatever its type.
                transaction.update("UPDATE KR_KG_KEY_ACCOUNTS SET PASSWORD='" + pin + "', USER_ID=" + userId + " WHERE KEYRACK_ID=" + krId + " AND PERSONAL_ID=" + empId + " AND TYPE='PIN'");
                transaction.update("UPDATE KR_KG_KEY_ACCOUNTS SET KEY_AUTH_ID=" + keyAuthId + " WHERE KEYRACK_ID=" + krId + " AND PERSONAL_ID=" + empId);

                String newKeyAuth = kaod == null ? Common.getStr("common.noInBrackets") : kaod.getName();
                // Audits only when something differs from the baseline and lists only the changed
                // fields; the rule is compared by name, and the PIN is recorded as SECRET, never
                // as its digits.
                if (!initialUserId.equals(userId) || !initialPin.equals(pin) || !initialKeyAuth.equals(newKeyAuth)) {
                    AuditObject firstObject = AuditObject.of(emp);
                    AuditObject secondObject = AuditObject.getStorage(deviceName, deviceType, deviceVendor);
                    AuditDescription description = AuditDescription.of(AuditAction.EMP_STORAGE_ACCESS_UPDATE,
                            deviceType,
                            deviceVendor,
                            deviceName,
                            emp.name
                    );
                    AuditValuesMap newValues = new AuditValuesMap();
                    if (!initialUserId.equals(userId)) {
                        newValues.add(AuditField.STORAGE_KEYGUARD_USER_ID, userId);
                    }
                    if (!initialPin.equals(pin)) {
                        newValues.add(AuditField.STORAGE_KEYGUARD_PIN, SystemAuditValue.SECRET);
                    }
                    if (!initialKeyAuth.equals(newKeyAuth)) {
                        newValues.add(AuditField.STORAGE_KEYGUARD_KEY_AUTH, newKeyAuth);
                    }
                    AuditLog auditLog = AuditLog.builder(context.getAuditPoint(), description)
                            .newValues(newValues)
                            .firstObject(firstObject).secondObject(secondObject)
                            .objLink(emp.id).build();
                    transaction.audit(auditLog);
                    // Moving the baseline forward means a second save without edits writes no
                    // further audit entry.
                    initialUserId = userId;
                    initialPin = pin;
                    initialKeyAuth = newKeyAuth;
                }
                transaction.commit();
            } catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        } catch (SQLException e) {
            // Errors from the rack name or uniqueness queries are only logged, with no message to
            // the user.
            Common.logException(e);
        } finally {
            SqlPool.release(sqlConnection);
        }
    }
}
