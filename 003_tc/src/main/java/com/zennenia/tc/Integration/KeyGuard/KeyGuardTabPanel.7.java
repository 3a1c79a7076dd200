package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyRacksTab.KgKeyRackOverviewData;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {

    private KeyRacksPanel keyRacksPanel;
    private HolidaysPanel holidaysPanel;
    private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");

    // ======================= HolidaysPanel
    private class HolidaysPanel extends JPanel {

        HolidaysTablePanel holidaysTablePanel;
        HolidaysSettingsPanel holidaysSettingsPanel;
        HolidaysSettingsButtonsPanel holidaysSettingsButtonsPanel;
        HolidayOverviewData lastSelectedHoliday;

        // =============== HolidaysTableButtonsPanel
        private class HolidaysTableButtonsPanel extends JPanel {

            private ToolButton bAddHoliday;
            private ToolButton bRemoveHoliday;

            public HolidaysTableButtonsPanel() {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                add(Box.createHorizontalStrut(5));
                bAddHoliday = new ToolButton("add-item");
                bAddHoliday.setFocusPainted(false);
                bAddHoliday.setMinimumSize(new Dimension(50, 30));
                bAddHoliday.setPreferredSize(new Dimension(50, 30));
                bAddHoliday.setMaximumSize(new Dimension(50, 30));
                bAddHoliday.addActionListener(e -> onAddNewHolidayButttonClicked());
                add(bAddHoliday);
                add(Box.createHorizontalStrut(3));
                bRemoveHoliday = new ToolButton("del-item");
                bRemoveHoliday.setFocusPainted(false);
                bRemoveHoliday.setMinimumSize(new Dimension(50, 30));
                bRemoveHoliday.setPreferredSize(new Dimension(50, 30));
                bRemoveHoliday.setMaximumSize(new Dimension(50, 30));
                bRemoveHoliday.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int holidayId = holidaysTablePanel.getSelectedHolidayId();
                        if (holidayId < 1) return;
                        if (!Common.askConfirm(MainWindow.get(), Common.getStr("KeyGuard.HolidaysTableButtonsPanel.bRemoveHoliday.Confirmation")))
                            return;

                        SqlConnection connection = SqlPool.alloc();
                        try {

                            connection.update("DELETE FROM KR_KG_HOLIDAYS WHERE ID=" + holidayId
                                    + " OR PARENT_ID=" + holidayId);
                            notifyServerDbUpdated();
                            holidaysPanel.reloadAll();
                            holidaysSettingsButtonsPanel.enableButtons(false);

                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            Common.logException(ex);
                        } finally {
                            SqlPool.release(connection);
                            connection = null;
                        }
                    }

                });
                add(bRemoveHoliday);
                add(Box.createHorizontalStrut(20));
                add(Box.createHorizontalGlue());
                bAddHoliday.setEnabled(false);
                bRemoveHoliday.setEnabled(false);
            }

            public void enableButtons(boolean enabled) {
                bAddHoliday.setEnabled(enabled);
                bRemoveHoliday.setEnabled(enabled);
            }

            private void onAddNewHolidayButttonClicked() {
                if (!Server.get().isConnected()) {
                    keyRacksPanel.reloadAll();
                    Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                    return;
                }

                if (holidaysPanel.holidaysTablePanel.getItemsCount() >= 33) {
                    Common.error(MainWindow.get(), Common.getStr("KeyGuard.HolidaysTab.HolidaysLimit.Message"));
                    return;
                }

                if (holidaysPanel.applyUnsavedChanges()) {
                    AddHolidayDialog atd = new AddHolidayDialog();
                    atd.setVisible(true);

                }
            }

            // =============== AddHolidayDialog
            private class AddHolidayDialog extends TCDialog {

                private JLabel lName = new JLabel(Common.getStr("KeyGuard.TimeZonesSettingsPanel.lName.Text"));
                private JTextField tfName = new TextFieldWithContextMenu();
                private EmptyValidator nameValidator;
                private DocumentListener documentListener;
                private JButton okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
                private JButton cancelButton;

                public AddHolidayDialog() {
                    super(MainWindow.get(), Common.getStr("KeyGuard.AddHolidayDialog.Title"));
                    okButton.setPreferredSize(new Dimension(140, 30));
                    ActionListener okButtonListener = e -> onOkButtonClicked();
                    okButton.addActionListener(okButtonListener);
                    okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
                    okButton.setEnabled(false);
                    cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
                    cancelButton.setPreferredSize(new Dimension(140, 30));
                    cancelButton.addActionListener(e -> onCancelButtonClicked());

                    nameValidator = new EmptyValidator(23);
                    nameValidator.bindTo(tfName);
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

                    setLayout(new GridBagLayout());
                    GridBagConstraints gbc = new GridBagConstraints();
                    gbc.gridx = 0;
                    gbc.gridy = 0;

                    // -------- lName / tfName
                    gbc.gridwidth = 1;
                    gbc.gridheight = 1;
                    gbc.anchor = GridBagConstraints.EAST;
                    gbc.insets.bottom = 15;
                    gbc.insets.right = 5;
                    gbc.insets.left = 2;
                    gbc.insets.top = 5;
                    add(lName, gbc);
                    gbc.gridx = 1;
                    gbc.anchor = GridBagConstraints.WEST;
                    gbc.fill = GridBagConstraints.BOTH;
                    gbc.insets.right = 2;
                    gbc.insets.left = 0;
                    add(tfName, gbc);

                    // -------- okButton / cancelButton
                    gbc.gridx = 0;
                    gbc.gridy = 1;
                    gbc.anchor = GridBagConstraints.CENTER;
                    gbc.insets.bottom = 1;
                    gbc.insets.right = 1;
                    gbc.insets.left = 1;
                    gbc.insets.top = 1;
                    add(okButton, gbc);
                    gbc.gridx = 1;
                    gbc.gridy = 1;
                    add(cancelButton, gbc);

                    pack();
                    center();
                }

                private void onOkButtonClicked() {
                    if (!holidaysPanel.checkHolidayNameUnique(0, tfName.getText())) return;

                    // quotes are doubled so the name can be embedded in the SQL literal
                    String name = tfName.getText().replace("'", "''");
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        connection.update("INSERT INTO KR_KG_HOLIDAYS (NAME,KEYRACK_ID,MONTH,DAY) VALUES ('"
                                + name + "',0,1,1)");
                        int lastId = connection.queryLastAutoId("KR_KG_HOLIDAYS");

                        for (KgKeyRackOverviewData krod : keyRacksPanel.keyRacksTablePanel.getKeyRacks()) {
                            connection.update("INSERT INTO KR_KG_HOLIDAYS (NAME,KEYRACK_ID,PARENT_ID,MONTH,DAY,ADDR) VALUES ('"
                                    + name + "',"
                                    + krod.getId() + ","
                                    + lastId + ","
                                    + "1,1,1)");
                        }
                        
                        notifyServerDbUpdated();
                        holidaysPanel.reloadAll();
                        holidaysPanel.holidaysTablePanel.selectWithId(lastId);
                        holidaysPanel.lastSelectedHoliday = holidaysPanel.holidaysTablePanel.getSelectedHoliday();
                        holidaysPanel.holidaysSettingsPanel.updateData(holidaysPanel.holidaysTablePanel.getSelectedHoliday());
                        dispose();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                        Common.logException(ex);
                    } finally {
                        SqlPool.release(connection);
                        connection = null;
                    }

                }

                private void onCancelButtonClicked() {
                    holidaysPanel.reloadAll();
                    dispose();
                }

            }
            // =============== AddHolidayDialog
        }
        // =============== HolidaysTableButtonsPanel

        // =============== HolidaysSettingsPanel
        private class HolidaysSettingsPanel extends JPanel {

            public static final int MAX_INTERVALS = 10;

            JLabel lName;
            JTextField tfName;

            JLabel lMonth;
            FilterableComboBox cbMonth;

            JLabel lDay;
            JTextField tfDay;

            EmptyValidator nameValidator;
            DigitValidator dayValidator;

            private boolean suppressCbMonthListener = false;

            public HolidaysSettingsPanel() {
                lName = new JLabel(Common.getStr("KeyGuard.HolidaysSettingsPanel.lName.Text"));
                lMonth = new JLabel(Common.getStr("KeyGuard.HolidaysSettingsPanel.lMonth.Text"));
                lDay = new JLabel(Common.getStr("KeyGuard.HolidaysSettingsPanel.lDay.Text"));

                cbMonth = new FilterableComboBox();
                cbMonth.setMinimumSize(new Dimension(50, 1));
                for (int i = 1; i <= 12; i++) {
                    cbMonth.addItem(Common.getStr("KeyGuard.HolidaysSettingsPanel.cbMonth." + i));
                }
                cbMonth.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        holidaysSettingsButtonsPanel.enableButtons(true);
                    }
                });
                cbMonth.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int month = cbMonth.getSelectedIndex() + 1;
                        int daysInMonth = 0;
                        switch (month) {
                            case 1:
                            case 3:
                            case 5:
                            case 7:
                            case 8:
                            case 10:
                            case 12:
                                daysInMonth = 31;
                                break;
                            case 2:
                                daysInMonth = 29;
                                break;
                            case 4:
                            case 6:
                            case 9:
                            case 11:
                                daysInMonth = 30;
                                break;
                        }
                        dayValidator.setMax(daysInMonth);
                        tfDay.setText(tfDay.getText());
                    }

                });

                cbMonth.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if (suppressCbMonthListener) return;
                        holidaysSettingsButtonsPanel.enableButtons(true);
                    }
                });

                tfDay = new TextFieldWithContextMenu();
                tfName = new TextFieldWithContextMenu();

                nameValidator = new EmptyValidator(23);
                nameValidator.bindTo(tfName);

                dayValidator = new DigitValidator(1, 31, false);
                dayValidator.bindTo(tfDay);

                tfName.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (!e.isActionKey()) holidaysSettingsButtonsPanel.enableButtons(true);
                    }

                });
                tfDay.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (!e.isActionKey()) holidaysSettingsButtonsPanel.enableButtons(true);
                    }
                });

                JPanel namePanel = new JPanel();
                namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
                namePanel.add(Box.createHorizontalStrut(5));
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(lName);
                namePanel.add(Box.createHorizontalStrut(1));
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(tfName);
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(Box.createHorizontalStrut(1));

                JPanel topPanel = new JPanel();
                topPanel.setMaximumSize(new Dimension(9999, 100));
                topPanel.setLayout(new GridBagLayout());
                GridBagConstraints gbc = new GridBagConstraints();

                // --------- name
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.insets.top = 10;
                gbc.insets.bottom = 20;
                gbc.insets.left = 15;
                gbc.insets.right = 3;
                gbc.fill = GridBagConstraints.NONE;
                gbc.anchor = GridBagConstraints.EAST;
                topPanel.add(lName, gbc);

                gbc.gridx = 1;
                gbc.gridy = 0;
                gbc.insets.top = 10;
                gbc.insets.bottom = 20;
                gbc.insets.left = 0;
                gbc.insets.right = 15;
                gbc.weightx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridwidth = 3;
                topPanel.add(tfName, gbc);

                // --------- month / day
                gbc.gridx = 0;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 0;
                gbc.insets.left = 15;
                gbc.insets.right = 5;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.EAST;
                gbc.gridwidth = 1;
                gbc.fill = GridBagConstraints.NONE;
                topPanel.add(lMonth, gbc);
                gbc.gridx = 1;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 0;
                gbc.insets.left = 0;
                gbc.insets.right = 15;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.EAST;
                topPanel.add(cbMonth, gbc);
                gbc.gridx = 2;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 0;
                gbc.insets.left = 0;
                gbc.insets.right = 5;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.EAST;
                topPanel.add(lDay, gbc);
                gbc.gridx = 3;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 0;
                gbc.insets.left = 0;
                gbc.insets.right = 15;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.WEST;
                topPanel.add(tfDay, gbc);


                // -------------------- compose
                setLayout(new BorderLayout());
                add(topPanel, BorderLayout.NORTH);
                clearData();
                Common.enableComponents(this, canEdit);
            }

            public void updateData(HolidayOverviewData hod) {
                clearData();
                if (hod == null || hod.getId() < 1 || !Server.get().isConnected()) {
                    holidaysSettingsButtonsPanel.enableButtons(false);
                    return;
                }

                tfName.setText(hod.getName());

                SqlConnection sqlConnection = SqlPool.alloc();
                try {
                    ResultSet resultSet = sqlConnection.query("SELECT * FROM KR_KG_HOLIDAYS WHERE PARENT_ID=" + hod.getId() + " ORDER BY ID ASC");
                    while (resultSet.next()) {
                        setCbMonth(resultSet.getInt("MONTH") - 1);
                        tfDay.setText(String.valueOf(resultSet.getInt("DAY")));
                        tfName.setText(resultSet.getString("NAME"));
                    }
                    holidaysSettingsButtonsPanel.enableButtons(false);
                } catch (SQLException ex) {
                    Common.logException(ex);
                } finally {
                    SqlPool.release(sqlConnection);
                }

            }

            public void clearData() {
                tfName.setText(null);
                setCbMonth(0);
                tfDay.setText("1");
            }

            public boolean validateDay() {
                return dayValidator.validate();
            }

            public boolean validateName() {
                return nameValidator.validate();
            }

            private void setCbMonth(int index) {
                suppressCbMonthListener = true;
                cbMonth.setSelectedIndex(index);
                suppressCbMonthListener = false;
            }

            public String getHolidayName() {
                return tfName.getText().trim();
            }

            public int getMonth() {
                return cbMonth.getSelectedIndex() + 1;
            }

            public int getDay() {
                return Integer.valueOf(tfDay.getText().trim());
            }

        }
        // =============== HolidaysSettingsPanel
    }
    // =======================HolidaysPanel
}
