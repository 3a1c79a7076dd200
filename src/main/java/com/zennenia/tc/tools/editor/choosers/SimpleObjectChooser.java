/*
 * Shows a dialog with a tree built from the given root and returns the nodes the user selected. A
 * tree selection listener rebuilds selectedObjects on every change and enables OK only while
 * something is selected. Cancel and closing the window clear that list, while OK leaves it as it
 * is. Optional user objects are preselected before the dialog is shown. The static factories set
 * the selection mode to either several nodes or a single one.
 */
package com.zennenia.tc.tools.editor.choosers;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SimpleObjectChooser<T> extends TCDialog {

    private final JTree tree;
    private final List<DefaultMutableTreeNode> selectedObjects;

    private SimpleObjectChooser(String title, MutableTreeNode root, int selectionMode,
                                Collection<T> userObjects) {
        super(title);
        setLayout(new GridBagLayout());
        setSize(300, 500);
        // Closing the window counts as cancelling: the selection is dropped, so the caller gets an
        // empty list.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                selectedObjects.clear();
            }
        });

        // Removes the leaf and folder icons so rows show only their text.
        DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
        cellRenderer.setLeafIcon(null);
        cellRenderer.setClosedIcon(null);
        cellRenderer.setOpenIcon(null);

        tree = new JTree(root);
        tree.setBorder(BorderFactory.createEmptyBorder(2, 5, 5, 5));
        tree.getSelectionModel().setSelectionMode(selectionMode);
        tree.setCellRenderer(cellRenderer);
        selectedObjects = new ArrayList<>();
        JScrollPane scroll = new JScrollPane(tree);
        add(scroll, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.FIRST_LINE_END,
                GridBagConstraints.BOTH, new Insets(20, 5, 5, 5), 0, 0));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        JButton okButton = new JButton(Common.getStr("Common.ok"));
        okButton.addActionListener(e -> onOkClick());
        getRootPane().setDefaultButton(okButton);
        buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));
        JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.addActionListener(e -> onCancelClick());
        buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0),
                0, 0));
        add(buttonPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.HORIZONTAL,
                new Insets(20, 5, 5, 5), 0, 0));
        // Rebuilds the list from scratch on each change so it mirrors the tree's current
        // selection; with no selection, OK is disabled.
        tree.addTreeSelectionListener((TreeSelectionEvent e) -> {
            okButton.setEnabled(tree.getSelectionPath() != null);
            TreePath[] selectedPaths = tree.getSelectionPaths();
            selectedObjects.clear();
            if (selectedPaths != null) {
                for (TreePath selectedPath : selectedPaths) {
                    if (selectedPath.getLastPathComponent() instanceof MutableTreeNode) {
                        selectedObjects.add((DefaultMutableTreeNode) selectedPath.getLastPathComponent());
                    }
                }
            }
        });
        // Runs after the listener is added, so the preselected nodes are already in
        // selectedObjects when the dialog opens.
        selectUserObjects(userObjects);
        getRootPane().setDefaultButton(okButton);
        center();
    }

    public static List<DefaultMutableTreeNode> chooseMultiple(String title, MutableTreeNode root) {
        return new SimpleObjectChooser<>(title, root,
                TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION, null).execute();
    }

    public static <T> List<DefaultMutableTreeNode> chooseMultipleWithDefaultSelection(
            String title, MutableTreeNode root, Collection<T> userObjects) {
        return new SimpleObjectChooser<>(title, root,
                TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION, userObjects).execute();
    }

    public static DefaultMutableTreeNode chooseSingle(String title, MutableTreeNode root) {
        List<DefaultMutableTreeNode> result = new SimpleObjectChooser<>(title, root,
                TreeSelectionModel.SINGLE_TREE_SELECTION, null).execute();
        // Takes the chosen node; orElseThrow throws NoSuchElementException when the list is empty,
        // as after Cancel or closing the window.
        return result.stream().findFirst().orElseThrow();
    }

    /**
     * Finds each user object's node by equals on the node's user object and selects all found
     * paths at once. Objects with no matching node are skipped, and null or empty input leaves the
     * selection unchanged.
     */
    private void selectUserObjects(Collection<T> userObjects) {
        if (userObjects != null && !userObjects.isEmpty()) {
            List<TreePath> paths = new ArrayList<>();
            // The cast holds because JTree built from a TreeNode uses a DefaultTreeModel.
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            userObjects.forEach(object -> {
                DefaultMutableTreeNode node = TreeUtils.find((DefaultMutableTreeNode) model.getRoot(),
                        item -> object.equals(item.getUserObject()));
                if (node != null) {
                    TreeNode[] path = model.getPathToRoot(node);
                    paths.add(new TreePath(path));
                }
            });
            TreePath[] selection = new TreePath[paths.size()];
            for (int i = 0; i < paths.size(); i++) selection[i] = paths.get(i);
            tree.setSelectionPaths(selection);
        }
    }

    /**
     * Returns the same list instance that the selection listener and the cancel and close handlers
     * change, read after setVisible returns.
     */
    private List<DefaultMutableTreeNode> execute() {
        setVisible(true);
        return selectedObjects;
    }

    /**
     * Leaves selectedObjects as the listener last built it; only Cancel and closing clear it.
     */
    private void onOkClick() {
        dispose();
    }

    private void onCancelClick() {
        selectedObjects.clear();
        dispose();
    }
}
