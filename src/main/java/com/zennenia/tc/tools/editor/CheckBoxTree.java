/*
 * Shows a tree of objects with a checkbox on each node and keeps the nodes' isSelected and
 * allChildrenSelected flags consistent as checks change. A mouse press checks or unchecks the
 * clicked subtree, or every selected subtree, through checkSubTree, then recomputes the ancestors
 * bottom-up with updatePredecessorsWithCheckMode. setCheckedObjects sets the same flags in bulk
 * from a collection. For inner nodes isSelected is derived from whether any child is selected and
 * allChildrenSelected from whether all are, which the renderer shows as checked, partial or
 * unchecked, while getCheckedObjects reads back only leaf user objects.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.HwDataItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * This is a JTree component with checkboxes
 */

public class CheckBoxTree extends JTree {

    /**
     * Lets the anonymous mouse listener reach the tree, since a bare this inside it would mean the
     * listener.
     */
    private final CheckBoxTree selfPointer = this;

    /**
     * Gets all checked objects
     */
    public Set<Object> getCheckedObjects() {
        Set<Object> result = new HashSet<>();
        // The walk starts at the root's children, so the root's own user object is never returned,
        // even when it is checked.
        FilterableSelectableTreeNode node = getModel().getRoot();
        for (int i = 0; i < node.getChildCountPure(); i++) {
            FilterableSelectableTreeNode child = node.getChildAtPure(i);
            // Nodes with children are only descended into; only leaves contribute their user
            // objects.
            if (child.getChildCountPure() > 0) {
                result.addAll(getCheckedObjects(child));
            } else {
                if (child.isSelected)
                    result.add(child.getUserObject());
            }
        }
        return result;
    }

    /**
     * Gets checked objects are placed in parent node
     *
     * @param parent parent node
     * @return list of checked objects
     */
    private Set<Object> getCheckedObjects(FilterableSelectableTreeNode parent) {
        Set<Object> result = new HashSet<>();

        for (int i = 0; i < parent.getChildCountPure(); i++) {
            FilterableSelectableTreeNode child = parent.getChildAtPure(i);
            // Same recursion as the public overload; results from every branch merge into one
            // HashSet, so a user object found under several leaves appears once.
            if (child.getChildCountPure() > 0) {
                result.addAll(getCheckedObjects(child));
            } else {
                if (child.isSelected)
                    result.add(child.getUserObject());
            }
        }
        return result;
    }

    private static class CheckBoxCellRenderer extends JPanel implements TreeCellRenderer {

        /**
         * Read once when the class is initialised from the look-and-feel defaults and shared by
         * all renderer instances.
         */
        private static final Color selectionForeground, nonSelectionForeground;

        static {
            selectionForeground = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");
            nonSelectionForeground = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");
        }

        /**
         * One checkbox is reused for every cell; each call resets its state, text and colour
         * before returning the panel.
         */
        private final JTristateCheckBox checkBox;

        public CheckBoxCellRenderer() {
            super();
            setLayout(new BorderLayout());
            checkBox = new JTristateCheckBox();
            add(checkBox, BorderLayout.CENTER);
            // Non-opaque so the tree's background shows around the checkbox.
            setOpaque(false);
        }

        @Override
        public Component getTreeCellRendererComponent(final JTree tree, final Object value,
                                                      final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {

            FilterableSelectableTreeNode cn = (FilterableSelectableTreeNode) value;
            if (cn == null) {
                return this;
            }

            // Leaves show two states; inner nodes use three: allChildrenSelected gives SELECTED,
            // otherwise isSelected gives DONT_CARE, otherwise NOT_SELECTED. Example: a folder with
            // two of three leaves checked has isSelected true and allChildrenSelected false, so it
            // shows DONT_CARE.
            if (leaf) {
                checkBox.setThirdStateEnabled(false);
                checkBox.setSelected(cn.isSelected);
            } else {
                checkBox.setThirdStateEnabled(true);
                checkBox.setState(cn.allChildrenSelected ? JTristateCheckBox.State.SELECTED
                        : cn.isSelected ? JTristateCheckBox.State.DONT_CARE : JTristateCheckBox.State.NOT_SELECTED);
            }
            checkBox.setText(value.toString());
            // The selection colour is used only when the row is both selected and focused.
            checkBox.setForeground(selected && hasFocus ? selectionForeground : nonSelectionForeground);

            return this;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FilterableTreeModel getModel() {
        return (FilterableTreeModel) super.getModel();
    }

    /**
     * @param data a node/leafs data
     */
    public CheckBoxTree(final Map<Object, Collection<Object>> data, boolean isEditable) {
        super(new FilterableTreeModel(data));
        // A toggle click count of 0 stops clicks from expanding or collapsing nodes, leaving
        // clicks to the checkbox logic.
        setToggleClickCount(0);
        // The root is hidden when the model generated it, so only a real data root is shown.
        setRootVisible(!getModel().isAutogeneratedRoot());
        setShowsRootHandles(true);
        TreeCellRenderer cellRenderer;
        // The renderer is chosen from the root's user object type: PersonalDataItem and HwDataItem
        // roots get their own renderers, anything else gets the tristate renderer above.
        if (getModel().getRoot().getUserObject() instanceof PersonalDataItem)
            cellRenderer = new PersonalCheckBoxCellRenderer();
        else if (getModel().getRoot().getUserObject() instanceof HwDataItem)
            cellRenderer = new HwDataItemCellRenderer(isEditable);
        else
            cellRenderer = new CheckBoxCellRenderer();
        setCellRenderer(cellRenderer);

        addMouseListener(new MouseAdapter() {
            // Check state applied on the last press; kept across presses so a repeated multi-node
            // press can flip it.
            private boolean mode;

            // Selection paths from the previous press, used to clear stale isTargeted flags and to
            // detect a repeated multi-selection.
            private TreePath[] lastPaths = new TreePath[0];

            @Override
            public void mousePressed(MouseEvent event) {

                // Presses outside any row are ignored.
                final TreePath tp = selfPointer.getPathForLocation(event.getX(), event.getY());
                if (tp == null) {
                    return;
                }

                FilterableSelectableTreeNode object = (FilterableSelectableTreeNode) tp.getLastPathComponent();

                DefaultTreeSelectionModel model = (DefaultTreeSelectionModel) getSelectionModel();
                TreePath[] treePaths = model.getSelectionPaths();

                // Nodes targeted on the previous press but absent from the current selection lose
                // isTargeted; paths are compared by identity here.
                Arrays.stream(lastPaths)
                        .filter(s -> Arrays.stream(treePaths).noneMatch(v -> s == v))
                        .forEach(s -> ((FilterableSelectableTreeNode) s.getLastPathComponent()).isTargeted = false);

                // With one selected path, the node under the cursor is inverted: an unchecked node
                // is checked together with its subtree, and a checked one is unchecked.
                if (treePaths.length == 1) {
                    object.isTargeted = true;
                    mode = !object.isSelected;
                    checkSubTree(object, mode);
                    updatePredecessorsWithCheckMode(object);
                } else {
                    // Pressing again with an equal multi-selection flips the mode; a new
                    // multi-selection reuses the last mode. Example: a single press checks A (mode
                    // true); selecting A and B and pressing checks both; pressing again with the
                    // same A and B unchecks both.
                    if (Arrays.equals(lastPaths, treePaths))
                        mode = !mode;
                    for (TreePath treePath : treePaths) {
                        FilterableSelectableTreeNode node = (FilterableSelectableTreeNode) treePath.getLastPathComponent();
                        node.isTargeted = true;
                        checkSubTree(node, mode);
                        updatePredecessorsWithCheckMode(node);
                    }
                }


                // Saved after processing so the next press compares against this selection.
                lastPaths = treePaths;

                // The flags were changed directly on the nodes, so a repaint is needed to show
                // them.
                selfPointer.repaint();
            }
        });
    }

    private void updatePredecessorsWithCheckMode(final FilterableSelectableTreeNode object) {
        // modify predecessors
        FilterableSelectableTreeNode parentNode = (FilterableSelectableTreeNode) object.getParent();
        // Recursion stops above the root, whose parent is null.
        if (parentNode == null) {
            return;
        }
        // Rebuilds the parent from all its children: allChildrenSelected stays true only if every
        // child is selected and every inner child is fully selected, and isSelected turns true if
        // any child is selected. Example: a checked leaf plus a partly checked folder give the
        // parent isSelected true and allChildrenSelected false.
        parentNode.allChildrenSelected = true;
        parentNode.isSelected = false;
        for (int i = 0; i < parentNode.getChildCountPure(); i++) {
            FilterableSelectableTreeNode child = parentNode.getChildAtPure(i);
            if (!(child.isSelected) || (child.getChildCountPure() > 0) && !child.allChildrenSelected) {
                parentNode.allChildrenSelected = false;
            }
            if (child.isSelected) {
                parentNode.isSelected = true;
            }
        }
        // Climbs so every ancestor up to the root is recomputed from its freshly updated child.
        updatePredecessorsWithCheckMode(parentNode);
    }

    private void checkSubTree(final FilterableSelectableTreeNode object, final boolean check) // modify children
    {
        // A disabled node and its whole subtree are left as they are, since the recursion stops
        // here.
        if (!object.isEnabled) {
            return;
        }
        object.isSelected = check;
        for (int i = 0; i < object.getChildCountPure(); i++) {
            checkSubTree(object.getChildAtPure(i), check);
        }
        // Computed after the children are set; allChildrenSelected looks only at leaves, so an
        // unchecked disabled leaf below keeps this false even when check is true.
        object.allChildrenSelected = check && allChildrenSelected(object);
    }

    /**
     * Marks object as selected(checked) if it presents in collection
     *
     * @param objects        collection of objects
     * @param isInitialState if true, disabled leaves are updated as well; if false
     *                       only enabled leaves are updated
     */
    public void setCheckedObjects(Collection<Object> objects, boolean isInitialState) {
        FilterableSelectableTreeNode root = getModel().getRoot();
        // If the root's user object is in the collection, every leaf that may be updated is
        // checked regardless of its own membership.
        boolean containsRoot = objects.contains(root.getUserObject());
        for (int i = 0; i < root.getChildCountPure(); i++) {
            FilterableSelectableTreeNode child = root.getChildAtPure(i);
            // Inner nodes are filled bottom-up: children first, then both flags derived from the
            // leaves below.
            if (child.getChildCountPure() > 0) {
                setCheckedChildren(child, objects, containsRoot, isInitialState);
                child.isSelected = atLeastOneChildSelected(child);
                child.allChildrenSelected = child.isSelected && allChildrenSelected(child);
            } else {
                // On the initial load disabled leaves take the collection's state too; later calls
                // leave a disabled leaf's check unchanged.
                if (isInitialState || child.isEnabled)
                    child.isSelected = containsRoot || objects.contains(child.getUserObject());
            }
        }
        // The root's flags are derived the same way once all its children are set.
        root.isSelected = atLeastOneChildSelected(root);
        root.allChildrenSelected = root.isSelected && allChildrenSelected(root);
        repaint();
    }

    /**
     * Marks an objects placed in node parent with one of three states (selected, nonselected, partially
     * selected)
     *
     * @param parent node parent
     */
    private void setCheckedChildren(FilterableSelectableTreeNode parent, Collection<Object> objects,
                                    boolean containsRoot, boolean isInitialState) {
        // Applies the same per-child logic as setCheckedObjects one level down; containsRoot is
        // passed through so a checked root still checks all leaves.
        for (int i = 0; i < parent.getChildCountPure(); i++) {
            FilterableSelectableTreeNode child = parent.getChildAtPure(i);
            if (child.getChildCountPure() > 0) {
                setCheckedChildren(child, objects, containsRoot, isInitialState);
                child.isSelected = atLeastOneChildSelected(child);
                child.allChildrenSelected = child.isSelected && allChildrenSelected(child);

            } else {
                if (isInitialState || child.isEnabled)
                    child.isSelected = containsRoot || objects.contains(child.getUserObject());

            }
        }
    }

    /**
     * Recursive analogue of isSelected
     *
     * @param parentNode the node to be checked
     * @return true, if all children are selected
     */
    private boolean allChildrenSelected(FilterableSelectableTreeNode parentNode) {
        // Only leaves decide, not the inner nodes' own flags; a node with no children returns
        // true.
        for (int i = 0; i < parentNode.getChildCountPure(); i++) {
            FilterableSelectableTreeNode childNode = parentNode.getChildAtPure(i);
            if (childNode.getChildCountPure() > 0) {
                if (!allChildrenSelected(childNode))
                    return false;
            } else {
                if (!childNode.isSelected)
                    return false;
            }
        }
        return true;
    }

    /**
     * Recursive analogue of isPartiallySelected
     *
     * @param parentNode the node to be checked
     * @return true if at least one child is selected
     */
    private boolean atLeastOneChildSelected(FilterableSelectableTreeNode parentNode) {
        // Returns true on the first checked leaf found depth-first, and false for a node with no
        // children.
        for (int i = 0; i < parentNode.getChildCountPure(); i++) {
            FilterableSelectableTreeNode childNode = parentNode.getChildAtPure(i);
            if (childNode.getChildCountPure() > 0) {
                if (atLeastOneChildSelected(childNode))
                    return true;
            } else {
                if (childNode.isSelected)
                    return true;
            }
        }
        return false;
    }
}
