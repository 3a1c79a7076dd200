package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String>
{
    private KeyRacksPanel keyRacksPanel;

    private static final Font titleFont = Common.getDefaultFont().deriveFont(13.f);

    private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");

    private class KeyRacksPanel extends JPanel
    {
    private class KeyRackSettingsPanel extends JPanel
    {
        KeyRackMainSettingsPanel keyRackMainSettingsPanel = new KeyRackMainSettingsPanel();
        KeyRackKeysPanel keyRackKeysPanel = new KeyRackKeysPanel();

        private JTabbedPane settingsTabbedPane;

        public KeyRackSettingsPanel()
        {
            setLayout(new BorderLayout());

            settingsTabbedPane = new JTabbedPane(JTabbedPane.TOP);
            settingsTabbedPane.setFont(titleFont);
            settingsTabbedPane.setModel(new DefaultSingleSelectionModel()
            {
                @Override
                public void setSelectedIndex(int index)
                {
                    // The tab selection is vetoed here, before the switch happens: leaving tab 0
                    // or 1 first tries to apply that tab's unsaved changes, and if that fails the
                    // current tab stays selected and the requested index is dropped.
                    int currentTabIndex = settingsTabbedPane.getSelectedIndex();

                    // Tab 0 is the main settings tab, whose pending edits are held by the key
                    // racks table panel, so its apply call decides whether the user may leave the
                    // tab.
                    if(currentTabIndex == 0 && !keyRacksTablePanel.applyUnsavedChanges())
                        return;

                    // Tab 1 is the keys tab; its own panel applies its pending key edits before
                    // another tab can be shown.
                    if(currentTabIndex == 1 && !keyRackSettingsPanel.keyRackKeysPanel.applyUnsavedChanges())
                        return;

                    super.setSelectedIndex(index);
                }
            });
            settingsTabbedPane.addTab(Common.getStr("KeyGuard.KeyRackSettingsPanel.MainSettingsTab.Name"), keyRackMainSettingsPanel);
            settingsTabbedPane.addTab(Common.getStr("KeyGuard.KeyRackSettingsPanel.KeysTab.Name"), keyRackKeysPanel);
            settingsTabbedPane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {

                    // The reload is deferred until the current selection change and its repaint
                    // have finished, so the reloaded data is shown for the newly selected tab.
                    SwingUtilities.invokeLater(()-> {
                        keyRacksPanel.reloadAll();
                    });

                }
            });
            add(settingsTabbedPane, BorderLayout.CENTER);

            // Without the edit flag both settings tabs stay visible but every control inside them
            // is disabled; the flag is read once when the panel is created.
            if(!canEdit)
            {
                Common.enableComponents(keyRackMainSettingsPanel, false);
                Common.enableComponents(keyRackKeysPanel, false);
            }
        }

        public int getSelectedTabIndex()
        {
            return settingsTabbedPane.getSelectedIndex();
        }
    }

    private class KeyRacksTableButtonsPanel extends JPanel
    {
        private ToolButton bAddKeyRack;
        private ToolButton bRemoveKeyRack;

        public KeyRacksTableButtonsPanel()
        {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            add(Box.createHorizontalStrut(5));

            bAddKeyRack = new ToolButton("add-item");
            bAddKeyRack.setFocusPainted(false);
            bAddKeyRack.setMinimumSize(new Dimension(50, 30));
            bAddKeyRack.setPreferredSize(new Dimension(50, 30));
            bAddKeyRack.setMaximumSize(new Dimension(50, 30));
            bAddKeyRack.addActionListener((e) -> {
                onAddNewKeyRackButttonClicked();
            });
            bAddKeyRack.setEnabled(canEdit);
            add(bAddKeyRack);

            add(Box.createHorizontalStrut(3));

            bRemoveKeyRack = new ToolButton("del-item");
            bRemoveKeyRack.setFocusPainted(false);
            bRemoveKeyRack.setMinimumSize(new Dimension(50, 30));
            bRemoveKeyRack.setPreferredSize(new Dimension(50, 30));
            bRemoveKeyRack.setMaximumSize(new Dimension(50, 30));
            bRemoveKeyRack.setEnabled(canEdit);
            bRemoveKeyRack.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int krId = keyRacksPanel.keyRacksTablePanel.getSelectedKeyRackId();
                    // An id of 0 or less means no key rack is selected, so nothing is asked or
                    // deleted.
                    if (krId > 0)
                    {
                        if (!Common.askConfirm(MainWindow.get(), Common.getStr("KeyGuard.KeyRacksTableButtonsPanel.bRemoveKeyRack.Confirmation"))) return;
                        SqlConnection connection = SqlPool.alloc();
                        try {
                            // The device row and every per-rack table are cleared on the same
                            // connection with no transaction, so a failure partway leaves the
                            // tables that were already cleared empty while the rest keep their
                            // rows for this id.
                            connection.update("DELETE FROM KR_DEVICES WHERE ID="+krId);
                            connection.update("DELETE FROM KR_KEYS WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_TZ WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_KEY_AUTH WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_TEXTS WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_KEY_ACCOUNTS WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_HOLIDAYS WHERE KEYRACK_ID=" + krId);


                            // The server is told about the removal only after all deletes succeed;
                            // on an exception the catch logs it and neither the server nor the
                            // view is updated.
                            notifyServerKrRemoved(krId);
                            reloadAll();
                            // After removal nothing is selected, so the settings buttons are
                            // disabled.
                            keyRackSettingsButtonsPanel.enableButtons(false);
                        } catch (SQLException ex) {
                            Common.logException(ex);
                        } finally {
                            SqlPool.release(connection);
                            connection = null;
                        }

                    }
                }
            });
            add(bRemoveKeyRack);

            add(Box.createHorizontalStrut(5));

            add(Box.createHorizontalGlue());
        }

        private void onAddNewKeyRackButttonClicked()
        {
            // Without a server connection no rack can be added; the view is reloaded and the user
            // is told the server is unavailable.
            if(!Server.get().isConnected())
            {
                reloadAll();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
            }
            else
            {
                // Pending edits on the current rack must be applied first; if that fails the add
                // dialog is not opened.
                if(keyRacksPanel.applyUnsavedChanges())
                {
                    AddKgKeyRackDialog akrd = new AddKgKeyRackDialog();
                    akrd.setVisible(true);
                }
            }
        }

    private class AddKgKeyRackDialog extends TCDialog
    {
        private JLabel lName =  new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lName.Text"));
        /**
         * The name field is a RestrictedField built with 19, which limits what can be typed as the
         * rack name.
         */
        private JTextField tfName = new RestrictedField(19);

        private JLabel lIp =  new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lIp.Text"));
        private IpV4TextField tfIp = new IpV4TextField();

        private JLabel lVendor =  new JLabel(Common.getStr("KeyRacks.AddKeyRackDialog.lVendor"));
        private FilterableComboBox cbVendor = new FilterableComboBox();

        private EmptyValidator nameValidator;
        private DocumentListener documentListener;

        private JButton okButton;
        private JButton cancelButton;

        public AddKgKeyRackDialog()
        {
            super(MainWindow.get(), Common.getStr("KeyGuard.AddKeyRackDialog.Title"));

            // Only one vendor is offered, and it is preselected so the combo box always has a
            // selected item when OK is pressed.
            cbVendor.addItem(Common.getStr("StorageDevices.Vendor.KEYGUARD"));
            cbVendor.setSelectedIndex(0);
            okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
            okButton.setPreferredSize(new Dimension(140, 30));

            ActionListener okButtonListener = (e) -> {
                onOkButtonClicked();
            };
            okButton.addActionListener(okButtonListener);
            // Enter anywhere in the dialog triggers OK; since OK starts disabled and is enabled
            // only by the validator, Enter fires the same handler regardless of the button's
            // enabled state.
            okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);

            okButton.setEnabled(false);

            cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
            cancelButton.setPreferredSize(new Dimension(140, 30));
            cancelButton.addActionListener((e)->{
                onCancelButtonClicked();
            });

            nameValidator = new EmptyValidator(23);
            nameValidator.bindTo(tfName);

            // OK is re-validated on every change to either field, but only the name is checked;
            // the IP listener just re-runs the same name check.
            documentListener = new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    okButton.setEnabled(nameValidator.validate());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    okButton.setEnabled(nameValidator.validate());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    okButton.setEnabled(nameValidator.validate());
                }
            };
            tfName.getDocument().addDocumentListener(documentListener);
            tfIp.getDocument().addDocumentListener(documentListener);


            setLayout(new GridBagLayout());


            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets.bottom = 5;
            gbc.insets.right = 5;
            gbc.insets.left = 2;
            gbc.insets.top = 5;
            this.add(lName, gbc);

            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets.right = 2;
            gbc.insets.left = 0;
            this.add(tfName, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets.right = 5;
            gbc.insets.left = 2;
            gbc.insets.top = 0;
            this.add(lIp, gbc);

            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets.right = 2;
            gbc.insets.left = 0;
            this.add(tfIp, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets.right = 5;
            gbc.insets.left = 2;
            gbc.insets.top = 0;
            // The bottom inset of 20 on the vendor row leaves a gap above the button row.
            gbc.insets.bottom = 20;
            this.add(lVendor, gbc);

            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets.right = 2;
            gbc.insets.left = 0;
            gbc.insets.bottom = 20;
            this.add(cbVendor, gbc);

            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.bottom = 1;
            gbc.insets.right = 1;
            gbc.insets.left = 1;
            gbc.insets.top = 1;
            this.add(okButton, gbc);

            gbc.gridx = 1;
            gbc.gridy = 3;
            this.add(cancelButton, gbc);

            pack();
            center();
        }

        private void onOkButtonClicked()
        {
            SqlConnection sqlConnection = SqlPool.alloc();
            try
            {
                String name = tfName.getText().trim();
                String ip = tfIp.getText().trim();

                // The uniqueness check receives 0 as the id because the rack does not exist yet,
                // so no existing rack is excluded from the comparison.
                if ( !checkKrUnique(0, name, ip))
                {
                    return;
                }

                // single quotes are doubled so they stay inside the SQL literals
                String query = String.format("INSERT INTO KR_DEVICES (NAME, KG_IP, VENDOR, KG_READER_TYPE) VALUES ('%s','%s','%s','26_BITS')",
                                                name.replace("'", "''"), ip.replace("'", "''"), cbVendor.getSelectedItem().toString().toUpperCase());
                sqlConnection.update(query);
                // The new rack's id is read back right after the insert on the same connection and
                // then used as KEYRACK_ID for all copied rows.
                int lastId = sqlConnection.queryLastAutoId("KR_DEVICES");

                // copy the default time zones, their intervals and the holidays to the new key rack
                ResultSet resultSet = sqlConnection.query("SELECT ID FROM KR_KG_TZ WHERE TYPE='TIMEZONE' AND KEYRACK_ID=0");
                List<Integer> tzIds = new ArrayList<>();
                while (resultSet.next()){
                    tzIds.add(resultSet.getInt("ID"));
                }

                for(int id : tzIds)
                {
                    // Each copied time zone gets ADDR 0 and PARENT_ID set to the id of the default
                    // it came from.
                    sqlConnection.update(String.format("INSERT INTO KR_KG_TZ (KEYRACK_ID, ADDR, TYPE, INTERVAL_TYPE, INTERVAL_START_HOUR, INTERVAL_START_MIN, INTERVAL_END_HOUR, INTERVAL_END_MIN, PARENT_ID, NAME) SELECT %d, 0, TYPE, INTERVAL_TYPE, INTERVAL_START_HOUR, INTERVAL_START_MIN, INTERVAL_END_HOUR, INTERVAL_END_MIN, ID, NAME FROM KR_KG_TZ WHERE ID=%d", lastId, id));
                    int lastTzId = sqlConnection.queryLastAutoId("KR_KG_TZ");
                    // The default time zone's intervals are copied under the new time zone, so
                    // PARENT_ID points to lastTzId rather than to the default. This must follow
                    // the time-zone insert so that queryLastAutoId returns the new time zone's id.
                    sqlConnection.update(String.format("INSERT INTO KR_KG_TZ (KEYRACK_ID, ADDR, TYPE, INTERVAL_TYPE, INTERVAL_START_HOUR, INTERVAL_START_MIN, INTERVAL_END_HOUR, INTERVAL_END_MIN, PARENT_ID, NAME) SELECT %d, 0, TYPE, INTERVAL_TYPE, INTERVAL_START_HOUR, INTERVAL_START_MIN, INTERVAL_END_HOUR, INTERVAL_END_MIN, %d, NAME FROM KR_KG_TZ WHERE TYPE='INTERVAL' AND PARENT_ID=%d", lastId, lastTzId, id));
                }


                // Copied holidays keep PARENT_ID set to the default holiday's id, like the copied
                // time zones.
                sqlConnection.update(String.format("INSERT INTO KR_KG_HOLIDAYS (KEYRACK_ID, ADDR, MONTH, DAY, NAME, PARENT_ID) SELECT %d, 0, MONTH, DAY, NAME, ID FROM KR_KG_HOLIDAYS WHERE KEYRACK_ID=0;", lastId));


                notifyServerDbUpdated();

                keyRacksPanel.reloadAll();
                // After the reload the new rack is selected, and its main settings and keys are
                // loaded before the dialog closes.
                keyRacksPanel.keyRacksTablePanel.selectKeyRackWithId(lastId);
                keyRacksPanel.keyRacksTablePanel.lastSelectedKeyRack = keyRacksPanel.keyRacksTablePanel.getSelectedKeyRack();
                keyRackSettingsPanel.keyRackMainSettingsPanel.updateData(keyRacksPanel.keyRacksTablePanel.getSelectedKeyRack());
                keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.updateDataFromDB();
                dispose();
            }
            catch (SQLException e)
            {
                Common.logException(e);
            }
            finally
            {
                SqlPool.release(sqlConnection);
                sqlConnection = null;
            }
        }

        private void onCancelButtonClicked()
        {
            // Cancel also reloads, which discards edits applied or pending before the dialog was
            // opened.
            keyRacksPanel.reloadAll();
            dispose();
        }
    }
    }

        KeyRacksTablePanel keyRacksTablePanel;
        KeyRackSettingsPanel keyRackSettingsPanel;
        KeyRackSettingsButtonsPanel keyRackSettingsButtonsPanel;
    }
}
