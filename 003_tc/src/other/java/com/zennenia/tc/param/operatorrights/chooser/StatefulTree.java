/*
 * Shows a tree of objects in which each node carries a state, and lets the user cycle that state
 * by clicking the strip left of a row's text or by pressing Enter on the selected row. The
 * constructor builds StatefulTreeNode objects from a TreeBuilder, takes each node's starting state
 * from StateModel, and draws the nodes with a renderer driven by StateView. Filtering swaps the
 * JTree's model for a FilterableTreeDecorator that is built off the event thread. getData reads
 * from the unfiltered treeModel whatever filter is shown. The isCtrlPressed flag is shared by the
 * mouse and key handlers and decides whether a state change touches one node or is also applied
 * through the nodes reached from it.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.Common;
import com.zennenia.tc.rules.FilterableTreeDecorator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Extended JTree with states for each node
 *
 * @param <T> Tree node type
 * @param <S> Tree node state type
 */

@SuppressWarnings("checkstyle:AbbreviationAsWordInName")
public final class StatefulTree<T, S> extends JPanel {
    /**
     * Cursor that is set when the mouse pointer is over the selection area
     */
    private static final Cursor selectedCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    /**
     * Cursor that is set when the mouse pointer is outside the selection area
     */
    private static final Cursor deselectedCursor = Cursor.getDefaultCursor();
    /**
     * Swing tree whose model is switched between treeModel and a filtered decorator; getIterator
     * reads whichever model is set on it at the time.
     */
    private final JTree tree;
    /**
     * Supplies each object's starting state, the cycle order through getNext, and which states
     * each object may take.
     */
    private final StateModel<T, S> stateModel;
    /**
     * Tree model to provide an ability of rolling back filters on the tree
     */
    private final TreeModel treeModel;
    /**
     * Notified with true when a filter task starts and with false once no filter task is pending.
     */
    private final List<LoadingListener> loadingListeners = new LinkedList<>();
    private final List<SelectionChangedListener> selectionChangedListeners = new LinkedList<>();
    /**
     * While true, a state change applies only to the clicked or selected node; while false it goes
     * through setStateRecursive. A Ctrl key press or a Ctrl-click sets it, and only a Ctrl key
     * release clears it.
     */
    private boolean isCtrlPressed = false;
    /**
     * Incremented on every setFilter and dropFilter; only the result of the latest request is shown
     */
    private int filterGeneration = 0;
    /**
     * Number of setFilter tasks whose result has not yet been handled on the event thread
     */
    private int pendingFilterTasks = 0;


    public interface LoadingListener {
        void notifyLoading(boolean isLoading);
    }

    public interface SelectionChangedListener {
        void notifySelectionChangedListener();
    }

    /**
     * Lets StateView adjust the label that the default renderer produces. It assumes every value
     * the tree hands it is a StatefulTreeNode, so any model set on the tree must supply such
     * nodes.
     */
    private static class StatefulTreeCellRenderer<T, S> extends DefaultTreeCellRenderer {
        private final StateView<T, S> stateView;

        private StatefulTreeCellRenderer(StateView<T, S> stateView) {
            this.stateView = stateView;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                           boolean leaf, int row, boolean hasFocus) {
            final JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            @SuppressWarnings("unchecked")
            final StatefulTreeNode<T, S> treeNode = (StatefulTreeNode<T, S>) value;
            stateView.draw(label, treeNode.getUserObject(), treeNode.getState());
            // Selected, focused rows get the selection text colour back after stateView.draw may
            // have changed it, and the icon is then recoloured to match that foreground.
            if (selected && hasFocus) {
                label.setForeground(getTextSelectionColor());
                Common.setCustomColorFilterForFlatSVGIcon(label.getIcon(), label.getForeground());
            }
            return label;
        }
    }



    public StatefulTree(TreeBuilder<T> builder, StateModel<T, S> stateModel, StateView<T, S> stateView) {
        super(new BorderLayout());
        this.stateModel = stateModel;
        // All nodes are built up front with their starting states from stateModel, and treeModel
        // keeps this root for the life of the component.
        final StatefulTreeNode<T, S> rootNode = getTree(builder, stateModel);

        treeModel = getTreeModel(rootNode);
        final TreeCellRenderer cellRenderer = getCellRenderer(stateView);

        tree = new JTree(treeModel);
        tree.setRootVisible(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        // A toggle click count of zero stops clicks on a row from expanding or collapsing it,
        // which leaves row clicks to onMousePressed for state changes and selection.
        tree.setToggleClickCount(0);
        tree.setCellRenderer(cellRenderer);
        tree.setCursor(deselectedCursor);
        tree.putClientProperty("JTree.wideCellRenderer", true);

        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                onMousePressed(e);
            }
        });

        tree.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                onMouseMoved(e);
            }
        });

        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                onKeyPressed(e);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                onKeyReleased(e);
            }
        });

        // Every selection change, whether from the mouse, the keyboard or code, is forwarded to
        // the selection listeners.
        tree.addTreeSelectionListener(e -> notifySelectionChangedListener());

        this.add(tree, BorderLayout.CENTER);
    }

    /**
     * Reads the unfiltered treeModel rather than the model currently shown, so nodes hidden by a
     * filter are still reported, keyed by user object with the node's state as value.
     */
    public Map<T, S> getData() {
        @SuppressWarnings("unchecked")
        final StatefulTreeNode<T, S> root = (StatefulTreeNode<T, S>) treeModel.getRoot();
        return TreeUtils.collectToMap(root, StatefulTreeNode::getUserObject, StatefulTreeNode::getState);
    }

    public void setRootVisible(boolean isRootVisible) {
        tree.setRootVisible(isRootVisible);
    }

    /**
     * Each call takes a new generation number and counts itself as pending before it starts the
     * work on the common pool. The event-thread step applies the result only if no later setFilter
     * or dropFilter has happened, and loading ends when the last pending task reports back.
     * Example: setFilter("a") takes generation 1 and setFilter("ab") takes generation 2. If the
     * first finishes first, pending goes from 2 to 1, and because 1 is not 2 its model is dropped.
     * The second then brings pending to 0, is shown, and loading ends.
     */
    public void setFilter(String filter) {
        Objects.requireNonNull(filter);
        final int generation = ++filterGeneration;
        pendingFilterTasks++;
        notifyLoadingListeners(true);
        CompletableFuture.<TreeModel>supplyAsync(() -> {
                    // The match is a case-insensitive substring test on toString of each object
                    // the decorator checks.
                    final Predicate<Object> filterPredicate = object -> object.toString().toLowerCase().contains(filter.toLowerCase());
                    return new FilterableTreeDecorator(treeModel, filterPredicate);
                }).exceptionally(ex -> treeModel)
                .thenAccept(model -> SwingUtilities.invokeLater(() -> {
                    pendingFilterTasks--;
                    if (generation == filterGeneration) {
                        tree.setModel(model);
                        tree.revalidate();
                        tree.repaint();
                        // Filtered results are shown fully expanded.
                        expandTree();
                    }
                    if (pendingFilterTasks == 0) {
                        notifyLoadingListeners(false);
                    }
                }));
    }

    /**
     * Bumping the generation makes any setFilter task still running discard its result. Unlike
     * setFilter, this leaves row expansion as it is and does not notify the loading listeners.
     */
    public void dropFilter() {
        filterGeneration++;
        tree.setModel(treeModel);
        tree.revalidate();
        tree.repaint();
    }

    public void addLoadingListener(LoadingListener loadingListener) {
        Objects.requireNonNull(loadingListener);
        loadingListeners.add(loadingListener);
    }

    private void notifyLoadingListeners(boolean isLoading) {
        loadingListeners.forEach(listener -> listener.notifyLoading(isLoading));
    }

    public void addSelectionChangedListener(SelectionChangedListener selectionChangedListener) {
        Objects.requireNonNull(selectionChangedListener);
        selectionChangedListeners.add(selectionChangedListener);
    }

    private void notifySelectionChangedListener() {
        selectionChangedListeners.forEach(listener -> listener.notifySelectionChangedListener());
    }

    /**
     * The root's state and each child's state come from stateModel.getCurrent. childrenProvider
     * turns the builder's children of a node into new StatefulTreeNodes, and TreeUtils.buildTree
     * is given both to assemble the tree.
     */
    private static <T, S> StatefulTreeNode<T, S> getTree(TreeBuilder<T> treeBuilder, StateModel<T, S> stateModel) {
        final T root = treeBuilder.getRoot();
        final StatefulTreeNode<T, S> rootNode = new StatefulTreeNode<>(root, stateModel.getCurrent(root));
        final Function<StatefulTreeNode<T, S>, Collection<StatefulTreeNode<T, S>>> childrenProvider =
                (node) -> {
            final T userObject = node.getUserObject();
            return treeBuilder.getChildren(userObject).stream()
                    .map(child -> new StatefulTreeNode<>(child, stateModel.getCurrent(child))).toList();
        };
        return TreeUtils.buildTree(rootNode, childrenProvider);
    }

    private static DefaultTreeModel getTreeModel(TreeNode root) {
        return new DefaultTreeModel(root);
    }

    private static<T, S> StatefulTreeCellRenderer<T, S> getCellRenderer(StateView<T, S> stateView) {
        return new StatefulTreeCellRenderer<>(stateView);
    }

    private void onMousePressed(MouseEvent event) {
        final TreePath treePath = tree.getPathForLocation(event.getX(), event.getY());
        if (treePath == null) {
            return;
        }
        final Rectangle bounds = tree.getRowBounds(tree.getRowForLocation(event.getX(), event.getY()));
        if (bounds != null) {
            // The strip from the row's left edge to 20 pixels right of it (a 16-pixel icon plus a
            // 4-pixel gap) counts as the checkbox area. Example: for a row starting at x = 40, a
            // press at any x below 60 changes the state, while a press at x = 70 only selects the
            // row.
            final int iconWidth = 16; // For default icons, the icon width is 16
            final int textStartX = bounds.x + iconWidth + 4;  // The gap is 4
            if (event.getX() < textStartX) { // Checkbox area
                // A Ctrl-click sets the flag, so only this node changes and it also becomes
                // selected; nothing here clears the flag again.
                if (event.isControlDown()) {
                    isCtrlPressed = true;
                }
                @SuppressWarnings("unchecked")
                final StatefulTreeNode<T, S> selected = (StatefulTreeNode<T, S>) treePath.getLastPathComponent();
                setNextAvailableState(selected);
                if (isCtrlPressed) {
                    tree.setSelectionPath(treePath);
                }
            } else {
                tree.setSelectionPath(treePath);
            }
        }
    }

    /**
     * Shows the hand cursor over the same 20-pixel strip that onMousePressed treats as the
     * checkbox area, and the default cursor elsewhere or outside any row. setCursor is called only
     * when the cursor actually changes.
     */
    private void onMouseMoved(MouseEvent event) {
        final TreePath path = tree.getPathForLocation(event.getX(), event.getY());
        final Rectangle bounds = tree.getRowBounds(tree.getRowForLocation(event.getX(), event.getY()));
        if (path != null && bounds != null) {
            final int iconWidth = 16; // For default icons, the icon width is 16
            final int textStartX = bounds.x + iconWidth + 4;  // The gap is 4
            if (event.getX() < textStartX) { // Checkbox area
                if (tree.getCursor() != selectedCursor) {
                    tree.setCursor(selectedCursor);
                }
                return;
            }
        }
        if (tree.getCursor() != deselectedCursor) {
            tree.setCursor(deselectedCursor);
        }
    }

    private void onKeyPressed(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
            isCtrlPressed = true;
        } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            final TreePath selectionPath = tree.getSelectionPath();
            if (selectionPath == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            final StatefulTreeNode<T, S> selected = (StatefulTreeNode<T, S>) selectionPath.getLastPathComponent();
            setNextAvailableState(selected);
        }
    }

    private void onKeyReleased(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
            isCtrlPressed = false;
        }
    }

    /**
     * Starts from the state after the current one and keeps calling getNext until stateModel
     * accepts the state for this object. Example: if the cycle is A, B, C and B is not available
     * here, a node in A moves to C.
     */
    private void setNextAvailableState(StatefulTreeNode<T, S> target) {
        final S currentState = target.getState();
        S nextState = stateModel.getNext(currentState);
        while (!stateModel.isStateAvailable(target.getUserObject(), nextState)) {
            nextState = stateModel.getNext(nextState);
        }
        if (isCtrlPressed) {
            setState(target, nextState);
        } else {
            setStateRecursive(target, nextState);
        }
    }

    private void setState(StatefulTreeNode<T, S> target, S state) {
        target.setState(state);
        this.revalidate();
        this.repaint();
    }

    /**
     * Each node reached gets the requested state if stateModel allows it for that node, and
     * otherwise the first allowed state after it in the getNext cycle. A child can therefore end
     * up in a different state than target.
     */
    private void setStateRecursive(StatefulTreeNode<T, S> target, S state) {
        TreeUtils.forEachIterator(target, this::getIterator, node -> {
            S availableState = state;
            while (!stateModel.isStateAvailable(node.getUserObject(), availableState)) {
                availableState = stateModel.getNext(availableState);
            }
            node.setState(availableState);
        });
        this.revalidate();
        this.repaint();
    }

    /**
     * Children come from the model currently set on the tree, so while a filter is shown the walk
     * follows the filtered model's children rather than those of treeModel. The child count is
     * read once, when the iterator is created.
     */
    private Iterator<StatefulTreeNode<T, S>> getIterator(StatefulTreeNode<T, S> root) {
        final TreeModel currentModel = tree.getModel();
        return new Iterator<>() {
            final int size = currentModel.getChildCount(root);
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            @SuppressWarnings("unchecked")
            public StatefulTreeNode<T, S> next() {
                return (StatefulTreeNode<T, S>) currentModel.getChild(root, index++);
            }
        };
    }

    private void expandTree() {
        // getRowCount is read again on each pass, so rows revealed by expanding earlier rows are
        // expanded too, which opens the whole tree.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Returns null when nothing is selected; otherwise returns the user object of the single
     * selected node.
     */
    public T getSelectedObject() {
        if (tree.getSelectionPath() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final StatefulTreeNode<T, S> selected = (StatefulTreeNode<T, S>) tree.getSelectionPath().getLastPathComponent();
        return selected.getUserObject();
    }
}
