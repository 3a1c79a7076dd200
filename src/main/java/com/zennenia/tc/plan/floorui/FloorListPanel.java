/*
 * Shows plan floors and catalogs as a tree under a toolbar for adding catalogs and floors,
 * deleting, reordering and editing them, and saves each change through PlanDataHolder. The tree
 * model is built from the holder's root and children. Each selection change refreshes the cached
 * selectedNode and selectedFloor, then the button states, then the FloorListPanelListener
 * callbacks. Toolbar handlers change the tree model directly and write through the holder while
 * this panel is detached as a holder listener, so a notification caused by that write cannot start
 * a rebuild. Changes the holder announces at other times rebuild the whole model.
 */
package com.zennenia.tc.plan.floorui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.repository.PlanFloorRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanDataHolderListener;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FloorListPanel extends JPanel implements PlanDataHolderListener {
    private final PlanDataHolder dataHolder;
    /**
     * Filled by addListener and called in insertion order on selection changes and after edits; a
     * listener added twice is called twice.
     */
    private final Vector<FloorListPanelListener> listeners = new Vector<>();

    private final JTree tree;

    JPanel topPanel;
    ToolButton addCatalogButton;
    ToolButton addButton;
    ToolButton delButton;
    ToolButton upButton;
    ToolButton downButton;
    ToolButton editButton;
    JScrollPane centerPanel;

    /**
     * Cache of the current selection, rewritten by every getSelectedFloor call and cleared on
     * rebuild; updateButtonsState, moveNode, addNewTreeNode and the add handlers read it without
     * refreshing it first.
     */
    private PlanFloor selectedFloor;
    private DefaultMutableTreeNode selectedNode;

    /**
     * Replaced rather than reset in onPlanFloorListDataChanged, so code must read this field each
     * time and not keep an older reference.
     */
    private DefaultTreeModel treeModel;

    /**
     * The constructor hands this to dataHolder.addListener and to listener lambdas before
     * construction ends, which is what the suppression covers.
     */
    @SuppressWarnings("this-escape")
    public FloorListPanel(PlanDataHolder dataHolder) {
        this.dataHolder = dataHolder;

        // onPlanFloorListDataChanged repeats this same build to replace the model.
        treeModel = new DefaultTreeModel(TreeUtils.buildTree(
                dataHolder.getRoot(), this.dataHolder::getChildren, PlanFloor::isCatalog));
        tree = new JTree(treeModel);
        tree.setCellRenderer(new FloorTreeCellRenderer());
        tree.setShowsRootHandles(true);

        this.dataHolder.addListener(this);

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Each selection change runs the cache, buttons, listeners chain in
        // onListSelectionChanged.
        tree.addTreeSelectionListener((e) -> onListSelectionChanged());

        setLayout(new GridBagLayout());

        topPanel = new JPanel();
        topPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        topPanel.setLayout(new GridBagLayout());

        addCatalogButton = new ToolButton("add-dep");
        addCatalogButton.setToolTipText(Common.getStr("PlanFloorEdit.AddCatalog"));
        topPanel.add(addCatalogButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0),
                20, 20));
        addCatalogButton.addActionListener((xEvent) -> onAddCatalogClick());

        addButton = new ToolButton("add-item");
        addButton.setToolTipText(Common.getStr("PlanFloorEdit.Add"));
        topPanel.add(addButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0),
                20, 20));
        addButton.addActionListener((xEvent) -> onAddClick());

        delButton = new ToolButton("del-item");
        delButton.setToolTipText(Common.getStr("PlanFloorEdit.Del"));
        topPanel.add(delButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0),
                20, 20));
        delButton.addActionListener((xEvent) -> onDelClick());

        upButton = new ToolButton("up");
        upButton.setToolTipText(Common.getStr("PlanFloorEdit.MoveUp"));
        topPanel.add(upButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0),
                20, 20));
        upButton.addActionListener((xEvent) -> onUpClick());

        downButton = new ToolButton("down");
        downButton.setToolTipText(Common.getStr("PlanFloorEdit.MoveDown"));
        topPanel.add(downButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0),
                20, 20));
        downButton.addActionListener((xEvent) -> onDownClick());

        editButton = new ToolButton("edit-item");
        editButton.setToolTipText(Common.getStr("PlanFloorEdit.Edit"));
        // Only this last button has weightx 1.0 with fill NONE, so it takes the spare width and
        // the row stays packed to the left.
        topPanel.add(editButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(0, 15, 0, 0),
                20, 20));
        editButton.addActionListener((xEvent) -> onEditClick());

        add(topPanel,
            new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 25));

        centerPanel = new JScrollPane(tree);

        add(centerPanel,
            new GridBagConstraints(0, 1, 1, 1,
                1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.BOTH, new Insets(5, 5, 0, 5),
                0, 0));

        // Nothing is selected yet, so floorSelected and rootSelected are both false and only the
        // edit button starts enabled.
        updateButtonsState();
    }

    public void addListener(FloorListPanelListener l) {
        listeners.add(l);
    }

    public void delListener(FloorListPanelListener l) {
        listeners.remove(l);
    }

    private void notifyListenerFloorSelectionChanged(PlanFloor selectedItem) {
        for (FloorListPanelListener l : listeners) {
            l.onFloorSelectionChanged(selectedItem);
        }
    }

    private void notifyListenerFloorModified(PlanFloor item) {
        for (FloorListPanelListener l : listeners) {
            l.onFloorModified(item);
        }
    }

    /**
     * Reads the selection from the tree and rewrites both cached fields, returning null when
     * nothing is selected; handlers that need the current state call this first.
     */
    public PlanFloor getSelectedFloor() {
        selectedFloor = null;
        selectedNode = null;
        if (dataHolder == null) {
            return null;
        }

        if (tree.getSelectionModel().getSelectionPath() != null) {
            selectedNode = (DefaultMutableTreeNode)tree.getSelectionModel().getSelectionPath().getLastPathComponent();
            selectedFloor = (PlanFloor)selectedNode.getUserObject();
            return selectedFloor;
        }

        return selectedFloor;
    }

    /**
     * Selects the node of the floor the holder finds for this id; an unknown id, or one with no
     * node in the tree, leaves the selection unchanged. A successful selection fires the tree
     * selection listener, so panel listeners are notified.
     */
    public void setSelectedFloor(int iFloorId) {
        if (dataHolder == null) {
            return;
        }

        DefaultMutableTreeNode node = findNodeByFloorId(iFloorId);
        if (node != null) {
            tree.setSelectionPath(new TreePath(treeModel.getPathToRoot(node)));
        }
    }

    /**
     * Resolves the id to a PlanFloor through the holder, then searches the tree for a node whose
     * user object equals that floor.
     */
    private DefaultMutableTreeNode findNodeByFloorId(int floorId) {
        PlanFloor floor = dataHolder.findFloorById(floorId);
        if (floor == null) {
            return null;
        }
        return TreeUtils.find((DefaultMutableTreeNode)treeModel.getRoot(),
                (item) -> floor.equals(item.getUserObject()));
    }

    private void onDoubleClickOnListItem(int index) {
       //no operation
    }

    /**
     * Works only from the cached selection, so getSelectedFloor must have run first. Adding and
     * deleting need rights on selectedFloor's catalog id, moving needs rights on its parent id,
     * and every change also needs the USER_T_EDITPLANS flag.
     */
    private void updateButtonsState() {
        boolean floorSelected = (selectedNode != null);
        boolean rootSelected = treeModel.getRoot().equals(selectedNode);
        boolean topFloorSelected = false;
        boolean bottomFloorSelected = false;
        boolean canEditSelected = floorSelected &&
                ActiveUser.getUser().canEditPlanFloor(selectedFloor.getCatalogId());
        boolean canMoveSelected = floorSelected &&
                ActiveUser.getUser().canEditPlanFloor(selectedFloor.getParentId());

        // The root has no parent, so first/last are computed only below it; with three siblings,
        // index 0 disables up and index 2 disables down.
        if (floorSelected && !rootSelected) {
            topFloorSelected = selectedNode.equals(selectedNode.getParent().getChildAt(0));
            bottomFloorSelected = selectedNode.equals(
                    selectedNode.getParent().getChildAt(selectedNode.getParent().getChildCount() - 1));
        }

        boolean canEditPlans = ActiveUser.getUser().getFlag("USER_T_EDITPLANS");
        addCatalogButton.setEnabled(canEditPlans && canEditSelected);
        addButton.setEnabled(canEditPlans && canEditSelected);
        delButton.setEnabled(!rootSelected && canEditSelected && canEditPlans);
        upButton.setEnabled(!rootSelected && floorSelected && canMoveSelected && canEditPlans && !topFloorSelected);
        downButton.setEnabled(!rootSelected && floorSelected && canMoveSelected && canEditPlans && !bottomFloorSelected);
        editButton.setEnabled(!rootSelected);
    }

    private void onAddCatalogClick() {
        if (dataHolder == null) {
            return;
        }

        // With no selection the new catalog goes under id 0; otherwise it goes under the selected
        // item's catalog id.
        int parentId = (selectedFloor == null) ? 0 : selectedFloor.getCatalogId();

        PlanFloor floor = PlanFloor.createCatalog();
        floor.setParentId(parentId);
        // A null result means the dialog was cancelled.
        floor = FloorCatalogEditDialog.execute(floor, Common.getStr("FloorCatalogEditDialog.Title.New"));
        if (floor == null) {
            return;
        }
        // Detached during the write so a holder notification cannot rebuild the tree through
        // onPlanFloorListDataChanged before addNewTreeNode inserts the node; it is re-attached
        // even after a database error, since the catch does not rethrow.
        dataHolder.removeListener(this);
        try {
            // Appends after the last sibling: if the parent's last child has order index 4, the
            // new item gets 5.
            int orderIdx = dataHolder.getLastChildOrderIndex(floor.getParentId()) + 1;
            floor.setOrderIdx(orderIdx);
            dataHolder.addFloor(floor);
            addNewTreeNode(floor);
        } catch (SQLException e) {
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
        }
        dataHolder.addListener(this);
    }

    private void onAddClick() {
        if (dataHolder == null) {
            return;
        }

        PlanFloor floor = new PlanFloor();
        floor.setParentId(selectedFloor == null ? 0 : selectedFloor.getCatalogId());

        floor = FloorEditDialog.execute(floor);
        if (floor == null) {
            return;
        }

        // Same detach, append and insert sequence as onAddCatalogClick.
        dataHolder.removeListener(this);
        try {
            int orderIdx = dataHolder.getLastChildOrderIndex(floor.getParentId()) + 1;
            floor.setOrderIdx(orderIdx);
            dataHolder.addFloor(floor);
            addNewTreeNode(floor);
        } catch (SQLException e) {
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
        }
        dataHolder.addListener(this);
    }

    private void onDelClick() {
        if (dataHolder == null) {
            return;
        }

        PlanFloor floor = getSelectedFloor();
        if (floor == null || selectedNode == null) {
            return;
        }

        // Every delete needs one confirmation; a catalog needs a second, stronger one and then
        // rights on each catalog in its subtree.
        if (!Common.askConfirm(MainWindow.get(), Common.getStr("PlanFloorEdit.Del.ConfirmText"))) {
            return;
        }

        if (floor.isCatalog()) {
            if (!Common.askImportantConfirm(MainWindow.get(),
                    Common.getStr("PlanFloorEdit.Del.All"),
                    Common.getStr("PlanFloorEdit.DelTitle"))) {
                return;
            }
        }

        if (!isSubtreeEditable(floor)) {
            Common.error(MainWindow.get(), Common.getStr("PlanFloorEdit.CantDelNoRights"));
            return;
        }

        // The node leaves the model before the holder delete runs; the explicit
        // onListSelectionChanged call afterwards refreshes the cache, buttons and listeners for
        // whatever is selected now.
        treeModel.removeNodeFromParent(selectedNode);

        dataHolder.removeListener(this);
        try {
            dataHolder.delFloor(floor);
        } catch (SQLException e) {
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
        }
        dataHolder.addListener(this);
        updateButtonsState();
        onListSelectionChanged();
    }

    private void onUpClick() {
        if (dataHolder == null) {
            return;
        }

        PlanFloor floor = getSelectedFloor();
        if (floor == null) {
            return;
        }

        // moveNode swaps order indices in memory with the adjacent sibling, so both floors are
        // saved.
        PlanFloor other = moveNode(true);

        dataHolder.removeListener(this);
        try {
            dataHolder.updatePlanFloor(floor);
            // The neighbour took the old order index: it is saved too.
            if (other != null) dataHolder.updatePlanFloor(other);
        } catch (SQLException e) {
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
        }
        dataHolder.addListener(this);
        // The moved item may now be first or last among its siblings, which changes the up/down
        // states.
        updateButtonsState();
    }

    private void onDownClick() {
        if (dataHolder == null) {
            return;
        }

        PlanFloor floor = getSelectedFloor();
        if (floor == null) {
            return;
        }

        PlanFloor other = moveNode(false);

        dataHolder.removeListener(this);
        try {
            dataHolder.updatePlanFloor(floor);
            // The neighbour took the old order index: it is saved too.
            if (other != null) dataHolder.updatePlanFloor(other);
        } catch (SQLException e) {
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
        }
        dataHolder.addListener(this);
        updateButtonsState();
    }

    private void onEditClick() {
        if (dataHolder == null) {
            return;
        }

        PlanFloor floor = getSelectedFloor();
        if (floor == null) {
            return;
        }
        // Kept to detect whether the dialog moved the item to another parent.
        int startParentId = floor.getParentId();

        // Holder notifications are ignored only while the dialog is open; the save further down
        // runs with the listener attached again.
        dataHolder.removeListener(this);
        if (floor.isCatalog()) {
            floor = FloorCatalogEditDialog.execute(floor);
        } else {
            floor = FloorEditDialog.execute(floor);
        }
        dataHolder.addListener(this);
        if (floor == null) {
            return;
        }

        // A new parent puts the item last among its new siblings.
        if (startParentId != floor.getParentId()) {
            int newOrderIndex = floor.getOrderIdx();
            try {
                newOrderIndex = dataHolder.getLastChildOrderIndex(floor.getParentId()) + 1;
            } catch (SQLException e) {
                //cant fix.. use provided index
            }
            floor.setOrderIdx(newOrderIndex);

            DefaultMutableTreeNode parentNode = findNodeByFloorId(floor.getParentId());
            DefaultMutableTreeNode oldParent = findNodeByFloorId(startParentId);
            if (parentNode != null && oldParent != null) {
                // DefaultMutableTreeNode.add detaches the node from its old parent itself but
                // bypasses the model, so both parents get nodeStructureChanged and the selection
                // is restored by id. If either parent node is not found, the tree stays as it was
                // while the floor is still saved.
                parentNode.add(selectedNode);
                treeModel.nodeStructureChanged(oldParent);
                treeModel.nodeStructureChanged(parentNode);
                setSelectedFloor(floor.getId());
            }

        } else {
            // Same parent: only the label can differ, so refreshing this one node is enough.
            treeModel.nodeChanged(selectedNode);
        }

        try {
            dataHolder.updatePlanFloor(floor);
        } catch (SQLException e) {
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
        }

        // Listeners are told of the change even when the save failed.
        notifyListenerFloorModified(floor);
    }

    /**
     * Swaps the selected node with its previous (up) or next sibling, both in order index and in
     * position, and returns the neighbour's floor, or null when nothing is selected. The up/down
     * buttons are disabled at the first and last child, which keeps newIdx inside the parent's
     * range.
     */
    private PlanFloor moveNode(boolean up) {
        if (selectedNode == null) {
            return null;
        }
        int oldOrderIndex = selectedFloor.getOrderIdx();

        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)selectedNode.getParent();
        int currIdx = parent.getIndex(selectedNode);
        int newIdx = currIdx;
        if (up) {
            newIdx--;
        } else {
            newIdx++;
        }

        // Captured before the swap; parent and node stay the same, so the path is still valid for
        // reselecting afterwards.
        TreePath path = new TreePath(treeModel.getPathToRoot(selectedNode));
        DefaultMutableTreeNode otherNode = (DefaultMutableTreeNode)parent.getChildAt(newIdx);
        // Example: selected B (index 1, order 5) moving up past A (index 0, order 3) makes B order
        // 3 and A order 5.
        int newOrderIndex = ((PlanFloor)otherNode.getUserObject()).getOrderIdx();
        ((PlanFloor)selectedNode.getUserObject()).setOrderIdx(newOrderIndex);
        ((PlanFloor)otherNode.getUserObject()).setOrderIdx(oldOrderIndex);

        // insertNodeInto removes each node from the parent before reinserting it, giving [B, A],
        // and the second call puts A back at index 1. Only insertions are reported, so
        // nodeStructureChanged tells the tree the whole child list changed, and the selection is
        // then set again.
        treeModel.insertNodeInto(selectedNode, parent, newIdx);
        treeModel.insertNodeInto(otherNode, parent, currIdx);
        treeModel.nodeStructureChanged(parent);
        tree.setSelectionPath(path);
        return (PlanFloor)otherNode.getUserObject();
    }

    /**
     * Order matters: getSelectedFloor refreshes the cache that updateButtonsState reads.
     */
    private void onListSelectionChanged() {
        PlanFloor floor = getSelectedFloor();
        updateButtonsState();
        notifyListenerFloorSelectionChanged(floor);
    }

    @Override
    public void onPlanSelectionChanged() {
        //we do not care about plan changes
    }

    /**
     * Marks the selected floor modified so FloorTreeCellRenderer draws it in blue, then repaints.
     */
    @Override
    public void onPlanDataPossiblyChanged() {
        if (selectedFloor != null) {
            selectedFloor.setModified(true);
            tree.repaint();
        }
    }

    @Override
    public void onPlanFloorListDataChanged() {
        // Cache cleared first because its node belongs to the model being discarded.
        selectedNode = null;
        selectedFloor = null;
        tree.setModel(treeModel = new DefaultTreeModel(TreeUtils.buildTree(
                dataHolder.getRoot(), this.dataHolder::getChildren, PlanFloor::isCatalog)));
        updateButtonsState();
    }

    /**
     * Picks the parent: the root with no selection, the selected node if it allows children,
     * otherwise its parent. If that node's floor id differs from newFloor's parent id, the node is
     * looked up by id instead. The new node goes last, matching the order index the caller gave
     * it, and selecting it runs the selection chain.
     */
    private void addNewTreeNode(PlanFloor newFloor) {
        DefaultMutableTreeNode parentForNewNode;
        if (selectedNode == null) {
            parentForNewNode = (DefaultMutableTreeNode)treeModel.getRoot();
        } else {
            parentForNewNode = selectedNode.getAllowsChildren() ?
                    selectedNode :
                    (DefaultMutableTreeNode)selectedNode.getParent();
        }

        if (((PlanFloor)parentForNewNode.getUserObject()).getId() != newFloor.getParentId()) {
            parentForNewNode = findNodeByFloorId(newFloor.getParentId());
        }

        // allowsChildren follows isCatalog; the renderer uses it to choose folder or item icons.
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newFloor, newFloor.isCatalog());
        treeModel.insertNodeInto(newNode, parentForNewNode, parentForNewNode.getChildCount());

        tree.setSelectionPath(new TreePath(treeModel.getPathToRoot(newNode)));
    }

    /**
     * Without a plan floor restriction everything counts as editable. Otherwise each catalog in
     * the repository's subtree of floor must pass canEditPlanFloor; a database error is reported
     * and returns false, which blocks the delete.
     */
    private boolean isSubtreeEditable(PlanFloor floor) {
        if (!ActiveUser.getUser().isPlanFloorsRestriction()) {
            return true;
        }

        try {
            Predicate<PlanFloor> isEditable = (catalog) ->
                    ActiveUser.getUser().canEditPlanFloor(catalog.getId()
            );
            return RepositoryProvider.getInstance().getRepository(PlanFloorRepository.class)
                    .getSubTree(floor).stream()
                    .filter(PlanFloor::isCatalog)
                    .allMatch(isEditable);
        } catch (SQLException e) {
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return false;
        }
    }
}
