package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.ui.ToolButton;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String>
{

	private KeyListsPanel keyListsPanel;
	private KeyAuthPanel keyAuthPanel;


	private class KeyListsPanel extends JPanel
	{
		KrComboBoxPanel krComboBoxPanel;
		KeyListsTablePanel keyListsTablePanel;
		KeyListSettingsPanel keyListSettingsPanel;


		private KeyListOverviewData lastSelectedKeyList;

		private class KeyListSettingsButtonsPanel extends JPanel
		{

			private JButton bApplyChanges;
			private JButton bCancelChanges;

			public KeyListSettingsButtonsPanel()
			{
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

				add(Box.createHorizontalStrut(5));
				add(Box.createHorizontalGlue());
				bApplyChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bApplyChanges.Text"));
				bApplyChanges.setMaximumSize(new Dimension(120, 60));
				bApplyChanges.addActionListener
						(
								new ActionListener() {

									@Override
									public void actionPerformed(ActionEvent e)
									{
										final KeyListOverviewData klod = lastSelectedKeyList;

										// Nothing is written without a selected key list with a
										// real id (1 or more) and a live server connection; the
										// click is then silently ignored.
										if (klod == null || klod.getId() < 1 || !Server.get().isConnected()) {
											return;
										}

										if (!keyListSettingsPanel.validateName()) {
											Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyListNameBeforeApply"));
											return;
										}

										// The name must be unique within the selected key rack,
										// leaving out this key list's own id; on a clash the
										// handler stops before any database work.
										if (!checkKeyListNameUnique(krComboBoxPanel.getSelectedKeyRackId(), klod.getId(), keyListSettingsPanel.getKeyListName())) {
											return;
										}

										SqlConnection connection = SqlPool.alloc();
										SqlConnection connection2 = SqlPool.alloc();
										try {

                                            /*
                                            If name has been edited, need to update the text in the text table
                                            to be that given in the namefield.
                                             */
											if (!keyListSettingsPanel.getKeyListName().equals(klod.getName())) {
												// Single quotes are doubled because the name is
												// spliced straight into the SQL text.
												connection.update("UPDATE KR_KG_TEXTS SET TEXT='" + keyListSettingsPanel.getKeyListName().replace("'", "''") + "' WHERE ID=" + klod.getKeyListTextIndex());
											}

                                            /*
                                            Collect the chain of extension key lists of this key list.
                                            Extensions that are no longer needed are deleted below.
                                             */
                                            int extensionId;
                                            ResultSet resultSet;
                                            List<Integer> keyListExtensions = new ArrayList<>();
                                            // The extensions form a singly linked chain, each one
                                            // pointing at the previous one through
                                            // KG_EXTENSION_PARENT_ID, so keyListExtensions ends up
                                            // ordered from the first extension to the last.
                                            resultSet = connection.query("SELECT ID FROM KR_KEYS WHERE KG_EXTENSION_PARENT_ID=" + klod.getId() + " AND TYPE='KG_KEY_LIST'");
                                            while (resultSet.next()) {
                                                extensionId = resultSet.getInt("ID");
                                                keyListExtensions.add(extensionId);
                                                // The result set is replaced by the query for the
                                                // next link, so the loop follows the chain one level
                                                // at a time and stops at the first level with no
                                                // child row.
                                                resultSet = connection.query("SELECT ID FROM KR_KEYS WHERE KG_EXTENSION_PARENT_ID=" + extensionId + " AND TYPE='KG_KEY_LIST'");
                                            }

                                            /*
                                            When more than 15 keys are included in key list, the rest of the keys will be added in "extension" key lists.
                                            Each extension key list refers to its parent key list by KG_EXTENSION_PARENT_ID,
                                            and the id of the extension key list is added to parameter KG_PARENTS
                                            of the key records in the table KR_KEYS that it holds.

                                            Here, we first handle this extension functionality, then we will update the original key list.
                                             */
                                            List<KeyElementOverviewData> newKeyListElements;
                                            newKeyListElements = keyListSettingsPanel.keyListElementsTablePanel.getKeyListElements();
                                            int newKeyListElementsSize = newKeyListElements.size();
                                            int newKeyListElementsIndex = 0;
                                            int i;
                                            int clearedNumbOfKeyElements;
                                            int numbOfKeyElements = 0;
                                            Set<Integer> collect;
                                            Set<Integer> newCollect1 = null;
                                            // Up to 15 keys fit in the original key list, so
                                            // extensions are only built or reused above that
                                            // count.
                                            if (newKeyListElementsSize > 15) {

                                                int extensionKeyListSpace = 15;

                                                // Counts the keys that do not stay in the original
                                                // list, plus one. For 30 keys it is 30 - 14 = 16,
                                                // which is 16 keys left plus one.
                                                clearedNumbOfKeyElements = newKeyListElementsSize - (extensionKeyListSpace - 1);
                                                int extListParentId = klod.getId();
                                                // For any size above 15 this is just 14, the index
                                                // of the first key that goes into an extension.
                                                newKeyListElementsIndex = 14 % newKeyListElements.size();     // the first 14 keys stay in the original key list
                                                // Each pass fills one extension. A non-last
                                                // extension takes 14 keys, which keeps a slot free
                                                // for the link to the next one, and the last
                                                // extension takes up to 15. With 30 keys the passes
                                                // go 16 to 2 (14 keys), then 2 to 1 (2 keys), which
                                                // makes two extensions.
                                                while (clearedNumbOfKeyElements > 1) {
                                                    collect = new HashSet<>();
                                                    // numbOfKeyElements counts the extensions used so
                                                    // far. An existing extension from the chain is
                                                    // reused in order, and a new one is inserted only
                                                    // once the chain has run out.
                                                    if (keyListExtensions.size() > numbOfKeyElements) {
                                                        extListParentId = keyListExtensions.get(numbOfKeyElements);
                                                        int finalExtListParentId = extListParentId;
                                                        // LIKE with surrounding wildcards also matches ids
                                                        // that merely contain this number as a substring, so
                                                        // the split on commas below keeps only exact
                                                        // entries.
                                                        resultSet = connection.query("SELECT ID, TYPE, KG_PARENTS, KG_KEYLIST_TEXT_INDEX FROM KR_KEYS WHERE KG_PARENTS LIKE '%" + extListParentId + "%'");
                                                        while (resultSet.next()) {
                                                            String parents = resultSet.getString("KG_PARENTS");
                                                            if (Arrays.stream(parents.split(",")).noneMatch(item -> item.equals(String.valueOf(finalExtListParentId)))) {
                                                                continue;
                                                            }
                                                            collect.add(resultSet.getInt("ID"));
                                                        }
                                                    } else {
                                                        // A new extension hangs off the previous list in the
                                                        // chain, the original key list for the first one,
                                                        // because extListParentId still holds that id here.
                                                        connection.update(String.format("INSERT INTO KR_KEYS (TYPE,KEYRACK_ID,KG_EXTENSION_PARENT_ID) VALUES ('KG_KEY_LIST',%d,%d)", krComboBoxPanel.getSelectedKeyRackId(), extListParentId));
                                                        extListParentId = connection.queryLastAutoId("KR_KEYS");
                                                    }
                                                    clearedNumbOfKeyElements -= extensionKeyListSpace - 1;
                                                    numbOfKeyElements++;
                                                    int j = 0;
                                                    // clearedNumbOfKeyElements has already been reduced,
                                                    // so a value of 1 means this is the last extension,
                                                    // and it may use all 15 slots.
                                                    int len = clearedNumbOfKeyElements == 1 ? extensionKeyListSpace : extensionKeyListSpace - 1;
                                                    newCollect1 = new HashSet<>();
                                                    while (j < len && newKeyListElementsIndex < newKeyListElementsSize) {
                                                        int val = newKeyListElements.get(newKeyListElementsIndex++).getId();
                                                        // Keys that already list this extension as a parent,
                                                        // or that were seen earlier in this pass, are not
                                                        // touched again, so the same id is never appended
                                                        // twice.
                                                        if (!collect.contains(val) && !newCollect1.contains(val)) {
                                                            resultSet = connection2.query("SELECT KG_PARENTS FROM KR_KEYS WHERE ID=" + val);
                                                            if (resultSet.next()) {
                                                                String p = resultSet.getString("KG_PARENTS");
                                                                StringBuilder parents = new StringBuilder(p == null ? "" : p);
                                                                if (parents.length() > 0)
                                                                    parents.append(",");
                                                                parents.append(extListParentId);
                                                                // The regex strips a leading comma, a trailing comma
                                                                // and runs of two or more commas left over from
                                                                // empty stored values.
                                                                connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + parents.toString().replaceAll(",{2,}|,$|^,", "") + "' WHERE ID=" + val);
                                                            }
                                                        }
                                                        // Duplicates are still counted in j, so a repeated
                                                        // key takes up a slot in this extension.
                                                        newCollect1.add(val);
                                                        j++;
                                                    }
                                                    // Keys that pointed at this extension before but are
                                                    // no longer placed in it lose the extension id from
                                                    // KG_PARENTS. Empty entries are dropped as well.
                                                    for (int ki : collect) {
                                                        if (!newCollect1.contains(ki)) {
                                                            resultSet = connection2.query("SELECT KG_PARENTS FROM KR_KEYS WHERE ID=" + ki);
                                                            if (resultSet.next()) {
                                                                String p = resultSet.getString("KG_PARENTS");
                                                                if (p != null) {
                                                                    int finalExtListParentId = extListParentId;
                                                                    String kgParents = Arrays.stream(p.split(",")).filter(item -> !item.equals(String.valueOf(finalExtListParentId)) && !item.isEmpty()).map(String::valueOf).collect(Collectors.joining(","));
                                                                    connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + kgParents + "' WHERE ID=" + ki);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            StringBuilder query = new StringBuilder();
                                            query.append("DELETE FROM KR_KEYS WHERE ID IN (");
                                            int initialLen = query.length();
                                            // Extensions from the old chain beyond those reused
                                            // above are no longer needed. Their ids are taken off
                                            // every key's KG_PARENTS, and the extension rows
                                            // themselves are then deleted in one statement.
                                            while (numbOfKeyElements < keyListExtensions.size()) {
                                                int extensionId1 = keyListExtensions.get(numbOfKeyElements++);
                                                resultSet = connection.query("SELECT ID, KG_PARENTS FROM KR_KEYS WHERE KG_PARENTS LIKE '%" + extensionId1 + "%'");
                                                while (resultSet.next()) {
                                                    int id = resultSet.getInt("ID");
                                                    String parents = Arrays.stream(resultSet.getString("KG_PARENTS").split(",")).filter(p -> !p.isEmpty() && !p.equals(String.valueOf(extensionId1))).map(String::toString).collect(Collectors.joining(","));
                                                    connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + parents + "' WHERE ID = " + id);
                                                }
                                                query.append(extensionId1).append(",");
                                            }
                                            // The DELETE runs only if at least one id was
                                            // appended. If none were, it would be left as the bare
                                            // "IN (" prefix.
                                            if (query.length() != initialLen) {
                                                // Removes the trailing comma after the last id.
                                                query.delete(query.length() - 1, query.length());
                                                query.append(")");
                                                connection.update(query.toString());
                                            }
                                            query.setLength(0);

                                            /*
                                            Here, we configure to server's database the list of keys saved in the "original" key list,
                                            if there is maximum 15 keys, or
                                            the key list that is extended as maximum 14 keys, and other keys are put in the extension key lists.
                                             */

                                        /*
                                        Get set of key ids which already have a parent equal to key list id
                                         */
                                            query.append("SELECT ID, TYPE, KG_KEYLIST_TEXT_INDEX FROM KR_KEYS WHERE KG_PARENTS LIKE '%").append(klod.getId()).append("%'");
                                            // The same substring LIKE is used here without an
                                            // exact check, so collect may also hold keys whose
                                            // parents only contain klod's id as part of a longer
                                            // number.
                                            resultSet = connection.query(query.toString());
                                            collect = new HashSet<>();
                                            while (resultSet.next()) {
                                                collect.add(resultSet.getInt("ID"));
                                            }
                                        /*
                                        Make all key ids in key list contain parent equal to key list id,
                                        and all ids not in key list not to have such parent in its KG_PARENTS field,
                                        where there are multiple parents separated by comma.
                                         */
                                            int len = newKeyListElementsSize > 15 ? 14 : 15;
                                            newCollect1 = new HashSet<>();
                                            i = 0;
                                            newKeyListElementsIndex = 0;
                                            StringBuilder parents = null;
                                            while (i < len && newKeyListElementsIndex < newKeyListElementsSize) {
                                                int val = newKeyListElements.get(newKeyListElementsIndex++).getId();
                                                if (!collect.contains(val) && !newCollect1.contains(val)) {
                                                    resultSet = connection2.query("SELECT KG_PARENTS FROM KR_KEYS WHERE ID=" + val);
                                                    if (resultSet.next()) {
                                                        String p = resultSet.getString("KG_PARENTS");
                                                        parents = new StringBuilder(p == null ? "" : p);
                                                        if (parents.length() > 0)
                                                            parents.append(",");
                                                        parents.append(klod.getId());
                                                        connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + parents.toString().replaceAll(",{2,}|,$|^,", "") + "' WHERE ID=" + val);
                                                    }
                                                }
                                                newCollect1.add(val);
                                                i++;
                                            }
                                            // Keys that were linked to this key list but are no
                                            // longer among its first len elements have its id
                                            // removed from KG_PARENTS.
                                            for (int ki : collect) {
                                                if (!newCollect1.contains(ki)) {
                                                    resultSet = connection2.query("SELECT KG_PARENTS FROM KR_KEYS WHERE ID=" + ki);
                                                    if (resultSet.next()) {
                                                        String p = resultSet.getString("KG_PARENTS");
                                                        if (p != null) {
                                                            int finalExtListParentId = klod.getId();
                                                            String kgParents = Arrays.stream(p.split(",")).filter(item -> !item.equals(String.valueOf(finalExtListParentId)) && !item.isEmpty()).map(String::valueOf).collect(Collectors.joining(","));
                                                            connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + kgParents + "' WHERE ID=" + ki);
                                                        }
                                                    }
                                                }
                                            }

										/*
										Reload key lists panel.
										 */
                                            keyListsPanel.reloadAll();

										/*
										Notify that the server's database was updated.
										 */
                                            notifyServerDbUpdated();

										/*
										Disable buttons until the next change.
										*/
                                            enableButtons(false);

										/*
										Refresh the settings of the selected key authorisation.
										*/
                                            keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
                                        } catch (SQLException ex) {
                                            // A failure part way through is only logged. The
                                            // statements that already ran stay in the database,
                                            // because none of the shown code groups them together.
                                            Common.logException(ex);
                                        } finally {
										/*
										Return the connections back to the pool.
										 */
                                            SqlPool.release(connection);
                                            // Both connections are always returned, on success and
                                            // on failure. The second one is needed because its
                                            // queries run while a result set on the first is still
                                            // being read.
                                            SqlPool.release(connection2);
                                        }
									}
								}
						);
				add(bApplyChanges);
				add(Box.createHorizontalStrut(3));
				bCancelChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bCancelChanges.Text"));
				bCancelChanges.setMaximumSize(new Dimension(120, 60));
				bCancelChanges.addActionListener
						(
								new ActionListener() {

									@Override
									public void actionPerformed(ActionEvent e)
									{
                                        /*
                                        Re-display data of the selected key list, dropping the changes made by the user.
                                         */
										keyListSettingsPanel.updateData(keyListsPanel.keyListsTablePanel.getSelectedKeyList());

                                        /*
										Disable buttons until the next change.
										*/
										enableButtons(false);
									}
								}
						);
				add(bCancelChanges);

				add(Box.createHorizontalStrut(20));

				// The buttons start disabled and are only enabled by a later change.
				enableButtons(false);
			}

			/**
			 * Enables or disables the apply changes and cancel changes buttons.
			 */
			public void enableButtons(boolean b)
			{
				bApplyChanges.setEnabled(b);
				bCancelChanges.setEnabled(b);
			}

			public Dimension getPreferredSize()
			{
				Container parent = this.getParent();
				if (parent == null) {
					return new Dimension(0, 0);
				} else {
					// The panel has a fixed height of 40 and stretches to the parent's width. It
					// reports zero size until it has been added to a parent.
					return new Dimension(parent.getWidth(), 40);
				}
			}

			public Dimension getMaximumSize()
			{
				// Returning the preferred size keeps BoxLayout from growing the panel beyond the
				// parent's width and 40 pixels.
				return getPreferredSize();
			}

		}
	}

	private class KeyAuthPanel extends JPanel
	{
		public final int KEY_AUTH_SIZE = 16;

		KrComboBoxPanel krComboBoxPanel;
		KeyAuthTablePanel keyAuthTablePanel;
		KeyAuthTableButtonsPanel keyAuthTableButtonsPanel;

		KeyAuthSettingsPanel keyAuthSettingsPanel;
		KeyAuthSettingsButtonsPanel keyAuthSettingsButtonsPanel;

		KeysTablePanel kaSettingsKeysTablePanel;
		KeyListsTablePanel kaSettingsKeyListsTablePanel;

		ToolButton bAddKeyToRule;
		ToolButton bAddKeyListToRule;
	}
}
