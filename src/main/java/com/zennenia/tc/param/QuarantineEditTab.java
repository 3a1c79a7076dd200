/*
 * Edits the quarantine rules kept in the MISC_QUAR_RULES table, with a list of rule names on the
 * left and a form for the selected rule on the right. Rules are loaded into the ruleData list,
 * which the table model shares, and lastSelectedRow indexes into that list. Picking a row copies
 * that rule into the form (updateSettings), and form edits raise isModified. Apply copies the form
 * back into the in-memory rule (applySettings). panelToCfg then writes everything to the database,
 * reloads the list and sends an async update message to the server.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

/**
 * Subclass of ParamEditTab that overrides validateTab, cfgToPanel and panelToCfg; isTabEnabled
 * tells whether the tab should be offered at all.
 */
public class QuarantineEditTab extends ParamEditTab {

   /**
    * Resolved from the localized strings once, when the class loads.
    */
   public static String NAME = Common.getStr("QuarantineEditTab.Title");

   /**
    * Point size given to the four form labels through deriveFont.
    */
   public static float FONT_SIZE = 11f;

   private JPanel mainPanel;
   private JPanel leftPanel;
   private JPanel ruleTableButtonsPanel;
   private ToolButton bAddRule;
   private ToolButton bRemoveRule;
   private JPanel ruleTablePanel;
   private JTable ruleTable;
   private JScrollPane ruleTableScrollPane;
   private JPanel ruleTableScrollPaneContent;
   private JPanel rightPanel;
   private JPanel ruleSettingsPanel;
   private JLabel lName;
   private JTextField tfName;
   private JLabel lSrcAps;
   private JTextField tfSrcAps;
   private JButton bSetSrcAps;
   private JLabel lDstAps;
   private JTextField tfDstAps;
   private JButton bSetDstAps;
   private JLabel lPenalty;
   private TimeField penaltyTimeField;
   private JPanel ruleSettingsButtonsPanel;
   private JButton bApply;
   private JButton bCancel;

   /**
    * Bound to tfName; validateTab combines it with the penalty field's own check.
    */
   private AbstractTextFieldValidator nameValidator;

   /**
    * In-memory copy of one table row. An id of -1 marks a rule that exists only in memory and will
    * be INSERTed by panelToCfg rather than UPDATEd.
    */
   private class QuarantineRuleData {
      public int id = -1;
      public String name;
      public ApMask srcAps = new ApMask();
      public ApMask dstAps = new ApMask();
      public int penalty = 0;

      /**
       * Each column is read in its own try block, so one failing column is logged and keeps that
       * field's default while the others still load. For example, a failed PENALTY read leaves
       * penalty at 0, and a failed NAME read leaves name null.
       */
      public QuarantineRuleData(ResultSet resultSet) {
         try {
            id = resultSet.getInt("ID");
         } catch (SQLException x) {
            Common.logException(x);
         }
         try {
            name = resultSet.getString("NAME");
         } catch (SQLException x) {
            Common.logException(x);
         }
         try {
            srcAps.parseString(resultSet.getString("SRC_APS"));
         } catch (SQLException x) {
            Common.logException(x);
         }
         try {
            dstAps.parseString(resultSet.getString("DST_APS"));
         } catch (SQLException x) {
            Common.logException(x);
         }
         try {
            penalty = resultSet.getInt("PENALTY");
         } catch (SQLException x) {
            Common.logException(x);
         }
      }

      /**
       * Used by the add button; id stays -1, so the rule counts as not yet in the database.
       */
      public QuarantineRuleData() {}

      /**
       * True for any id from the database (0 or greater) and false for the -1 default.
       */
      public boolean isInDb() {
         return id >= 0;
      }
   }

   /**
    * Single-column model that shows rule names. It holds the same list object as ruleData, not a
    * copy, so changes to ruleData appear after fireTableDataChanged.
    */
   private class QuarantineRuleTableModel extends AbstractTableModel {

      private ArrayList<QuarantineRuleData> list;

      public QuarantineRuleTableModel(ArrayList<QuarantineRuleData> list) {
         this.list = list;
      }

      @Override
      public int getRowCount() {
         return list.size();
      }

      @Override
      public int getColumnCount() {
         return 1;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
         // An out-of-range row yields null instead of an IndexOutOfBoundsException.
         if(rowIndex < 0 || rowIndex >= list.size()) return null;
         if(columnIndex == 0) return list.get(rowIndex).name;
         return null;
      }

      @Override
      public String getColumnName(int column) {
         // The header key is built from the column index, so column 0 reads the key ending in
         // "Column.0".
         return Common.getStr("QuarantineEditTab.QuarantineRuleTableModel.Column." + column);
      }
   }

   /**
    * Index into ruleData of the rule shown in the form, or -1 for none. It drives getSelectedRule,
    * isRuleSelected and the visibility of the right panel.
    */
   private int lastSelectedRow = -1;
   private ArrayList<QuarantineRuleData> ruleData;
   /**
    * Removed rules that already have a database id; panelToCfg deletes them in one DELETE and then
    * clears this list.
    */
   private ArrayList<QuarantineRuleData> rulesToRemove;
   /**
    * True when the form holds edits not yet copied into the selected rule; it enables Apply and
    * Discard.
    */
   private boolean isModified = false;

   /**
    * Builds the whole UI first, then loads the rules. Nothing is selected at start, so
    * updateControlsState hides the settings panel.
    */
   public QuarantineEditTab() {
      ruleData = new ArrayList<>();
      rulesToRemove = new ArrayList<>();

      mainPanel = new JPanel();
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
      {
         // left side - rule table and buttons panels
         leftPanel = new JPanel();
         // Width is pinned at 120; the 9999 height lets the panel stretch vertically inside the
         // X_AXIS BoxLayout.
         leftPanel.setMinimumSize(new Dimension(120, 400));
         leftPanel.setPreferredSize(new Dimension(120, 9999));
         leftPanel.setMaximumSize(new Dimension(120, 9999));
         leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
         {
            ruleTableButtonsPanel = new JPanel();
            ruleTableButtonsPanel.setLayout(new BoxLayout(ruleTableButtonsPanel, BoxLayout.X_AXIS));
            {
               // add rule button
               bAddRule = new ToolButton("add-item");
               bAddRule.setText("...");
               bAddRule.setMinimumSize(new Dimension(30, 30));
               bAddRule.setPreferredSize(new Dimension(30,30));
               bAddRule.setMaximumSize(new Dimension(30,30));
               // Pending form edits are offered for saving first. If the user declines, they are
               // lost, because updateSettings below reloads the form from the new rule.
               bAddRule.addActionListener(e -> {

                  if(isModified) {
                     if(Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
                        applySettings();
                     }
                  }

                  String name = Common.askForString(MainWindow.get(),
                          Common.getStr("QuarantineEditTab.AddNewQuarantineRuleDialog.lName.Text"));
                  // A cancelled or empty name adds nothing.
                  if(name == null || name.isEmpty()) return;
                  // The new rule is appended, so its index is size-1. updateTable re-selects the
                  // old row, which is why the selection is moved afterwards. The form then shows
                  // the new rule's empty masks and zero penalty.
                  QuarantineRuleData od = new QuarantineRuleData();
                  od.name = name;
                  ruleData.add(od);
                  updateTable();
                  lastSelectedRow = ruleData.size() - 1;
                  ruleTable.changeSelection(lastSelectedRow, 0, false, false);
                  updateSettings();
                  notifyChangeListener();
               });

               // remove rule button
               bRemoveRule = new ToolButton("del-item");
               bRemoveRule.setText("...");
               bRemoveRule.setMinimumSize(new Dimension(30, 30));
               bRemoveRule.setPreferredSize(new Dimension(30,30));
               bRemoveRule.setMaximumSize(new Dimension(30,30));
               // A rule that was never saved is simply dropped. One with a database id is also
               // queued in rulesToRemove for the next panelToCfg. Clearing the selection and
               // resetting the modified flag hides the settings panel.
               bRemoveRule.addActionListener(e -> {
                  if(!isRuleSelected()) return;
                  if(!Common.askConfirm(this, Common.getStr("QuarantineEditTab.RemoveConfirmation"))) return;
                  QuarantineRuleData rd = getSelectedRule();
                  if(rd.isInDb()) {
                     rulesToRemove.add(rd);
                  }
                  ruleData.remove(rd);
                  lastSelectedRow = -1;
                  updateTable();
                  setDataModified(false);
                  notifyChangeListener();
               });

               ruleTableButtonsPanel.add(Box.createHorizontalStrut(10));
               ruleTableButtonsPanel.add(bAddRule);
               ruleTableButtonsPanel.add(Box.createHorizontalStrut(15));
               ruleTableButtonsPanel.add(bRemoveRule);
               ruleTableButtonsPanel.add(Box.createHorizontalGlue());
            }
            leftPanel.add(ruleTableButtonsPanel);

            ruleTablePanel = new JPanel();
            ruleTablePanel.setLayout(new BorderLayout());
            {
               ruleTable = new JTable();
               ruleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
               ruleTable.setRowSelectionAllowed(true);
               ruleTable.setModel(new QuarantineRuleTableModel(ruleData));
               // Selection is tracked on mouse press rather than through a selection listener, so
               // lastSelectedRow changes only here and in the add and remove handlers.
               ruleTable.addMouseListener(new MouseAdapter() {
                  @Override
                  public void mousePressed(MouseEvent e) {
                     super.mousePressed(e);

                     int selectedRow = ruleTable.rowAtPoint(e.getPoint());
                     // Presses below the last row (rowAtPoint returns -1) change nothing.
                     if(selectedRow != -1) {
                        // check if data modified
                        if(isModified) {
                           if(Common.askConfirm(MainWindow.get(),
                                   Common.getStr("Common.askToSaveModifications.Text"))) {
                              // applySettings calls updateTable, which re-selects the previous
                              // lastSelectedRow, so the clicked row is selected again after it.
                              applySettings();
                              lastSelectedRow = selectedRow;
                              ruleTable.changeSelection(lastSelectedRow, 0,false,false);
                           } else {
                              // Declining keeps the edits out of the old rule: updateSettings
                              // below overwrites the form with the clicked rule.
                              lastSelectedRow = selectedRow;
                           }
                        } else {
                           lastSelectedRow = selectedRow;
                        }
                        updateSettings();
                        updateControlsState();
                     }
                  }
               });

               // The table sits in a panel with vertical glue instead of directly in the viewport.
               // Because of that, JScrollPane does not pick up its header on its own, and the
               // header is attached by hand below.
               ruleTableScrollPaneContent = new JPanel();
               ruleTableScrollPaneContent.setLayout(new BoxLayout(ruleTableScrollPaneContent, BoxLayout.Y_AXIS));
               {
                  ruleTableScrollPaneContent.add(ruleTable);
                  ruleTableScrollPaneContent.add(Box.createVerticalGlue());
               }

               ruleTableScrollPane = new JScrollPane(ruleTableScrollPaneContent);
               ruleTableScrollPane.setColumnHeaderView(ruleTable.getTableHeader());
               ruleTablePanel.add(ruleTableScrollPane, BorderLayout.CENTER);
            }
            leftPanel.add(ruleTablePanel);
         }

         // right side - rule settings and buttons panels
         rightPanel = new JPanel();
         rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
         {

            // settings
            ruleSettingsPanel = new JPanel();
            // Fixed 600x130 box for the form rows.
            ruleSettingsPanel.setMinimumSize(new Dimension(600, 130));
            ruleSettingsPanel.setPreferredSize(new Dimension(600, 130));
            ruleSettingsPanel.setMaximumSize(new Dimension(600, 130));
            ruleSettingsPanel.setLayout(new BoxLayout(ruleSettingsPanel, BoxLayout.Y_AXIS));
            ruleSettingsPanel.setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEmptyBorder(0,0,0,0),
                    Common.getStr("QuarantineEditTab.ruleSettingsPanel.Title")));
            {
               lName = new JLabel(Common.getStr("QuarantineEditTab.lName"));
               lName.setFont(lName.getFont().deriveFont(FONT_SIZE));

               lSrcAps = new JLabel(Common.getStr("QuarantineEditTab.lSrcAps"));
               lSrcAps.setFont(lSrcAps.getFont().deriveFont(FONT_SIZE));

               lDstAps = new JLabel(Common.getStr("QuarantineEditTab.lDstAps"));
               lDstAps.setFont(lDstAps.getFont().deriveFont(FONT_SIZE));

               lPenalty = new JLabel(Common.getStr("QuarantineEditTab.lPenalty"));
               lPenalty.setFont(lPenalty.getFont().deriveFont(FONT_SIZE));

               tfName = new JTextField();
               // Fires on programmatic setText as well as on typing. updateSettings and cfgToPanel
               // therefore call setDataModified(false) after filling the field.
               tfName.getDocument().addDocumentListener(new DocumentListener() {
                  @Override
                  public void insertUpdate(DocumentEvent e) {
                     setDataModified(true);
                  }

                  @Override
                  public void removeUpdate(DocumentEvent e) {
                     setDataModified(true);
                  }

                  @Override
                  public void changedUpdate(DocumentEvent e) {
                     setDataModified(true);
                  }
               });
               // Reads tfName directly and ignores the passed value; a name that is empty or only
               // whitespace fails.
               nameValidator = new AbstractTextFieldValidator() {
                  @Override
                  public boolean validate(String value) {
                     return !tfName.getText().trim().isEmpty();
                  }
               };
               nameValidator.bindTo(tfName);
               tfSrcAps = new JTextField();
               // Read-only; its text changes only through the chooser button or when a rule is
               // loaded.
               tfSrcAps.setEditable(false);
               bSetSrcAps = new JButton("...");
               bSetSrcAps.setMinimumSize(new Dimension(30, 20));
               bSetSrcAps.setPreferredSize(new Dimension(30, 20));
               bSetSrcAps.setMaximumSize(new Dimension(30, 20));
               // The chooser starts from the selected rule's source mask. This button sits in
               // rightPanel, which is visible only while a rule is selected. On confirm only the
               // text field changes, and applySettings later parses that text back into the rule.
               // An empty mask is shown as the bracketed placeholder string.
               bSetSrcAps.addActionListener(e -> {
                  ApChooserFrame apChooser = new ApChooserFrame(MainWindow.get(),
                          Common.getStr("QuarantineEditTab.ApChooserFrame.Title"));
                  apChooser.setApMask(getSelectedRule().srcAps);
                  apChooser.setEnableApFilter(false);
                  apChooser.setPrefilter(new UserRestrictionApPrefilter());

                  if(apChooser.execute()) {
                     ApMask srcApMask = apChooser.getApMask();
                     String srcString = srcApMask.getString();
                     tfSrcAps.setText(((srcString == null || srcString.isEmpty()) ?
                             Common.getStr("common.noInBrackets") : srcString));
                     setDataModified(true);
                  }
               });

               Box srcBox = new Box(BoxLayout.X_AXIS);
               srcBox.add(lSrcAps);
               srcBox.add(Box.createHorizontalGlue());
               srcBox.add(Box.createHorizontalStrut(2));
               srcBox.add(tfSrcAps);
               srcBox.add(bSetSrcAps);

               tfDstAps = new JTextField();
               tfDstAps.setEditable(false);
               bSetDstAps = new JButton("...");
               bSetDstAps.setMinimumSize(new Dimension(30, 20));
               bSetDstAps.setPreferredSize(new Dimension(30, 20));
               bSetDstAps.setMaximumSize(new Dimension(30, 20));
               // Same flow as the source chooser, for the destination mask and tfDstAps.
               bSetDstAps.addActionListener(e -> {
                  ApChooserFrame apChooser = new ApChooserFrame(MainWindow.get(),
                          Common.getStr("QuarantineEditTab.ApChooserFrame.Title"));
                  apChooser.setApMask(getSelectedRule().dstAps);
                  apChooser.setEnableApFilter(false);
                  apChooser.setPrefilter(new UserRestrictionApPrefilter());

                  if(apChooser.execute()) {
                     ApMask dstApMask = apChooser.getApMask();
                     String dstString = dstApMask.getString();
                     tfDstAps.setText(((dstString == null || dstString.isEmpty()) ?
                             Common.getStr("common.noInBrackets") : dstString));
                     setDataModified(true);
                  }
               });

               Box dstBox = new Box(BoxLayout.X_AXIS);
               dstBox.add(lDstAps);
               dstBox.add(Box.createHorizontalGlue());
               dstBox.add(Box.createHorizontalStrut(2));
               dstBox.add(tfDstAps);
               dstBox.add(bSetDstAps);

               // Any change to the penalty marks the form modified; the value is read back in
               // seconds by applySettings.
               penaltyTimeField = new TimeField(125, 80);
               penaltyTimeField.setAlignmentX(Component.RIGHT_ALIGNMENT);
               penaltyTimeField.setAlignmentY(Component.CENTER_ALIGNMENT);
               penaltyTimeField.addChangeListener(e -> {
                  setDataModified(true);
               });

               Box nameBox = new Box(BoxLayout.X_AXIS);
               nameBox.add(lName);
               nameBox.add(Box.createHorizontalGlue());
               nameBox.add(tfName);

               Box penaltyBox = new Box(BoxLayout.X_AXIS);
               penaltyBox.add(lPenalty);
               penaltyBox.add(Box.createHorizontalGlue());
               penaltyBox.add(Box.createHorizontalStrut(30));
               penaltyBox.add(penaltyTimeField);

               ruleSettingsPanel.add(Box.createVerticalStrut(5));
               ruleSettingsPanel.add(nameBox);
               ruleSettingsPanel.add(Box.createVerticalStrut(3));
               ruleSettingsPanel.add(srcBox);
               ruleSettingsPanel.add(dstBox);
               ruleSettingsPanel.add(Box.createVerticalStrut(3));
               ruleSettingsPanel.add(penaltyBox);

               // Sizes are pinned so the BoxLayout rows line up, with the AP fields narrower to
               // leave room for their 30-pixel buttons.
               tfName.setMinimumSize(new Dimension(205, 20));
               tfName.setPreferredSize(new Dimension(205, 20));
               tfName.setMaximumSize(new Dimension(205, 20));

               tfSrcAps.setMinimumSize(new Dimension(175, 20));
               tfSrcAps.setPreferredSize(new Dimension(175, 20));
               tfSrcAps.setMaximumSize(new Dimension(175, 20));

               tfDstAps.setMinimumSize(new Dimension(175, 20));
               tfDstAps.setPreferredSize(new Dimension(175, 20));
               tfDstAps.setMaximumSize(new Dimension(175, 20));
            }

            // buttons
            ruleSettingsButtonsPanel = new JPanel();
            // Caps the height of the button row so the vertical glue above it takes the spare
            // space.
            ruleSettingsButtonsPanel.setMaximumSize(new Dimension(999, 50));
            ruleSettingsButtonsPanel.setLayout(new BoxLayout(ruleSettingsButtonsPanel, BoxLayout.X_AXIS));
            {
               bApply = new JButton(Common.getStr("Common.apply"));
               bApply.setMinimumSize(new Dimension(150, 30));
               bApply.setPreferredSize(new Dimension(150, 30));
               bApply.setMaximumSize(new Dimension(150, 30));
               // Copies the form only into the in-memory rule; the database is written when
               // panelToCfg runs.
               bApply.addActionListener(e -> {
                  applySettings();
                  notifyChangeListener();
               });

               bCancel = new JButton(Common.getStr("Common.discard"));
               bCancel.setMinimumSize(new Dimension(150, 30));
               bCancel.setPreferredSize(new Dimension(150, 30));
               bCancel.setMaximumSize(new Dimension(150, 30));
               // Reloads the form from the in-memory rule, discarding edits; updateSettings
               // already clears the modified flag.
               bCancel.addActionListener(e -> {
                  updateSettings();
                  setDataModified(false);
               });

               ruleSettingsButtonsPanel.add(Box.createHorizontalGlue());
               ruleSettingsButtonsPanel.add(bApply);
               ruleSettingsButtonsPanel.add(Box.createHorizontalStrut(5));
               ruleSettingsButtonsPanel.add(bCancel);
               ruleSettingsButtonsPanel.add(Box.createHorizontalStrut(5));
            }

            rightPanel.add(Box.createVerticalStrut(30));
            rightPanel.add(ruleSettingsPanel);
            rightPanel.add(Box.createVerticalGlue());
            rightPanel.add(ruleSettingsButtonsPanel);
            rightPanel.add(Box.createVerticalStrut(10));
         }

         mainPanel.add(leftPanel);
         mainPanel.add(rightPanel);
         mainPanel.add(Box.createHorizontalGlue());
      }
      setLayout(new BorderLayout());
      add(mainPanel, BorderLayout.CENTER);

      // Loads before updateControlsState so the initial enabled and visible state reflects the
      // loaded list.
      updateRuleTableDataFromDB();
      updateControlsState();
   }

   /**
    * Apply needs both a pending change and a valid form. For example, an edit that leaves the name
    * as "  " enables Discard but not Apply. The form is shown only while a row is selected.
    */
   private void updateControlsState() {
      bApply.setEnabled(isModified && validateTab());
      bCancel.setEnabled(isModified);
      rightPanel.setVisible(isRuleSelected());
   }

   private void setDataModified(boolean isModified) {
      this.isModified = isModified;
      updateControlsState();
   }

   /**
    * Returns null when nothing is selected.
    */
   private QuarantineRuleData getSelectedRule() {
      return (lastSelectedRow >= 0 ? ruleData.get(lastSelectedRow) : null);
   }

   private boolean isRuleSelected() {
      return lastSelectedRow >= 0;
   }

   /**
    * Refills ruleData in place with clear and add, so the table model keeps the same list object.
    * The connection goes back to the pool in finally, and rows read before an SQLException stay in
    * the list. lastSelectedRow is not reset, so updateTable re-selects the same index.
    */
   private void updateRuleTableDataFromDB() {
      ruleData.clear();
      SqlConnection connection = SqlPool.alloc();
      try {
         ResultSet resultSet = connection.query("SELECT * FROM MISC_QUAR_RULES");
         while(resultSet.next()) {
            ruleData.add(new QuarantineRuleData(resultSet));
         }
      } catch (SQLException ex) {
         Common.logException(ex);
      } finally {
         SqlPool.release(connection);
      }
      updateTable();
   }

   /**
    * Does nothing without pending edits or a selection. Otherwise it writes the trimmed name, both
    * masks parsed from their text fields and the penalty in seconds into the selected rule.
    */
   private void applySettings() {
      if(!isModified || !isRuleSelected()) return;

      QuarantineRuleData od = getSelectedRule();
      od.name = tfName.getText().trim();
      od.srcAps.parseString(tfSrcAps.getText().trim());
      od.dstAps.parseString(tfDstAps.getText().trim());
      od.penalty = penaltyTimeField.getSeconds();

      updateTable();
      setDataModified(false);
   }

   /**
    * A null or empty mask is shown as the bracketed placeholder. The final setDataModified(false)
    * undoes the modified flag raised by the setText calls through the document listener.
    */
   private void updateSettings() {
      if(!isRuleSelected()) return;

      QuarantineRuleData data = getSelectedRule();

      tfName.setText(data.name);

      String srcApsString = data.srcAps == null ? "" : data.srcAps.getString();
      String dstApsString = data.dstAps == null ? "" : data.dstAps.getString();
      if(srcApsString.isEmpty()) srcApsString = Common.getStr("common.noInBrackets");
      if(dstApsString.isEmpty()) dstApsString = Common.getStr("common.noInBrackets");

      tfSrcAps.setText(srcApsString);
      tfDstAps.setText(dstApsString);
      penaltyTimeField.setSeconds(data.penalty);

      setDataModified(false);
   }

   /**
    * Selects in the table the first rule with the given id, without updating lastSelectedRow.
    * Negative ids return at once, since every unsaved rule has -1.
    */
   private void selectRuleWithId(int id) {
      if(id < 0) return;
      int i = 0;
      for(QuarantineRuleData od : ruleData) {
         if(od.id == id) {
            ruleTable.changeSelection(i,0,false,false);
            break;
         }
         ++ i;
      }
   }

   /**
    * A full data change makes JTable drop its selection, so the tracked row is applied again right
    * after.
    */
   private void updateTable() {
      ((QuarantineRuleTableModel)ruleTable.getModel()).fireTableDataChanged();
      ruleTable.changeSelection(lastSelectedRow,0,false,false);
   }

   @Override
   public boolean validateTab() {
      return penaltyTimeField.isValidate() && nameValidator.validate();
   }

   @Override
   public void cfgToPanel() {
      if(!isRuleSelected()) return;

      int selectedRuleId = getSelectedRule().id;
      if(selectedRuleId < 0) return;

      SqlConnection connection = SqlPool.alloc();
      try {
         ResultSet resultSet = connection.query("SELECT * FROM MISC_QUAR_RULES WHERE ID=" + selectedRuleId);
         if(resultSet.next()) {
            tfName.setText(resultSet.getString("NAME"));
            penaltyTimeField.setSeconds(resultSet.getInt("PENALTY"));

            String srcApsString = resultSet.getString("SRC_APS");
            String dstApsString = resultSet.getString("DST_APS");
            ApMask srcApMask = getSelectedRule().srcAps;
            if(srcApsString != null && !srcApsString.isEmpty()) {
               srcApMask.parseString(srcApsString);
            } else {
               srcApsString = Common.getStr("common.noInBrackets");
            }
            ApMask dstApMask = getSelectedRule().dstAps;
            if(dstApsString != null && !dstApsString.isEmpty()) {
               dstApMask.parseString(dstApsString);
            } else {
               dstApsString = Common.getStr("common.noInBrackets");
            }
            tfSrcAps.setText(srcApsString);
            tfDstAps.setText(dstApsString);
         }
      } catch (SQLException ex) {
         Common.logException(ex);
      } finally {
         SqlPool.release(connection);
      }
      // Clears the modified flag raised by the setText and setSeconds calls above.
      setDataModified(false);
   }

   @Override
   public void panelToCfg() {
      applySettings();

      SqlConnection connection = SqlPool.alloc();
      boolean saved = false;

      try {
         if(!rulesToRemove.isEmpty()) {
            // With ids 4 and 7 queued, the builder holds "... IN (4,7," and the replace below
            // turns the last comma into ")".
            StringBuilder sb = new StringBuilder("DELETE FROM MISC_QUAR_RULES WHERE ID IN (");
            for(QuarantineRuleData rd : rulesToRemove) {
               sb.append(rd.id).append(",");
            }
            sb.replace(sb.length()-1, sb.length(), ")");
            connection.update(sb.toString());
            rulesToRemove.clear();
         }
         if(!ruleData.isEmpty()) {
            StringBuilder sb = new StringBuilder("INSERT INTO MISC_QUAR_RULES (NAME,SRC_APS,DST_APS,PENALTY) VALUES ");
            // len marks the end of the fixed INSERT prefix; if no new rule appended a tuple, the
            // length is unchanged and the INSERT is skipped.
            int len = sb.length();
            for(QuarantineRuleData rd : ruleData) {
               if(!rd.isInDb()) {
                  // quotes in the name are doubled so they stay inside the SQL literal
                  sb.append("('").append(rd.name.replace("'", "''")).append("'")
                          .append(",'").append(rd.srcAps.getString()).append("'")
                          .append(",'").append(rd.dstAps.getString()).append("'")
                          .append(",").append(rd.penalty)
                          .append("),");
               } else {
                  String query = String.format("UPDATE MISC_QUAR_RULES SET " +
                          "NAME='%s', " +
                          "SRC_APS='%s', " +
                          "DST_APS='%s', " +
                          "PENALTY=%d " +
                          "WHERE ID=%d", rd.name.trim().replace("'", "''"), rd.srcAps.getString(), rd.dstAps.getString(), rd.penalty, rd.id);
                  connection.update(query);
               }
            }
            // if we have new rules to add
            if(sb.length() > len) {
               // Drops the comma after the last tuple before running the INSERT.
               sb.deleteCharAt(sb.length()-1);
               connection.update(sb.toString());
            }
         }
         // Reached only when every statement succeeded. After an exception the list is not
         // reloaded, and rulesToRemove is kept if the DELETE itself failed.
         saved = true;
      } catch (SQLException ex) {
         Common.logException(ex);
      } finally {
         SqlPool.release(connection);
      }
      if(saved) {
         // reload so new rules get their database ids
         updateRuleTableDataFromDB();
      }

      // The server notification is sent whether or not the save succeeded; any failure to send is
      // only logged.
      try {
         Message m = new Message();
         m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISC_QUAR_UPD);
         Server.get().sendAsync(m);
      } catch (Exception x) {
         Common.logException(x);
      }
   }

   /**
    * Enabled only when the module parameter equals "1". Calling equals on the literal keeps a null
    * parameter from throwing.
    */
   public static boolean isTabEnabled() {
      return "1".equals(ModuleManager.get().getParam("Misc.Quar"));
   }
}
