/*
 * Shows the items of an HwDataHolder as a Swing tree, with an optional search panel below it.
 * HwTreeModel answers every structure query straight from the holder. A listener on the holder
 * turns its change callbacks into treeStructureChanged or treeNodesChanged events. The renderer
 * picks each device's icon, colour and font from TurnStateData. Selection changes and
 * double-clicks are passed on to the registered HwSelectionListener and HwActionListener objects,
 * and items are mapped to tree paths by looking up their id in the holder.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.RowMapper;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel holding the tree in a scroll pane. The constructor sets up every field, and the other
 * methods assume tree and model already exist.
 */
public class HwTree extends JPanel {
    HwDataHolder dataHolder;
    HwTreeModel model;
    JTree tree;

    /**
     * Listeners are called in the order they were added. Nothing here ever removes them.
     */
    Vector<HwSelectionListener> selectionListeners = new Vector<HwSelectionListener>();
    Vector<HwActionListener> actionListeners = new Vector<HwActionListener>();

    /**
     * The search panel is always created inside searchRootPanel. Only searchRootPanel is added to
     * or removed from this panel.
     */
    protected HwTreeSearchPanel searchPanel;
    protected JPanel searchRootPanel;

    class HwCellRenderer extends DefaultTreeCellRenderer {
        /**
         * Read once, when the renderer is built, from the look-and-feel defaults in effect at that
         * moment.
         */
        private final Color foregroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");
        private final Color selectionForegroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");

        /**
         * Loaded once for each renderer instance and shared by every row it paints.
         */
        protected FlatSVGIcon iconFolderNormal = Common.createFlatSVGIcon("tree-folder-closed.svg", Common.IconType.NORMAL);
        protected FlatSVGIcon iconFolderExpanded = Common.createFlatSVGIcon("tree-folder-open.svg", Common.IconType.NORMAL);
        protected FlatSVGIcon iconLocked = Common.createFlatSVGIcon("hwtree-lockedmode.svg", Common.IconType.NORMAL);
        protected FlatSVGIcon iconUnlocked = Common.createFlatSVGIcon("hwtree-unlockedmode.svg", Common.IconType.NORMAL);
        protected FlatSVGIcon iconNormal = Common.createFlatSVGIcon("hwtree-normalmode.svg", Common.IconType.NORMAL);
        protected FlatSVGIcon iconOffline = Common.createFlatSVGIcon("hwtree-offline.svg", Common.IconType.NORMAL);
        protected FlatSVGIcon iconUnconfigured = Common.createFlatSVGIcon("hwtree-unconfigured.svg", Common.IconType.NORMAL);


        protected Font plainFont;
        protected Font boldFont;

        /**
         * Both fonts come from the panel's font at construction time, so a later setFont on the
         * panel does not change them.
         */
        public HwCellRenderer() {
            plainFont = HwTree.this.getFont();
            boldFont = plainFont.deriveFont(Font.BOLD);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            // DefaultTreeCellRenderer returns itself, a JLabel, so this cast and later calls on
            // the renderer act on the same component.
            JLabel xComponent = (JLabel)super.getTreeCellRendererComponent(tree, value, sel,
                    expanded, leaf, row, hasFocus);
            // The cast holds because HwTreeModel only hands out objects returned by the data
            // holder.
            HwDataItem xItem = (HwDataItem)value;

            // The same component paints every row, so colour and font are reset here; otherwise a
            // blue or bold row would leak its style into the next one.
            xComponent.setForeground(foregroundColor);
            xComponent.setFont(plainFont);

            int iDev = xItem.getId();
            // An item with id -1 is shown as a "no data" text and keeps the default icon from the
            // superclass.
            if (iDev == -1) {
                xComponent.setText(Common.getStr("DevTab.DevState.NoData"));
            } else {

                TurnStateData xData = TurnStateData.get();

                // Leaves are devices (see isLeaf). Missing data and offline devices both get the
                // offline icon in the error colour. Online devices get their icon from the
                // management state: LOCKED and UNLOCKED also turn blue, NORMAL keeps the default
                // colour, and any other state shows the unconfigured icon.
                if (leaf) {
                    if (xData.isDataAvailable(iDev)) {
                        if (xData.isApOnline(iDev)) {
                            MngState eMngState = xData.getApMngState(iDev);

                            if (eMngState == MngState.NORMAL) {
                                xComponent.setIcon(iconNormal);
                            } else if (eMngState == MngState.LOCKED) {
                                xComponent.setIcon(iconLocked);
                                xComponent.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                            } else if (eMngState == MngState.UNLOCKED) {
                                xComponent.setIcon(iconUnlocked);
                                xComponent.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                            } else {
                                xComponent.setIcon(iconUnconfigured);
                            }
                        } else {
                            xComponent.setIcon(iconOffline);
                            xComponent.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                        }
                    } else {
                        xComponent.setIcon(iconOffline);
                        xComponent.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                    }

                    // Recomputed on every paint, so a licence or perimeter change shows at the
                    // next repaint.
                    xComponent.setFont(markApBoldInList(xItem.getId()) ? boldFont : plainFont);
                } else {
                    // Folders only switch between the open and closed icon. The root is the only
                    // folder shown in bold.
                    xComponent.setIcon(expanded ? iconFolderExpanded : iconFolderNormal);

                    if (xItem.isRoot()) {
                        xComponent.setFont(boldFont);
                    }

                }
            }

            // The selection colour applies only while the tree has focus. It is set on the
            // renderer itself, which is the same object as xComponent.
            if (sel && tree.hasFocus()) {
                setForeground(selectionForegroundColor);
            }

            // Tints the SVG icon with the final foreground, so icon and text share one colour. It
            // must run after every foreground change above, including the selection colour.
            Common.setCustomColorFilterForFlatSVGIcon(xComponent.getIcon(), xComponent.getForeground());

            return xComponent;
        }
    }

    /**
     * Returns the device's perimeter flag, but only when the WORKTIME or SCHOOL licence module is
     * enabled; otherwise it is always false.
     */
    private boolean markApBoldInList(int iDev) {
        if (iDev <= 0) return false; // bez ID nelze kontrolovat uložené data

        if (ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME) ||
                ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)) {
            return TurnStateData.get().getApControlsPerimeter(iDev);
        } else {
            return false;
        }
    }

    /**
     * Holds no data of its own, so the tree always reads the holder's current contents. JTree only
     * relayouts when one of the fire methods below notifies it.
     */
    protected class HwTreeModel implements TreeModel {
        Vector<TreeModelListener> modelListeners = new Vector<TreeModelListener>();

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            modelListeners.add(l);
        }

        @Override
        public Object getChild(Object parent, int index) {
            HwDataItem xItem = (HwDataItem)parent;
            return dataHolder.getChild(xItem,index);
        }

        @Override
        public int getChildCount(Object parent) {
            HwDataItem xItem = (HwDataItem)parent;
            return dataHolder.getChildCount(xItem);
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            HwDataItem xParent = (HwDataItem)parent ;
            HwDataItem xChild = (HwDataItem)child;

            return dataHolder.getChildIndex(xParent, xChild);
        }

        @Override
        public Object getRoot() {
            return dataHolder.getRoot();
        }

        @Override
        public boolean isLeaf(Object node) {
            HwDataItem xItem = (HwDataItem)node;

            // Non-device items are folders even when they have no children.
            return xItem.isDevice();
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            modelListeners.remove(l);
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {

        }

        /**
         * Announces that the whole tree below the root changed. JTree then rebuilds its rows and
         * drops the expanded state below that path; getExpandedRows and setExpandRows save and
         * restore it by id. Nothing is sent while the holder has no root.
         */
        public void fireGlobalUpdate() {
            for(int i=0;i<modelListeners.size();i++) {
                Object[] xTmp = new Object[1];
                xTmp[0]=dataHolder.getRoot();

                if (xTmp[0] != null) {
                    modelListeners.get(i).treeStructureChanged(new TreeModelEvent(this, xTmp));
                }
            }
        }

        /**
         * Builds the path from the root to the item through the holder. If the id is unknown, a
         * one-element path holding just the item is used instead. With no child indices, the event
         * marks the node at the end of the path as changed, so JTree re-measures only that row.
         */
        public void fireItemUpdate(HwDataItem xItem) {
            if (xItem == null) {
                return;
            }

            HwDataItem[] xTmp = dataHolder.getPathToItem(dataHolder.getIdxById(xItem.getId()));

            if ((xTmp == null) || (xTmp.length < 1)) {
                xTmp = new HwDataItem[1];
                xTmp[0] = xItem;
            }

            for(int i=0;i<modelListeners.size();i++) {
                modelListeners.get(i).treeNodesChanged(new TreeModelEvent(this, xTmp));
            }
        }

        public HwTreeModel() {
        }
    }

    /**
     * Returns item ids, not row numbers. Only visible rows are scanned, so an expanded node inside
     * a collapsed parent is left out.
     */
    public HashSet<Integer> getExpandedRows() {
        HashSet<Integer> xExpanded = new HashSet<>();
        for (int i=0;i<tree.getRowCount();i++) {
            if (tree.isExpanded(i)) {
                HwDataItem xItem = getItemByRow(i);
                if (xItem != null) {
                    xExpanded.add(xItem.getId());
                }
            }
        }
        return xExpanded;
    }

    /**
     * Ids no longer in the holder are skipped. expandPath also expands the ancestors of each path.
     */
    public void setExpandRows(HashSet<Integer> items) {
        if (items == null) return;

        for (Integer id : items) {
            HwDataItem xItem = dataHolder.getById(id);
            if (xItem != null) {
                TreePath path = getPathToItem(xItem);
                if (path != null) {
                    tree.expandPath(path);
                }
            }
        }
    }

    public HwTreeSearchPanel getSearchPanel() {
        return searchPanel;
    }

    public JTree getTree() {
        return tree;
    }

    public HwDataHolder getDataHolder() {
        return dataHolder;
    }

    public void fireGlobalUpdate() {
         model.fireGlobalUpdate();
    }

    public void fireItemUpdate(HwDataItem xItem) {
        model.fireItemUpdate(xItem);
    }

    /**
     * Called by the data-holder listener set up in the constructor.
     */
    public void onHwModelChange() {
        fireGlobalUpdate();
    }

    public void onHwModelItemChange(HwDataItem xItem) {
        fireItemUpdate(xItem);
    }

    public void addSelectionListener(HwSelectionListener xListener) {
        selectionListeners.add(xListener);
    }

    /**
     * A null argument means nothing is selected.
     */
    protected void fireSelectionChanged(HwDataItem xSelection) {
        for (HwSelectionListener xListener:selectionListeners) {
            xListener.selectionChanged(xSelection);
        }
    }

    public void addActionListener(HwActionListener xListener) {
        actionListeners.add(xListener);
    }

    protected void fireAction(HwDataItem xItem) {
        for (HwActionListener xListener:actionListeners) {
            xListener.onHwAction(xItem);
        }
    }

    /**
     * Uses the path from the event. In multiple selection mode this is only the new lead
     * path, not the whole selection.
     */
    protected void onSelectionChange(TreePath xPath) {
        if (xPath == null) {
            fireSelectionChanged(null);
            return;
        }

        // An empty path is reported the same way as a cleared selection.
        if (xPath.getPathCount() == 0) {
            fireSelectionChanged(null);
            return;
        }

        // vrací poslední vybranou .. pro selection mod single poslední = vybraný
        fireSelectionChanged((HwDataItem)xPath.getPathComponent(xPath.getPathCount()-1));
    }

    /**
     * getSelectionPath returns the first selected path. In multiple selection mode this can differ
     * from the lead path that onSelectionChange reported.
     */
    public HwDataItem getSelection() {
        HwDataItem xSelectedItem = null;

        TreePath xSelectedPath = tree.getSelectionModel().getSelectionPath();

        if (xSelectedPath != null) {
            if (xSelectedPath.getPathCount() != 0) {
                xSelectedItem = (HwDataItem)xSelectedPath.getPathComponent(xSelectedPath.getPathCount() - 1);
            }
        }

        return xSelectedItem;
    }

    /**
     * Returns null rather than an empty array when nothing is selected.
     */
    public HwDataItem[] getSelectionMultiply() {
        TreePath[] paths = tree.getSelectionModel().getSelectionPaths();

        if ((paths == null) || (paths.length == 0)) {
            return null;
        }

        HwDataItem[] res = new HwDataItem[paths.length];

        for (int i = 0; i< paths.length; i++) {
            TreePath xSelectedPath = paths[i];

            HwDataItem xSelectedItem = (HwDataItem)xSelectedPath.getPathComponent(xSelectedPath.getPathCount() - 1);

            res[i] = xSelectedItem;
        }

        return res;
    }

    /**
     * Each item is mapped to a path by its id, and nulls, unknown ids and empty paths are dropped.
     * Example: three items with one unknown id give pathsUsed 2, and the array is trimmed to those
     * 2 paths. If none remain, the selection is cleared.
     */
    public void setSelectionMultiply(HwDataItem[] items) {
        if ((items == null) || (items.length == 0)) {
            tree.clearSelection();
            return;
        }

        TreePath[] paths = new TreePath[items.length];

        int pathsUsed = 0;

        for (HwDataItem item : items) {
            if (item != null) {
                int idx = dataHolder.getIdxById(item.getId());
                if (idx >= 0) {
                    HwDataItem[] path = dataHolder.getPathToItem(idx);

                    if ((path != null) && (path.length >= 1)) {
                        paths[pathsUsed++] = new TreePath(path);
                    }
                }
            }
        }

        if (pathsUsed == 0) {
            tree.clearSelection();
            return;
        }

        if (pathsUsed < paths.length) {
            TreePath[] paths2 = new TreePath[pathsUsed];
            System.arraycopy(paths, 0, paths2, 0, pathsUsed);

            paths = paths2;
        }

        // The row mapper is removed so setSelectionPaths skips row lookups, then restored and row
        // selection recomputed once. In single selection mode the selection model keeps only the
        // first path. Setting the selection fires the listener, so selection listeners are
        // notified.
        RowMapper rowMapper = tree.getSelectionModel().getRowMapper();
        tree.getSelectionModel().setRowMapper(null);
        tree.setSelectionPaths(paths);
        tree.getSelectionModel().setRowMapper(rowMapper);
        tree.getSelectionModel().resetRowSelection();

        // scrollPathToVisible also expands the ancestors of that path.
        tree.scrollPathToVisible(paths[paths.length-1]);
    }

    /**
     * A null item gives a one-element array holding null, which ends up clearing the selection.
     */
    public void setSelection(HwDataItem item) {
        HwDataItem[] items = new HwDataItem[1];
        items[0] = item;
        setSelectionMultiply(items);
    }

    /**
     * Returns null when the id is not in the holder or the holder gives no path. The path runs
     * from the root down to the item.
     */
    public TreePath getPathToItem(HwDataItem item) {
        int idx = dataHolder.getIdxById(item.getId());
        if (idx >= 0) {
            HwDataItem[] path = dataHolder.getPathToItem(idx);

            if ((path != null) && (path.length >= 1)) {
                return new TreePath(path);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns -1 for unknown items. JTree also returns -1 when an ancestor is collapsed, because
     * the row is then not visible.
     */
    public int getRowByItem(HwDataItem item) {
        TreePath treePath = getPathToItem(item);
        if (treePath == null) {
            return -1;
        }
        return tree.getRowForPath(treePath);
    }

    /**
     * Returns null for negative rows and for rows past the last visible row.
     */
    public HwDataItem getItemByRow(int row) {
        if (row < 0) {
            return null;
        }
        TreePath treePath = tree.getPathForRow(row);
        if (treePath == null) {
            return null;
        }
        return (HwDataItem)treePath.getLastPathComponent();
    }

    public HwTree(HwDataHolder xDataHolder, boolean bAttachSearchPanel) {
        // Must be set before new JTree below, because JTree asks the model for its root straight
        // away and the model reads dataHolder.
        dataHolder = xDataHolder;

        searchRootPanel = new JPanel();
        searchRootPanel.setMinimumSize(new Dimension(100, 30));
        searchRootPanel.setPreferredSize(new Dimension(300, 30));
        searchRootPanel.setLayout(new BorderLayout());

        searchPanel = new HwTreeSearchPanel(this);

        setLayout(new BorderLayout());
        tree = new JTree(model = new HwTreeModel());
        tree.setCellRenderer(new HwCellRenderer());
        tree.setShowsRootHandles(true);

        TreeSelectionModel treeSM = tree.getSelectionModel();

        // Starts in single selection mode; setMultiplySelectionAllowed switches modes later.
        treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        treeSM.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // When the selection is cleared the new lead path is null, so listeners receive
                // null.
                onSelectionChange(e.getNewLeadSelectionPath());
            }
        });

        MouseListener ml = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Acts on the node under the pointer, which need not be the selected one. A
                // double-click on empty space does nothing.
                if (e.getClickCount() == 2) {
                    TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());

                    if (selPath == null) return;

                    if (selPath != null) {
                        if (selPath.getPathCount() >= 1) {
                            fireAction((HwDataItem) selPath.getPathComponent(selPath.getPathCount() - 1));
                        }
                    }
                }
            }
        };

        searchRootPanel.add(searchPanel, BorderLayout.SOUTH);

        tree.addMouseListener(ml);
        JScrollPane xTreeScroll = new JScrollPane(tree);

        add(xTreeScroll, BorderLayout.CENTER);
        // The search panel is built either way; the flag only decides whether it is shown now.
        if (bAttachSearchPanel) {
            add(searchRootPanel, BorderLayout.SOUTH);
        }

        // Keeps the tree in sync with the holder. A sort mode change triggers nothing here.
        dataHolder.addChangeListener(new HwDataChangeListener() {
            @Override
            public void onGlobalDataChange() {
                onHwModelChange();
            }

            @Override
            public void onItemChange(HwDataItem xItem) {
                onHwModelItemChange(xItem);
            }

            @Override
            public void onSortModeChanged() {

            }
        });
    }

    /**
     * DISCONTIGUOUS mode allows any set of paths, not just a contiguous range.
     */
    public void setMultiplySelectionAllowed(boolean value) {
        tree.getSelectionModel().setSelectionMode(value ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION : TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    public void setSearchPanelAttached(boolean value) {
        // Removing first means searchRootPanel is never added twice. If it is not currently
        // attached, Container.remove does nothing.
        remove(searchRootPanel);
        if (value) {
            add(searchRootPanel, BorderLayout.SOUTH);
        }
    }
}
