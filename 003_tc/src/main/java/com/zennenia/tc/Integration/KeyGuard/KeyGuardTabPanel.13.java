package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class KeyGuardTabPanel extends JPanel
    implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {

  private KeyListsPanel keyListsPanel;
  private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");

  private class KeyListsPanel extends JPanel {

    KeyListsTablePanel keyListsTablePanel;
    KeyListSettingsButtonsPanel keyListSettingsButtonsPanel;

    private class KeyListSettingsPanel extends JPanel {

      JLabel lName;

      JTextField tfName;
      ToolButton bRemoveListElement;

      KeyListElementsTablePanel keyListElementsTablePanel;
      private EmptyValidator nameValidator;

      public KeyListSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        lName = new JLabel(Common.getStr("KeyGuard.KeyList.lName.Text"));
        tfName = new TextFieldWithContextMenu();
        nameValidator = new EmptyValidator(31);
        nameValidator.bindTo(tfName);
        tfName.addKeyListener(
            new KeyAdapter() {
              public void keyPressed(KeyEvent e) {
                // Action keys such as arrows and function keys do not enable the buttons. Any
                // other key press counts as an edit.
                if (!e.isActionKey()) {
                  keyListSettingsButtonsPanel.enableButtons(true);
                }
              }
            });
        JPanel topNamePanel =
            new JPanel() {
              @Override
              public Dimension getPreferredSize() {
                Container parent = getParent();
                // There is no parent before the panel is added to a container. Returning zero size
                // avoids a null dereference during early layout.
                if(parent == null)
                  return new Dimension(0,0);
                // The width follows the parent and the height is fixed at 25. Returning the same
                // value as the maximum size keeps BoxLayout from stretching the row vertically.
                return new Dimension(parent.getWidth(), 25);
              }
              @Override
              public Dimension getMaximumSize() {
                return getPreferredSize();
              }
            };
        topNamePanel.setLayout(new BoxLayout(topNamePanel, BoxLayout.X_AXIS));
        topNamePanel.add(Box.createHorizontalStrut(5));
        topNamePanel.add(lName);
        topNamePanel.add(Box.createHorizontalStrut(3));
        topNamePanel.add(tfName);
        topNamePanel.add(Box.createHorizontalStrut(5));
        topNamePanel.add(Box.createHorizontalGlue());

        bRemoveListElement = new ToolButton("del-item");
        bRemoveListElement.setText(Common.getStr("KeyGuard.Buttons.Remove.Text"));
        bRemoveListElement.setFocusPainted(false);
        bRemoveListElement.setPreferredSize(new Dimension(40, 40));
        bRemoveListElement.setVisible(false);
        bRemoveListElement.addActionListener(
            e -> {
              List<KeyElementOverviewData> keods =
                  keyListElementsTablePanel.getSelectedKeyListElements();
              // With nothing selected the button does nothing, and the save buttons keep their
              // current state.
              if (!keods.isEmpty()) {
                for (KeyElementOverviewData keod : keods) {
                  // Every selected element is queued by id and taken out of the table. A single
                  // refresh and one enable call follow after the loop.
                  keyListElementsTablePanel.elementsToRemove.add(keod.getId());
                  keyListElementsTablePanel.keyListElementsOverviewList.remove(keod);
                }

                keyListElementsTablePanel.keysElementsTableModel.fireTableDataChanged();
                keyListSettingsButtonsPanel.enableButtons(true);
              }
            });
        JPanel buttonPanel = new JPanel();
        buttonPanel.setMaximumSize(new Dimension(50, 50));
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(bRemoveListElement);

        JPanel topButtonsPanel = new JPanel();
        topButtonsPanel.setLayout(new BoxLayout(topButtonsPanel, BoxLayout.X_AXIS));
        topButtonsPanel.add(Box.createHorizontalStrut(5));
        topButtonsPanel.add(buttonPanel);
        topButtonsPanel.add(Box.createHorizontalGlue());
        JPanel topPanel =
            new JPanel() {
              @Override
              public Dimension getPreferredSize() {
               Container parent = getParent();
                if(parent == null)
                  return new Dimension(0,0);
                // The button strip is fixed at 80 pixels high and spans the full parent width, for
                // the same reason as the name row.
                return new Dimension(parent.getWidth(), 80);
              }

              @Override
              public Dimension getMaximumSize() {
                return getPreferredSize();
              }
            };
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.add(topNamePanel);
        topPanel.add(topButtonsPanel);

        keyListElementsTablePanel = new KeyListElementsTablePanel();
        add(topPanel);
        add(keyListElementsTablePanel);
        add(Box.createVerticalGlue());
      }

      public void updateData(KeyListOverviewData klod) {
        // A null overview clears the name field. The element table is then refreshed from the
        // database either way.
        tfName.setText(klod != null ? klod.getName() : null);
        keyListElementsTablePanel.updateDataFromDB();
      }

      public boolean validateName() {
        return nameValidator.validate();
      }

      public String getKeyListName() {
        // The name is returned without surrounding whitespace.
        return tfName.getText().trim();
      }

      private class KeyListElementsTablePanel extends JPanel {

        private JScrollPane keyListElementsScrollPane;
        private JTable keyListElementsTable;
        private ArrayList<KeyElementOverviewData> keyListElementsOverviewList;
        private KeysElementsTableModel keysElementsTableModel;
        private ArrayList<Integer> elementsToRemove;

        public KeyListElementsTablePanel() {
          elementsToRemove = new ArrayList<>();
          setLayout(new BorderLayout());
          keyListElementsOverviewList = new ArrayList<>();
          keysElementsTableModel = new KeysElementsTableModel(keyListElementsOverviewList);
          keyListElementsTable = new JTable(keysElementsTableModel);
          keyListElementsTable.setRowSelectionAllowed(true);
          keyListElementsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
          keyListElementsTable.addMouseListener(
              new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                  super.mouseReleased(e);
                  int selectedRow = keyListElementsTable.rowAtPoint(e.getPoint());
                  if (selectedRow != -1) {
                    // When the server is unreachable, the warning is shown and the double-click
                    // edit is skipped. Nothing is changed locally.
                    if (Server.get().showErrorIfNotConnected()) {
                      return;
                    }
                    if (canEdit && e.getClickCount() == 2) {
                      // A double-click removes the row from the table at once. The id is only
                      // queued in elementsToRemove, and applying that queue is left to whoever
                      // reads getKeyListElementsToRemove.
                      elementsToRemove.add(keyListElementsOverviewList.get(selectedRow).getId());
                      keyListElementsOverviewList.remove(selectedRow);
                      keysElementsTableModel.fireTableDataChanged();
                      keyListSettingsButtonsPanel.enableButtons(true);
                    }
                  }
                }
              });
          keyListElementsScrollPane = new JScrollPane(keyListElementsTable);
          add(keyListElementsScrollPane, BorderLayout.CENTER);
        }

        public void excludeFromRemoveList(int id) {
          // The cast to Integer makes this call remove(Object), which drops the matching id.
          // Without it, remove(int) would treat id as an index.
          elementsToRemove.remove((Integer) id);
        }

        public void addKeyListElement(KeyElementOverviewData kleod) {
          for (KeyElementOverviewData item : keyListElementsOverviewList) {
            // Two entries count as duplicates only if they match on both id and the key-list flag.
            // The same id may therefore appear once as a key and once as a list.
            if (item.getId() == kleod.getId() && item.isKeyList() == kleod.isKeyList()) {
              return;
            }
          }
          keyListElementsOverviewList.add(kleod);
          keysElementsTableModel.fireTableDataChanged();
        }

        public KeyElementOverviewData getSelectedKeyListElement() {
          int selectedRow = keyListElementsTable.getSelectedRow();
          return (selectedRow > -1) ? keyListElementsOverviewList.get(selectedRow) : null;
        }

        public List<KeyElementOverviewData> getSelectedKeyListElements() {
          List<KeyElementOverviewData> result = new ArrayList<>();
          for (int row : keyListElementsTable.getSelectedRows()) {
            result.add(keyListElementsOverviewList.get(row));
          }
          return result;
        }

        public int getSelectedKeyListElementId() {
          KeyElementOverviewData klod = getSelectedKeyListElement();
          return (klod == null) ? -1 : klod.getId();
        }

        public List<KeyElementOverviewData> getKeyListElements() {
          // These are read-only views of the live lists, so later edits by this panel show through
          // them.
          return Collections.unmodifiableList(keyListElementsOverviewList);
        }

        public List<Integer> getKeyListElementsToRemove() {
          return Collections.unmodifiableList(elementsToRemove);
        }

        public void clearData() {
          // This also drops pending removals, so switching lists cannot carry queued deletions
          // over to another list.
          elementsToRemove.clear();
          keyListElementsOverviewList.clear();
          keysElementsTableModel.fireTableDataChanged();
        }

        public void updateDataFromDB() {
          int klId = KeyGuardTabPanel.this.keyListsPanel.keyListsTablePanel.getSelectedKeyListId();
          // An id below 1 means no list is selected. In that case, or while offline, the table is
          // emptied instead of queried.
          if (klId < 1 || !Server.get().isConnected()) {
            clearData();
            return;
          }
          // This captures the selected element id before the list is cleared. After the reload,
          // the same element can then be selected again by id rather than by row.
          int selectedId = getSelectedKeyListElementId();
          keyListElementsOverviewList.clear();

          SqlConnection connection = SqlPool.alloc();
          ArrayList<Integer> keyListExtensions = new ArrayList<>();
          try {
            // Follow the chain of extension lists, then read the elements of the list and of each extension in turn.
            ResultSet resultSet =
                connection.query(
                    "SELECT ID FROM KR_KEYS WHERE TYPE='KG_KEY_LIST' AND KG_EXTENSION_PARENT_ID="
                        + klId);
            // Each query replaces the result set, so only the first extension found at each level
            // is followed. The result is a single chain, read in order from the list outward, and
            // it ends when a list has no extension.
            while (resultSet.next()) {
              int extensionId = resultSet.getInt("ID");
              keyListExtensions.add(extensionId);
              resultSet =
                  connection.query(
                      "SELECT ID FROM KR_KEYS WHERE TYPE='KG_KEY_LIST' AND KG_EXTENSION_PARENT_ID="
                          + extensionId);
            }
            resultSet =
                connection.query(
                    "SELECT * FROM KR_KEYS WHERE KG_PARENTS LIKE '%" + klId + "%' ORDER BY ID ASC");
            // While extensions are still pending, a list contributes rows only until i reaches 14.
            // Row 15 would set isLastElement, and the loop then leaves through the else branch.
            // With no pending extensions the cap does not apply, so the last list in the chain is
            // read in full.
            int i = 0;
            while (true) {
              boolean hasNext = resultSet.next();
              boolean isLastElement = i + 1 == 15;
              if (hasNext && (keyListExtensions.isEmpty() || !isLastElement)) {
                KeyElementOverviewData keod = new KeyElementOverviewData(resultSet);
                if (keod.isKeyList()) {
                  keod.loadKeyListNameFromDb();
                }
                addKeyListElement(keod);
                i++;
              } else {
                // When the current list is used up and an extension remains, the loop moves on to
                // that extension. It resets the per-list counter i so the next list starts its own
                // count.
                if (!hasNext && !keyListExtensions.isEmpty()) {
                  resultSet =
                      connection.query(
                          "SELECT * FROM KR_KEYS WHERE KG_PARENTS LIKE '%"
                              + keyListExtensions.get(0)
                              + "%' ORDER BY ID ASC");
                  keyListExtensions.remove(0);
                  i = 0;
                } else {
                  break;
                }
              }
            }
          } catch (SQLException e) {
            Common.logException(e);
          } finally {
            // The pooled connection is returned in finally, so it goes back to the pool even when
            // a query throws.
            SqlPool.release(connection);
            connection = null;
          }
          keysElementsTableModel.fireTableDataChanged();
          // Selection is restored only if that id is still present after the reload. Otherwise the
          // table is left with no selection.
          if (selectedId > 0) {
            for (int i = 0; i < keyListElementsOverviewList.size(); i++) {
              KeyElementOverviewData kleod = keyListElementsOverviewList.get(i);
              if (kleod.getId() == selectedId) {
                keyListElementsTable.changeSelection(i, 0, false, false);
                break;
              }
            }
          }
        }
      }
    }
  }
}
