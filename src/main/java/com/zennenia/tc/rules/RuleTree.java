/*
 * Shows the rule overviews of a RuleOverviewHolder as a JTree of catalogs and rules, passed
 * through FilterableTreeDecorator so that only entities the current user can see appear. The
 * constructor builds the tree, a search panel and a filter panel chosen by FilterPanelType, and
 * attaches the last two only on request. Selection events become entity lists for
 * RuleSelectionListeners, and double clicks on rules go to RuleDoubleClickListeners. filterRules
 * and filterGuestRules reload the holder from the filter panel's dates and access points and
 * rebuild the tree while restoring expanded rows; expandFilter moves that range so given rules
 * fall inside it.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.rules.filter.DateRangeAndAccessPointsFilterPanel;
import com.zennenia.tc.rules.filter.DateRangeFilterPanel;
import com.zennenia.tc.rules.filter.FilterPanel;
import com.zennenia.tc.rules.filter.FilterPanelType;
import com.zennenia.tc.users.ActiveUser;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lombok.Getter;
import lombok.Setter;

public class RuleTree extends JPanel {
    /**
     * The undecorated model; search and the selection helpers read it directly, not the
     * user-filtered model that the tree shows.
     */
    RuleOverviewHolder dataHolder;
    JPanel treePanel;
    JTree tree;
    JPanel searchRootPanel;
    RuleSearchPanel searchPanel;
    JPanel filterRootPanel;
    @Getter
    @Setter
    FilterPanel filterPanel;
    /**
     * Kept so setMultipleSelection can switch the mode after construction.
     */
    TreeSelectionModel treeSM;
    Vector<RuleSelectionListener> selectionListeners = new Vector<>();
    Vector<RuleDoubleClickListener> doubleClickListeners = new Vector<>();

    public JTree getTree() {
        return tree;
    }

    public RuleOverviewHolder getDataHolder() {
        return dataHolder;
    }

    public void fireGlobalUpdate() {
        dataHolder.fireGlobalUpdate();
    }

    public void addSelectionListener(RuleSelectionListener xListener) {
        selectionListeners.add(xListener);
    }

    protected void fireSelectionChanged(ArrayList<AccessRuleOverviewEntity> xSelection) {
        for (RuleSelectionListener selectionListener : selectionListeners)
            selectionListener.selectionChanged(xSelection);
    }

    /**
     * Only paths of three or more components are passed on, so the hidden root and any node
     * directly under it are dropped; a cleared selection (null paths) still fires with an empty
     * list.
     */
    protected void onSelectionChange(TreePath[] xPaths) {
        ArrayList<AccessRuleOverviewEntity> selectedRules = new ArrayList<>();
        if (xPaths != null) {
            for (TreePath path : xPaths) {
                if (path.getPathCount() >= 3) {
                    selectedRules.add((AccessRuleOverviewEntity) path.getLastPathComponent());
                }
            }
        }
        fireSelectionChanged(selectedRules);
    }

    /**
     * A selected catalog contributes every rule the holder lists for its id, and the set removes a
     * rule picked both directly and through its catalog; with no selection the set is empty.
     */
    public HashSet<AccessRuleOverview> getSelectionRules(){
        HashSet<AccessRuleOverview> selectedRules = new HashSet<>();
        if (tree.getSelectionModel().getSelectionPaths()==null)  return selectedRules;
        TreePath[] paths = tree.getSelectionModel().getSelectionPaths();
        for (TreePath path:paths){
            AccessRuleOverviewEntity selectedObject = (AccessRuleOverviewEntity) path.getLastPathComponent();
            if (selectedObject instanceof AccessRuleCatalog) {
                selectedRules.addAll (getDataHolder().getDirRules(selectedObject.getId()));
            }
            if (selectedObject instanceof AccessRuleOverview)
                selectedRules.add ((AccessRuleOverview) selectedObject);
        }
        return selectedRules;
    }

    /**
     * Unlike onSelectionChange, this keeps top-level nodes and skips only the root path itself; it
     * expects at least one selected path.
     */
    public ArrayList<AccessRuleOverviewEntity> getSelection() {
        ArrayList<AccessRuleOverviewEntity> selectedItems = new ArrayList<>();
        for (TreePath path : tree.getSelectionModel().getSelectionPaths()) {
            if (path.getPathCount() > 1) {
                selectedItems.add((AccessRuleOverviewEntity) path.getLastPathComponent());
            }
        }
        return selectedItems;
    }

    public ArrayList<AccessRuleOverviewEntity> getSelectionFull() {
        ArrayList<AccessRuleOverviewEntity> selectedItems = new ArrayList<>();
        for (TreePath path : tree.getSelectionModel().getSelectionPaths()) {
            selectedItems.add((AccessRuleOverviewEntity) path.getLastPathComponent());
        }
        return selectedItems;
    }

    /**
     * Counts catalogs among the selected non-root nodes, so two catalogs and one rule selected
     * give 2.
     */
    public int getSelectedDirsCount() {
        int count = 0;
        for (TreePath path : tree.getSelectionModel().getSelectionPaths()) {
            if (path.getPathCount() > 1 && path.getLastPathComponent() instanceof AccessRuleCatalog) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gives the power index of the one selected non-root node, and -1 when nothing, more than one
     * node, or only the root is selected.
     */
    public int getSelectedPowerDir() {
        if (tree.getSelectionModel().getSelectionPath() == null) return -1;
        if (tree.getSelectionModel().getSelectionPaths().length > 1) return -1;
        TreePath path = tree.getSelectionModel().getSelectionPath();
        if (path.getPathCount() < 2) return -1;
        return ((AccessRuleOverviewEntity) path.getLastPathComponent()).getPowerIdx();
    }

    public void setSelection(AccessRuleOverviewEntity items) {
        setSelection(Common.getSingletonArrayList(items));
    }

    /**
     * A null or empty list clears the selection; otherwise null entries are removed from the
     * caller's own list before paths are built.
     */
    public void setSelection(List<AccessRuleOverviewEntity> items) {
        if (items == null || items.isEmpty()) {
            tree.getSelectionModel().clearSelection();
            return;
        }

        items.removeIf(Objects::isNull);

        TreePath[] paths = new TreePath[items.size()];
        items.forEach(item -> paths[items.indexOf(item)] = new TreePath(dataHolder.getPath(item)));
        // Each path is scrolled into view before the whole set is selected at once.
        Arrays.stream(paths).forEach(path -> tree.scrollRowToVisible(tree.getRowForPath(path)));
        tree.getSelectionModel().setSelectionPaths(paths);
    }

    public RuleTree(RuleOverviewHolder xDataHolder, boolean bAttachSearchPanel, boolean bAttachFilterPanel, FilterPanelType panelType) {
        dataHolder = xDataHolder;

        searchRootPanel = new JPanel();
        searchRootPanel.setBorder(new TitledBorder(""));
        searchRootPanel.setMinimumSize(new Dimension(100, 30));
        searchRootPanel.setPreferredSize(new Dimension(300, 30));
        searchRootPanel.setLayout(new BorderLayout());

        searchPanel = new RuleSearchPanel(this);

        filterRootPanel = new JPanel();
        filterRootPanel.setMinimumSize(new Dimension(100, 70));
        filterRootPanel.setPreferredSize(new Dimension(600, 70));
        filterRootPanel.setLayout(new BorderLayout());

        FilterPanel panel;
        // Any FilterPanelType other than the two handled here stops construction with an error.
        switch (panelType) {
            case DATE_RANGE:
                panel = new DateRangeFilterPanel(Common.getStr("RulesTab.DateRangeFilter.Title"));
                break;
            case DATE_RANGE_AND_ACCESS_POINTS:
                panel = new DateRangeAndAccessPointsFilterPanel(Common.getStr("RulesTab.DateRangeAndAccessPointsFilter.Title"));
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        filterPanel = panel;

        this.setLayout(new BorderLayout());

        // The method reference captures the user returned now, so the visibility filter stays
        // bound to that user for the life of this tree.
        Predicate<Object> userFilter = ActiveUser.getUser()::canSeeEntity;

        TreeModel decoratedModel = new FilterableTreeDecorator(this.dataHolder, userFilter);

        tree = new JTree(decoratedModel);
        tree.setCellRenderer(new CellRenderer());
        tree.setShowsRootHandles(true);
        // With the root hidden, the handles let the top-level nodes be expanded and collapsed.
        tree.setRootVisible(false);
        treeSM = tree.getSelectionModel();
        treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeSM.addTreeSelectionListener(e -> RuleTree.this.onSelectionChange(RuleTree.this.tree.getSelectionPaths()));

        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // getRowForLocation gives -1 for a press outside any row; only a double press on a
                // rule reaches the listeners, while catalogs expand or collapse as usual.
                int selRow = RuleTree.this.tree.getRowForLocation(e.getX(), e.getY());
                if (selRow != -1) {
                    if (e.getClickCount() == 2) {
                        TreePath selPath = RuleTree.this.tree.getPathForLocation(e.getX(), e.getY());
                        Object x = selPath.getLastPathComponent();
                        if (x instanceof AccessRuleOverview) {
                            RuleTree.this.fireRuleDoubleClick(((AccessRuleOverview) x));
                        }
                    }
                }
            }

        });

        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
            }

            // The root level must stay expanded
            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                // A path of one component is the hidden root; since it cannot be shown, collapsing
                // it would leave no visible row from which to reopen it.
                if (event.getPath().getPathCount() == 1) {
                    throw new ExpandVetoException(event);
                }
            }
        });

        searchRootPanel.add(searchPanel, BorderLayout.SOUTH);
        filterRootPanel.add(filterPanel, BorderLayout.CENTER);

        treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        if (bAttachSearchPanel) treePanel.add(searchRootPanel, BorderLayout.SOUTH);
        if (bAttachFilterPanel) treePanel.add(filterRootPanel, BorderLayout.NORTH);
        this.add(treePanel, BorderLayout.CENTER);
    }

    public void setSearchPanelAttached(boolean value) {
        // Removing first keeps the panel from being placed twice; removing a panel that is not
        // attached does nothing.
        treePanel.remove(searchRootPanel);
        if (value) treePanel.add(searchRootPanel, BorderLayout.SOUTH);
    }

    public void setFilterPanelAttached(boolean value) {
        treePanel.remove(filterRootPanel);
        if (value) treePanel.add(filterRootPanel, BorderLayout.NORTH);
    }

    public void expandFilter(AccessRuleOverview rule) {
        expandFilter(Common.getSingletonArrayList(rule));
    }

    /**
     * The widest range across all rules is taken from the rules' dates without changing any rule. A
     * null start or end on the first rule fails when compared.
     */
    public void expandFilter(List<AccessRuleOverview> rules) {
        if (rules == null || rules.isEmpty()) return;
        Date rulesStartDate = rules.get(0).getStartDate();
        Date rulesEndDate = rules.get(0).getEndDate();
        // Example: start dates 5, 1 and none give day 1, and end dates 10 and 20 give day 20; null
        // dates are skipped.
        for (AccessRuleOverview rule : rules) {
            if (rule.getStartDate() == null) continue;
            if (rulesStartDate.after(rule.getStartDate())) rulesStartDate = rule.getStartDate();
        }
        for (AccessRuleOverview rule : rules) {
            if (rule.getEndDate() == null) continue;
            if (rulesEndDate.before(rule.getEndDate())) rulesEndDate = rule.getEndDate();
        }
        // Nothing changes when the filter already covers exactly the span of the rules.
        if (Objects.equals(rulesStartDate, Common.truncDate(filterPanel.getStartDate())) && Objects.equals(rulesEndDate, Common.roundupDate(filterPanel.getEndDate())))
            return;
        Date startDate = Common.truncDate(filterPanel.getStartDate());
        Date endDate = Common.roundupDate(filterPanel.getEndDate());
        // An invalid filter is replaced with the span of the rules after the user is told.
        if (!filterPanel.checkFilter()) {
            Common.info(MainWindow.get(), Common.getStr("RuleDateRangeFilter.Apply.Info.Filter"));
            filterPanel.setFilterRange(rulesStartDate, rulesEndDate);
            return;
        }
        if (rules.size() == 1) {
            AccessRuleOverview rule = rules.get(0);
            // A single rule that already overlaps the range leaves the filter alone.
            if (rule.intersec(startDate, endDate)) return;
            boolean bSetStart = false;
            String sAction = "";
            // Example: with a filter from day 10 to day 20 and a rule from day 1 to day 5, the
            // offer is to move the start to day 5.
            if (rule.getEndDate().before(startDate)) {
                bSetStart = true;
                sAction = String.format(Common.getStr("RulesTab.Filtered.ChangeStartDate"), Common.dateToStrNoTime(rule.getEndDate()));
            } else if (rule.getStartDate().after(endDate)) {
                bSetStart = false;
                sAction = String.format(Common.getStr("RulesTab.Filtered.ChangeEndDate"), Common.dateToStrNoTime(rule.getStartDate()));
            }
            if (Common.askConfirm(MainWindow.get(), Common.getStr("RulesTab.Filtered.Title") + "\n" + sAction)) {
                if (bSetStart)
                    filterPanel.setStartDate(rule.getEndDate());
                else
                    filterPanel.setEndDate(rule.getStartDate());
            }
        } else {
            // For several rules the whole span is offered as the new range, without first checking
            // whether they already overlap the filter.
            if (Common.askConfirm(MainWindow.get(), Common.getStr("RulesTab.Filtered.ChangeDate"))) {
                filterPanel.setStartDate(rulesStartDate);
                filterPanel.setEndDate(rulesEndDate);
            }
        }
    }

    /**
     * Returns false and informs the user when the filter is invalid, leaving the loaded rules as
     * they were.
     */
    public boolean filterRules() {

        if (!filterPanel.checkFilter()) {
            Common.info(MainWindow.get(), Common.getStr("RuleDateRangeFilter.Apply.Info.EndDate"));
            return false;
        }
        com.zennenia.tc.db.orm.cache.EntityCache.clearAll();
        java.util.Date startDate = Common.truncDate(filterPanel.getStartDate());
        java.util.Date endDate = Common.roundupDate(filterPanel.getEndDate());

        // Expanded rows must be read before clear empties the model; afterwards they are matched
        // by equality of path components against the reloaded entities.
        ArrayList<TreePath> expanded = getExpandedPaths();

        dataHolder.clear();
        // The access-point choice is passed with its enabled flag, so the holder gets both even
        // when that filter is switched off.
        Set<Integer> accessPointIds = filterPanel.getChosenAccessPointsIds();
        boolean isAccessPointFilterEnabled = filterPanel.isAccessPointFilterEnabled();
        dataHolder.load(startDate, endDate, accessPointIds, isAccessPointFilterEnabled);
        dataHolder.rebuildTree();
        fireGlobalUpdate();
        setExpandedPaths(expanded);

        return true;
    }

    public void addDoubleClickListener(RuleDoubleClickListener listener) {
        doubleClickListeners.add(listener);
    }

    private void fireRuleDoubleClick(AccessRuleOverview rule) {
        for (RuleDoubleClickListener listener : doubleClickListeners)
            listener.onRuleDoubleClicked(rule);
    }

    public void setMultipleSelection(boolean state) {
        if (state)
            treeSM.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        else
            treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * Starts from the first selected path, or from the root when nothing is selected, and walks
     * the holder's own model rather than the user-filtered one.
     */
    public AccessRuleOverview search(String sNameSubstring) {
        Object xNode;
        TreePath[] xSelectionPaths = tree.getSelectionPaths();
        if (xSelectionPaths == null) {
            xSelectionPaths = new TreePath[1];
            xSelectionPaths[0] = new TreePath(new Object[]{dataHolder.getRoot()});
        }

        TreePath xPath = xSelectionPaths[0];
        xNode = xPath.getLastPathComponent();
        // A selected rule is handed straight to the holder, which searches onward from it.
        if (dataHolder.isLeaf(xNode)) {
            return dataHolder.search((AccessRuleOverview) xNode, sNameSubstring);
        }

        // From a catalog or the root, follows first children down until a rule or null is reached.
        do {
            xNode = dataHolder.getChild(xNode, 0);
        } while (!dataHolder.isLeaf(xNode) && xNode != null);

        // With no rule under the start node, later visible rows are scanned until one is a rule or
        // leads down to one through first children.
        if (xNode == null) {
            int rowNum = -1;
            for (rowNum = tree.getRowForPath(xPath) + 1; rowNum < tree.getRowCount(); rowNum++) {
                xPath = tree.getPathForRow(rowNum);
                xNode = xPath.getLastPathComponent();
                if (dataHolder.isLeaf(xNode)) {
                    return dataHolder.search((AccessRuleOverview) xNode, sNameSubstring);
                }
                do {
                    xNode = dataHolder.getChild(xNode, 0);
                } while (!dataHolder.isLeaf(xNode) && xNode != null);
                if (xNode != null) break;
            }
        }
        if (xNode == null) {
            // When no rule is found at all, the holder search starts from null.
            return dataHolder.search(null, sNameSubstring);
        } else {
            AccessRuleOverview xRule = (AccessRuleOverview) xNode;
            // The rule reached by descent is matched here, ignoring case, before the holder
            // continues from it.
            if (xRule.getName().toLowerCase().contains(sNameSubstring.toLowerCase())) return xRule;
            return dataHolder.search(xRule, sNameSubstring);
        }
    }

    /**
     * A row counts as expanded when the next row descends from it; for rows A, A/r1, B only A is
     * recorded, and the last row is never recorded.
     */
    private ArrayList<TreePath> getExpandedPaths() {
        JTree tree = getTree();
        ArrayList<TreePath> expanded = new ArrayList<>();
        for (int i = 0; i < tree.getRowCount() - 1; i++) {
            TreePath currPath = tree.getPathForRow(i);
            TreePath nextPath = tree.getPathForRow(i + 1);

            if (currPath.isDescendant(nextPath)) {
                expanded.add(currPath);
            }
        }
        return expanded;
    }

    private void setExpandedPaths(ArrayList<TreePath> expanded) {
        JTree tree = getTree();
        for (TreePath path : expanded) {
            tree.expandPath(path);
        }
    }

    /**
     * Rebuilds from data already loaded in the holder, without reading the filter or reloading.
     */
    public void reloadTree() {
        ArrayList<TreePath> expanded = getExpandedPaths();
        dataHolder.rebuildTree();
        fireGlobalUpdate();
        setExpandedPaths(expanded);
    }

    public boolean filterGuestRules() {
        if (!filterPanel.checkFilter()) {
            Common.info(MainWindow.get(), Common.getStr("RuleDateRangeFilter.Apply.Info.EndDate"));
            return false;
        }

        com.zennenia.tc.db.orm.cache.EntityCache.clearAll();
        java.util.Date startDate = Common.truncDate(filterPanel.getStartDate());
        java.util.Date endDate = Common.roundupDate(filterPanel.getEndDate());

        // Power index 15 is turned off in the holder before the guest rules are loaded.
        dataHolder.setShowPowerIdx(15, false);
        ArrayList<TreePath> expanded = getExpandedPaths();

        Set<Integer> accessPointIds = filterPanel.getChosenAccessPointsIds();
        boolean isAccessPointFilterEnabled = filterPanel.isAccessPointFilterEnabled();
        dataHolder.load(startDate, endDate, accessPointIds, isAccessPointFilterEnabled);

        // Keeps only rules that apply to guests.
        dataHolder.rules.values().removeIf(item -> !item.getApplyingForGuests());

        // Then trims each catalog's child list to ids still present in the rule map or the catalog
        // map, so catalogs do not list rules that were dropped.
        for (Integer i : dataHolder.catalogToChild.keySet()) {
            dataHolder.catalogToChild.get(i).removeIf(o -> !dataHolder.rules.containsKey(o.getId()) && !dataHolder.catalogs.containsKey(o.getId()));
        }

        // reloadTree captures and restores expansion on its own; the rows captured before loading
        // are expanded again afterwards.
        reloadTree();
        fireGlobalUpdate();
        setExpandedPaths(expanded);
        return true;
    }

    /**
     * Colours are read once from the look-and-feel defaults when the renderer is created.
     */
    private static class CellRenderer extends DefaultTreeCellRenderer {
        private final Color foregroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");
        private final Color selectionForegroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");
        private FlatSVGIcon depIconNormal = Common.createFlatSVGIcon("tree-folder-closed.svg", Common.IconType.NORMAL);
        private FlatSVGIcon depIconExpanded = Common.createFlatSVGIcon("tree-folder-open.svg", Common.IconType.NORMAL);
        private FlatSVGIcon itemIcon = Common.createFlatSVGIcon("tree-doc-item.svg", Common.IconType.NORMAL);

        public CellRenderer() {
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The superclass returns the same label for every cell, so the foreground and icon are
            // reset on each call.
            JLabel xComponent = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            xComponent.setForeground(foregroundColor);
            if (leaf) xComponent.setIcon(itemIcon);
            else
                xComponent.setIcon(expanded ? depIconExpanded : depIconNormal);

            // The selection colour is used only while the tree has focus, and the icon is
            // recoloured under the same condition.
            if (sel && tree.hasFocus()) {
                xComponent.setForeground(selectionForegroundColor);
            }

            Common.changeColorOfFlatSVGIconInTree(xComponent.getIcon(), sel && tree.hasFocus());

            return xComponent;
        }
    }
}
