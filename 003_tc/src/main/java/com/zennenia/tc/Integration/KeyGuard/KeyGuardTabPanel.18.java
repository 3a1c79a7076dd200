package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthRuleElementOverviewData;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {
    private KeyRacksPanel keyRacksPanel;
    private TimeZonesPanel timeZonesPanel;
    private KeyListsPanel keyListsPanel;
    private KeyAuthPanel keyAuthPanel;
    private JTabbedPane tabbedPane;

    private class KeyAuthPanel extends JPanel {
        KrComboBoxPanel krComboBoxPanel;
        KeyAuthTablePanel keyAuthTablePanel;
        KeyAuthSettingsPanel keyAuthSettingsPanel;

        private class KeyAuthSettingsButtonsPanel extends JPanel {
            private JButton bApplyChanges;
            private JButton bCancelChanges;

            public KeyAuthSettingsButtonsPanel() {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                add(Box.createHorizontalStrut(5));
                add(Box.createHorizontalGlue());
                bApplyChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bApplyChanges.Text"));
                bApplyChanges.setMaximumSize(new Dimension(120,60));
                bApplyChanges.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        KeyAuthOverviewData kaod = keyAuthTablePanel.lastSelectedKeyAuth;
                        // This does nothing without a saved-name selection or a server connection.
                        // The checks that follow stop the save and tell the user what to fix.
                        if(kaod == null || kaod.getName() == null || !Server.get().isConnected()) {
                            return;
                        }
                        else if(!keyAuthSettingsPanel.validateName()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyAuthNameBeforeApply"));
                            return;
                        }
                        else if(!keyAuthSettingsPanel.validateEntries()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyAuthEntriesBeforeApply"));
                            return;
                        }
                        else if(!checkKeyAuthNameUnique(krComboBoxPanel.getSelectedKeyRackId(), kaod.getId(), keyAuthSettingsPanel.getKeyAuthName())) {
                            return;
                        }

                        SqlConnection connection = SqlPool.alloc();
                        try {
                            // An id of -1 marks the unsaved placeholder row. It is inserted as a
                            // new main rule, and its generated id is then taken from the same
                            // connection.
                            if(kaod.getId() == -1) {
                                KeyAuthOverviewData holderCopy = new KeyAuthOverviewData();
                                holderCopy.setName(keyAuthSettingsPanel.getKeyAuthName());
                                // Single quotes in the name are doubled so it fits in the SQL
                                // literal. String.valueOf turns a null name into the text "null".
                                connection.update("INSERT INTO KR_KG_KEY_AUTH (TYPE,KEYRACK_ID,NAME) VALUES ('KEY_AUTH_RULE',"
                                        + krComboBoxPanel.getSelectedKeyRackId() + ",'"
                                        + String.valueOf(keyAuthSettingsPanel.getKeyAuthName()).replace("'", "''") + "')");
                                holderCopy.setId(connection.queryLastAutoId("KR_KG_KEY_AUTH"));
                                keyAuthTablePanel.keyAuthOverviewList.add(holderCopy);
                                keyAuthTablePanel.lastSelectedKeyAuth = holderCopy;
                                // The placeholder row is pointed at the stored id, so the reload
                                // treats it as a saved entry.
                                keyAuthTablePanel.holder.setName(null);
                                keyAuthTablePanel.holder.setId(holderCopy.getId());
                                kaod = holderCopy;
                            }
                            else if(!kaod.getName().equals(keyAuthSettingsPanel.getKeyAuthName())) {
                                connection.update("UPDATE KR_KG_KEY_AUTH SET NAME='"
                                        + String.valueOf(keyAuthSettingsPanel.getKeyAuthName()).replace("'", "''") + "' WHERE ID=" + kaod.getId());
                            }
                            List<Integer> ruleExtensions = new ArrayList<Integer>();
                            ResultSet resultSet;
                            int extensionId;
                            // This walks the existing extension chain, starting from the main
                            // rule. Each query asks for the child rule of the extension just
                            // found, and the walk stops when a rule has no child. ruleExtensions
                            // ends up in chain order, so index i is the i-th extension.
                            for(resultSet = connection.query("SELECT ID FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + kaod.getId()
                                    + " AND TYPE='KEY_AUTH_RULE'"); resultSet.next();
                                resultSet = connection.query("SELECT ID FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + extensionId
                                        + " AND TYPE='KEY_AUTH_RULE'")) {
                                extensionId = resultSet.getInt("ID");
                                ruleExtensions.add(extensionId);
                            }

                            StringBuilder query = new StringBuilder();
                            List<KeyElementOverviewData> keyAuthElements = keyAuthSettingsPanel.keyAuthElementsTablePanel.getKeyAuthElements();
                            List<TzOverviewData> keyAuthElementsTz = keyAuthSettingsPanel.keyAuthElementsTablePanel.getKeyAuthElementsTz();
                            int totalElements = keyAuthElements.size();
                            int lastAliveExtensionIndex = 0;
                            Set<KeyAuthRuleElementOverviewData> existingAuthElements = null;
                            Set<KeyAuthRuleElementOverviewData> insertedAuthElements = null;

                            // Elements are split into a chain of rules. When there are more than
                            // 16, the main rule keeps 15 and each extension hangs off the previous
                            // rule through RULE_ID. For example, 40 elements give a main rule with
                            // 15, a first extension with 15 and a second extension with 10. With
                            // 31 elements, the single extension holds 16.
                            if(totalElements > 16) {
                                int extraElements = totalElements - 15;
                                int extRuleParentId = kaod.getId();
                                // The size is above 16 here, so this is 15, the first element
                                // after those kept by the main rule.
                                int elementIndex = 15 % keyAuthElements.size();
                                KeyAuthRuleElementOverviewData kareod;
                                int ruleLimit;
                                TzOverviewData tod;
                                int added;
                                int initialLen;
                                int dueqInitialLen;
                                StringBuilder deleteUnusedElementsQuery;
                                Iterator<KeyAuthRuleElementOverviewData> existingIterator;

                                while(extraElements > 1) {
                                    existingAuthElements = new HashSet<KeyAuthRuleElementOverviewData>();
                                    // An existing extension at this chain position is reused, and
                                    // its current elements are loaded for comparison. Otherwise a
                                    // new extension is created under the previous rule, because
                                    // extRuleParentId still holds that rule's id. A new extension
                                    // starts with an empty set.
                                    if(ruleExtensions.size() > lastAliveExtensionIndex) {
                                        extRuleParentId = ruleExtensions.get(lastAliveExtensionIndex);
                                        resultSet = connection.query("SELECT ID, KEYS_ID, TZ_ID FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=" + extRuleParentId + " ORDER BY KEYS_ID ASC");
                                        while(resultSet.next())
                                            existingAuthElements.add(new KeyAuthRuleElementOverviewData(resultSet));
                                    }
                                    else {
                                        connection.update(String.format("INSERT INTO KR_KG_KEY_AUTH (TYPE,KEYRACK_ID,RULE_ID) VALUES ('KEY_AUTH_RULE',%d,%d)"
                                                , krComboBoxPanel.getSelectedKeyRackId(), extRuleParentId));
                                        extRuleParentId = connection.queryLastAutoId("KR_KG_KEY_AUTH");
                                    }

                                    extraElements = extraElements - 15;
                                    ++lastAliveExtensionIndex;
                                    // The last extension in the chain needs no link to a further
                                    // rule, so it may hold 16 elements. Every other extension
                                    // holds 15.
                                    ruleLimit = (extraElements == 1) ? 16 : 15;
                                    added = 0;

                                    insertedAuthElements = new HashSet<KeyAuthRuleElementOverviewData>();
                                    query.setLength(0);
                                    query.append("INSERT INTO KR_KG_KEY_AUTH (TYPE,KEYS_ID,TZ_ID,RULE_ID,KEYRACK_ID) VALUES ");
                                    initialLen = query.length();
                                    for(; added < ruleLimit && elementIndex < totalElements; ++elementIndex, ++added) {
                                        kareod = new KeyAuthRuleElementOverviewData();
                                        kareod.setKeysId(keyAuthElements.get(elementIndex).getId());
                                        tod = keyAuthElementsTz.get(elementIndex);
                                        kareod.setTzId(tod == null ? 0 : tod.getId());
                                        // Only key/time-zone pairs that are neither stored already
                                        // nor queued in this batch are inserted. A missing time
                                        // zone is stored as 0.
                                        if(!existingAuthElements.contains(kareod) && !insertedAuthElements.contains(kareod)) {
                                            query.append("(")
                                                    .append("'KEY_AUTH_RULE_ELEMENT'").append(",")
                                                    .append(kareod.getKeysId()).append(",")
                                                    .append(kareod.getTzId()).append(",")
                                                    .append(extRuleParentId).append(",")
                                                    .append(krComboBoxPanel.getSelectedKeyRackId())
                                                    .append(")").append(",");
                                        }
                                        // A pair is recorded even when it was not inserted,
                                        // because it already exists or repeats an earlier one. The
                                        // delete step then keeps it. Repeated or existing pairs
                                        // still use up one of the rule's slots.
                                        insertedAuthElements.add(kareod);
                                    }

                                    // If every pair already existed, nothing was appended, and no
                                    // INSERT with an empty VALUES list is sent.
                                    if(initialLen != query.length()) {
                                        // This drops the trailing comma left by the last appended
                                        // row.
                                        query.delete(query.length() - 1, query.length());
                                        connection.update(query.toString());
                                    }

                                    // Stored pairs of this rule that are no longer in the edited
                                    // list are removed. The final ") OR " is cut back to ")"
                                    // before the query runs.
                                    deleteUnusedElementsQuery = new StringBuilder("DELETE FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=" + extRuleParentId + " AND (");
                                    dueqInitialLen = deleteUnusedElementsQuery.length();
                                    existingIterator = existingAuthElements.iterator();
                                    while(existingIterator.hasNext()) {
                                        kareod = existingIterator.next();
                                        if(!insertedAuthElements.contains(kareod)) {
                                            deleteUnusedElementsQuery.append("(KEYS_ID=").append(kareod.getKeysId()).append(" AND TZ_ID=")
                                                    .append(kareod.getTzId()).append(") OR ");
                                        }
                                    }

                                    if(dueqInitialLen != deleteUnusedElementsQuery.length()) {
                                        // This removes the trailing " OR " (4 characters).
                                        deleteUnusedElementsQuery.delete(deleteUnusedElementsQuery.length() - 4, deleteUnusedElementsQuery.length());
                                        deleteUnusedElementsQuery.append(")");
                                        connection.update(deleteUnusedElementsQuery.toString());
                                    }
                                }
                            }

                            query.setLength(0);
                            query.append("DELETE FROM KR_KG_KEY_AUTH WHERE ID IN (");
                            int initialLen = query.length();
                            int extensionId1;
                            // Any stored extensions beyond the ones used now are surplus, for
                            // example after elements were removed.
                            for(; lastAliveExtensionIndex < ruleExtensions.size(); ++lastAliveExtensionIndex) {
                                extensionId1 = ruleExtensions.get(lastAliveExtensionIndex);
                                query.append(extensionId1).append(",");
                            }

                            if(query.length() != initialLen) {
                                // This turns "... IN (a,b," into "... IN (a,b) OR RULE_ID IN
                                // (a,b)". The surplus extension rows and the rows attached to them
                                // are deleted in one statement.
                                query.delete(query.length() - 1, query.length())
                                        .append(") OR RULE_ID IN ").append(query.substring(query.lastIndexOf("("), query.lastIndexOf(")") + 1));
                                connection.update(query.toString());
                            }

                            query.setLength(0);
                            query.append("SELECT ID, KEYS_ID, TZ_ID FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=")
                                    .append(kaod.getId()).append(" ORDER BY KEYS_ID ASC");
                            resultSet = connection.query(query.toString());
                            existingAuthElements = new HashSet<KeyAuthRuleElementOverviewData>();
                            KeyAuthRuleElementOverviewData kd;
                            while(resultSet.next()) {
                                kd = new KeyAuthRuleElementOverviewData(resultSet);
                                existingAuthElements.add(kd);
                            }

                            query.setLength(0);
                            query.append("INSERT INTO KR_KG_KEY_AUTH (TYPE,KEYS_ID,TZ_ID,RULE_ID,KEYRACK_ID) VALUES ");
                            initialLen = query.length();
                            // The main rule keeps 15 elements when extensions follow and 16 when
                            // it stands alone, matching the split above.
                            int ruleLimit = (totalElements > 16) ? 15 : 16;
                            KeyAuthRuleElementOverviewData kareod;
                            int added = 0;
                            insertedAuthElements = new HashSet<KeyAuthRuleElementOverviewData>();
                            for(int elementIndex = 0; added < ruleLimit && elementIndex < keyAuthElements.size(); ++elementIndex, ++added) {
                                kareod = new KeyAuthRuleElementOverviewData();
                                kareod.setKeysId(keyAuthElements.get(elementIndex).getId());
                                TzOverviewData tod = keyAuthElementsTz.get(elementIndex);
                                kareod.setTzId(tod == null ? 0 : tod.getId());
                                if(!existingAuthElements.contains(kareod) && !insertedAuthElements.contains(kareod)) {
                                    query.append("(").append("'KEY_AUTH_RULE_ELEMENT'").append(",")
                                            .append(kareod.getKeysId()).append(",")
                                            .append(kareod.getTzId()).append(",").append(kaod.getId()).append(",")
                                            .append(krComboBoxPanel.getSelectedKeyRackId())
                                            .append(")").append(",");
                                }

                                insertedAuthElements.add(kareod);
                            }

                            if(query.length() != initialLen) {
                                query.delete(query.length() - 1, query.length());
                                connection.update(query.toString());
                            }

                            StringBuilder deleteUnusedElementsQuery = new StringBuilder("DELETE FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=" + kaod.getId() + " AND (");
                            int dueqInitialLen = deleteUnusedElementsQuery.length();
                            Iterator<KeyAuthRuleElementOverviewData> existingIterator = existingAuthElements.iterator();
                            while(existingIterator.hasNext()) {
                                kareod = existingIterator.next();
                                if(!insertedAuthElements.contains(kareod)) {
                                    deleteUnusedElementsQuery.append("(KEYS_ID=").append(kareod.getKeysId()).append(" AND TZ_ID=")
                                            .append(kareod.getTzId()).append(") OR ");
                                }
                            }

                            if(dueqInitialLen != deleteUnusedElementsQuery.length()) {
                                deleteUnusedElementsQuery.delete(deleteUnusedElementsQuery.length() - 4, deleteUnusedElementsQuery.length());
                                deleteUnusedElementsQuery.append(")");
                                connection.update(deleteUnusedElementsQuery.toString());
                            }

                            List<Integer> ruleElementIDs = new ArrayList<Integer>();
                            // The same list collects rule ids and element ids. This way the
                            // confirm flags are written to the main rule, every extension and
                            // every element.
                            fillRule(kaod.getId(), ruleElementIDs, ruleElementIDs);
                            query.setLength(0);
                            query.append("UPDATE KR_KG_KEY_AUTH SET CONFIRM_FR=")
                                    .append(keyAuthSettingsPanel.confirmFR.isSelected() ? 1 : 0)
                                    .append(", CONFIRM_OPR=").append(keyAuthSettingsPanel.confirmOPR.isSelected() ? 1 : 0)
                                    .append(" WHERE ID IN (");
                            Iterator<Integer> tKIter = ruleElementIDs.iterator();

                            while(tKIter.hasNext()) {
                                int ruleElementID = tKIter.next();
                                query.append(ruleElementID).append(",");
                            }

                            // The list is never empty, because fillRule adds the main rule id
                            // first. The trailing comma is always there to replace.
                            query.delete(query.length() - 1, query.length()).append(")");
                            connection.update(query.toString());
                            // The tab is reloaded and the server is told about the change before
                            // the buttons are disabled. After an SQLException, only a log entry is
                            // written, and the buttons stay enabled.
                            keyAuthPanel.reloadAll();
                            KeyGuardTabPanel.notifyServerDbUpdated();
                            enableButtons(false);
                        } catch (SQLException sqlException) {
                            Common.logException(sqlException);
                        } finally {
                            // The pooled connection is returned on every path, including failures.
                            SqlPool.release(connection);
                            connection = null;
                        }
                    }
                });
                add(bApplyChanges);
                add(Box.createHorizontalStrut(3));
                bCancelChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bCancelChanges.Text"));
                bCancelChanges.setMaximumSize(new Dimension(120,60));
                bCancelChanges.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Cancelling an unsaved new entry (id -1) removes its placeholder row.
                        // Then the form is refilled from whatever is selected afterwards.
                        KeyAuthOverviewData kaod = keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth();
                        if(kaod != null && kaod.getId() == -1) {
                            keyAuthTablePanel.deleteHolder();
                        }
                        keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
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

            @Override
            public Dimension getPreferredSize() {
                Container parent = getParent();
                if(parent == null) return new Dimension(0,0);

                return new Dimension(parent.getWidth(), 40);
            }

            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
        }

        /**
         * Time zones are refreshed first, so the element table can show them. The table is
         * reloaded before the form, so the form reads the new selection.
         */
        private void reloadAll() {
            keyAuthSettingsPanel.keyAuthElementsTablePanel.updateTzData();
            keyAuthTablePanel.updateDataFromDB();
            keyAuthSettingsPanel.updateData(keyAuthTablePanel.getSelectedKeyAuth());
        }

        public void loadSession() {
            // The reload is deferred to the Swing event thread.
            SwingUtilities.invokeLater(() -> reloadAll());
        }
    }

    public void saveSession() {
        keyRacksPanel.saveSession();
    }

    public void loadSession() {
        keyRacksPanel.loadSession();
        timeZonesPanel.loadSession();
        keyListsPanel.loadSession();
        keyAuthPanel.loadSession();
    }

    @Override
    public void call(String param) {
    }

    @Override
    public void onAsyncReceived(Message message) {
        try {
            // The first int gives the notification type. Type 5 carries two more ints: the key
            // rack id, then the connection status id.
            int type = message.extractInt();
            // types 1 and 2 need no handling here
            if(type == 3) {
                switch(tabbedPane.getSelectedIndex()) {
                    case 0: SwingUtilities.invokeLater(() -> keyRacksPanel.reloadAll()); break;
                    case 1: SwingUtilities.invokeLater(() -> keyListsPanel.reloadAll()); break;
                    case 2: SwingUtilities.invokeLater(() -> timeZonesPanel.reloadAll()); break;
                    case 3: SwingUtilities.invokeLater(() -> keyAuthPanel.reloadAll()); break;
                }
            }
            else if(type == 4) {
                // Types 4 and 5 run on the calling thread, without invokeLater.
                keyRacksPanel.keyRacksTablePanel.requestConnectionStatuses();
            }
            else if(type == 5) {
                int krId = message.extractInt();
                int connectionStatus = message.extractInt();
                keyRacksPanel.keyRacksTablePanel.updateConnectionStatus(krId, KgUtils.CONNECTION_STATUS.fromId(connectionStatus));
            }
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }

    @Override
    public void onConnectionStateChanged() {
        // A change in connection state reloads all four tabs on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                keyRacksPanel.reloadAll();
                keyListsPanel.reloadAll();
                timeZonesPanel.reloadAll();
                keyAuthPanel.reloadAll();
            }
        });
    }

    /**
     * Notifies the server that the given key rack has been removed
     * @param krId removed key rack
     */
    public static void notifyServerKrRemoved(int krId) {
        try {
            Message notifyKrRemoved = new Message();
            // Async header 293 with subtype 2 is followed by the removed key rack id.
            notifyKrRemoved.putAsyncHeader(293);
            notifyKrRemoved.putInt(2);
            notifyKrRemoved.putInt(krId);
            Server.get().sendAsync(notifyKrRemoved);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }

    /**
     * Notifies the server that the database has been updated
     */
    public static void notifyServerDbUpdated() {
        try {
            Message notifyDbUpdated = new Message();
            // Async header 293 with subtype 1 carries no payload.
            notifyDbUpdated.putAsyncHeader(293);
            notifyDbUpdated.putInt(1);
            Server.get().sendAsync(notifyDbUpdated);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }


    /**
     * This collects the ids of a rule and of everything chained under it. KEY_AUTH_RULE children
     * are added to ruleIDs, and KEY_AUTH_RULE_ELEMENT children are added to ruleElementIDs. Either
     * list may be null to skip that kind. ruleID itself is added to ruleIDs first.
     */
    private void fillRule(int ruleID, List<Integer> ruleElementIDs, List<Integer> ruleIDs) {
        boolean isNext = true;
        SqlConnection connection = SqlPool.alloc();
        try {
            int nextRuleId = 0;
            if(ruleIDs != null) {
                ruleIDs.add(ruleID);
            }

            ResultSet resultSet = connection.query("SELECT ID, TYPE FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + ruleID);
            isNext = resultSet.next();

            while(isNext) {
                if(String.valueOf("KEY_AUTH_RULE").equals(resultSet.getString("TYPE"))) {
                    nextRuleId = resultSet.getInt("ID");
                    if(ruleIDs != null) {
                        ruleIDs.add(nextRuleId);
                    }
                }
                else if(String.valueOf("KEY_AUTH_RULE_ELEMENT").equals(resultSet.getString("TYPE"))) {
                    if(ruleElementIDs != null) {
                        ruleElementIDs.add(resultSet.getInt("ID"));
                    }
                }

                isNext = resultSet.next();
                // When a level is used up, the walk moves on to the child rule found on it. Only
                // the last such child is followed, so this fits a single linear chain, and it ends
                // at a level without a child rule.
                if(!isNext && nextRuleId != 0) {
                    resultSet = connection.query("SELECT ID, TYPE FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + nextRuleId);
                    nextRuleId = 0;
                    isNext = resultSet.next();
                }
            }

        }
        catch (SQLException ex) {
            Common.logException(ex);
        }
        finally {
            SqlPool.release(connection);
        }
    }
}
