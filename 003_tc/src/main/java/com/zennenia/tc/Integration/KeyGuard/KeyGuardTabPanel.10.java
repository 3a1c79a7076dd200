package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.ui.ToolButton;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String>{
    private TimeZonesPanel timeZonesPanel;
    private KeyAuthPanel keyAuthPanel;

    private class TimeZonesPanel extends JPanel {
        TimeZonesTablePanel tzTablePanel;
        TimeZonesSettingsPanel tzSettingsPanel;
        TzOverviewData lastSelectedTimeZone;

        private class TimeZonesSettingsButtonsPanel extends JPanel {
            private JButton bApplyChanges;
            private JButton bCancelChanges;

            public TimeZonesSettingsButtonsPanel() {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

                add(Box.createHorizontalStrut(5));
                add(Box.createHorizontalGlue());

                bApplyChanges = new JButton(Common.getStr("KeyGuard.TimeZonesSettingsButtonsPanel.bApplyChanges.Text"));
                bApplyChanges.setPreferredSize(new Dimension(120, 40));
                bApplyChanges.setMaximumSize(new Dimension(120, 40));
                bApplyChanges.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!tzSettingsPanel.validateName()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixTzNameBeforeApply"));
                            return ;
                        }
                        if (!tzSettingsPanel.validateTime()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixTzTimeBeforeApply"));
                            return ;
                        }
                        if (!tzSettingsPanel.validateTimeSpans()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixTzTimeSpansBeforeApply"));
                            return ;
                        }
                        if (tzSettingsPanel.getIntervals().isEmpty()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixTzTimeSpansCountBeforeApply"));
                            return ;
                        }
                        int tzId = lastSelectedTimeZone.getId();
                        if (!timeZonesPanel.checkTzNameUnique(tzId, tzSettingsPanel.getTzName())) return ;

                        SqlConnection connection = SqlPool.alloc();
                        try {
                            // single quotes in the name are doubled so they stay inside the SQL string literal
                            connection.update(String.format("UPDATE KR_KG_TZ SET NAME='%s' WHERE ID=%d", String.valueOf(tzSettingsPanel.getTzName()).replace("'", "''"), tzId));
                            List<TzIntervalData> existingIntervals = new ArrayList<>();
                            List<TzIntervalData> insertedIntervals = new ArrayList<>();
                            List<Map.Entry<Integer, Map.Entry<Integer, Integer>>> tzIds = new ArrayList<>();

                            ResultSet resultSet = connection.query("SELECT ID,INTERVAL_TYPE,INTERVAL_START_HOUR,INTERVAL_START_MIN,INTERVAL_END_HOUR,INTERVAL_END_MIN FROM KR_KG_TZ WHERE TYPE='INTERVAL' AND PARENT_ID=" + tzId);
                            while (resultSet.next()) existingIntervals.add(new TzIntervalData(
                                    resultSet.getInt("ID"),
                                    KgUtils.INTERVAL_TYPE.valueOf(resultSet.getString("INTERVAL_TYPE")),
                                    resultSet.getInt("INTERVAL_START_HOUR"),
                                    resultSet.getInt("INTERVAL_START_MIN"),
                                    resultSet.getInt("INTERVAL_END_HOUR"),
                                    resultSet.getInt("INTERVAL_END_MIN"),
                                    tzId
                            ));
                            resultSet = connection.query("SELECT ID, KEYRACK_ID, PARENT_ID FROM KR_KG_TZ WHERE TYPE='TIMEZONE' AND PARENT_ID=" + tzId);
                            while (resultSet.next()) {
                                tzIds.add(new AbstractMap.SimpleEntry<>(resultSet.getInt("ID"),
                                        new AbstractMap.SimpleEntry<>(resultSet.getInt("KEYRACK_ID"),
                                        resultSet.getInt("PARENT_ID"))));
                            }

                            // rename the keyrack copies of this time zone as well
                            StringBuilder query = new StringBuilder("UPDATE KR_KG_TZ SET NAME='").append(String.valueOf(tzSettingsPanel.getTzName()).replace("'", "''")).append("' WHERE ID IN (");
                            int initialLen = query.length();
                            for (Map.Entry<Integer, Map.Entry<Integer, Integer>> pair: tzIds)
                                query.append(pair.getKey()).append(',');
                            if (initialLen != query.length()) {
                                query.setCharAt(query.length() - 1, ')');
                                connection.update(query.toString());
                            }

                            query = new StringBuilder("INSERT INTO KR_KG_TZ (TYPE,INTERVAL_TYPE,INTERVAL_START_HOUR,INTERVAL_START_MIN,INTERVAL_END_HOUR,INTERVAL_END_MIN,PARENT_ID,KEYRACK_ID) VALUES ");
                            initialLen = query.length();
                            for (TzIntervalData interval: tzSettingsPanel.getIntervals()) {
                                if (!existingIntervals.contains(interval) && !insertedIntervals.contains(interval)) {
                                    // timezone.id in KR_KG_TZ
                                    query.append("('INTERVAL','")
                                            .append(interval.getType().name()).append("',")
                                            .append(interval.getStartHour()).append(",")
                                            .append(interval.getStartMin()).append(",")
                                            .append(interval.getEndHour()).append(",")
                                            .append(interval.getEndMin()).append(",")
                                            .append(tzId).append(",")
                                            .append(0)
                                            .append("),");
                                    for (Map.Entry<Integer, Map.Entry<Integer, Integer>> pair: tzIds) {
                                        query.append("('INTERVAL','")
                                                .append(interval.getType().name()).append("',")
                                                .append(interval.getStartHour()).append(",")
                                                .append(interval.getStartMin()).append(",")
                                                .append(interval.getEndHour()).append(",")
                                                .append(interval.getEndMin()).append(",")
                                                .append(pair.getKey()).append(",") // timezone id of the keyrack copy
                                                .append(pair.getValue().getKey()).append("),");
                                    }
                                }
                                insertedIntervals.add(interval);
                            }
                            if (initialLen != query.length()) {
                                query.delete(query.length() - 1, query.length());
                                connection.update(query.toString());
                            }

                            query = new StringBuilder("DELETE FROM KR_KG_TZ WHERE ID IN (");
                            initialLen = query.length();
                            List<TzIntervalData> removedIntervals = new ArrayList<>();
                            for (TzIntervalData interval: existingIntervals) {
                                if (!insertedIntervals.contains(interval)) {
                                    query.append(interval.getId()).append(",");
                                    removedIntervals.add(interval);
                                }
                            }
                            if (initialLen != query.length()) {
                                query.delete(query.length() - 1, query.length());
                                query.append(")");
                                connection.update(query.toString());
                            }

                            query = new StringBuilder("DELETE FROM KR_KG_TZ WHERE ");
                            initialLen = query.length();
                            for (TzIntervalData tid: removedIntervals) {
                                int tidTzId = tid.getParentId();
                                for (Map.Entry<Integer, Map.Entry<Integer, Integer>> pair: tzIds) {
                                    int parentId = pair.getValue().getValue();
                                    if (tidTzId == parentId) {
                                        query.append("(TYPE='INTERVAL' AND INTERVAL_TYPE='")
                                                .append(tid.getType().name()).append("' AND ")
                                                .append("INTERVAL_START_HOUR=").append(tid.getStartHour()).append(" AND ")
                                                .append("INTERVAL_START_MIN=").append(tid.getStartMin()).append(" AND ")
                                                .append("INTERVAL_END_HOUR=").append(tid.getEndHour()).append(" AND ")
                                                .append("INTERVAL_END_MIN=").append(tid.getEndMin()).append(" AND ")
                                                .append("PARENT_ID=").append(pair.getKey()).append(") OR ");
                                    }
                                }
                            }
                            if (initialLen != query.length()) {
                                query.delete(query.length() - 4, query.length());
                                connection.update(query.toString());
                            }

                            notifyServerDbUpdated();
                            tzTablePanel.updateDataFromDB();
                            tzSettingsPanel.updateData(tzTablePanel.getSelectedTimeZone());
                            keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
                            enableButtons(false);
                        } catch (SQLException ex) {
                            Common.logException(ex);
                        } finally {
                            SqlPool.release(connection);
                            connection = null;
                        }
                    }
                });
                add(bApplyChanges);

                add(Box.createHorizontalStrut(3));

                bCancelChanges = new JButton(Common.getStr("KeyGuard.TimeZonesSettingsButtonsPanel.bCancelChanges.Text"));
                bCancelChanges.setMaximumSize(new Dimension(120, 40));
                bCancelChanges.setMaximumSize(new Dimension(120, 40));
                bCancelChanges.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        tzSettingsPanel.updateData(tzTablePanel.getSelectedTimeZone());
                        enableButtons(false);
                    }
                });
                add(bCancelChanges);
                add(Box.createHorizontalStrut(20));
                enableButtons(false);
            }
            public void enableButtons(boolean enabled) {
                bApplyChanges.setEnabled(enabled);
                bCancelChanges.setEnabled(enabled);
            }
        }

        public void reloadAll() {
            tzTablePanel.updateDataFromDB();
            tzSettingsPanel.updateData(tzTablePanel.getSelectedTimeZone());
        }

        public void loadSession() {
            SwingUtilities.invokeLater(() -> reloadAll());
        }
    }

    private class KeyListsPanel extends JPanel {
        public final int KEY_LIST_SIZE = 15;

        KrComboBoxPanel krComboBoxPanel;
        KeyListsTablePanel keyListsTablePanel;
        KeyListsTableButtonsPanel keyListsTableButtonsPanel;
        KeyListSettingsPanel keyListSettingsPanel;
        KeysTablePanel klSettingsKeysTablePanel;
        KeyListsTablePanel klSettingsKeyListsTablePanel;
        KeyListSettingsButtonsPanel keyListSettingsButtonsPanel;
        ToolButton bAddKeyToList;
        ToolButton bAddKeyListToList;
        private KeyListOverviewData lastSelectedKeyList;
    }
}
