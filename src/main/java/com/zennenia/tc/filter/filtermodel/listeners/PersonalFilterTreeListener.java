/*
 * Saves and restores the selection of a JTree of personal data items around a filter run. Before
 * filtering, captureSelectedIds reads the ids of the selected PersonalDataItem nodes. Afterwards,
 * onFilterApplied maps those ids back through the filtered model to tree paths, selects the paths
 * still present and expands the tree when a filter is active. Both methods are checked to run on
 * the AWT thread.
 */
package com.zennenia.tc.filter.filtermodel.listeners;

import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.tools.JTreeExpander;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JTree;
import javax.swing.tree.RowMapper;
import javax.swing.tree.TreePath;

public class PersonalFilterTreeListener implements FilterTreeListener {

    private final PersonalDataFiltered model;
    private final JTree tree;

    public PersonalFilterTreeListener(PersonalDataFiltered model, JTree tree) {
        this.model = model;
        this.tree = tree;
    }

    @Override
    public List<Integer> captureSelectedIds() {
        ThreadAssertions.requireAWTThread();
        TreePath[] paths = tree.getSelectionPaths();

        if (paths == null || paths.length == 0) {
            return List.of();
        }

        // Nodes that are not PersonalDataItem are skipped, so the list can be shorter than the
        // selection.
        return Arrays.stream(paths)
                .map(TreePath::getLastPathComponent)
                .filter(PersonalDataItem.class::isInstance)
                .map(PersonalDataItem.class::cast)
                .map(item -> item.id)
                .toList();
    }

    @Override
    public void onFilterApplied(List<Integer> selectedIds, boolean hasFilter) {
        ThreadAssertions.requireAWTThread();
        restoreSelection(selectedIds);

        if (hasFilter) {
            // With no filter, the tree's expansion state is left as it is.
            JTreeExpander.expandTree(tree);
        }
    }

    private void restoreSelection(List<Integer> selectedIds) {
        if (selectedIds.isEmpty()) {
            tree.clearSelection();
            return;
        }

        // Ids the model does not resolve, or items without a path, are dropped; for example, ids
        // [3, 7] where getById(7) returns null select only item 3.
        List<TreePath> validPaths = selectedIds.stream()
                .map(model::getById)
                .filter(Objects::nonNull)
                .map(model::getTreePath)
                .filter(path -> path != null && path.length > 0)
                .map(TreePath::new)
                .toList();

        // Clearing here keeps an old selection from surviving when none of the saved items can be
        // found.
        if (validPaths.isEmpty()) {
            tree.clearSelection();
            return;
        }

        // Select with the row mapper detached, then reattach it and recompute the selected rows
        RowMapper rowMapper = tree.getSelectionModel().getRowMapper();
        tree.getSelectionModel().setRowMapper(null);
        tree.setSelectionPaths(validPaths.toArray(TreePath[]::new));
        tree.getSelectionModel().setRowMapper(rowMapper);
        // Recomputes the row indexes from the new paths, so getMinSelectionRow below gives the
        // topmost selected row to scroll to.
        tree.getSelectionModel().resetRowSelection();
        tree.scrollRowToVisible(tree.getSelectionModel().getMinSelectionRow());
    }
}
