package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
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

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback < String > {
  private KeyRacksPanel           keyRacksPanel;
  private TimeZonesPanel          timeZonesPanel;
  private KeyListsPanel           keyListsPanel;
  private KeyAuthPanel            keyAuthPanel;

  private class KeyAuthPanel extends JPanel {
    KrComboBoxPanel               krComboBoxPanel;
    KeyAuthTablePanel             keyAuthTablePanel;
    KeyAuthSettingsPanel          keyAuthSettingsPanel;
    KeyAuthSettingsButtonsPanel   keyAuthSettingsButtonsPanel;
    private class KeyAuthTableButtonsPanel extends JPanel {
      private ToolButton          bAddKeyAuth;
      private ToolButton          bRemoveKeyAuth;
      public KeyAuthTableButtonsPanel() {
        super();
        setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
        add(Box.createHorizontalStrut(5));
        bAddKeyAuth = new ToolButton("add-item");
        bAddKeyAuth.setFocusPainted(false);
        bAddKeyAuth.setMinimumSize(new Dimension(50,30));
        bAddKeyAuth.setPreferredSize(new Dimension(50,30));
        bAddKeyAuth.setMaximumSize(new Dimension(50,30));
        bAddKeyAuth.addActionListener(e -> {
          onAddNewKeyAuthButttonClicked();
        });
        add(bAddKeyAuth);
        add(Box.createHorizontalStrut(3));
        bRemoveKeyAuth = new ToolButton("del-item");
        bRemoveKeyAuth.setFocusPainted(false);
        bRemoveKeyAuth.setMinimumSize(new Dimension(50,30));
        bRemoveKeyAuth.setPreferredSize(new Dimension(50,30));
        bRemoveKeyAuth.setMaximumSize(new Dimension(50,30));
        bRemoveKeyAuth.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            int krId = krComboBoxPanel.getSelectedKeyRackId();
            int kaId = keyAuthTablePanel.getSelectedKeyAuthId();
            // A selection id of -1 with a named holder means an entry that was only added in
            // memory and never saved; it is dropped locally and no database call is made.
            if (kaId == -1 && keyAuthTablePanel.holder != null && keyAuthTablePanel.holder.getName() != null) {
              keyAuthTablePanel.deleteHolder();
              keyAuthSettingsButtonsPanel.enableButtons(false);
              return;
            }
            // Ids below 1 mean no key rack or no stored entry is selected, so nothing is deleted
            // and the confirmation is never shown.
            if (krId < 1 || kaId < 1 || !Common.askConfirm(MainWindow.get(), Common.getStr("KeyGuard.TimeZonesTableButtonsPanel.bRemoveKeyAuth.Confirmation")))
              return;

            SqlConnection connection = SqlPool.alloc();
            try {
              // Accounts that point at the removed entry are set to KEY_AUTH_ID=0 first, so none
              // keeps a reference to a row that the DELETE below removes.
              connection.update("UPDATE KR_KG_KEY_ACCOUNTS SET KEY_AUTH_ID=0 WHERE KEY_AUTH_ID="+kaId);
              Set<Integer> idsToRemove = new HashSet<>();
              idsToRemove.add(kaId);
              // Rows come ordered by TYPE, then ID, and the scan is a single pass, so an entry is
              // only caught when the entry it refers to through RULE_ID was already added to
              // idsToRemove earlier in the scan.
              ResultSet    resultSet = connection.query("SELECT ID, RULE_ID, TYPE FROM KR_KG_KEY_AUTH WHERE KEYRACK_ID="+krId+" ORDER BY TYPE ASC, ID ASC");
              StringBuilder inCondition = new StringBuilder("IN(");
              inCondition.append(kaId).append(',');
              // collect every entry that refers to an entry already marked for removal
              while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                int ruleId = resultSet.getInt("RULE_ID");
                if (idsToRemove.contains(ruleId)) {
                  inCondition.append(id).append(',');
                  idsToRemove.add(id);
                }
              }
              // The list always holds at least kaId, so dropping the trailing comma never leaves
              // an empty "IN()"; for example kaId 7 with one dependent entry 12 gives "IN(7,12)".
              inCondition.deleteCharAt(inCondition.length() - 1);
              inCondition.append(')');
              // The same list is matched against both ID and RULE_ID, so rows that point at any
              // removed entry go too, even when the ordered scan reached them before their target.
              connection.update("DELETE FROM KR_KG_KEY_AUTH WHERE ID "+inCondition.toString()+" OR RULE_ID "+inCondition.toString());

              // Lists and settings are reloaded only after the server has been notified; after
              // removal no entry is selected, so the settings buttons stay disabled.
              notifyServerDbUpdated();
              keyListsPanel.reloadAll();
              keyAuthPanel.reloadAll();
              keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
              keyAuthSettingsButtonsPanel.enableButtons(false);
            }
            catch(SQLException ex) {
              Common.logException(ex);
            }
            finally {
              // The pooled connection is released on both success and SQLException.
              SqlPool.release(connection);
              connection = null;
            }
          }
        });
        add(bRemoveKeyAuth);
        add(Box.createHorizontalStrut(20));
        add(Box.createHorizontalGlue());
        bAddKeyAuth.setEnabled(false);
        bRemoveKeyAuth.setEnabled(false);
      }
      private void onAddNewKeyAuthButttonClicked() {
        // Without a server connection the key racks are reloaded and no dialog opens.
        if (!Server.get().isConnected()) {
          keyRacksPanel.reloadAll();
          Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
          return;
        }
        // Adding an entry needs at least one time zone to exist.
        if (timeZonesPanel.isEmptyTzData()) {
          Common.error(MainWindow.get(), Common.getStr("KeyGuard.NeedAddTimeZone"));
          return;
        }
        // The dialog only opens when pending edits in the table could be applied; a false result
        // keeps the current state.
        if (keyAuthPanel.keyAuthTablePanel.applyUnsavedChanges()) {
          AddKeyAuthDialog akad = new AddKeyAuthDialog();
          akad.setVisible(true);
        }
      }
      public void enableButtons(boolean enabled) {
        bAddKeyAuth.setEnabled(enabled);
        bRemoveKeyAuth.setEnabled(enabled);
      }
      private class AddKeyAuthDialog extends TCDialog {
        private JLabel              lName = new JLabel(Common.getStr("KeyGuard.KeyAuthSettingsPanel.lName.Text"));
        private JTextField          tfName = new TextFieldWithContextMenu();
        private EmptyValidator      nameValidator;
        private DocumentListener    documentListener;
        private JButton             okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
        private JButton             cancelButton;
        public AddKeyAuthDialog() {
          super(MainWindow.get(), Common.getStr("KeyGuard.AddKeyAuthDialog.Title"));
          okButton.setPreferredSize(new Dimension(140,30));
          ActionListener okButtonListener = (e -> onOkButtonClicked());
          okButton.addActionListener(okButtonListener);
          // Enter triggers OK from anywhere in the dialog, but only while the button is enabled.
          okButton.registerKeyboardAction(okButtonListener,KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),JComponent.WHEN_IN_FOCUSED_WINDOW);
          okButton.setEnabled(false);
          cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
          cancelButton.setPreferredSize(new Dimension(140,30));
          cancelButton.addActionListener(e -> onCancelButtonClicked());
          // OK stays disabled until the validator accepts the name; it is checked again on every
          // document change.
          nameValidator = new EmptyValidator(23);
          nameValidator.bindTo(tfName);
          documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { okButton.setEnabled(nameValidator.validate()); }
            @Override
            public void removeUpdate(DocumentEvent e) { okButton.setEnabled(nameValidator.validate()); }
            @Override
            public void changedUpdate(DocumentEvent e) { okButton.setEnabled(nameValidator.validate()); }
          };
          tfName.getDocument().addDocumentListener(documentListener);
          setLayout(new GridBagLayout());
          GridBagConstraints gbc = new GridBagConstraints();
          gbc.gridx=0;gbc.gridy=0;gbc.gridwidth=1;gbc.gridheight=1;gbc.anchor=GridBagConstraints.EAST;gbc.insets.bottom=15;gbc.insets.right=5;gbc.insets.left=2;gbc.insets.top=5;
          add(lName,gbc);
          gbc.gridx=1;gbc.anchor=GridBagConstraints.WEST;gbc.fill=GridBagConstraints.BOTH;gbc.insets.right=2;gbc.insets.left=0;
          add(tfName,gbc);
          gbc.gridx=0;gbc.gridy=1;gbc.anchor=GridBagConstraints.CENTER;gbc.insets.bottom=1;gbc.insets.right=1;gbc.insets.left=1;gbc.insets.top=1;
          add(okButton,gbc);
          gbc.gridx=1;gbc.gridy=1;
          add(cancelButton,gbc);
          pack();
          center();
        }
        private void onOkButtonClicked() {
          int krId = krComboBoxPanel.getSelectedKeyRackId();
          // The name is trimmed before the uniqueness check and before it is stored, so leading
          // and trailing spaces never count toward a duplicate.
          if (!checkKeyAuthNameUnique(krId,0,tfName.getText().trim()))
            return;
          // A holder with no name is a fresh one and is appended with id -1; a named one is only
          // renamed, which stops it being added to the list twice.
          final boolean newHolder = keyAuthTablePanel.holder.getName() == null;
          keyAuthTablePanel.holder.setName(tfName.getText().trim());
          if (newHolder) {
            keyAuthTablePanel.holder.setId(-1);
            keyAuthTablePanel.keyAuthOverviewList.add(keyAuthTablePanel.holder);
          }
          keyAuthPanel.keyAuthTablePanel.keyAuthTableModel.fireTableDataChanged();
          // Id -1 marks the unsaved entry, so this selects the row just added or renamed.
          keyAuthPanel.keyAuthTablePanel.selectWithId(-1);
          keyAuthSettingsPanel.clearData();
          keyAuthSettingsPanel.tfName.setText(keyAuthTablePanel.holder.getName());
          // The last selection is recorded after the settings fields are cleared and refilled, so
          // later change tracking starts from this entry.
          keyAuthTablePanel.lastSelectedKeyAuth = keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth();
          keyAuthSettingsPanel.tfName.setText(keyAuthTablePanel.holder.getName());
          keyAuthSettingsButtonsPanel.enableButtons(true);
          dispose();
        }
        private void onCancelButtonClicked() {
          // Cancel reloads from the database and drops any unsaved holder state.
          keyAuthPanel.reloadAll();
          dispose();
        }
      }
    }
  }
}
