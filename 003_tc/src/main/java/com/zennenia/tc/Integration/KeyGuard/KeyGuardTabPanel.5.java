package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmTree;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.MaskFormatter;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String>
{
    private class KeyRacksPanel extends JPanel
    {
        KeyRackSettingsButtonsPanel keyRackSettingsButtonsPanel;
        private class KeyRackSettingsPanel extends JPanel
        {
            private class KeyRackKeysPanel extends JPanel
            {
                private class KeysSettingsPanel extends JPanel
                {
                    private JLabel lName;
                    private JTextField tfName;

                    private JLabel lRoom;
                    private JTextField tfRoom;

                    private JLabel lCell;
                    private JCheckBox chbCell;
                    private JTextField tfCell;

                    private JLabel lBlock;
                    private JTextField tfBlock;

                    private JLabel lReturnTime;
                    private FlexibleTextField tfReturnTime;

                    private JLabel lDelay;
                    private FlexibleTextField tfDelay;

                    private JLabel liButton;
                    private FlexibleTextField tfiButton;

                    private JLabel lAlarmZones;
                    private JTextField tfAlarmZones;
                    private JButton bSetAlarmZones;
                    private JButton bDeleteAlarmZones;

                    private java.util.List<Alarm> alarmZones = new ArrayList<>();

                    private JPanel settingsPanel;

                    private EmptyValidator nameValidator;
                    private RoomValidator roomValidator;
                    private DigitValidator cellValidator;
                    private DigitValidator blockValidator;
                    private DayTimeFieldValidator timeValidator;

                    private KeyAdapter keyAdapter;

                    public KeysSettingsPanel()
                    {
                        MaskFormatter xTimeFormatter = null;
                        MaskFormatter xiButtonFormatter = null;

                        try
                        {
                            // Placeholder '0' makes an untouched field read as "00:00" and not as
                            // blanks.
                            xTimeFormatter = new MaskFormatter("##:##");
                            xTimeFormatter.setPlaceholderCharacter('0');

                            // The "0x" part of the mask is a literal; H accepts one hex digit, so
                            // the field holds 16 of them.
                            xiButtonFormatter = new MaskFormatter("0xHHHHHHHHHHHHHHHH");
                            xiButtonFormatter.setPlaceholderCharacter('0');
                        }
                        catch(final Exception xE)
                        {
                            // Both formatters are shared by several fields below, so a failure
                            // here is treated as fatal.
                            Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
                        }

                        settingsPanel = new JPanel(new GridBagLayout());

                        lName = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lName.Text"));		//Create Object Name
                        tfName = new TextFieldWithContextMenu();


                        lRoom = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lRoom.Text"));			//Create Object Room
                        tfRoom = new TextFieldWithContextMenu();

                        lCell = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lCell.Text"));
                        lBlock = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lBlock.Text"));

                        tfCell = new TextFieldWithContextMenu();
                        tfBlock = new TextFieldWithContextMenu();

                        lReturnTime = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lReturnTime.Text"));
                        tfReturnTime = new FlexibleTextField(xTimeFormatter);
                        tfReturnTime.setCycleSelectionMode(true);
                        tfReturnTime.setGainedFocusSelectionMode(true);

                        timeValidator = new DayTimeFieldValidator();
                        timeValidator.bindTo(tfReturnTime);

                        lDelay = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lDelay.Text"));
                        // tfDelay reuses the same formatter object as tfReturnTime.
                        tfDelay = new FlexibleTextField(xTimeFormatter);
                        tfDelay.setCycleSelectionMode(true);
                        tfDelay.setGainedFocusSelectionMode(true);

                        liButton = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lIButton.Text"));
                        tfiButton = new FlexibleTextField(xiButtonFormatter);
                        tfiButton.setCycleSelectionMode(true);
                        tfiButton.setGainedFocusSelectionMode(true);

                        lAlarmZones = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lAlarmZones.Text"));
                        tfAlarmZones = new TextFieldWithContextMenu();
                        tfAlarmZones.setEditable(false);

                        bSetAlarmZones = new JButton("...");
                        bSetAlarmZones.addActionListener(e -> onSetAlarmZonesButttonClicked());

                        bDeleteAlarmZones = new JButton(" X ");
                        bDeleteAlarmZones.addActionListener(e -> onDeleteAlarmZonesButttonClicked());

                        // Name must not be empty; the 23 passed in is used by the validator
                        // itself.
                        nameValidator = new EmptyValidator(23);
                        nameValidator.bindTo(tfName);

                        roomValidator = new RoomValidator();
                        roomValidator.bindTo(tfRoom);

                        // Cell and block accept whole numbers from 0 up to Integer.MAX_VALUE.
                        cellValidator = new DigitValidator(0, Integer.MAX_VALUE, false);
                        cellValidator.bindTo(tfCell);

                        blockValidator = new DigitValidator(0, Integer.MAX_VALUE, false);
                        blockValidator.bindTo(tfBlock);


                        // Any typed non-action key enables the settings buttons
                        keyAdapter = new KeyAdapter()
                        {
                            @Override
                            public void keyPressed(KeyEvent e)
                            {
                                // Action keys such as arrows or function keys do not count as an
                                // edit.
                                if (!e.isActionKey())
                                    KeyRacksPanel.this.keyRackSettingsButtonsPanel.enableButtons(true);
                            }
                        };
                        // Cell, block and alarm zone fields get no key listener, so typing there
                        // does not enable the buttons.
                        tfName.addKeyListener(keyAdapter);
                        tfRoom.addKeyListener(keyAdapter);
                        tfReturnTime.addKeyListener(keyAdapter);
                        tfDelay.addKeyListener(keyAdapter);
                        tfiButton.addKeyListener(keyAdapter);


                        GridBagConstraints gbc = new GridBagConstraints();    //Constraint for Layout

                        gbc.fill = GridBagConstraints.NONE;
                        gbc.gridx = 0;    //Collum first
                        gbc.gridy = 0;    //Row first
                        gbc.gridwidth = 2;
                        gbc.anchor = GridBagConstraints.EAST;
                        gbc.insets.bottom = 5;
                        gbc.insets.left = 20;
                        gbc.insets.top = 20;
                        gbc.insets.right = 5;

                        settingsPanel.add(lName, gbc);

                        gbc.gridy++;    //Row second
                        gbc.insets.top = 0;
                        settingsPanel.add(lRoom, gbc);

                        gbc.gridy++;
                        gbc.gridwidth = 2;
                        settingsPanel.add(lReturnTime, gbc);

                        gbc.gridy++;
                        settingsPanel.add(lDelay, gbc);

                        gbc.gridy++;
                        settingsPanel.add(liButton, gbc);


                        gbc.gridy++;
                        settingsPanel.add(lAlarmZones, gbc);

                        // Labels sit right-aligned in columns 0-1 and inputs left-aligned in
                        // columns 2-3, row for row.
                        gbc.gridx = 2;    //2.Collum
                        gbc.gridy = 0;    //Row
                        gbc.anchor = GridBagConstraints.WEST;
                        gbc.gridwidth = 2;    //2X breit
                        gbc.weightx = 1;
                        gbc.insets.left = 0;
                        gbc.insets.right = 20;
                        // 2 is GridBagConstraints.HORIZONTAL, so the input fields stretch across
                        // the column.
                        gbc.fill = 2;
                        gbc.insets.top = 20;

                        settingsPanel.add(tfName, gbc);

                        gbc.gridy++;  //Row second
                        gbc.insets.top = 0;
                        settingsPanel.add(tfRoom, gbc);

                        gbc.fill = 2;
                        gbc.gridy++;
                        settingsPanel.add(tfReturnTime, gbc);

                        gbc.fill = 2;
                        gbc.gridy++;
                        settingsPanel.add(tfDelay, gbc);

                        gbc.fill = 2;
                        gbc.gridy++;
                        settingsPanel.add(tfiButton, gbc);

                        final JPanel alarmZonesPanel = new JPanel();
                        alarmZonesPanel.setLayout(new BoxLayout(alarmZonesPanel, BoxLayout.X_AXIS));
                        alarmZonesPanel.add(Box.createHorizontalGlue());
                        alarmZonesPanel.add(tfAlarmZones);
                        alarmZonesPanel.add(Box.createHorizontalGlue());
                        alarmZonesPanel.add(bSetAlarmZones);
                        alarmZonesPanel.add(Box.createHorizontalGlue());
                        alarmZonesPanel.add(bDeleteAlarmZones);

                        gbc.fill = 2;
                        gbc.gridy++;

                        settingsPanel.add(alarmZonesPanel, gbc);

                        setLayout(new BorderLayout());
                        add(settingsPanel, BorderLayout.NORTH);

                        // Sets the initial values so the masked fields never start empty.
                        clearData();
                    }

                    public String getKeyName()
                    {
                        return tfName.getText().trim();
                    }

                    public String getKeyRoom()
                    {
                        return tfRoom.getText().trim();
                    }

                    public String getKeyBlock()
                    {
                        return tfBlock.getText().trim();
                    }

                    public String getKeyCell()
                    {
                        return tfCell.getText().trim();
                    }

                    public String getReturnTime()
                    {
                        return tfReturnTime.getText().trim();
                    }

                    public String getDelay()
                    {
                        return tfDelay.getText().trim();
                    }

                    public String getIButton()
                    {
                        // The mask always starts with the literal "0x", so dropping the first two
                        // characters leaves only the 16 hex digits that are stored in
                        // KG_KEY_IBUTTON.
                        return tfiButton.getText().substring(2).trim();
                    }

                    public boolean validateName()
                    {
                        return nameValidator.validate();
                    }

                    public boolean validateRoom()
                    {
                        return roomValidator.validate();
                    }

                    public boolean validateCell()
                    {
                        return cellValidator.validate();
                    }

                    public boolean validateTime()
                    {
                        return timeValidator.validate();
                    }


                    public void updateData(final KeyOverviewData xKOD)
                    {
                        // Clearing first means an invalid id, a lost connection or an empty result
                        // still leaves the form blank instead of showing the previous key.
                        clearData();

                        // Ids below 1 are treated as "no key selected" and never reach the
                        // database.
                        if ((xKOD == null) || (xKOD.getId() < 1) || !Server.get().isConnected())
                            return;

                        final SqlConnection xSqlConnection = SqlPool.alloc();

                        try
                        {
                            // The id is an int, so concatenating it into the SQL text can only
                            // produce a number.
                            final ResultSet xResultSet = xSqlConnection.query("SELECT * FROM KR_KEYS WHERE ID=" + xKOD.getId());

                            if(xResultSet.next())
                            {
                                tfName.setText(xResultSet.getString("NAME"));
                                tfRoom.setText(xResultSet.getString("KG_ROOM_NUMBER"));
                                final int tmpCell = xResultSet.getInt("KG_CELL_NUMBER");
                                tfCell.setText(String.valueOf(tmpCell));
                                tfBlock.setText(String.valueOf(xResultSet.getInt("KG_BLOCK_NUMBER")));

                                // Hour and minute are padded to two digits each, e.g. 7 and 5
                                // become "07:05", to fit the "##:##" mask.
                                final String tmpReturnTime = String.format("%02d:%02d", xResultSet.getInt("KG_RETURN_TIME_HOUR"), xResultSet.getInt("KG_RETURN_TIME_MIN"));
                                tfReturnTime.setValue(tmpReturnTime);

                                final String tmpDelay = String.format("%02d:%02d", xResultSet.getInt("KG_DELAY_HOUR"), xResultSet.getInt("KG_DELAY_MIN"));
                                tfDelay.setValue(tmpDelay);

                                final String tmpiButton = xResultSet.getString("KG_KEY_IBUTTON");
                                // A NULL column becomes an all-zero value so the mask always gets
                                // a full-length text; a stored value gets the "0x" prefix back
                                // because the mask expects it and getIButton strips it again.
                                tfiButton.setValue(tmpiButton == null ? "0x0000000000000000" : ("0x" + tmpiButton));

                                final String xAlarmLines = xResultSet.getString("ALARMLINES");

                                if ((xAlarmLines != null) && !xAlarmLines.isEmpty())
                                {
                                    final StringBuilder sb = new StringBuilder();
                                    final String[] split = xAlarmLines.split(",");
                                    for (final String idText : split)
                                    {
                                            // A non-numeric id aborts the rest of the list through
                                            // the NumberFormatException handler below; zones
                                            // parsed before it stay in alarmZones.
                                            final int alarmZoneId = Integer.parseInt(idText);
                                            // Ids whose alarm no longer exists are skipped
                                            // silently, so the shown list can be shorter than the
                                            // stored one.
                                            final Alarm alarmZone = Database.getAlarmDataHolder().getById(alarmZoneId);
                                            if (alarmZone != null)
                                            {
                                                alarmZones.add(alarmZone);
                                                sb.append(alarmZone.getName()).append("; ");
                                            }
                                    }

                                    // If none of the stored ids resolve to a known alarm, the
                                    // field keeps the placeholder text set by clearData.
                                    if (sb.length() > 0)
                                    {
                                        // Removes the trailing "; " left by the loop, so three
                                        // zones read "A; B; C" and not "A; B; C; ".
                                        sb.delete(sb.length() - 2, sb.length());
                                        tfAlarmZones.setText(sb.toString());
                                    }
                                }
                            }
                        }
                        catch(SQLException | NumberFormatException xE)
                        {
                            Common.logException(xE);
                        }
                        finally
                        {
                            // The pooled connection is returned in every case, including after an
                            // exception, so the pool does not run dry.
                            SqlPool.release(xSqlConnection);
                        }
                    }

                    public void clearData()
                    {
                        // The list is cleared in place because getAlarmZones hands out a read-only
                        // view of this same list.
                        alarmZones.clear();

                        tfName.setText(null);                                      //clear Inputfield name
                        tfRoom.setText(null);                                      //clear Inputfield Room
                        tfAlarmZones.setText(Common.getStr("common.noInBrackets")); //set Alarmzone Text on noneBracket
                        // Block is not reset here, so it keeps its last shown value until
                        // updateData overwrites it.
                        tfCell.setText("0");
                        tfReturnTime.setValue("00:00");
                        // This text is longer than the "##:##" mask of tfDelay.
                        tfDelay.setValue("00:00:00:000");
                        tfiButton.setValue("0x0000000000000000");
                    }

                    public java.util.List<Alarm> getAlarmZones()
                    {
                        // Callers get a live read-only view: later edits made through this panel
                        // show up in it, but callers cannot change it.
                        return Collections.unmodifiableList(alarmZones);
                    }

                    private void onSetAlarmZonesButttonClicked()
                    {
                        // Without a server connection the whole rack view is reloaded and the user
                        // is told, and no dialog opens.
                        if(!Server.get().isConnected())
                        {
                            KeyRacksPanel.this.reloadAll();
                            Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                            return;
                        }

                        AlarmZonesDialog azd = new AlarmZonesDialog();
                        azd.setVisible(true);
                    }

                    private void onDeleteAlarmZonesButttonClicked()
                    {
                        // Deleting is ignored when offline or when nothing is set, so the settings
                        // buttons are not enabled for a no-op.
                        if(!Server.get().isConnected() || alarmZones.isEmpty())
                            return;

                        alarmZones.clear();
                        tfAlarmZones.setText(Common.getStr("common.noInBrackets"));
                        KeyRacksPanel.this.keyRackSettingsButtonsPanel.enableButtons(true);
                    }

                    private class AlarmZonesDialog extends TCDialog
                    {
                        private KeyAlarmsTree alarmTree;
                        private JButton okButton;
                        private JButton cancelButton;

                        public AlarmZonesDialog()
                        {
                            super(MainWindow.get(), Common.getStr("KeyGuard.AlarmZonesDialog.Title"));
                            setLayout(new BorderLayout());

                            alarmTree = new KeyAlarmsTree();
                            // Several alarm zones can be picked at once.
                            alarmTree.setMultiplySelectionAllowed(true);

                            okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
                            okButton.setPreferredSize(new Dimension(140, 30));
                            okButton.addActionListener(e ->
                            {
                                final StringBuilder sbAlarmZones = new StringBuilder();
                                // The previous zones are replaced, not merged, once OK is pressed,
                                // even when the new selection is empty.
                                alarmZones.clear();

                                // The tree may return null for no selection; that case and a
                                // selection without any line both reset the field to the
                                // placeholder.
                                Alarm[] selection = alarmTree.getSelectionMultiply();
                                if(selection != null)
                                {
                                    for(Alarm alarm : selection)
                                    {
                                        // Only alarm lines are kept; other selected tree nodes are
                                        // dropped without notice.
                                        if(alarm.isLine())
                                        {
                                            alarmZones.add(alarm);
                                            sbAlarmZones.append(alarm.getName()).append("; ");
                                        }
                                    }
                                    if(sbAlarmZones.length() > 0)
                                    {
                                        // Strips the trailing "; " separator, as in updateData.
                                        sbAlarmZones.delete(sbAlarmZones.length() - 2, sbAlarmZones.length());
                                        tfAlarmZones.setText(sbAlarmZones.toString().trim());
                                    }
                                    else
                                    {
                                        tfAlarmZones.setText(Common.getStr("common.noInBrackets"));
                                    }
                                }
                                else
                                {
                                    tfAlarmZones.setText(Common.getStr("common.noInBrackets"));
                                }

                                // OK always marks the form as changed, even if the same zones were
                                // chosen again.
                                KeyRacksPanel.this.keyRackSettingsButtonsPanel.enableButtons(true);
                                dispose();
                            });

                            cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
                            cancelButton.setPreferredSize(new Dimension(140, 30));
                            cancelButton.addActionListener(e -> dispose());

                            JPanel mainPanel = new JPanel();
                            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
                            mainPanel.add(alarmTree);

                            mainPanel.add(Box.createVerticalStrut(20));
                            mainPanel.add(Box.createVerticalGlue());

                            JPanel buttonsPanel = new JPanel();
                            buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
                            buttonsPanel.add(Box.createHorizontalGlue());
                            buttonsPanel.add(okButton);
                            buttonsPanel.add(Box.createHorizontalStrut(5));
                            buttonsPanel.add(cancelButton);
                            buttonsPanel.add(Box.createHorizontalGlue());

                            mainPanel.add(buttonsPanel);

                            add(mainPanel, BorderLayout.CENTER);

                            pack();
                            center();
                        }

                        private class KeyAlarmsTree extends AlarmTree
                        {
                            public KeyAlarmsTree()
                            {
                                super(Database.getAlarmDataHolder(), false);

                                getTree().addTreeSelectionListener(new TreeSelectionListener()
                                {
                                    @Override
                                    public void valueChanged(TreeSelectionEvent e)
                                    {
                                    }
                                });
                            }
                        }
                    }
                }

            }
        }

    }

}
