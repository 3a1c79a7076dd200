/*
 * Expands every row of a JTree without blocking the event thread: expandTree schedules
 * expandTreeRecursive, which expands up to ten rows and then reschedules itself with invokeLater
 * for the next ten. Expanding a row inserts its children just below it, so the row count grows as
 * the walk goes on and nested rows are reached by later batches. The returned future completes
 * once a batch reaches past the last row or the tree's model is replaced. A model listener cancels
 * the future when nodes are inserted or removed or the structure changes, and that listener is
 * removed on the UI executor however the future ends.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.concurrent.CompletableFuture;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

@UtilityClass
public class JTreeExpander {
    private static final int BATCH_SIZE = 10;

    /**
     * Must be called on the event thread. Cancelling the returned future stops any further batches
     * at the next done check.
     */
    public CompletableFuture<Void> expandTree(JTree tree) {
        ThreadAssertions.requireAWTThread();
        TreeModel model = tree.getModel();
        CompletableFuture<Void> xFuture = new CompletableFuture<>();
        TreeModelListener listener = new TreeModelFutureAdapter(xFuture);
        tree.getModel().addTreeModelListener(listener);

        SwingUtilities.invokeLater(() -> expandTreeRecursive(tree, 0, xFuture, model));

        xFuture.whenCompleteAsync((res, ex) -> tree.getModel().removeTreeModelListener(listener), ExecutorProvider.uiAsync());

        return xFuture;
    }

    @SuppressWarnings({"UnusedVariable", "EmptyStatement"})
    private void expandTreeRecursive(JTree tree, int from, CompletableFuture<@Nullable Void> pFuture, TreeModel model) {
        try {
            // A replaced model ends the run as completed rather than cancelled, and the check just
            // below then stops it.
            if (tree.getModel() != model) {
                pFuture.complete(null);
            }

            if (pFuture.isCancelled() || pFuture.isDone()) {
                return;
            }

            // Expanding rows fires expansion events, not model events, so it does not trip the
            // listener that cancels this run. For example, with 25 rows that have no children,
            // batches start at 0, 10 and 20. Row 25 completes the future and the rest of that
            // batch expands nothing. The call scheduled for 30 then returns at the done check.
            for (int i = 0; i < BATCH_SIZE; i++) {
                int currentRow = from + i;
                if (currentRow < tree.getRowCount()) {
                    tree.expandRow(currentRow);
                } else {
                    pFuture.complete(null);
                }
            }
        } catch (Exception e) {
            // A failure completes the future exceptionally and is rethrown. The rethrow skips the
            // reschedule below, so no further batch runs.
            pFuture.completeExceptionally(e);
            throw e;
        }

        SwingUtilities.invokeLater(() -> expandTreeRecursive(tree, from + BATCH_SIZE, pFuture, model));
    }

    /**
     * Bridges model changes to the future: any insert, removal or structure change cancels it,
     * which also triggers the listener's own removal in expandTree. Changes to the content of
     * existing nodes leave the rows as they are and are ignored.
     */
    private record TreeModelFutureAdapter(CompletableFuture<Void> future) implements TreeModelListener {

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
            ThreadAssertions.requireAWTThread();
            future.cancel(false);
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
            ThreadAssertions.requireAWTThread();
            future.cancel(false);
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            ThreadAssertions.requireAWTThread();
            future.cancel(false);
        }

        @Override
        @SuppressWarnings("UnusedVariable")
        public void treeNodesChanged(TreeModelEvent e) {

        }
    }
}
