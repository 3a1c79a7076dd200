/*
 * A two-pane picker dialog for access rules or department catalogs: the left tree (tree1) lists
 * what is available and the right tree (tree2) holds the current choice. Entries move between the
 * trees by double-click or the arrow buttons, and every move ends with reloadTree and expandAll.
 * Callers must use a static factory, because each one fills the trees after construction. execute
 * shows the dialog and returns the flag that onOkClick or onCancelClick sets. Callers then read
 * the chosen IDs with getSelectedRulesIDs or getSelectedDepIDs.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.rules.filter.FilterPanelType;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFrame;

/** Dialog for Rules selection */
public class RulesDialogEx extends TCDialog {

  /**
   * Source tree; its entries are only read and are never removed by this dialog.
   */
  private RuleTree tree1;
  /**
   * Target tree; its data holder is the selection that the getters and onOkClick read.
   */
  private RuleTree tree2;
  private ToolButton selectButton;
  private ToolButton deselectButton;
  private JButton okButton;
  private JButton cancelButton;

  /**
   * Becomes true only in onOkClick, and only when the chosen IDs differ from
   * initiallySelectedObjects.
   */
  private boolean isConfirmed = false;

  /**
   * IDs passed in by the caller; used to pre-fill tree2 and to detect a change on OK.
   */
  private Set<Integer> initiallySelectedObjects = null;

  // private to prohibit direct instantiating
  // use the static factory methods instead
  // otherwise full filling of the second tree
  // will not be performed by itself
  private RulesDialogEx(JFrame xOwner, String sTitle, Set<Integer> xSelectedRules, boolean isGuest) {
      super(xOwner, sTitle);
      setSize(1065, 615);
      center();
      setLayout(null);

      // Built as a new set so that a null argument gives an empty selection rather than a null
      // field.
      initiallySelectedObjects = new HashSet<>();

      if (xSelectedRules != null)
          initiallySelectedObjects.addAll(xSelectedRules);

      RuleOverviewHolder xHolder1 = new RuleOverviewHolder();
      RuleOverviewHolder xHolder2 = new RuleOverviewHolder();

      tree1 = new RuleTree(
              xHolder1,
              false,
              true,
              FilterPanelType.DATE_RANGE
              );
      // In guest mode the left tree is filtered at once and again on each filter change, using the
      // guest-specific filter.
      if (!isGuest)
          tree1.getFilterPanel().addNotifierListener(() -> tree1.filterRules());
      else {
          tree1.getFilterPanel().addNotifierListener(() -> tree1.filterGuestRules());
          tree1.filterGuestRules();
      }
      add(tree1);
      tree1.setBounds(8, 15, 480, 500);
      // Double-clicking a rule on the left adds it to tree2's holder, then rebuilds and expands
      // both trees.
      tree1.addDoubleClickListener(new RuleDoubleClickListener() {
          @Override
          public void onRuleDoubleClicked(AccessRuleOverview xAccessRuleOverview) {
              tree2.getDataHolder().addEntity(xAccessRuleOverview);
              tree2.reloadTree();
              expandAll();
          }
      });
      tree1.setMultipleSelection(true);

      tree2 = new RuleTree(
              xHolder2,
              false,
              false,
              FilterPanelType.DATE_RANGE
              );
      add(tree2);
      tree2.setBounds(558, 15, 480, 500);
      // Double-clicking on the right removes that entry from the selection.
      tree2.addDoubleClickListener(new RuleDoubleClickListener() {
          @Override
          public void onRuleDoubleClicked(AccessRuleOverview xAccessRuleOverview) {
              tree2.getDataHolder().removeEntity(xAccessRuleOverview);
              tree2.reloadTree();
              expandAll();
          }
      });
      tree2.setMultipleSelection(true);

      selectButton = new ToolButton("move-right-double");
      selectButton.setBounds(498, 200, 50, 30);
      add(selectButton);
      selectButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent xEvent) {
              onSelectClick();
          }
      });

      deselectButton = new ToolButton("move-left-double");
      deselectButton.setBounds(498, 240, 50, 30);
      add(deselectButton);
      deselectButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent xEvent) {
              onDeselectClick();
          }
      });

      okButton = new JButton(Common.getStr("personal.Selector.Ok"));
      okButton.setBounds(790, 530, 120, 30);
      add(okButton);
      okButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent xEvent) {
              onOkClick();
          }
      });

      cancelButton = new JButton(Common.getStr("personal.Selector.Cancel"));
      cancelButton.setBounds(920, 530, 120, 30);
      add(cancelButton);
      cancelButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent xEvent) {
              onCancelClick();
          }
      });
  }

  private RulesDialogEx(JFrame xOwner, String sTitle, Set<Integer> xSelectedRules) {
      this(xOwner, sTitle, xSelectedRules, false);
  }

  /**
   * Guest mode: tree2 is filled from the database by loadGuestRules; forVisitPlaceEditor builds
   * the dialog in the same way.
   */
  public static RulesDialogEx forApplEditor(JFrame xOwner, String sTitle,
                                            Set<Integer> xSelectedRules) {

      RulesDialogEx dialog = new RulesDialogEx(xOwner, sTitle, xSelectedRules, true);
      dialog.loadGuestRules();
      return dialog;
  }

  // method to be used for ProfilesEditor
  public static RulesDialogEx forProfilesEditor(JFrame xOwner, String sTitle,
                                                Set<Integer> xSelectedRules) {

      // Non-guest rule mode: both trees are filled by loadAvailableData with rules, not catalogs
      // only.
      RulesDialogEx dialog = new RulesDialogEx(xOwner, sTitle, xSelectedRules);
      dialog.loadAvailableData(false);
      return dialog;
  }

  public static RulesDialogEx forVisitPlaceEditor(JFrame xOwner, String sTitle,
          Set<Integer> xSelectedRules) {

      RulesDialogEx dialog = new RulesDialogEx(xOwner, sTitle, xSelectedRules, true);
      dialog.loadGuestRules();
      return dialog;
  }

  // method to be used for selecting departments
  public static RulesDialogEx forDepsChoose(JFrame owner, String title, Set<Integer> selectedDeps) {
      // Catalog-only mode: the selected IDs are treated as department IDs and the result comes
      // from getSelectedDepIDs.
      RulesDialogEx dialog = new RulesDialogEx(owner, title, selectedDeps);
      dialog.loadAvailableData(true);
      return dialog;
  }

  public boolean execute() {
      expandAll();
      setVisible(true);
      return isConfirmed;
  }

  private void expandAll() {
      // getRowCount is read again on each pass, so rows revealed by expanding an earlier row are
      // also expanded.
      for (int i = 0; i < tree1.tree.getRowCount(); i++) {
          tree1.tree.expandRow(i);
      }
      for (int i = 0; i < tree2.tree.getRowCount(); i++) {
          tree2.tree.expandRow(i);
      }
  }

  /**
   * Loads catalogs into tree2, then runs a query for available, normal guest rules with power
   * index 12 to 15. Of these, only the rules that were initially selected go into tree2. The
   * catalog with power index 15 is dropped first.
   */
  private void loadGuestRules() {
      tree2.getDataHolder().clear();
      tree2.getDataHolder().loadCatalogs();

      Profile user = ActiveUser.getUser();
      tree2.getDataHolder().catalogs.values().removeIf(e -> e.getPowerIdx() == 15);

      SqlConnection xSqlConnection = null;
      try {
          xSqlConnection = SqlPool.alloc();
          List<AccessRuleOverview> rules = new Vector<>();
          String sQuery = "SELECT ID,NAME,POWERIDX,STARTDATE,ENDDATE,GUEST FROM ACCESSRULES "
                          + "WHERE GUEST=1"
                          + " AND STATUS='AVAILABLE'"
                          + " AND RULETYPE='NORMAL'"
                          + " AND (POWERIDX BETWEEN 12 AND 15)";
          ResultSet xSqlRes = xSqlConnection.query(sQuery);
          while (xSqlRes.next()) {
              AccessRuleOverview r = new AccessRuleOverview(xSqlRes);
              // Equivalent to: the user has no rule restriction, or the rule ID is in the user's
              // accessible set.
              if (!user.isRulesRestriction() || user.isRulesRestriction()
                      && user.getAccessableRulesSet().contains(r.getId())) {
                  if (initiallySelectedObjects.contains(r.getId())) {
                      tree2.getDataHolder().rules.put(r.getId(), r);
                  }
                  rules.add(r);
              }
          }
          // Department bindings are looked up only for the rules placed in tree2; the IN list is
          // built from their IDs, for example "(3,7)".
          Set<Integer> ids = new HashSet<>(tree2.getDataHolder().rules.keySet());
          if (!ids.isEmpty()) {
              String idsString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
              xSqlRes = xSqlConnection.query("SELECT DEP_ID, RULE_ID FROM DEPRULEBINDINGS WHERE RULE_ID IN " + idsString);
              Map<Integer, Integer> ruleToCatalog = new HashMap<>();
              while (xSqlRes.next()) {
                  // If a rule has several bindings, the last row read overwrites the earlier ones.
                  ruleToCatalog.put(xSqlRes.getInt("RULE_ID"), xSqlRes.getInt("DEP_ID"));
              }
              rules.forEach(item -> {
                  // A rule with no binding is parented by power index; for example, index 13 gives
                  // parent 16 - 13 = 3. Each rule is also stored in EntityCache.
                  item.setParentId(ruleToCatalog.getOrDefault(item.getId(), 16 - item.getPowerIdx()));
                  EntityCache.put(AccessRuleOverview.class, item.getId(), item);
              });
          }
      } catch (Exception xE) {
          // Any failure is reported in an error dialog; tree2 is still reloaded afterwards with
          // whatever was loaded before the failure.
          Common.error(MainWindow.get(), "RulesDialogEx(): " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
      } finally {
          // Runs on both success and failure so that the pooled connection is handed back.
          SqlPool.release(xSqlConnection);
          xSqlConnection = null;
      }
      tree2.reloadTree();
  }

  /**
   * loadOnlyDirs switches both holders between catalog-only and rule mode. The left filter panel
   * is hidden in catalog mode.
   */
  private void loadAvailableData(boolean loadOnlyDirs) {
      tree1.getDataHolder().setLoadOnlyDirs(loadOnlyDirs);
      tree2.getDataHolder().chooseMode = loadOnlyDirs;

      tree1.filterRootPanel.setVisible(!loadOnlyDirs);

      if (loadOnlyDirs) {
          tree1.getDataHolder().loadCatalogs();
          tree2.getDataHolder().setCatalogsData(this.initiallySelectedObjects);
      } else {
          // The range runs from the epoch to 365 days × 1000 in milliseconds, about 3.15e13,
          // roughly a thousand years. The 365L keeps the product in long arithmetic, since it
          // would overflow an int.
          tree1.getDataHolder().load(new Date(0), new Date(365L * 24 * 60 * 60 * 1000 * 1000), Collections.emptySet(), false);
          tree2.getDataHolder().setRulesData(this.initiallySelectedObjects);
      }

      tree1.reloadTree();
      tree2.reloadTree();
  }

  protected void onOkClick() {
      this.isConfirmed = true;

      // chooseMode was set in loadAvailableData and decides whether catalog IDs or rule IDs are
      // compared.
      HashSet<Integer> selectedObjects = tree2.getDataHolder().chooseMode ? this.getSelectedDepIDs() : this.getSelectedRulesIDs();

      // If the sizes differ, the result stays confirmed. If the sizes are equal, it is confirmed
      // only when some chosen ID is new. For example, initial {1,2} with chosen {2,1} gives false,
      // while chosen {1,3} gives true.
      if (selectedObjects.size() == initiallySelectedObjects.size()) {
          this.isConfirmed = false;
          for (int objectId: selectedObjects) {
              if (!initiallySelectedObjects.contains(objectId)) {
                  this.isConfirmed = true;
                  break;
              }
          }
      }

      dispose();
  }

  protected void onCancelClick() {
      // Cancel always reports no change, whatever the tree holds.
      this.isConfirmed = false;
      dispose();
  }

  protected void onSelectClick() {
      ArrayList<AccessRuleOverviewEntity> selectedEntity = tree1.getSelection();
      if (selectedEntity == null || selectedEntity.isEmpty()) {
          return;
      }

      for (AccessRuleOverviewEntity r: selectedEntity) {
          // In rule mode, an entry is skipped when tree2 already has a rule with that ID. A
          // selected catalog adds every rule found under it by tree1's holder.
          if (!tree1.getDataHolder().loadOnlyDirs && tree2.getDataHolder().getRule(r.getId()) == null) {
              if (r instanceof AccessRuleOverview)
                  tree2.getDataHolder().addEntity(r);
              if (r instanceof AccessRuleCatalog)
                  tree1.getDataHolder().getAllDataRulesInCatalogs(Collections.singletonList((AccessRuleCatalog)r))
                          .forEach(item -> tree2.getDataHolder().addEntity(item));
          }

          // In catalog-only mode, only catalogs not yet in tree2 are added, and selected rules are
          // ignored.
          if (tree1.getDataHolder().loadOnlyDirs && r instanceof AccessRuleCatalog
                  && tree2.getDataHolder().getCatalog(r.getId()) == null) {
              tree2.getDataHolder().addEntity(r);
          }
      }

      tree2.reloadTree();
      expandAll();
  }

  /**
   * Removes the selected entries from the second tree.
   */
  protected void onDeselectClick() {
      // A null or empty selection makes this a no-op.
      ArrayList<AccessRuleOverviewEntity> xSelectedRules = tree2.getSelection();
      if (xSelectedRules == null || xSelectedRules.isEmpty()) {
          return;
      }

      for (AccessRuleOverviewEntity r: xSelectedRules) {
          tree2.getDataHolder().removeEntity(r);
      }

      tree2.reloadTree();
      expandAll();
  }

  public HashSet<Integer> getSelectedRulesIDs() {
      HashSet<Integer> set = new HashSet<>();
      // Collects the IDs of all rules held by tree2.
      tree2.getDataHolder().getAllDataRules().forEach(item -> set.add(item.getId()));
      return set;
  }

  public HashSet<Integer> getSelectedDepIDs() {
      HashSet<Integer> set = new HashSet<>();
      // Collects the IDs of all catalogs held by tree2; used as department IDs in catalog-only
      // mode.
      tree2.getDataHolder().getAllDataCatalogs().forEach(item -> set.add(item.getId()));

      return set;
  }
}
