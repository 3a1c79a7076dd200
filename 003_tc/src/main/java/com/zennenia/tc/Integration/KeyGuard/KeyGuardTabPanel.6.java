package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyRacksTab.KgKeyRackOverviewData;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String>
    {
    private KeyRacksPanel keyRacksPanel;

    private TimeZonesPanel timeZonesPanel;

    private KeyAuthPanel keyAuthPanel;

    private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");


    private class KeyRacksPanel extends JPanel
        {
        KeyRacksTablePanel keyRacksTablePanel;
        KeyRackSettingsPanel keyRackSettingsPanel;


        public void saveSession()
            {

            }

        /**
         * The tables are reloaded first so the selections read next come from fresh data before
         * the detail panels are refilled.
         */
        public void reloadAll()
            {
            keyRacksTablePanel.updateDataFromDB();
            keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.updateDataFromDB();

            KgKeyRackOverviewData krod = keyRacksTablePanel.getSelectedKeyRack();
            keyRackSettingsPanel.keyRackMainSettingsPanel.updateData(krod);

            KeyOverviewData kod = keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getSelectedKey();
            keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.updateData(kod);
            }


        private class KeyRackSettingsButtonsPanel extends JPanel
            {
            private JButton bApplyChanges;
            private JButton bCancelChanges;
            private JButton bFormat;
            private JButton bReboot;
            private JButton bSyncDb;
            private JButton bClearAddrs;

            /**
             * Apply and Cancel start disabled; the settings panels are expected to enable them
             * when a field is edited.
             */
            public KeyRackSettingsButtonsPanel()
                {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

                add(Box.createHorizontalStrut(5));

                add(Box.createHorizontalGlue());

                bApplyChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bApplyChanges.Text"));
                bApplyChanges.setMaximumSize(new Dimension(120, 60));
                bApplyChanges.addActionListener(new ActionListener()
                    {
                    @Override
                    public void actionPerformed(ActionEvent e)
                        {
                        int tabIndex = keyRackSettingsPanel.getSelectedTabIndex();

                        if ( tabIndex == 0 )
                            {
                            if ( !keyRackSettingsPanel.keyRackMainSettingsPanel.validateName() )
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyRackNameBeforeApply"));
                                return;
                                }

                            if ( !keyRackSettingsPanel.keyRackMainSettingsPanel.validateIp())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyRackIpBeforeApply"));
                                return;
                                }

                            if (!keyRackSettingsPanel.keyRackMainSettingsPanel.validateRoom())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyRackRoomBeforeApply"));
                                return;
                                }

                            SqlConnection sqlConnection = SqlPool.alloc();

                            try
                                {
                                // The id comes from the last rack selected in the table, not the
                                // current selection, so edits apply to the rack whose settings
                                // were loaded into the form.
                                int id = keyRacksPanel.keyRacksTablePanel.lastSelectedKeyRack.getId();

                                // Non-positive ids are skipped silently, after the connection is
                                // allocated; the finally block still releases it.
                                if ( id <= 0 )
                                    return;

                                String name = keyRackSettingsPanel.keyRackMainSettingsPanel.getKrName();
                                String ip = keyRackSettingsPanel.keyRackMainSettingsPanel.getKrIp();
                                KgUtils.READER_TYPE readerType = keyRackSettingsPanel.keyRackMainSettingsPanel.getReaderType();

                                int server = keyRacksPanel.keyRackSettingsPanel.keyRackMainSettingsPanel.keyGuardFRPanel.getServer();
                                String channel = keyRacksPanel.keyRackSettingsPanel.keyRackMainSettingsPanel.keyGuardFRPanel.getChannel();

                                // Camera server and channel are written before the uniqueness
                                // check, so they are saved even when the name/IP check below fails
                                // and the rest of the update is skipped.
                                String query = "UPDATE KR_DEVICES SET CAM_SERVER_ID = " + server + ", CAM_PARAM1 = '" + escapeSql(channel) + "' WHERE ID=" + id;
                                sqlConnection.update(query);


                                // Returns without a message from this code; any user feedback
                                // about a duplicate name or IP must come from checkKrUnique
                                // itself, and the apply buttons stay enabled.
                                if ( !checkKrUnique(id, name, ip) )
                                    return;

                                query = "UPDATE KR_DEVICES SET ";
                                query += "NAME=" + "'" + escapeSql(name) + "'" + ", ";
                                query += "KG_IP=" + "'" + escapeSql(ip) + "'" + ", ";
                                query += "KG_ROOM_NUMBER=" + "'" + escapeSql(keyRackSettingsPanel.keyRackMainSettingsPanel.getKrRoom()) + "'" + ", ";
                                // The enum constant name minus its first character is stored, so
                                // NOT_SET maps to SQL NULL and every other constant must carry a
                                // one-character prefix before the stored value.
                                query += "KG_READER_TYPE=" + (readerType == KgUtils.READER_TYPE.NOT_SET ? "NULL" : String.format("'%s'", readerType.name().substring(1)));
                                query += " WHERE ID=" + id;

                                sqlConnection.update(query);

                                notifyServerDbUpdated();

                                // Buttons are disabled only after a successful update, so any
                                // early return or SQL error above leaves Apply enabled, which
                                // applyUnsavedChanges reads as "not saved".
                                enableButtons(false);
                                keyRacksPanel.reloadAll();
                                // Time zones are reloaded after a rack change because they may
                                // show rack names or addresses.
                                timeZonesPanel.reloadAll();
                                }
                            catch (SQLException ex)
                                {
                                Common.logException(ex);
                                }
                            finally
                                {
                                SqlPool.release(sqlConnection);
                                }
                            }
                        else if ( tabIndex == 1)
                            {
                            if ( !keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.validateName() )
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyNameBeforeApply"));
                                return;
                                }

                            if ( !keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.validateRoom())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyRoomBeforeApply"));
                                return;
                                }

                            if (!keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.validateCell())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyCellBeforeApply"));
                                return;
                                }

                            if (!keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.validateTime())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyReturnTimeBeforeApply"));
                                return;
                                }

                            SqlConnection sqlConnection = SqlPool.alloc();
                            try
                                {
                                int id = keyRackSettingsPanel.keyRackKeysPanel.lastSelectedKey.getId();

                                // The iButton must be unique across all keys regardless of rack;
                                // the current key is excluded so resaving it unchanged does not
                                // collide with itself.
                                ResultSet resultSet = sqlConnection.query(String.format(
                                    "SELECT ID FROM KR_KEYS WHERE KG_KEY_IBUTTON='%s' AND ID !=%d",
                                    escapeSql(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getIButton()), id));

                                if (resultSet.next())
                                    {
                                    Common.info(MainWindow.get(), Common.getStr("KeyGuard.KeyIButtonIsNotUnique"));
                                    return;
                                    }

                                // Checked after the iButton query, so for id 0 or below the lookup
                                // runs but nothing is written.
                                if ( id <= 0 )
                                    return;

                                // Key names are checked per rack, using the last selected rack id
                                // together with the key id being edited.
                                if ( !keyRackSettingsPanel.keyRackKeysPanel.checkKeyNameUnique(keyRacksTablePanel.lastSelectedKeyRack.getId(), id, keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyName()) )
                                    return;

                                StringBuilder query = new StringBuilder();
                                query.append("UPDATE KR_KEYS ");
                                query.append("SET NAME='").append(escapeSql(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyName())).append("',");
                                query.append("KG_BLOCK_NUMBER=").append(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyBlock()).append(",");
                                query.append("KG_CELL_NUMBER=").append(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyCell()).append(",");
                                query.append("KG_ROOM_NUMBER='").append(escapeSql(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyRoom())).append("',");

                                // The return time and delay must be in "H:M" form; a value without
                                // a colon throws ArrayIndexOutOfBoundsException and a non-numeric
                                // part throws NumberFormatException, neither of which the
                                // SQLException handler catches. For example "07:30" stores hour 7
                                // and minute 30.
                                String[] returnTime = keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getReturnTime().split(":");
                                query.append("KG_RETURN_TIME_HOUR=").append(Integer.parseInt(returnTime[0])).append(",");
                                query.append("KG_RETURN_TIME_MIN=").append(Integer.parseInt(returnTime[1])).append(",");

                                String[] delay = keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getDelay().split(":");
                                query.append("KG_DELAY_HOUR=").append(Integer.parseInt(delay[0])).append(",");
                                query.append("KG_DELAY_MIN=").append(Integer.parseInt(delay[1])).append(",");

                                query.append("KG_KEY_IBUTTON='").append(escapeSql(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getIButton())).append("',");

                                // An empty zone list is stored as NULL rather than an empty
                                // string.
                                if (keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.alarmZones.isEmpty())
                                    query.append("ALARMLINES=NULL ");
                                else
                                    {
                                    // Zone ids are joined with commas, for example zones 3, 8 and
                                    // 12 give '3,8,12'; the trailing comma is removed afterwards.
                                    StringBuilder sb = new StringBuilder();
                                    for (Alarm a: keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.alarmZones)
                                        sb.append(a.getId()).append(',');

                                    // The builder cannot be empty here because the list is
                                    // non-empty, but the guard keeps deleteCharAt from running on
                                    // an empty builder.
                                    if (!sb.isEmpty())
                                        sb.deleteCharAt(sb.length() - 1);
                                    query.append("ALARMLINES=").append('\'').append(sb).append('\'').append(' ');
                                    }

                                query.append("WHERE ID=").append(id);

                                sqlConnection.update(query.toString());

                                notifyServerDbUpdated();

                                enableButtons(false);
                                keyRacksPanel.reloadAll();

                                // Refreshes the key-auth detail view because it may show the key
                                // that was just renamed or changed.
                                keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
                                }
                            catch (SQLException ex)
                                {
                                Common.logException(ex);
                                }
                            finally
                                {
                                SqlPool.release(sqlConnection);
                                sqlConnection = null;
                                }
                            }
                        }
                    });
                add(bApplyChanges);

                add(Box.createHorizontalStrut(3));

                bCancelChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bCancelChanges.Text"));
                bCancelChanges.setMaximumSize(new Dimension(120, 60));
                bCancelChanges.addActionListener(new ActionListener()
                    {
                    @Override
                    public void actionPerformed(ActionEvent e)
                        {
                        // Cancel reloads the form from the current table selection, dropping
                        // unsaved edits on whichever tab is visible.
                        int tabIndex = keyRackSettingsPanel.getSelectedTabIndex();

                        if ( tabIndex == 0 )
                            keyRackSettingsPanel.keyRackMainSettingsPanel.updateData(keyRacksTablePanel.getSelectedKeyRack());
                        else if ( tabIndex == 1 )
                            keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.updateData(keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getSelectedKey());

                        enableButtons(false);
                        }
                    });
                add(bCancelChanges);

                add(Box.createHorizontalStrut(20));

                enableButtons(false);
                }

            // Doubles single quotes so the value can be placed inside a quoted SQL literal
            private String escapeSql(Object value)
                {
                // null becomes the text "null" through String.valueOf, so a null value is written
                // as that literal string.
                return String.valueOf(value).replace("'", "''");
                }

            public void enableButtons(boolean enabled)
                {
                bApplyChanges.setEnabled(enabled);
                bCancelChanges.setEnabled(enabled);
                }

            @Override
            public Dimension getPreferredSize()
                {
                // Before the panel is added to a parent it reports a zero size; once added it
                // takes the full parent width and a fixed 40 px height, and getMaximumSize returns
                // the same size so BoxLayout will not stretch it.
                Container parent = this.getParent();

                if ( parent == null )
                    return new Dimension(0, 0);

                return new Dimension(parent.getWidth(), 40);
                }

            @Override
            public Dimension getMaximumSize()
                {
                return this.getPreferredSize();
                }
            }
        }


    private class HolidaysPanel extends JPanel
        {
        public static final int MAX_HOLIDAYS_COUNT = 33;
        HolidaysTablePanel holidaysTablePanel;

        HolidaysTableButtonsPanel holidaysTableButtonsPanel;

        HolidaysSettingsPanel holidaysSettingsPanel;

        HolidaysSettingsButtonsPanel holidaysSettingsButtonsPanel;


        HolidayOverviewData lastSelectedHoliday;

        public HolidaysPanel()
            {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            holidaysTableButtonsPanel = new HolidaysTableButtonsPanel();
            holidaysTablePanel = new HolidaysTablePanel();

            // A click first offers to save pending edits; if the user accepts and saving fails,
            // the selection is moved back and the clicked holiday is not loaded.
            holidaysTablePanel.setClickAction(() -> {
                if ( applyUnsavedChanges() )
                    {
                    int selectedRow = holidaysTablePanel.getSelectedRow();
                    if ( selectedRow != -1 )
                        {
                        lastSelectedHoliday = holidaysTablePanel.getSelectedHoliday();
                        holidaysSettingsPanel.updateData(lastSelectedHoliday);
                        }
                    }
            });
            // The detail and button panels are shown only while a holiday is selected, so clearing
            // the selection hides them.
            holidaysTablePanel.setSelectionChangedAction(() -> {
                HolidayOverviewData hod = holidaysTablePanel.getSelectedHoliday();
                holidaysSettingsPanel.setVisible(hod != null);
                holidaysSettingsButtonsPanel.setVisible(hod != null);
            });

            JPanel westPanel = new JPanel() {
                @Override
                public Dimension getPreferredSize()
                    {
                    Container parent = this.getParent();

                    if ( parent == null )
                        return new Dimension(0, 0);

                    // The table column takes 20% of the parent width, for example 200 px of a 1000
                    // px panel, and is capped at that size by getMaximumSize.
                    return new Dimension((int)(parent.getWidth() * 0.2), parent.getHeight());
                    }

                @Override
                public Dimension getMaximumSize()
                    {
                    return this.getPreferredSize();
                    }
            };
            westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));
            westPanel.add(Box.createVerticalStrut(5));
            westPanel.add(holidaysTableButtonsPanel);
            westPanel.add(holidaysTablePanel);
            westPanel.add(Box.createVerticalGlue());

            add(westPanel);

            holidaysSettingsPanel = new HolidaysSettingsPanel();
            holidaysSettingsPanel.setVisible(false);
            holidaysSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Common.getStr("KeyGuard.KeyRackSettingsPanel.Border.Title")));

            holidaysSettingsButtonsPanel = new HolidaysSettingsButtonsPanel();
            holidaysSettingsButtonsPanel.setVisible(false);

            JPanel eastPanel = new JPanel();
            eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));
            eastPanel.add(Box.createVerticalStrut(50));
            eastPanel.add(holidaysSettingsPanel);
            eastPanel.add(Box.createVerticalStrut(5));

            JPanel ePanel = new JPanel();
            ePanel.setLayout(new BorderLayout());
            ePanel.add(eastPanel, BorderLayout.CENTER);
            ePanel.add(holidaysSettingsButtonsPanel, BorderLayout.SOUTH);

            add(Box.createHorizontalGlue());
            add(Box.createHorizontalStrut(15));
            add(ePanel);
            add(Box.createHorizontalStrut(15));

            // Editing buttons follow the user's edit permission, which is read once when this tab
            // is created.
            holidaysTableButtonsPanel.enableButtons(canEdit);
            }

        /**
         * Holiday names are compared only against rows with KEYRACK_ID=0, and the comparison is
         * exact and case-sensitive; the holiday with this id is excluded so resaving it unchanged
         * passes. A null name, a duplicate or a SQL error all return false, but only a duplicate
         * shows a message.
         */
        public boolean checkHolidayNameUnique(int id, String name)
            {
            if ( name == null )
                return false;

            SqlConnection conn = SqlPool.alloc();

            try
                {
                ResultSet rs = conn.query("SELECT NAME FROM KR_KG_HOLIDAYS WHERE ID != " + id + " AND KEYRACK_ID=0");

                for ( ; rs.next(); )
                    {
                    // A NULL NAME in the database would throw NullPointerException here, because
                    // equals is called on the stored value.
                    if ( rs.getString("NAME").equals(name) )
                        {
                        Common.error(MainWindow.get(), Common.getStr("KeyGuard.HolidayNameIsNotUnique"));
                        return false;
                        }
                    }
                }
            catch (SQLException e)
                {
                Common.logException(e);
                return false;
                }
            finally
                {
                SqlPool.release(conn);
                conn = null;
                }

            return true;
            }

        /**
         * Returns true when there is nothing to save, when the user declines (the edits are then
         * discarded by disabling the buttons), or when the save succeeds. Apply still being
         * enabled after doClick means the save was rejected.
         */
        public boolean applyUnsavedChanges()
            {
            if (holidaysSettingsButtonsPanel.bApplyChanges.isEnabled())
                {
                if (Common.askConfirm(MainWindow.get(),
                    Common.getStr("Common.askToSaveModifications.Text"),
                    Common.getStr("Common.askToSaveModifications.Title")
                    ))
                    {
                    // doClick runs the apply listener synchronously on this thread, so the enabled
                    // state can be checked right after it.
                    holidaysSettingsButtonsPanel.bApplyChanges.doClick();
                    if (holidaysSettingsButtonsPanel.bApplyChanges.isEnabled())
                        {
                        // changes were not saved
                        holidaysTablePanel.selectWithId(lastSelectedHoliday.getId());
                        return false;
                        }
                    }
                else
                    holidaysSettingsButtonsPanel.enableButtons(false);
                }
            return true;
            }
        }



}
